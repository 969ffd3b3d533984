/*
 * Builds and wires up a process-engine system from a descriptor and a map of loggers. The
 * constructor only sets up settings, the service manager and the translator map; everything that
 * needs beans waits for initializeSystem, which runs once. That method seeds the bean manager with
 * singletons, opens an internal session, checks the stored system id and group name against the
 * descriptor, then brings up the group, services, recovery, engine, settings and init-aware beans
 * in a fixed order. Data types and configuration files are loaded through the startup runner. Most
 * public accessors read fields set during that call, so they need initializeSystem to have run
 * first.
 */
package com.tibco.pvm.infra.system.main;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.expr.core.datatype.JavaDataTypes;
import com.tibco.expr.core.datatype.XmlDataTypes;
import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.PmGroup;
import com.tibco.pvm.api.engine.PmLocalEngine;
import com.tibco.pvm.api.event.PmEventListener;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.session.PmSession;
import com.tibco.pvm.api.session.PmSessionFactory;
import com.tibco.pvm.dataexch.pvm.PvmDataType;
import com.tibco.pvm.infra.api.engine.IpmLocalEngine;
import com.tibco.pvm.infra.api.impl.event.IpmEventSchedulerImpl;
import com.tibco.pvm.infra.api.impl.session.IpmSessionFactoryImpl;
import com.tibco.pvm.infra.api.impl.session.IpmSysContextImpl;
import com.tibco.pvm.infra.api.transaction.IpmTransactionManager;
import com.tibco.pvm.infra.api.util.director.IpmEventDirector;
import com.tibco.pvm.infra.system.engine.IpmEngineManager;
import com.tibco.pvm.infra.system.group.IpmDistributedGroup;
import com.tibco.pvm.infra.system.group.IpmGroupLockListener;
import com.tibco.pvm.infra.system.group.IpmGroupLocker;
import com.tibco.pvm.infra.system.group.IpmGroupStore;
import com.tibco.pvm.infra.system.group.IpmSingletonGroup;
import com.tibco.pvm.infra.system.notification.IpmNotificationManager;
import com.tibco.pvm.infra.system.recovery.IpmRecoverable;
import com.tibco.pvm.infra.system.recovery.IpmRecoveryService;
import com.tibco.pvm.infra.system.registry.IpmDataTypeRegistry;
import com.tibco.pvm.infra.system.service.IpmSystemService;
import com.tibco.pvm.infra.system.settings.IpmSettings;
import com.tibco.pvm.infra.system.settings.IpmSettingsManager;
import com.tibco.pvm.infra.system.util.IpmBeanAccessor;
import com.tibco.pvm.infra.system.util.IpmConfigProvider;
import com.tibco.pvm.infra.system.util.IpmInitializeAware;
import com.tibco.pvm.infra.system.util.IpmStartupRunner;
import com.tibco.pvm.infra.system.util.IpmSysAccessor;
import com.tibco.pvm.infra.util.IpmBehaviorCache;
import com.tibco.pvm.infra.util.config.IpmModelConfigReader;
import com.tibco.pvm.infra.util.log.translators.IpmCodeTranslatorLifeCycleEvent;
import com.tibco.pvm.infra.util.log.translators.IpmCodeTranslatorLifeCycleStatus;
import com.tibco.pvm.infra.util.log.translators.IpmCodeTranslatorModelEvent;
import com.tibco.pvm.infra.util.log.translators.IpmCodeTranslatorState;
import com.tibco.pvm.runner.PmProcessRunnerManager;
import com.tibco.pvm.system.PvmEngine;
import com.tibco.pvm.system.PvmSystem;
import com.tibco.pvm.system.PvmSystemDescriptor;
import com.tibco.pvm.system.recovery.PmRecoveryHandler;
import com.tibco.pvm.system.registry.PmDataTypeRegistry;
import com.tibco.pvm.system.registry.PmObjectTypeRegistry;
import com.tibco.pvm.system.registry.PmRegistryRoster;
import com.tibco.pvm.system.registry.specs.PmDataTypeSpec;
import com.tibco.pvm.system.registry.specs.PmTypeSpecs;
import com.tibco.pvm.system.util.exceptions.PmSystemException;
import com.tibco.pvm.util.PmCodeTranslator;
import com.tibco.pvm.util.support.PmJavaUtil;

