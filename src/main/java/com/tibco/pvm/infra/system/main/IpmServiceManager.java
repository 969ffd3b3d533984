package com.tibco.pvm.infra.system.main;

import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.PmGroup;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.system.service.IpmSystemService;
import com.tibco.pvm.system.util.exceptions.PmSystemException;
import com.tibco.pvm.system.util.service.PmService;
import com.tibco.pvm.system.util.service.PmServiceCatalog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * This class is responsible for starting and stopping the configured services.
 */
public class IpmServiceManager implements PmServiceCatalog {

  /**
   * Orders services by descending startup priority, so the highest priority starts first and stops
   * last; equal priorities keep their registration order because the sort is stable.
   */
  private static class ServiceComparator implements Comparator {

    public int compareServices(IpmSystemService serv1, IpmSystemService serv2) {
      if (serv1.getStartupPriority() == serv2.getStartupPriority()) return 0;
      else if (serv1.getStartupPriority() < serv2.getStartupPriority()) return 1;
      else return -1;
    }

    @Override
    public int compare(Object serv1, Object serv2) {
      return compareServices((IpmSystemService)serv1, (IpmSystemService)serv2);
    }

  }

  /**
   * The public constructor.
   */
  public IpmServiceManager() {
    activeServices = new ArrayList<IpmSystemService>();
    registeredServices = new ArrayList<IpmSystemService>();
    internalServices = new HashMap<String,IpmSystemService>();
    otherServices = new HashMap<String,IpmSystemService>();
    inMemoryServices = new HashMap<String,IpmSystemService>();
    persistentServices = new HashMap<String,IpmSystemService>();
  }

  /**
   * This method may only be executed once.
   *
   * @param serviceList The services to register.
   */
  void registerServices(List<IpmSystemService> serviceList) {
    // Registration happens once; a second call fails even with an empty list.
    if (initialized) {
      throw new IllegalStateException("ServiceManager already initialized");
    }
    registeredServices.addAll(serviceList);
    initialized = true;
  }

  /**
   * Selects the active services for the given group.
   *
   * @param group The group to join.
   */
  public void initializeServices(PmGroup group) {
    // The group's primary id is narrowed to int; selection is skipped when the same id was used
    // last time, and groupId starts at Integer.MIN_VALUE so the first call always selects.
    int groupId = (int)group.getId().getPrimaryId();
    if (groupId != this.groupId) {
      IpmSystemService.ServiceType serviceMask =
          IpmSystemService.ServiceType.GROUP;
      // All maps are cleared here, so entries from a previously joined group are not reachable.
      activeServices.clear();
      internalServices.clear();
      otherServices.clear();
      inMemoryServices.clear();
      persistentServices.clear();
      if (group.getType() == PmGroup.Type.SINGLETON) {
        serviceMask = IpmSystemService.ServiceType.SINGLETON;
      }
      for (IpmSystemService service : registeredServices) {
        IpmSystemService.ServiceType type = service.getServiceType();
        // SHARED services are active in every group; others only when their type matches the group
        // type, GROUP or SINGLETON.
        if ((type == IpmSystemService.ServiceType.SHARED) || (type == serviceMask)) {
          activeServices.add(service);
        }
      }
      Collections.sort(activeServices, serviceComparator);
      for (IpmSystemService service : activeServices) {
        // Internal services are kept apart and so are never returned by the getService lookups.
        if (service.isInternalService()) {
          // A later service with the same name replaces an earlier one in its map.
          internalServices.put(service.getServiceName(), service);
        }
        else if (service.getExecMode() == PmExecMode.IN_MEMORY) {
          inMemoryServices.put(service.getServiceName(), service);
        }
        else if (service.getExecMode() == PmExecMode.PERSISTENT) {
          persistentServices.put(service.getServiceName(), service);
        }
        else {
          otherServices.put(service.getServiceName(), service);
        }
      }
      this.groupId = groupId;
    }
  }

