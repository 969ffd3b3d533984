/*
 * Correlation items exposed for iteration only; no add or lookup operations.
 */
package com.tibco.pvm.dataexch.bpel.correlation;

public interface PmxBpelCorrelationSet extends Iterable<PmxBpelCorrelationItem> {

}
