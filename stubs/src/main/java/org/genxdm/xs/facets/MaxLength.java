// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.xs.facets;

/**
 * The MaxLength facet.
 */
public interface MaxLength extends Facet {
    int getMaxLength();
}
