/*
 * Holds the inputs of a recovery pass: a context, a fixed snapshot of recoverables, and a handler
 * set later through the package-private setter. For each failed engine, newRecoveryContext creates
 * a separate nested object that records which engine each resource moves to, keyed by the
 * resource's primary id.
 */
package com.tibco.pvm.infra.system.main;

import com.tibco.pvm.api.engine.PmEngine;
import com.tibco.pvm.api.resource.PmResource;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.system.recovery.IpmRecoverContext;
import com.tibco.pvm.infra.system.recovery.IpmRecoverable;
import com.tibco.pvm.system.recovery.PmRecoveryHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of {@link IpmRecoverContext}.
 */
public class IpmRecoverContextImpl implements IpmRecoverContext {

  public IpmRecoverContextImpl(PmContext pmContext, List<IpmRecoverable> recoverables) {
    this.pmContext = pmContext;
    // Copying before wrapping means later changes to the caller's list do not show here, and
    // callers of getRecoverables cannot modify it.
    this.recoverables = Collections.unmodifiableList(new ArrayList<>(recoverables));
  }

  @Override
  public PmContext getPmContext() {
    return pmContext;
  }

  @Override
  public List<IpmRecoverable> getRecoverables() {
    return recoverables;
  }

  @Override
  public PmRecoveryHandler getRecoveryHandler() {
    // Null until setRecoveryHandler has been called.
    return recoveryHandler;
  }

  @Override
  public IpmRecoveryContext newRecoveryContext(PmEngine failedEngine) {
    // Each call returns a new object with empty maps, so reallocations for one failed engine are
    // not shared with another.
    return new IpmRecoveryContextImpl(pmContext, failedEngine);
  }

  void setRecoveryHandler(PmRecoveryHandler listener) {
    this.recoveryHandler = listener;
  }

  private final List<IpmRecoverable> recoverables;
  private final PmContext pmContext;
  private PmRecoveryHandler recoveryHandler;

  private static class IpmRecoveryContextImpl implements IpmRecoveryContext {

    IpmRecoveryContextImpl(PmContext pmContext, PmEngine failedEngine) {
      this.pmContext = pmContext;
      this.engine = failedEngine;
    }

    @Override
    public PmEngine getEngine() {
      return engine;
    }

    @Override
    public PmContext getPmContext() {
      return pmContext;
    }

    @Override
    public List<PmEngine> getActiveEngines() {
      // Looked up on each call, so it reflects group membership at call time, not at creation.
      return getPmContext().getGroup().getMembers(getPmContext());
    }

    @Override
    public void reallocateResource(PmResource resource, PmEngine engine) {
      // Both maps are written under the same primary id, so they keep the same keys. Reallocating
      // again overwrites: id 7 sent to engine A, then to engine B, leaves 7 mapped to B.
      long id = resource.getId().getPrimaryId();
      resourceReallocationById.put(id, engine);
      resourceMap.put(id, resource);
    }

    @Override
    public Map<Long, PmEngine> getResourceReallocationById() {
      // Returns the live, unsynchronized map, so caller changes affect this context.
      return resourceReallocationById;
    }

    @Override
    public Map<Long, PmResource> getResourceMap() {
      return resourceMap;
    }

    private final Map<Long, PmResource> resourceMap = new HashMap<>();
    private final Map<Long, PmEngine> resourceReallocationById = new HashMap<>();
    private final PmContext pmContext;
    private final PmEngine engine;

  }

}
