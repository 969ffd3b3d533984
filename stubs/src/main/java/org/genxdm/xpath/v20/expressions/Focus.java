// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.xpath.v20.expressions;

import org.genxdm.typed.variant.Item;

/**
 * The context item of an evaluation.
 */
public interface Focus<N, A> {
    Item<N, A> getItem();
}
