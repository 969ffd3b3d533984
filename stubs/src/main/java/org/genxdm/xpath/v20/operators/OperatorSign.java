// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.xpath.v20.operators;

/**
 * Signature of an operator (a type name only).
 */
public interface OperatorSign {
}
