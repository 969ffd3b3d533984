// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.xs.types;

/**
 * A complex type definition.
 */
public interface ComplexType extends Type {
    ContentType getContentType();
}
