// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.xs.components;

/**
 * An any or anyAttribute wildcard.
 */
public interface SchemaWildcard extends ParticleTerm {
    ProcessContents getProcessContents();
    Object getNamespaceConstraint();

    /** How content matched by a wildcard is validated. */
    enum ProcessContents { Lax, Skip, Strict }
}