import java.io.InputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Base implementation of PvmSystem
 */
public abstract class IpmSystemAbstract implements PvmSystem {
  /**
   * Taken from the "SYSTEM" entry of the logger map passed to the constructor.
   */
  protected final Logger m_logger;

  protected final PvmSystemDescriptor m_sysDescriptor;

  private final IpmServiceManager serviceManager;
  /**
   * External context object from the descriptor, handed to the system context and returned by
   * getRootContext.
   */
  private final Object rootContext;
  /**
   * Holds at most one translator per type, because registering a type again replaces the entry.
   */
  private final Map<PmCodeTranslator.Type, PmCodeTranslator> codeTranslators;

  protected final IpmSettingsManager m_settingsManager;
  protected final IpmSystemSettings m_systemSettings;

  private IpmSessionFactoryImpl sessionFactory;
  private IpmBeanManager beanManager;
  private IpmSysContextImpl sysContext;
  /**
   * Built over the bean manager, so each registry lookup goes to the bean manager when it is
   * called.
   */
  private PmRegistryRoster registryRoster; // narrowed view of registries to map externally
  private PvmEngine engine;
  private Map<String,Logger> loggers;

  private String systemId;
  /**
   * Package-visible flag that makes initializeSystem do its work at most once.
   */
  boolean initialized;
  /**
   * Shared by every recovery service bean, so a handler set later through setRecoveryHandler
   * reaches all of them.
   */
  private IpmRecoverContextImpl recoverContext;
  /**
   * Runs the data type, configuration and later configuration-file work, both during
   * initialization and in readConfigurationFile.
   */
  private IpmStartupRunner startupRunner;

  /**
   * Group name as stored with the system id, which must match the descriptor's group name.
   */
  private String groupName;

  /**
   * Stateless, so one shared instance serves every sort.
   */
  private static final InitAwareComparator initAwareComparator = new InitAwareComparator();

  // constructors /////////////////////////////////////////////////////////////

  protected IpmSystemAbstract(Map<String,Logger> loggerMap, PvmSystemDescriptor descriptor) {
    // The map is kept as given and later passed to the system context.
    loggers = loggerMap;
    m_sysDescriptor = descriptor;
    // The map must hold a "SYSTEM" entry, because the debug check below calls the logger right
    // away.
    m_logger = loggerMap.get("SYSTEM");

    if (m_logger.isDebugEnabled())
      m_logger.debug(descriptor.toString()); // all the descriptor key-values

    rootContext = descriptor.getExternalContext();
    serviceManager = new IpmServiceManager();

    // The system settings are built first because the settings manager is created around them.
    m_systemSettings = new IpmSystemSettings(m_sysDescriptor, m_logger);
    m_settingsManager = new IpmSettingsManager(m_systemSettings);

    // An EnumMap keyed by translator type; it stays empty until initializeSystem or
    // registerCodeTranslator fills it.
    this.codeTranslators = new EnumMap<PmCodeTranslator.Type,PmCodeTranslator>(PmCodeTranslator.Type.class);
  }

  /**
   * Named objects put into the bean manager before any bean is resolved, so beans can refer to the
   * logger, settings, service manager, descriptor and this system by these names.
   */
  protected Map<String, Object> getSingletons() {

    Map singletons = new HashMap<String,Object>();
    singletons.put("pvm-sys-logger", m_logger);
    singletons.put("pvm-manager-services", serviceManager);
    singletons.put("pvm-settings-system", m_systemSettings);
    singletons.put("pvm-manager-settings", m_settingsManager);
    singletons.put("pvm-sys-descriptor", m_sysDescriptor);
    singletons.put("pvm-sys-accessor", new IpmSysAccessorBean(this));
    // The connection provider is added only when the descriptor has one.
    if (m_sysDescriptor.getConnectionProvider() != null) {
      singletons.put("pvm-connection-provider", m_sysDescriptor.getConnectionProvider());
    }
    return singletons;
  }

