// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.xs.types;

import org.genxdm.xs.components.EnumerationDefinition;
import org.genxdm.xs.facets.Facet;
import org.genxdm.xs.facets.Pattern;

/**
 * A simple type definition.
 */
public interface SimpleType extends Type {
    boolean hasFacets();
    Iterable<Facet> getFacets();
    boolean hasPatterns();
    Iterable<Pattern> getPatterns();
    boolean hasEnumerations();
    Iterable<EnumerationDefinition> getEnumerations();
}
