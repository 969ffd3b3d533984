/*
 * Adapts a local engine and its group to the PvmEngine interface by forwarding each call.
 * Lifecycle, identity and leadership calls go to the local engine; lock, membership and
 * notification calls go to the group; module readiness calls go to a ready manager looked up once
 * at construction. The context given to the constructor is used only to list group members, while
 * other group calls use the context their caller passes. Binding to a group and enabling module
 * readiness do nothing here.
 */
package com.tibco.pvm.infra.system.main;

import com.tibco.pvm.api.PmGroup;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.engine.PmEngine;
import com.tibco.pvm.api.engine.PmLocalEngine;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.system.util.IpmBeanAccessor;
import com.tibco.pvm.infra.util.module.IpmModuleReadyManager;
import com.tibco.pvm.system.PvmEngine;
import com.tibco.pvm.util.notification.PmNotificationListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Implementation of {@link PvmEngine} backed by the local engine and its group.
 */
public class IpmEngineImpl implements PvmEngine {

  /**
   * The constructor.
   *
   * @param beanAccessor The bean accessor.
   * @param localEngine The local engine.
   * @param group The group.
   * @param context The PM context.
   */
  IpmEngineImpl(IpmBeanAccessor beanAccessor,
                PmLocalEngine localEngine,
                PmGroup group,
                PmContext context) {
    this.localEngine = localEngine;
    this.group = group;
    this.context = context;
    // The ready manager is resolved once here, so every later readiness call uses this same
    // instance.
    readyManager = beanAccessor.getBean("pvm-manager-moduleReady", IpmModuleReadyManager.class);
  }

  @Override
  public void start(PmContext context) {
    localEngine.start(context);
  }

  @Override
  public void stop(PmContext context) {
    localEngine.stop(context);
  }

  @Override
  public PmLocalEngine.State getStatus() {
    return localEngine.getState();
  }

  @Override
  public String getName() {
    return localEngine.getName();
  }

  @Override
  public int getEngineId() {
    return localEngine.getId();
  }

  @Override
  public boolean isGroupLeader(PmContext context) {
    // The context argument is not used; leadership comes from the local engine alone.
    return localEngine.isLeader();
  }

  @Override
  public Collection<String> getGroupMembers() {
    // This uses the context stored at construction, not a caller's, and copies the names into a
    // new list in the group's member order, so callers can change the result without touching the
    // group.
    List<PmEngine> engines = group.getMembers(context);
    List<String> members = new ArrayList<>();
    for (PmEngine engine : engines) {
      members.add(engine.getName());
    }
    return members;
  }

  @Override
  public boolean haveGroupLock(PmContext context) {
    return group.haveLock(context);
  }

  @Override
  public void acquireGroupLock(PmContext context) {
    group.acquireLock(context);
  }

  @Override
  public boolean acquireGroupLock(PmContext context, int maxWaitInMillis) {
    // Returns the group's answer for the timed attempt, unlike the untimed overload above, which
    // returns nothing.
    return group.acquireLock(context, maxWaitInMillis);
  }

  @Override
  public void releaseGroupLock(PmContext context) {
    group.releaseLock(context);
  }

  @Override
  public void sendGroupNotification(PmContext context, int type, Map<String,String> data) {
    group.sendNotification(context, type, data);
  }

  @Override
  public void addNotificationListener(PmContext context, PmNotificationListener listener) {
    group.addNotificationListener(context, listener);
  }

  @Override
  public void removeNotificationListener(PmContext context, PmNotificationListener listener) {
    group.removeNotificationListener(context, listener);
  }

  @Override
  public void bindToGroup(PmContext context, PmGroup group) {
    // Intentionally does nothing.
  }

  @Override
  public void enableModuleReadiness(PmContext context, boolean enabled, boolean finalOnly) {
    // Intentionally does nothing.
  }

  @Override
  public void setModuleReady(PmContext context, PmModule module, boolean ready) {
    readyManager.setModuleReady(context, module, ready);
  }

  @Override
  public boolean isModuleReady(PmContext context, PmModule module) {
    // Unlike setModuleReady, the context is not passed on; the query depends only on the module.
    return readyManager.isModuleReady(module);
  }

  /**
   * All fields are final, so an instance stays bound to one engine, group, context and ready
   * manager for its life.
   */
  private final IpmModuleReadyManager readyManager;
  private final PmLocalEngine localEngine;
  private final PmGroup group;
  private final PmContext context;

}
