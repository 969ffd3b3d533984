// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.xs.facets;

/**
 * The MinLength facet.
 */
public interface MinLength extends Facet {
    int getMinLength();
}
