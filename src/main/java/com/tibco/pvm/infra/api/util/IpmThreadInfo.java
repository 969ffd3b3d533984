/*
 * Bean holding a thread's name, state and stack as strings, with a JSON form that Jackson builds
 * from its getters.
 */
package com.tibco.pvm.infra.api.util;

import java.io.IOException;

import org.codehaus.jackson.map.ObjectMapper;

public class IpmThreadInfo {
    String name;
    String state;
    String stack;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getStack() {
        return stack;
    }

    public void setStack(String stack) {
        this.stack = stack;
    }


    /**
     * A new ObjectMapper is made on each call. An IOException during writing returns null instead
     * of throwing, so callers must handle a null result.
     */
    public String toJson(){

        ObjectMapper mapper = new ObjectMapper();

        try {
            return mapper.writeValueAsString(this);
        } catch (IOException e) {
            return null;
        }
    }
}