  /**
   * Synchronized with the initialized flag, so concurrent or repeated calls start the system only
   * once; later calls return without doing anything.
   */
  protected synchronized void initializeSystem(IpmBeanManager beanManager) {
    if (!this.initialized) {
      this.initialized = true;
      this.beanManager = beanManager;

      // Singletons must be in place before any getBean call below.
      this.beanManager.initialize(getSingletons());

      sysContext = new IpmSysContextImpl(this, this.beanManager, rootContext, loggers);

      registryRoster = new IpmRegistryRosterImpl(this.beanManager);
      sessionFactory = new IpmSessionFactoryImpl(sysContext);

      //We need an internal session to initialize our system,
      PmSession initializerSession = sessionFactory.newSession("internal", "internal");
      // This one context is used for the id lookup, the recovery context, the engine, init-aware
      // beans and startup work.
      PmContext context = initializerSession.newContext();

      IpmSystemIdGenerator sysIdGen = this.beanManager.getBean("pvm-system-idGen", IpmSystemIdGenerator.class);
      // Returns the stored id and group for this system, creating them when absent; the group name
      // passed in is the one the descriptor asks for.
      IpmSystemInfo info = sysIdGen.getOrCreateSystemUUID(context, m_sysDescriptor.getGroupName());
      systemId = info.getUUID();

      groupName = info.getGroupName();
      // A stored group name that differs from the descriptor stops startup, so a system cannot
      // join a group other than the one it was first recorded under.
      if (!groupName.equals(m_sysDescriptor.getGroupName())) {
     	  // The error depends on which side is the singleton group: stored "SINGLETON" with
     	  // descriptor "grpA" gives 100141 with "grpA"; stored "grpA" with descriptor "singleton"
     	  // gives 100142 with "grpA"; two other names give 100140 with both.
     	  if (groupName.equalsIgnoreCase(PmGroup.Type.SINGLETON.name()))
            throw new PmSystemException(100141, new Object[] { m_sysDescriptor.getGroupName() }, null);
     	  else if (m_sysDescriptor.getGroupName().equalsIgnoreCase(PmGroup.Type.SINGLETON.name()))
            throw new PmSystemException(100142, new Object[] { groupName }, null);
     	  else
            throw new PmSystemException(100140, new Object[] { groupName, m_sysDescriptor.getGroupName() }, null);
      }
      // The id is set only after the group check passes, and it is also added as a setting.
      m_systemSettings.setSystemId(systemId);
      //Register some default code translators.
      registerDefaultCodeTranslators();

      //register system services
      serviceManager.registerServices(this.beanManager.getBeansOfType(IpmSystemService.class));

      //initialize the group and local engine before the services
      initializeGroup(this.beanManager, sysContext);
      // Services are initialized after initializeGroup, because they receive the group it sets on
      // the system context.
      this.serviceManager.initializeServices(sysContext.getGroup());

      List recoverables = this.beanManager.getBeansOfType(IpmRecoverable.class);
      // Recoverable beans are gathered once here; beans that do not exist yet are not included.
      recoverContext = new IpmRecoverContextImpl(context, recoverables);
      List recoveryServices = this.beanManager.getBeansOfType(IpmRecoveryService.class);
      for (Iterator iterator = recoveryServices.iterator(); iterator.hasNext();) {
          IpmRecoveryService recoveryService = (IpmRecoveryService) iterator.next();
          recoveryService.setRecoverContext(recoverContext);
      }

      // Engine built from the local engine and group set in initializeGroup, which has to run
      // first.
      engine = new IpmEngineImpl(beanManager, sysContext.getLocalEngine(), sysContext.getGroup(), context);

      //register all settings beans with the settings manager
      List settingsList = this.beanManager.getBeansOfType(IpmSettings.class);
      // Every settings bean is registered, so the settings manager can list them all, as the debug
      // dump below does.
      for (Iterator iterator = settingsList.iterator(); iterator.hasNext();) {
          IpmSettings settings = (IpmSettings) iterator.next();
          m_settingsManager.registerSettings(settings);
      }

      if (m_logger.isDebugEnabled()) {
        for (IpmSettings settings : m_settingsManager.getAllSettings()) {
          m_logger.debug(PmJavaUtil.prettyPrint(settings.getSettings(), new StringBuilder("Settings: ").append(settings.getSettingsId()).toString(), 3));
        }
      }

      // Looked up before the init-aware beans and lock listeners, because attachLockListeners
      // checks it and the initialization step below runs through it.
      startupRunner = this.beanManager.getBean("pvm-startup-runner", IpmStartupRunner.class);

      // initialize init-aware beans in order of their initialization priority
      initializeInitAwareBeans(context);

      // lock listeners are attached after the init-aware beans are initialized
      attachLockListeners(context);

      // Data types are registered before configuration files are read, inside one startup-runner
      // call.
      Runnable initialize = new Runnable() {
        @Override
        public void run() {
          registerDataTypes(context);
          loadConfigurationProviders(context);
        }
      };

      startupRunner.run(context, initialize);

      // A value of -1 means the default timeout; any other negative value is logged as unparsable;
      // zero or more is applied.
      int txTimeout = this.m_systemSettings.getTxTimeout();

      // For example -1 only logs at debug level, -5 logs a warning, and 30 calls
      // setTransactionTimeout(30); startup goes on in every case.
      if (txTimeout < 0) {
        if(txTimeout == -1)
          m_logger.debug("PVM: System using default transaction timeout");
        else
          //Invalid transaction timeout - but continue with system startup.
          m_logger.warn("PVM: Unable to parse 'pvm.system.tx.timeout', system will use the default transaction timeout");
        }
      else{
        // The timeout is set only when the transaction-manager bean is found.
        IpmTransactionManager txManager = this.beanManager.getBean("pvm-db-txManager", IpmTransactionManager.class);
        if (txManager != null)
          txManager.setTransactionTimeout(txTimeout);
      }

      m_logger.trace(String.format("PvmSystem[%s] - Initialized", systemId));
    }
  }

