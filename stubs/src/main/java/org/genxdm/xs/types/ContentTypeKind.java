// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.xs.types;

/**
 * Kind of a complex type's content.
 */
public enum ContentTypeKind {
    Empty, Simple, ElementOnly, Mixed;
}
