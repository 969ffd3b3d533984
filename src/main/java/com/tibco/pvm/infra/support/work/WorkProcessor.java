package com.tibco.pvm.infra.support.work;

/**
 * Marker interface for work processors.
 */
public interface WorkProcessor {


}