  /**
   * This method starts the services.
   *
   * @param context The PM context.
   */
  public void start(PmContext context) {
    synchronized (lock) {
      if (!started) {
        Logger LOG = context.getSysContext().getLogger();
        LOG.debug("PVM: Starting Services...");
        List<IpmSystemService> startedServices = new ArrayList<IpmSystemService>();
        Exception serviceException = null;
        // Services start in priority order; on the first failure the loop stops and those already
        // started are stopped in reverse order before the error is thrown, leaving started false.
        for (IpmSystemService ipmService : activeServices) {
          try {
            ipmService.start(context);
            startedServices.add(ipmService);
          }
          catch (Exception ex) {
            serviceException = ex;
            break;
          }
        }
        if (serviceException != null) {
          for (int i = startedServices.size() - 1; i >= 0; i--) {
            startedServices.get(i).stop(context);
          }
          LOG.debug("PVM: Error Starting Services");
          throw new PmSystemException(100107, null, serviceException);
        }
        LOG.debug("PVM: Services Started");
        started = true;
      }
      else {
        context.getSysContext().getLogger().info(
            "Rejected attempted to start services as they are already running");
      }
    }
  }

  /**
   * This method stops the services.
   *
   * @param context The PM context.
   */
  public void stop(PmContext context) {
    synchronized (lock) {
      if (started) {
        Logger LOG = context.getSysContext().getLogger();
        LOG.debug("PVM: Stopping Services...");
        // Stops in reverse start order; a failing service is logged and skipped so the rest still
        // stop.
        for (int i = activeServices.size() - 1; i >= 0; i--) {
          try {
            activeServices.get(i).stop(context);
          }
          catch (Exception ex) {
            LOG.debug("Error Stopping Service: " + activeServices.get(i), ex);
          }
        }
        LOG.debug("PVM: Stopped Services");
        started = false;
      }
      else {
        context.getSysContext().getLogger().info(
            "Rejected attempted to stop services as they are already stopped");
      }
    }
  }

  /**
   * This method suspend the services.
   *
   * @param context The PM context.
   */
  public void suspend(PmContext context) {
    synchronized (lock) {
      if (started) {
        Logger LOG = context.getSysContext().getLogger();
        LOG.debug("PVM: Suspending Services...");
        for (int i = activeServices.size() - 1; i >= 0; i--) {
          try {
            activeServices.get(i).suspend(context);
          }
          catch (Exception ex) {
            LOG.debug("Error Suspending Service: " + activeServices.get(i), ex);
          }
        }
        LOG.debug("PVM: Suspended Services");
        // Suspension counts as not started, so a later stop is rejected while resume is allowed.
        started = false;
      }
      else {
        context.getSysContext().getLogger().info(
            "Rejected attempted to suspend services as they are not running");
      }
    }
  }

  /**
   * This method resumes the services.
   *
   * @param context The PM context.
   */
  public void resume(PmContext context) {
    synchronized (lock) {
      if (!started) {
        Logger LOG = context.getSysContext().getLogger();
        LOG.debug("PVM: Resuming Services...");
        List<IpmSystemService> resumedServices = new ArrayList<IpmSystemService>();
        Exception serviceException = null;
        for (IpmSystemService ipmService : activeServices) {
          try {
            ipmService.resume(context);
            resumedServices.add(ipmService);
          }
          catch (Exception ex) {
            serviceException = ex;
            break;
          }
        }
        if (serviceException != null) {
          // On a failed resume the services already resumed are suspended again in reverse order.
          for (int i = resumedServices.size() - 1; i >= 0; i--) {
            resumedServices.get(i).suspend(context);
          }
          throw new PmSystemException(100107, null, serviceException);
        }
        LOG.debug("PVM: Resumed Services");
        started = true;
      }
      else {
        context.getSysContext().getLogger().info(
            "Rejected attempted to resume services as they are already running");
      }
    }
  }

  /**
   * This method retrieves the specified service by name.
   *
   * @param name The service name.
   * @return The service or null.
   */
  public PmService getService(String name) {
    if (name == null) {
      throw new NullPointerException("Parameter 'serviceName' cannot be null");
    }
    // Lookup order is other, then persistent, then in-memory, so a name in several maps resolves
    // to the first found.
    PmService result = otherServices.get(name);
    if (result == null) result = persistentServices.get(name);
    if (result == null) result = inMemoryServices.get(name);
    return result;
  }

