// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.xs.facets;

/**
 * A facet of a simple type.
 */
public interface Facet {
    FacetKind getKind();
}
