// Stand-in for an outside package that no registry serves, written from this project's callers.
package org.genxdm.xs.types;

import org.genxdm.xs.components.ModelGroupUse;

/**
 * The content type of a complex type.
 */
public interface ContentType {
    ContentTypeKind getKind();
    boolean isSimple();
    boolean isEmpty();
    SimpleType getSimpleType();
    ModelGroupUse getContentModel();
}
