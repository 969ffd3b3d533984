// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.typed.types;

import org.genxdm.xs.types.SequenceType;

/**
 * Gives the sequence types of the type system.
 */
public interface TypesBridge {
    SequenceType emptyType();
    SequenceType nodeType();
}
