package com.tibco.pvm.infra.system.main;

import com.tibco.pvm.api.engine.PmEngine;
import com.tibco.pvm.api.resource.PmResource;
import com.tibco.pvm.system.recovery.PmRecoveryContext;

import java.util.Map;

/**
 * Recovery context that also records which engine each resource of a failed engine is reallocated
 * to.
 */
public interface IpmRecoveryContext extends PmRecoveryContext {

  /**
   * This method provides access to the map of resource ids to the
   * reallocated engines.
   *
   * @return The resource reallocation map.
   */
  Map<Long, PmEngine> getResourceReallocationById();

  /**
   * This method provides access to the map of resource ids to the
   * resources.
   *
   * @return The resource map.
   */
  Map<Long, PmResource> getResourceMap();

}
