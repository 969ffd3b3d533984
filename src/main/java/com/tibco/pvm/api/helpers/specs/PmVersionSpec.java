/*
 * Version match settings: the attribute holding the version, its type, an index flag and a range.
 */
package com.tibco.pvm.api.helpers.specs;

import com.tibco.expr.core.datatype.DataType;

public interface PmVersionSpec {

    String getAttributeName();

    DataType getAttributeType();

    boolean isAttributeIndexed();

    String getVersionRange();

}
