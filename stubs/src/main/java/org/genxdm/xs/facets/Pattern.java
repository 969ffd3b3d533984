// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.xs.facets;

/**
 * The Pattern facet.
 */
public interface Pattern extends Facet {
    String getValue();
}
