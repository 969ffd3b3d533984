// Stand-in for an outside package that no registry serves, written from this project's callers.
package com.tibco.expr.core.util.type;

/**
 * Immutable type name. Used as a map key, so two names with equal space and local name are equal.
 */
public class TypeNameImpl<S> implements TypeName<S> {

    private final S space;
    private final String localName;

    public TypeNameImpl(S space, String localName) {
        this.space = space;
        this.localName = localName;
    }

    @Override
    public S getSpace() {
        return space;
    }

    @Override
    public String getLocalName() {
        return localName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TypeName)) return false;
        TypeName<?> that = (TypeName<?>) o;
        return (space == null ? that.getSpace() == null : space.equals(that.getSpace()))
                && (localName == null ? that.getLocalName() == null : localName.equals(that.getLocalName()));
    }

    @Override
    public int hashCode() {
        int result = space == null ? 0 : space.hashCode();
        return 31 * result + (localName == null ? 0 : localName.hashCode());
    }

    @Override
    public String toString() {
        return space + ":" + localName;
    }
}