  /**
   * Each lock-listener bean is added to the context's group, which is cast to IpmGroupLocker, and
   * also to the startup runner when that runner is a group locker.
   */
  private void attachLockListeners(PmContext context) {
    List lockListeners = beanManager.getBeansOfType(IpmGroupLockListener.class);
    for (Iterator iterator = lockListeners.iterator(); iterator.hasNext();) {
      IpmGroupLockListener listener = (IpmGroupLockListener) iterator.next();

      ((IpmGroupLocker)context.getGroup()).addGroupLockListener(listener);
      //the startup runner only takes listeners when it is a group locker
      if (startupRunner instanceof IpmGroupLocker)
        ((IpmGroupLocker)startupRunner).addGroupLockListener(listener);
    }
  }

  /**
   * The descriptor's group type decides the group: DISTRIBUTED gets a group backed by the group
   * store and engine manager, and any other type gets a singleton group; both use the object id
   * URI prefix from the settings.
   */
  private void initializeGroup(IpmBeanAccessor accessor, IpmSysContextImpl sysContext) {
    IpmEngineManager engineManager = accessor.getBean("pvm-manager-engine", IpmEngineManager.class);
    IpmNotificationManager notificationManager = accessor.getBean("pvm-manager-notification", IpmNotificationManager.class);
    String objPrefix = m_systemSettings.getObjectIdUriPrefix();
    PmGroup group;

    if (m_sysDescriptor.getGroupType() == PmGroup.Type.DISTRIBUTED)
    {
      IpmGroupStore groupStore = accessor.getBean("pvm-store-group", IpmGroupStore.class);
      group = new IpmDistributedGroup(objPrefix, engineManager, groupStore, notificationManager);
    }
    else
    {
      group = new IpmSingletonGroup(objPrefix, notificationManager);
    }

    // The system context gets the group and local engine together, and later steps read both from
    // it.
    IpmLocalEngine localEngine = accessor.getBean("pvm-engine-local", IpmLocalEngine.class);
    sysContext.initialize(group, localEngine);
  }

  // PvmSystem implementation /////////////////////////////////////////////////

  public PvmSystemDescriptor getDescriptor(PmContext context) {
    return m_sysDescriptor;
  }

  public PvmEngine getEngine() {
    return engine;
  }

  public PmLocalEngine getLocalEngine() {
    return sysContext.getLocalEngine();
  }

  public void registerCodeTranslator(PmCodeTranslator translator) {
    if (translator == null) {
      throw new NullPointerException("translator cannot be null");
    }
    // Overwrites any translator already stored for the same type.
    this.codeTranslators.put(translator.getType(), translator);
  }

