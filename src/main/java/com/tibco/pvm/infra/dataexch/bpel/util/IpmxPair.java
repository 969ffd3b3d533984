package com.tibco.pvm.infra.dataexch.bpel.util;

import java.util.Objects;

/**
 * Immutable pair of two values, usable as a map key: equal when both members are equal.
 */
public class IpmxPair<A, B> {
    private final A first;
    private final B second;

    public IpmxPair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof IpmxPair))
            return false;
        IpmxPair<?, ?> other = (IpmxPair<?, ?>) obj;
        return Objects.equals(first, other.first) && Objects.equals(second, other.second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }
}
