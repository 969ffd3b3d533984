/*
 * Base timer spec, whose Type tells deadline specs from repeating ones.
 */
package com.tibco.pvm.services.action.timed;

public interface PmTimerSpec {
    Type getType();

    public enum Type {DEADLINE, REPEATING}
}
