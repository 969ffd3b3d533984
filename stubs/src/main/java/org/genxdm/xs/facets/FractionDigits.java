// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.xs.facets;

/**
 * The FractionDigits facet.
 */
public interface FractionDigits extends Facet {
    int getFractionDigits();
}
