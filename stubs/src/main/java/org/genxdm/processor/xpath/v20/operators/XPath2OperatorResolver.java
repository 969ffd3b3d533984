// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.processor.xpath.v20.operators;

/**
 * Resolves the XPath 2.0 operators (the stand-in compiles whole expressions with Saxon, so this is a declaration).
 */
public class XPath2OperatorResolver {
}
