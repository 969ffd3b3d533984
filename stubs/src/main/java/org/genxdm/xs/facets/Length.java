// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.xs.facets;

/**
 * The Length facet.
 */
public interface Length extends Facet {
    int getValue();
}
