/*
 * Immutable pair of a correlation property's qualified name and its evaluated value. Both are
 * fixed at construction and exposed through read-only getters.
 */
package com.tibco.pvm.dataexch.bpel.correlation;

import java.io.Serializable;

import javax.xml.namespace.QName;

public class IpmxBpelSimpleCorrelationItem implements PmxBpelCorrelationItem, Serializable {

    private static final long serialVersionUID = 1L;

    private final QName m_name;

    private final Object m_value;

    public IpmxBpelSimpleCorrelationItem(QName name, Object value) {
        m_name = name;
        m_value = value;
    }

    public QName getName() {
        return m_name;
    }

    public Object getValue() {
        return m_value;
    }

}
