// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.xs;

/**
 * The schemas registered for a data environment.
 */
public interface SchemaComponentCache extends ComponentBag {
    ComponentProvider getComponentProvider();
    boolean isLocked();
    void lock();
    void register(ComponentBag bag);
}
