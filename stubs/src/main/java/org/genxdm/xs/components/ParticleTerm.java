// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.xs.components;

/**
 * The term of a particle: element, model group or wildcard.
 */
public interface ParticleTerm {
}
