// Stand-in for an outside package that no registry serves, written from this project's callers.
package com.tibco.genxdm.processor.xslt;

import java.util.ArrayList;
import java.util.List;
import org.genxdm.xpath.v20.err.ExprException;

/**
 * Collects the errors of compiling a stylesheet.
 */
public class XSLTransformBuilderErrorCatcher {
    public final List<ExprException> errors = new ArrayList<>();
}
