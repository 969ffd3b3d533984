// Stand-in for an outside package that no registry serves, written from this project's callers.
package com.tibco.expr.core.datatype;

import javax.xml.namespace.QName;

/**
 * A data type of the "XML" type system: a schema type, or a global element when isElement().
 */
public interface XmlDataType extends DataType {

    QName getName();

    boolean isElement();
}
