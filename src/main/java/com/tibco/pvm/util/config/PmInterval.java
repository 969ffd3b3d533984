/*
 * Immutable pair of an interval kind, periodic or daily, and an integer time; toString gives, for
 * example, Interval[PERIODIC:30].
 */
package com.tibco.pvm.util.config;

public class PmInterval {

    public enum Type {
        PERIODIC,
        DAILY,
    }

    public final Type type;
    public final int time;

    public PmInterval(Type type, int time) {
        this.type = type;
        this.time = time;
    }

    @Override
    public String toString() {
        return String.format("Interval[%s:%s]", this.type, this.time);
    }

}
