package com.tibco.pvm.system.registry.specs;

/**
 * PmXmlDataTypeSpec describes a type for XML definitions.
 */
public interface PmXmlDataTypeSpec extends PmDataTypeSpec {

    /**
     * This is true for an XML element and false for an XML type, which is the flag shown at the
     * end of toString.
     */
    boolean isElement();

}
