// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.xs;

import javax.xml.namespace.QName;
import org.genxdm.xs.components.ElementDefinition;
import org.genxdm.xs.types.AtomicType;
import org.genxdm.xs.types.NativeType;
import org.genxdm.xs.types.Type;

/**
 * Looks schema components up by name.
 */
public interface ComponentProvider {
    Type getTypeDefinition(QName name);
    AtomicType getTypeDefinition(NativeType nativeType);
    ElementDefinition getElementDeclaration(QName name);
}
