/*
 * Correlation set kept as a linked list: items stay in insertion order, and duplicates are
 * allowed.
 */
package com.tibco.pvm.dataexch.bpel.correlation;

import java.util.LinkedList;

public class IpmxBpelSimpleCorrelationSet extends LinkedList<PmxBpelCorrelationItem> implements PmxBpelCorrelationSet {

    private static final long serialVersionUID = 1L;

}
