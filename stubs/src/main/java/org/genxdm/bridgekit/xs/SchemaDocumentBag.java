// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.bridgekit.xs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.genxdm.xs.ComponentBag;

/**
 * The component bag a schema parse returns: the schema documents it read.
 */
public final class SchemaDocumentBag implements ComponentBag {
    private final List<SchemaDocument> documents = new ArrayList<>();
    public SchemaDocumentBag(List<SchemaDocument> documents) { this.documents.addAll(documents); }
    public List<SchemaDocument> getDocuments() { return Collections.unmodifiableList(documents); }
}