  @Override
  public PmCodeTranslator getCodeTranslator(PmCodeTranslator.Type type) {
    // Returns null for a type with no registered translator.
    return this.codeTranslators.get(type);
  }

  /**
   * A null type restores all four defaults; a known type restores only its own default.
   */
  public void resetTranslator(PmCodeTranslator.Type type) {
    if (type == null) {
      registerDefaultCodeTranslators();
    } else {
      switch (type) {
        case LIFECYCLE_EVENT:
          registerCodeTranslator(new IpmCodeTranslatorLifeCycleEvent());
          break;
        case LIFECYCLE_STATUS:
          registerCodeTranslator(new IpmCodeTranslatorLifeCycleStatus());
          break;
        case STATE:
          registerCodeTranslator(new IpmCodeTranslatorState());
          break;
        case MODEL_EVENT:
          registerCodeTranslator(new IpmCodeTranslatorModelEvent());
          break;
        // Types without a default translator are left as they are.
        default:
          break;
      }
    }
  }

  /**
   * Registers one translator for each of the four types that have a default.
   */
  private void registerDefaultCodeTranslators() {
    registerCodeTranslator(new IpmCodeTranslatorLifeCycleEvent());
    registerCodeTranslator(new IpmCodeTranslatorLifeCycleStatus());
    registerCodeTranslator(new IpmCodeTranslatorModelEvent());
    registerCodeTranslator(new IpmCodeTranslatorState());
  }

  private void initializeInitAwareBeans(PmContext context) {
    List initAwareBeans = beanManager.getBeansOfType(IpmInitializeAware.class);
    // Sorted with the highest priority value first, so those beans initialize before beans with
    // lower values.
    Collections.sort(initAwareBeans, initAwareComparator);
    for (Iterator it = initAwareBeans.iterator(); it.hasNext();) {
      IpmInitializeAware initAwareBean = (IpmInitializeAware) it.next();
      initAwareBean.initialize(context, m_settingsManager);
    }
  }

  /**
   * Runs inside the startup runner; Java, PVM and XML built-in types are registered in that order,
   * then the NULL type.
   */
  private void registerDataTypes(PmContext context) {
    IpmDataTypeRegistry dtRegistry = beanManager.getBean("pvm-registry-dataType", IpmDataTypeRegistry.class);

    DataType[] javaTypes = JavaDataTypes.values();
    dtRegistry.registerInternalTypes(context, javaTypes);

    DataType[] pvmTypes = PvmDataType.values();
    dtRegistry.registerInternalTypes(context, pvmTypes);

    DataType[] xmlTypes = XmlDataTypes.values();
    dtRegistry.registerInternalTypes(context, xmlTypes);

    // register the NULL type directly under the reserved id 9999
    PmDataTypeSpec nullType = PmTypeSpecs.newDataTypeSpec("NULL", "null", "null");
    dtRegistry.registerInternalType(context, 9999, nullType);
  }

  private void loadConfigurationProviders(PmContext context) {
    List configProviders = beanManager.getBeansOfType(IpmConfigProvider.class);
    for (Iterator it = configProviders.iterator(); it.hasNext();) {
      IpmConfigProvider configProvider = (IpmConfigProvider) it.next();
      // Each provider's stream is handed to readConfigurationFile, which reads it through the
      // startup runner.
      InputStream is = configProvider.getConfigurationFile();
      readConfigurationFile(context, is);
    }
  }

  public String getId()
  {
    return systemId;
  }

  public Object getRootContext()
  {
    return rootContext;
  }

  @Override
  public PmSessionFactory getSessionFactory()
  {
    return sessionFactory;
  }

  public PmRegistryRoster getRegistryRoster()
  {
    return registryRoster;
  }

  // public accessors not part of the api /////////////////////////////////////

  public void readConfigurationFile(final PmContext context, final InputStream configFile)
  {
    // A null stream is rejected before any work is queued.
    PmJavaUtil.nonNullParam(configFile,"configFile");

    // The config-reader bean is looked up when the runnable runs, not when this method is called.
    Runnable initialize = new Runnable() {
      @Override
      public void run() {
        IpmModelConfigReader helper = IpmSystemAbstract.this.beanManager.getBean("pvm-helper-config", IpmModelConfigReader.class);
        helper.readConfigurationFile(context, configFile);
      }
    };

    // Needs startupRunner, so this works only after initializeSystem has set it.
    startupRunner.run(context, initialize);
  }

