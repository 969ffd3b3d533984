// Stand-in for an outside package that no registry serves, written from this project's callers.
package com.tibco.genxdm.bridge.txdm.datamodel;

/**
 * A node of the Txdm tree model; the stand-in backs Txdm with DOM, so its nodes are DOM nodes.
 */
public interface XmlTreeNode {
}
