// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.xpath.v20.expressions;

import org.genxdm.xs.types.SequenceType;

/**
 * The static type of a sequence.
 */
public class SequenceInfo {
    private final SequenceType type;
    public SequenceInfo(SequenceType type) { this.type = type; }
    public SequenceType getType() { return type; }
}
