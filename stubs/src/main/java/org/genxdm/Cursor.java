// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm;

/**
 * Walks a tree; writes its current node as events.
 */
public interface Cursor {
    void write(org.genxdm.io.ContentHandler handler);
}
