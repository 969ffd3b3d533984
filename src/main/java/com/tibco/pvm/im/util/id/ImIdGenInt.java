package com.tibco.pvm.im.util.id;

/**
 * ImIdGenInt  interface representing
 * a ID generator.
 */
public interface ImIdGenInt {

    /**
     * Each call returns an id not returned before by this generator.
     */
    public int nextId();

}
