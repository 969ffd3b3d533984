package com.tibco.pvm.infra.api.impl.finder;

import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.PmId;
import com.tibco.pvm.api.PmProcess;
import com.tibco.pvm.api.PmWuId;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.api.util.IpmRealizer;
import com.tibco.pvm.infra.system.main.IpmSystemSettings;
import com.tibco.pvm.infra.system.settings.IpmSettingsManager;
import com.tibco.pvm.infra.system.util.IpmInitializeAware;
import com.tibco.pvm.infra.util.IpmBase32Util;

/**
 * Realizer for processes. A process URI always carries just the primary id, and the info character
 * chooses the definition, persistent or in-memory finder.
 */
public class IpmProcRealizer implements IpmRealizer<PmProcess>, IpmInitializeAware {
  private static final short VERSION = 1;

  // <version><infoChar><primaryId>
  private static final short ID_LENGTH = 30;

  // mask to get definition flag
  private static final short DEF_FLAG = 0b0001;

  // mask to get persistent flag
  private static final short PERSISTENT_FLAG = 0b0010;

  // object id URI prefix
  private final String uriPrefix;

  // index of info character in object id URI string
  private final int infoIndex;

  // start index of id in object id URI string
  private final int idStart;

  // context
  private PmContext context;

  // definition process finder
  private IpmObjFinder<PmProcess, PmWuId> defProcFinder;

  // persistent process finder
  private IpmObjFinder<PmProcess, PmWuId> persistProcFinder;

  // in_memory process finder
  private IpmObjFinder<PmProcess, PmWuId> inMemoryProcFinder;

  /**
   * Constructor
   * @param settings
   */
  public IpmProcRealizer(IpmSystemSettings settings) {
    super();
    this.uriPrefix = settings.getObjectIdUriPrefix();
    // The info character sits three characters past the prefix. For a 4-character prefix it is at
    // index 7 and the id starts at index 8.
    this.infoIndex = uriPrefix.length() + 3;
    this.idStart = infoIndex + 1;
  }

  public static String encodeObjectId(PmWuId id) {
    StringBuilder uriBuilder = IpmUriUtil.newUriBuilder(id.getURIPrefix(), id.getObjectSpace(), VERSION, ID_LENGTH);
    // Definitions get DEF_FLAG. A persistent definition also gets PERSISTENT_FLAG, but on decode
    // DEF_FLAG wins, so it still goes to the definition finder.
    short info = id.isInstance()? 0 : DEF_FLAG;
    if (id.getExecMode() == PmExecMode.PERSISTENT) {
      info |= PERSISTENT_FLAG;
    }
    // append info char
    uriBuilder.append(IpmBase32Util.encodeChar(info));
    // append id
    uriBuilder.append(IpmBase32Util.encode(id.getPrimaryId()));
    return uriBuilder.toString();
  }

  /* (non-Javadoc)
   * 
   * @see com.tibco.pvm.infra.api.util.IpmRealizer#getObjectSpace() */
  @Override
  public PmObjectSpace getObjectSpace() {
    return PmObjectSpace.PROCESS;
  }

  /* (non-Javadoc)
   * 
   * @see com.tibco.pvm.infra.api.util.IpmRealizer#findObject(java.lang.String) */
  @Override
  public PmProcess findObject(String uri) {
    PmProcess process;
    int info = IpmBase32Util.decode(uri.charAt(infoIndex));
    boolean isDef = (info & DEF_FLAG) != 0;
    // The id is decoded before branching, because every layout stores only the primary id. The end
    // index is inclusive.
    long primaryId = IpmBase32Util.decode(uri, idStart, uri.length() - 1);
    if (isDef) {
      process = defProcFinder.findObject(context, IpmObjFinder.NO_OWNER, primaryId);
    } else if ((info & PERSISTENT_FLAG) != 0) {
      process = persistProcFinder.findObject(context, IpmObjFinder.NO_OWNER, primaryId);
    } else {
      process = inMemoryProcFinder.findObject(context, IpmObjFinder.NO_OWNER, primaryId);
    }
    return process;
  }

  /* (non-Javadoc)
   * 
   * @see com.tibco.pvm.infra.api.util.IpmRealizer#findObject(com.tibco.pvm.api.PmId) */
  @Override
  public PmProcess findObject(PmId id) {
    PmProcess process;
    // The id must be a PmWuId, otherwise a ClassCastException is thrown.
    PmWuId processId = (PmWuId) id;
    if (processId.isInstance()) {
      if (processId.getExecMode() == PmExecMode.PERSISTENT) {
        process = persistProcFinder.findObject(processId);
      } else {
        process = inMemoryProcFinder.findObject(processId);
      }
    } else {
      process = defProcFinder.findObject(processId);
    }
    return process;
  }

  /* (non-Javadoc)
   * 
   * @see com.tibco.pvm.infra.api.util.IpmRealizer#findObject(long, long, com.tibco.pvm.api.PmExecMode) */
  @Override
  public PmProcess findObject(long ownerId, long primaryId, PmExecMode execMode) {
    PmProcess process;
    // A null exec mode selects the definition finder, matching how IpmObjectFinder passes null for
    // definitions.
    if (execMode == null) {
      process = defProcFinder.findObject(context, ownerId, primaryId);
    } else if (execMode == PmExecMode.PERSISTENT) {
      process = persistProcFinder.findObject(context, ownerId, primaryId);
    } else {
      process = inMemoryProcFinder.findObject(context, ownerId, primaryId);
    }
    return process;
  }

  /**
   * Sets the in_memory process finder
   * 
   * @param inMemoryProcFinder the inMemoryProcFinder to set
   */
  public void setInMemoryProcFinder(IpmObjFinder<PmProcess, PmWuId> inMemoryProcFinder) {
    this.inMemoryProcFinder = inMemoryProcFinder;
  }

  /**
   * Sets the persistent process finder
   * 
   * @param persistProcFinder the persistProcFinder to set
   */
  public void setPersistProcFinder(IpmObjFinder<PmProcess, PmWuId> persistProcFinder) {
    this.persistProcFinder = persistProcFinder;
  }

  /**
   * Sets the definition process finder
   * 
   * @param defProcFinder the defProcFinder to set
   */
  public void setDefProcFinder(IpmObjFinder<PmProcess, PmWuId> defProcFinder) {
    this.defProcFinder = defProcFinder;
  }

  /* (non-Javadoc)
   * 
   * @see com.tibco.pvm.infra.system.util.IpmInitializeAware#getInitializationPriority() */
  @Override
  public Priority getInitializationPriority() {
    return Priority.NORMAL;
  }

  /* (non-Javadoc)
   * 
   * @see com.tibco.pvm.infra.system.util.IpmInitializeAware#initialize(com.tibco.pvm.api.session.PmContext,
   * com.tibco.pvm.infra.system.settings.IpmSettingsManager) */
  @Override
  public void initialize(PmContext context, IpmSettingsManager settingsManager) {
    this.context = context;
  }
}
