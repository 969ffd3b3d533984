// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.xs.exceptions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Collects the schema errors of a parse or a validation.
 */
public class SchemaExceptionCatcher implements Iterable<SchemaException> {
    private final List<SchemaException> errors = new ArrayList<>();
    public void error(SchemaException e) { errors.add(e); }
    @Override public Iterator<SchemaException> iterator() { return errors.iterator(); }
    public boolean isEmpty() { return errors.isEmpty(); }
}
