// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.xs.types;

import javax.xml.namespace.QName;

/**
 * A schema type definition.
 */
public interface Type extends SequenceType {
    QName getName();
    Type getBaseType();
    DerivationMethod getDerivationMethod();
    boolean isAtomicType();
}
