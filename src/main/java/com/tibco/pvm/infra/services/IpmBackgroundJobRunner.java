/*
 * Runs a background job, chosen by name, within the given context.
 */
package com.tibco.pvm.infra.services;

import com.tibco.pvm.api.session.PmContext;

public interface IpmBackgroundJobRunner {

  public abstract void executeBackgroundJob(PmContext ctx, String jobName);

}
