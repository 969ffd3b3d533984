// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.xs.components;

import javax.xml.namespace.QName;
import org.genxdm.xs.types.Type;

/**
 * An element declaration; also a SequenceType, as the data environment's getType hands declarations out as one.
 */
public interface ElementDefinition extends ParticleTerm, org.genxdm.xs.types.SequenceType {
    QName getName();
    Type getType();
}
