// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.xpath.v20.expressions;

import org.genxdm.xs.types.SequenceType;

/**
 * The static type of a sequence.
 */
public class SequenceInfo {
    public SequenceInfo(SequenceType type) { }
}
