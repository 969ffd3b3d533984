// Stand-in for an outside package that no registry serves, written from this project's callers.
package com.tibco.xml.datamodel;

/**
 * A node of the Xi data model (a type name only: no Xi tree is built here).
 */
public interface XiNode {
}
