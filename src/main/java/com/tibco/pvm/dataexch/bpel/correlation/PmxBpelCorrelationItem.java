/*
 * Read-only view of one correlation property: its name and value.
 */
package com.tibco.pvm.dataexch.bpel.correlation;

import javax.xml.namespace.QName;

public interface PmxBpelCorrelationItem {
    public QName getName();

    public Object getValue();

}
