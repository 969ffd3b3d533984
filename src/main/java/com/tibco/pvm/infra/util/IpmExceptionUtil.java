package com.tibco.pvm.infra.util;

/**
 * Rethrows a caught Throwable without the caller having to declare it.
 */
public class IpmExceptionUtil {

    private IpmExceptionUtil() {
    }

    /**
     * Runtime exceptions and errors are thrown as they are; a checked exception is wrapped in a
     * RuntimeException. This method never returns normally.
     */
    public static void rethrow(Throwable t) {
        if (t instanceof RuntimeException)
            throw (RuntimeException) t;
        if (t instanceof Error)
            throw (Error) t;
        throw new RuntimeException(t);
    }
}