  public void setBehaviorInitObject(PmContext context, String objSystemName, Object initObject)
  {
    // The init object is stored in the behavior cache bean under the object's system name.
    IpmBehaviorCache cache = beanManager.getBean("pvm-cache-behaviors", IpmBehaviorCache.class);
    cache.setBehaviorInitObject(context, objSystemName, initObject);
  }

  public void setRecoveryHandler(PmContext context, PmRecoveryHandler handler)
  {
    // The context argument is unused; the handler goes to the shared recover context, which exists
    // only after initialization.
    recoverContext.setRecoveryHandler(handler);
  }

  /**
   * Set an event listener for the given execution mode (persistent, in-memory, or both when null).
   *
   * @param execMode execution mode whose event directors receive the listener.
   * @param listener listener to set.
   */
  public void setEventListener(PmContext context, PmExecMode execMode, PmEventListener listener) {
    // Set event listener for PERSISTENT mode (DB).
    if (execMode == null || execMode == PmExecMode.PERSISTENT) {
      // Set event listener for event director
      IpmEventDirector eventDirector = this.beanManager.getBean("pvm-db-eventDirector", IpmEventDirector.class);
      if (eventDirector != null) {
        eventDirector.setEventListener(listener);
      }
      // Set event listener for event scheduler
      IpmEventSchedulerImpl eventScheduler = this.beanManager.getBean("pvm-db-eventScheduler", IpmEventSchedulerImpl.class);
      if (eventScheduler != null) {
        eventScheduler.setEventListener(listener);
      }
    }

    // Set event listener for IN_MEMORY mode.
    if (execMode == null || execMode == PmExecMode.IN_MEMORY) {
      IpmEventDirector eventDirector = this.beanManager.getBean("pvm-inmem-eventDirector", IpmEventDirector.class);
      if (eventDirector != null) {
        eventDirector.setEventListener(listener);
      }
    }
  }

  /**
   * Fetched from the bean manager on every call, not cached.
   */
  public PmProcessRunnerManager getProcessRunnerManager() {
    return beanManager.getBean("pvm-manager-runner", PmProcessRunnerManager.class);
  }

  // java.lang.Object overrides ///////////////////////////////////////////////

  @Override
  public String toString() {
    String format = "PvmSystem[%s]";
    return String.format(format, systemId);
  }

  /**
   * Orders init-aware beans by priority value, highest first: with values 5 and 2, compare returns
   * -1, so the 5 bean comes first.
   */
  private static class InitAwareComparator implements Comparator {
    public int comparePriority(IpmInitializeAware o1, IpmInitializeAware o2) {
      // The same priority object compares as equal.
      if (o1.getInitializationPriority() == o2.getInitializationPriority())
        return 0;
      // A lower value returns 1 and moves that bean after the other.
      if (o1.getInitializationPriority().getValue() < o2.getInitializationPriority().getValue())
        return 1;
      return -1;
    }

    @Override
    public int compare(Object o, Object o1) {
      return comparePriority((IpmInitializeAware) o, (IpmInitializeAware) o1);
    }

  }

  /**
   * Read-only view that gives out only the data type and object type registries, looking each up
   * by bean name on every call.
   */
  private static class IpmRegistryRosterImpl implements PmRegistryRoster
  {
    private final IpmBeanAccessor accessor;

    private IpmRegistryRosterImpl(IpmBeanAccessor accessor) {
      this.accessor = accessor;
    }

    public PmDataTypeRegistry getDataTypeRegistry()
    {
      return accessor.getBean("pvm-registry-dataType", PmDataTypeRegistry.class);
    }

    public PmObjectTypeRegistry getObjectTypeRegistry()
    {
      return accessor.getBean("pvm-registry-objectType", PmObjectTypeRegistry.class);
    }
  }

  /**
   * Registered as the "pvm-sys-accessor" singleton so beans can reach the system that created
   * them.
   */
  private static class IpmSysAccessorBean implements IpmSysAccessor {
    private final PvmSystem system;

    IpmSysAccessorBean(PvmSystem system) {
      this.system = system;
    }

    @Override
    public PvmSystem getPvmSystem()
    {
      return system;
    }
  }
}
