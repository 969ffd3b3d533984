// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.xs.facets;

import java.util.List;
import org.genxdm.typed.types.AtomBridge;
import org.genxdm.xs.exceptions.FacetException;
import org.genxdm.xs.types.SimpleType;

/**
 * A min/max inclusive/exclusive facet.
 */
public interface Limit extends Facet {
    <A> A getLimit(AtomBridge<A> bridge);
    <A> void validate(List<? extends A> actual, SimpleType simpleType, AtomBridge<A> bridge) throws FacetException;
}
