// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm;

/**
 * Kind of an XML node.
 */
public enum NodeKind {
    DOCUMENT, ELEMENT, ATTRIBUTE, TEXT, NAMESPACE, COMMENT, PROCESSING_INSTRUCTION;
}