  /**
   * This method retrieves the specified service by name.
   *
   * @param mode The execution mode.
   * @param name The service name.
   * @return The service or null.
   */
  public PmService getService(PmExecMode mode, String name) {
    if (name == null) {
      throw new NullPointerException("Parameter 'serviceName' cannot be null");
    }
    PmService result;
    if (mode == PmExecMode.PERSISTENT) {
      result = persistentServices.get(name);
    }
    else if (mode == PmExecMode.IN_MEMORY) {
      result = inMemoryServices.get(name);
    }
    else {
      result = getService(name);
    }
    return result;
  }

  /**
   * This method retrieves the specified service by name and type.
   *
   * @param name The service name.
   * @param type The service type.
   * @return The service or null.
   */
  @Override
  public <T extends PmService> T getService(String name, Class<T> type) {
    if (name == null) {
      throw new NullPointerException("Parameter 'serviceName' cannot be null");
    }
    if (type == null) {
      throw new NullPointerException("Parameter 'serviceClass' cannot be null");
    }
    PmService result = otherServices.get(name);
    if (result == null) result = persistentServices.get(name);
    if (result == null) result = inMemoryServices.get(name);
    // A missing service yields null; a found service of the wrong class is an error, not null.
    if ((result != null) && !type.isInstance(result)) {
      throw new IllegalArgumentException("Parameter 'serviceClass' does not match the service's class");
    }
    return (T)result;
  }

  /**
   * Retrieves a list of all PVM services currently configured for this engine.
   *
   * @param type Optional type to filter results by, if null, then all are returned.
   * @return The list of all configured services.
   */
  public <T extends PmService> List<T> getServices(Class<T> type) {
    // Results are grouped as other, persistent, then in-memory; order inside each group follows
    // HashMap and is not fixed.
    List result = new ArrayList();
    for (IpmSystemService service : otherServices.values()) {
      if (type != null) {
        if (!type.isInstance(service)) continue;
      }
      result.add(service);
    }
    for (IpmSystemService service : persistentServices.values()) {
      if (type != null) {
        if (!type.isInstance(service)) continue;
      }
      result.add(service);
    }
    for (IpmSystemService service : inMemoryServices.values()) {
      if (type != null) {
        if (!type.isInstance(service)) continue;
      }
      result.add(service);
    }
    return result;
  }

  /**
   * Retrieves the specified service by its mode, name, and type.
   *
   * @param mode The execution mode.
   * @param name The service name.
   * @param type The service type.
   * @return The service or null.
   */
  @Override
  public <T extends PmService> T getService(PmExecMode mode, String name, Class<T> type) {
    if (name == null) {
      throw new NullPointerException("Parameter 'serviceName' cannot be null");
    }
    if (type == null) {
      throw new NullPointerException("Parameter 'serviceClass' cannot be null");
    }
    PmService result;
    if (mode == PmExecMode.PERSISTENT) {
      result = persistentServices.get(name);
    }
    else if (mode == PmExecMode.IN_MEMORY) {
      result = inMemoryServices.get(name);
    }
    else {
      // Any mode other than persistent or in-memory, including null, searches all three maps.
      result = getService(name, type);
    }
    if ((result != null) && !type.isInstance(result)) {
      throw new IllegalArgumentException("Parameter 'serviceClass' does not match the service's class");
    }
    return (T)result;
  }

  private final Object lock = new Object();
  private final List<IpmSystemService> activeServices;
  private final List<IpmSystemService> registeredServices;
  private final Map<String,IpmSystemService> internalServices;
  private final Map<String,IpmSystemService> otherServices;
  private final Map<String,IpmSystemService> inMemoryServices;
  private final Map<String,IpmSystemService> persistentServices;
  private boolean initialized;
  private boolean started;
  private int groupId = Integer.MIN_VALUE;
  private static final ServiceComparator serviceComparator =
      new ServiceComparator();

}
