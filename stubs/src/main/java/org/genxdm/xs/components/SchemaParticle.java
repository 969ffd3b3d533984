// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.xs.components;

/**
 * A particle: a term with occurrence bounds.
 */
public interface SchemaParticle {
    ParticleTerm getTerm();
    int getMinOccurs();
    int getMaxOccurs();
    boolean isMaxOccursUnbounded();
}
