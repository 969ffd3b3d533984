// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.processor.xpath.v20.shared;

import org.genxdm.typed.variant.Item;
import org.genxdm.xpath.v20.expressions.Focus;

/**
 * A focus: the context item (empty by default); position and size are not kept.
 */
public class DefaultFocus<N, A> implements Focus<N, A> {
    private final Item<N, A> item;
    public DefaultFocus() { this(null, 0, 0); }
    public DefaultFocus(Item<N, A> item, int position, int last) { this.item = item; }
    @Override public Item<N, A> getItem() { return item; }
}
