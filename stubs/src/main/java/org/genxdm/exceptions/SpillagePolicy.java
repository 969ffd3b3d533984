// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.exceptions;

/**
 * How an evaluation treats values beyond what a result holds (a name only).
 */
public enum SpillagePolicy {
    DISCARD;
}
