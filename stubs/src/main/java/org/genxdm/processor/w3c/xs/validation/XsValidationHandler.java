// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.processor.w3c.xs.validation;

import org.genxdm.typed.ValidationHandler;
import org.genxdm.xs.exceptions.SchemaExceptionCatcher;

/**
 * The validator a ValidatorFactory makes: it carries where validation errors go; the typed context
 * does the validating (JAXP, against the cache's schema).
 */
public final class XsValidationHandler<A> implements ValidationHandler<A> {
    private SchemaExceptionCatcher handler;
    @Override public void setSchemaExceptionHandler(SchemaExceptionCatcher handler) { this.handler = handler; }
    /** Where errors go; null makes validation throw on the first error report. */
    public SchemaExceptionCatcher getSchemaExceptionHandler() { return handler; }
}
