// Stand-in for an outside package that no registry serves, written from this project's callers.
package com.tibco.expr.script.emf.util;

import java.io.Serializable;

/**
 * Configuration of a script expression; kept in serialized assign descriptions.
 */
public class ScriptConfig implements Serializable {

    private static final long serialVersionUID = 1L;
}
