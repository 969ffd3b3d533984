// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.bridgekit;

/**
 * Makes processing contexts.
 */
public interface ProcessingContextFactory<N> {
    org.genxdm.ProcessingContext<N> newProcessingContext();
}
