// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.xpath.v20.functions;

/**
 * Orders nodes in document order.
 */
public interface NodeComparator<N> {
}
