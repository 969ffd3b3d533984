// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.bridgekit.xs;

/**
 * Casting context that casts by the canonical lexical form (a name only: castAs ignores it).
 */
public class CanonicalCastingContext {
}
