// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.xs.components;

import java.util.List;
import org.genxdm.typed.types.AtomBridge;

/**
 * One enumeration facet value.
 */
public interface EnumerationDefinition {
    <A> List<A> getValue(AtomBridge<A> bridge);
}
