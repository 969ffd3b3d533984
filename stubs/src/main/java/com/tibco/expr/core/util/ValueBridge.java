// Stand-in for an outside package that no registry serves, written from this project's callers.
package com.tibco.expr.core.util;

/**
 * Converts values between the project and a script engine. The project only passes it on.
 */
public interface ValueBridge {
}
