// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.xpath.v20.namespace;

/**
 * In-scope namespace mappings (a type name only).
 */
public interface PrefixMappingStack {
}
