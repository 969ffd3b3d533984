// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.xs.facets;

/**
 * Kind of a schema facet.
 */
public enum FacetKind {
    Length, MinLength, MaxLength, Pattern, MaxInclusive, MaxExclusive, MinExclusive, MinInclusive, TotalDigits, FractionDigits;
}
