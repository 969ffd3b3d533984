// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.xpath.v20.policy;

/**
 * A policy of the XPath static context (a name only).
 */
public enum ConstructionMode {
    PRESERVE;
}
