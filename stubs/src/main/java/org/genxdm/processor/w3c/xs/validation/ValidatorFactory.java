// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.processor.w3c.xs.validation;

import org.genxdm.typed.TypedContext;
import org.genxdm.typed.ValidationHandler;

/**
 * Makes validators for a typed context.
 */
public class ValidatorFactory<N, A> {
    public ValidatorFactory(TypedContext<N, A> context) { }
    public ValidationHandler<A> newXdmContentValidator() {
        return new XsValidationHandler<A>();
    }
    public Object newSAXContentValidator() {
        return new XsValidationHandler<A>();
    }
}
