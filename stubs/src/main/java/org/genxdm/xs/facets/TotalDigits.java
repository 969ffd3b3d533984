// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.xs.facets;

/**
 * The TotalDigits facet.
 */
public interface TotalDigits extends Facet {
    int getTotalDigits();
}
