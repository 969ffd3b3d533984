package com.tibco.pvm.infra.system.engine;

import com.tibco.pvm.api.engine.PmEngine;

import java.util.StringTokenizer;

/**
 * Simple class to convert engine information to a string used for
 * the member name for GMS group messaging
 *
 */
public class IpmEngineInfo {
    public final String m_name;
    public final int m_id;


    IpmEngineInfo(String name, int id) {
        m_name = name;
        m_id = id;
    }

    public String getName() {
        return m_name;
    }

    public int getId() {
        return m_id;
    }

    /**
     * Parses "name:id", e.g. "eng1:4" gives name eng1, id 4. A missing id throws
     * NoSuchElementException, a non-numeric one NumberFormatException, and text after a second
     * colon is dropped.
     */
    public static IpmEngineInfo toEngineInfo(String memberName) {
        StringTokenizer stk = new StringTokenizer(memberName, ":");
        String name = stk.nextToken();
        int id = Integer.valueOf(stk.nextToken());
        return new IpmEngineInfo(name, id);
    }

    /**
     * A null name becomes the text "null", as in "null:4".
     */
    public static String toMemberName(IpmEngineInfo engineInfo) {
        return new StringBuilder(String.valueOf(engineInfo.m_name)).append(':').append(engineInfo.m_id).toString();
    }

    public static String toMemberName(String name, int id) {
        return new StringBuilder(String.valueOf(name)).append(':').append(id).toString();
    }

    /**
     * Utility to build the member name for the group membership of the engine,
     * in the form name:engine-id.
     */
    public static String toMemberName(PmEngine engine) {
        // Null engine gives a null member name rather than an exception.
        if (engine == null) {
            return null;
        }
        return new StringBuilder(String.valueOf(engine.getName())).append(':').append(engine.getId()).toString();

    }
}
