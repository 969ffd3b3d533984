/*
 * Pairs a serializer with its numeric id as an immutable value. Equality uses only the id, so
 * holders act as keys or set members by id, whatever serializer object they carry.
 */
package com.tibco.pvm.infra.util;

import com.tibco.pvm.api.data.serializer.PmSerializer;

public class IpmSerializerHolder {
    private final int serializerId;
    private final PmSerializer serializer;

    public IpmSerializerHolder(int serializerId, PmSerializer serializer) {
        this.serializerId = serializerId;
        this.serializer = serializer;
    }

    public int getSerializerId() {
        return serializerId;
    }

    public PmSerializer getSerializer() {
        return serializer;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        IpmSerializerHolder that = (IpmSerializerHolder) o;

        if (serializerId != that.serializerId) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // For id 5 the hash is 155; because 31 is odd, different ids always give different hashes,
        // even when the multiplication overflows.
        int result = serializerId;
        // The hash depends only on serializerId, so two equal holders with different serializers
        // hash the same.
        result = 31 * result;
        return result;
    }
}
