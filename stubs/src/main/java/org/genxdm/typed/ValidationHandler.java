// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.typed;

import org.genxdm.xs.exceptions.SchemaExceptionCatcher;

/**
 * Validates a stream of content against the schema.
 */
public interface ValidationHandler<A> {
    void setSchemaExceptionHandler(SchemaExceptionCatcher handler);
}
