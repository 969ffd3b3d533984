// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.processor.xpath.v20.shared;

import org.genxdm.typed.variant.Item;
import org.genxdm.xpath.v20.expressions.Focus;

/**
 * A focus: context item, position, size (empty by default).
 */
public class DefaultFocus<N, A> implements Focus<N, A> {
    private final Item<N, A> item;
    private final int position;
    private final int last;
    public DefaultFocus() { this(null, 0, 0); }
    public DefaultFocus(Item<N, A> item, int position, int last) { this.item = item; this.position = position; this.last = last; }
    @Override public Item<N, A> getItem() { return item; }
    @Override public int getPosition() { return position; }
    @Override public int getLast() { return last; }
}
