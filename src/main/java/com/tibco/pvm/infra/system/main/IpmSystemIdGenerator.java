/*
 * Interface that returns a system's stored id and group name, creating them if needed.
 */
package com.tibco.pvm.infra.system.main;

import com.tibco.pvm.api.session.PmContext;

public interface IpmSystemIdGenerator {
  public IpmSystemInfo getOrCreateSystemUUID(PmContext context, String groupName);
}
