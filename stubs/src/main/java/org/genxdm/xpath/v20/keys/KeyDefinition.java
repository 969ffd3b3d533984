// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.xpath.v20.keys;

/**
 * An xsl:key definition (a type name only).
 */
public interface KeyDefinition {
}
