// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.xs.types;

import java.util.List;
import org.genxdm.typed.types.AtomBridge;
import org.genxdm.xs.exceptions.DatatypeException;

/**
 * An atomic simple type.
 */
public interface AtomicType extends SimpleType {
    <A> List<A> validate(String lexical, AtomBridge<A> bridge) throws DatatypeException;
    <A> List<A> validate(List<? extends A> atoms, AtomBridge<A> bridge) throws DatatypeException;
    NativeType getNativeType();
}
