// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.xslt.v20;

/**
 * Gives a stylesheet the schemas it imports (a type name only).
 */
public interface SchemaResolver {
}
