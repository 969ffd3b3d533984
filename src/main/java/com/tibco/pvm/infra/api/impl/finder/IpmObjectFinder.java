/*
 * Resolves objects from ids, URI strings or primary ids by picking the realizer registered for the
 * object's space in IpmRealizerManager. The group space is handled here instead: initialize caches
 * the group and its URI, and group-space lookups return that group or null. initialize must run
 * before any lookup that reaches the group, because the group fields stay null until then.
 */
package com.tibco.pvm.infra.api.impl.finder;

import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.PmGroup;
import com.tibco.pvm.api.PmId;
import com.tibco.pvm.api.PmLink;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.PmProcess;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.PmObjectFinder;
import com.tibco.pvm.infra.system.main.IpmSystemSettings;
import com.tibco.pvm.infra.system.settings.IpmSettingsManager;
import com.tibco.pvm.infra.system.util.IpmInitializeAware;
import com.tibco.pvm.util.support.PmJavaUtil;

public class IpmObjectFinder implements PmObjectFinder, IpmInitializeAware {
  // manager of realizers
  private final IpmRealizerManager realizerManager;

  // object id URI prefix
  private final String uriPrefix;

  // group
  private PmGroup group;

  // group URI
  private String  groupUri;
  
  // context
  private PmContext context;

  /**
   * Constructor
   * @param realizerManager
   * @param settings
   */
  public IpmObjectFinder(IpmRealizerManager realizerManager, IpmSystemSettings settings) {
    super();
    this.realizerManager = realizerManager;
    // Its length is later used to locate the object space within a URI.
    this.uriPrefix = settings.getObjectIdUriPrefix();
  }

  /** {@inheritDoc} */
  @Override
  public IpmInitializeAware.Priority getInitializationPriority() {
    return IpmInitializeAware.Priority.NORMAL;
  }

  /** {@inheritDoc} */
  @Override
  public void initialize(PmContext context, IpmSettingsManager settingsManager) {
    this.context = context;
    this.group = context.getGroup();
    // The group URI is computed once, so later URI lookups only compare strings.
    this.groupUri = group.getId().getURI(context);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public String getUriPrefix() {
    return this.uriPrefix;
  }

  /* (non-Javadoc)
   * @see com.tibco.pvm.api.util.PmObjectFinder#findObject(com.tibco.pvm.api.PmId)
   */
  @Override
  public PmObject findObject(PmId id) {
    PmJavaUtil.nonNullParam(id, "id");
    PmObjectSpace objectSpace = id.getObjectSpace();
    PmObject obj;
    // Group ids match by primary id alone; any other group id yields null.
    if (objectSpace == PmObjectSpace.GROUP) {
      if (id.getPrimaryId() == group.getId().getPrimaryId()) {
        obj = group;
      } else {
        obj = null;
      }
    } else {
      // A space with no registered realizer makes getRealizer return null, so this call throws
      // NullPointerException.
      obj = realizerManager.getRealizer(objectSpace).findObject(id);
    }
    return obj;
  }

  /* (non-Javadoc)
   * @see com.tibco.pvm.api.util.PmObjectFinder#findObject(java.lang.String)
   */
  @Override
  public PmObject findObject(String uri) {
    PmJavaUtil.nonNullParam(uri, "uri");
    PmObjectSpace objectSpace = IpmUriUtil.getObjectSpace(uriPrefix.length(), uri);
    if (objectSpace == PmObjectSpace.GROUP) {
      // The comparison ignores case, so a group URI in different letter case still matches.
      return uri.equalsIgnoreCase(groupUri) ? group : null;
    }
    return realizerManager.getRealizer(objectSpace).findObject(uri);
  }

  /**
   * Accepts only spaces whose objects are found by primary id alone, passing NO_OWNER and a null
   * exec mode; a TASK space, for example, throws IllegalStateException with "TASK cannot be found
   * by only using primary id".
   */
  public PmObject findObject(PmObjectSpace objectSpace, long primaryId) {
    PmObject obj;
    switch (objectSpace) {
      case MODULE:
      case REFERENCE:
      case APPLICATION:
      case RESOURCE:
        obj = realizerManager.getRealizer(objectSpace).findObject(IpmObjFinder.NO_OWNER, primaryId, null);
        break;
      case GROUP:
        if (group.getId().getPrimaryId() == primaryId) {
          obj = group;
        } else {
          obj = null;
        }
        break;
      default:
        throw new IllegalStateException(new StringBuilder(objectSpace.name()).append(" cannot be found by only using primary id").toString());
    }
    return obj;
  }

  /* (non-Javadoc)
   * @see com.tibco.pvm.api.util.PmObjectFinder#findModule(long)
   */
  @Override
  public PmModule findModule(long moduleId) {
    // Same lookup as findObject(MODULE, moduleId): NO_OWNER and a null exec mode.
    return (PmModule) realizerManager.getRealizer(PmObjectSpace.MODULE).findObject(IpmObjFinder.NO_OWNER, moduleId, null);
  }

  /* (non-Javadoc)
   * @see com.tibco.pvm.api.util.PmObjectFinder#findProcess(com.tibco.pvm.api.PmExecMode, long)
   */
  @Override
  public PmProcess findProcess(PmExecMode execMode, long processId) {
    // execMode goes to the realizer unchanged, including null.
    return (PmProcess) realizerManager.getRealizer(PmObjectSpace.PROCESS).findObject(IpmObjFinder.NO_OWNER, processId, execMode);
  }

  /**
   * A null processId becomes NO_OWNER (-1), so the task is looked up without an owner.
   */
  public PmTask findTask(PmExecMode execMode, Long processId, long taskId) {
    long pId;
    if (processId == null) {
      pId = IpmObjFinder.NO_OWNER;
    } else {
      pId = processId.longValue();
    }
    return (PmTask) realizerManager.getRealizer(PmObjectSpace.TASK).findObject(pId, taskId, execMode);
  }

  /**
   * A null processId becomes NO_OWNER, as in findTask.
   */
  public PmLink findLink(PmExecMode execMode, Long processId, long linkId) {
    long pId;
    if (processId == null) {
      pId = IpmObjFinder.NO_OWNER;
    } else {
      pId = processId.longValue();
    }
    return (PmLink) realizerManager.getRealizer(PmObjectSpace.LINK).findObject(pId, linkId, execMode);
  }
}
