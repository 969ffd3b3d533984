// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.xs.components;

import javax.xml.namespace.QName;
import org.genxdm.xs.types.Type;

/**
 * An element declaration.
 */
public interface ElementDefinition extends ParticleTerm {
    QName getName();
    Type getType();
}
