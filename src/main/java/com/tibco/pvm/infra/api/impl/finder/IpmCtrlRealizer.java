/*
 * Turns control ids into URI strings and resolves URI strings, ids or owner/primary pairs back to
 * controls. The static encoders write an info character holding bit flags for definition,
 * persistent, virtual and parent-resolved, followed by IpmBase32Util-encoded id parts separated by
 * dots. findObject(String) reads that character back at infoIndex and routes the lookup to one of
 * three injected finders. The finders must be set through the setters, and initialize must store
 * the context, before any lookup, since both are used without null checks.
 */
package com.tibco.pvm.infra.api.impl.finder;

import com.tibco.pvm.api.PmControl;
import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.PmId;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.api.id.IpmCtrlId;
import com.tibco.pvm.infra.api.id.IpmDefCtrlId;
import com.tibco.pvm.infra.api.id.IpmInstCtrlId;
import com.tibco.pvm.infra.api.util.IpmRealizer;
import com.tibco.pvm.infra.system.main.IpmSystemSettings;
import com.tibco.pvm.infra.system.settings.IpmSettingsManager;
import com.tibco.pvm.infra.system.util.IpmInitializeAware;
import com.tibco.pvm.infra.util.IpmBase32Util;

public class IpmCtrlRealizer<O extends PmControl> implements IpmRealizer<O>, IpmInitializeAware {
  /**
   * Written by every encoder through newUriBuilder; findObject(String) never reads it back.
   */
  private static final short VERSION = 1;

  // <version><infoChar><ownerId>.<primaryId>.<indicatorId>
  private static final short VIRTUAL_ID_LENGTH = 42;
  // <version><infoChar><ownerId>.<primaryId>
  private static final short ID_LENGTH = 30;

  // mask to get definition flag
  private static final short DEF_FLAG = 0b0001;

  // mask to get persistent flag
  private static final short PERSISTENT_FLAG = 0b0010;

  // mask to get virtual flag
  private static final short VIRTUAL_FLAG = 0b0100;
  
  // mask to get parent-resolved flag
  private static final short PARENT_RESOLVED_FLAG = 0b00010000;

  // object space
  private final PmObjectSpace objectSpace;

  // object id URI prefix
  private final String uriPrefix;

  // index of info character in object id URI string
  private final int infoIndex;

  // start index of id in object id URI string
  private final int idStart;

  // context
  private PmContext context;

  // definition control finder
  private IpmObjFinder<O, IpmCtrlId> defCtrlFinder;

  // persistent control finder
  private IpmCtrlFinder<O> persistCtrlFinder;

  // in_memory control finder
  private IpmCtrlFinder<O> inMemoryCtrlFinder;

  /**
   * Constructor
   * 
   * @param objectSpace
   * @param settings
   */
  public IpmCtrlRealizer(PmObjectSpace objectSpace, IpmSystemSettings settings) {
    super();
    this.objectSpace = objectSpace;
    this.uriPrefix = settings.getObjectIdUriPrefix();
    // The info character is expected three characters after the prefix; for a prefix of length 10
    // it is read at index 13 and the id parts start at 14.
    this.infoIndex = uriPrefix.length() + 3;
    this.idStart = infoIndex + 1;
  }

  /**
   * Definition ids set only DEF_FLAG and always carry owner and primary id, so findObject(String)
   * can test the definition bit first and ignore the other bits.
   */
  public static String encodeObjectId(IpmDefCtrlId id) {
    StringBuilder uriBuilder = IpmUriUtil.newUriBuilder(id.getURIPrefix(), id.getObjectSpace(), VERSION, ID_LENGTH);
    // append non-persistent and definition flags
    uriBuilder.append(IpmBase32Util.encodeChar(DEF_FLAG));
    // append ownerId
    uriBuilder.append(IpmBase32Util.encode(id.getOwnerId()));
    // append separator
    uriBuilder.append('.');
    // append id
    uriBuilder.append(IpmBase32Util.encode(id.getPrimaryId()));
    return uriBuilder.toString();
  }

  /**
   * Persistent ids keep only the primary id, which findObject(String) later looks up with
   * NO_OWNER, while in-memory ids need both owner and primary id.
   */
  public static String encodeRealObjectId(IpmCtrlId id) {
    short info = 0;
    if (id.getExecMode() == PmExecMode.PERSISTENT) {
      info |= PERSISTENT_FLAG;
    }
    // real objects are always marked as parent-resolved
    info |= PARENT_RESOLVED_FLAG;
    
    StringBuilder uriBuilder = IpmUriUtil.newUriBuilder(id.getURIPrefix(), id.getObjectSpace(), VERSION, ID_LENGTH);
    // append info char
    uriBuilder.append(IpmBase32Util.encodeChar(info));
    if ((info & PERSISTENT_FLAG) != 0) {
      uriBuilder.append(IpmBase32Util.encode(id.getPrimaryId()));
    } else {
      // append ownerId
      uriBuilder.append(IpmBase32Util.encode(id.getOwnerId()));
      // append separator
      uriBuilder.append('.');
      // append id
      uriBuilder.append(IpmBase32Util.encode(id.getPrimaryId()));
    }
    return uriBuilder.toString();
  }

  /**
   * Only VIRTUAL_INSTANCE sets the virtual flag; every other instantiation type falls to the
   * persistent or in-memory layout below.
   */
  public static String encodeObjectId(IpmInstCtrlId id) {
    short info = 0;
    if (id.getExecMode() == PmExecMode.PERSISTENT) {
      info |= PERSISTENT_FLAG;
    }
    boolean isVirtualId = false;
    switch (id.getInstantiationType()) {
      case VIRTUAL_INSTANCE:
        isVirtualId = true;
        info |= VIRTUAL_FLAG;
        break;
    }
    
    // The parent-resolved bit is read back by findObject(String) only for virtual ids, where it
    // becomes the indicatorIsActualParent argument of findVirtual.
    if (id.indicatorIsActualParent()) {
      info |= PARENT_RESOLVED_FLAG;
    }

    // Only the three-part virtual form gets VIRTUAL_ID_LENGTH.
    StringBuilder uriBuilder = IpmUriUtil.newUriBuilder(id.getURIPrefix(), id.getObjectSpace(), VERSION,
                                                        isVirtualId ? VIRTUAL_ID_LENGTH : ID_LENGTH);

    // append info char
    uriBuilder.append(IpmBase32Util.encodeChar(info));

    // The middle part of a virtual id is the object definition id rather than the primary id;
    // findObject(String) hands it to findVirtual as primaryId.
    if (isVirtualId) {
      // append ownerId
      uriBuilder.append(IpmBase32Util.encode(id.getOwnerId()));
      // append separator
      uriBuilder.append('.');
      // append id
      uriBuilder.append(IpmBase32Util.encode(id.getDefInfo().getObjectDefId()));
      // append separator
      uriBuilder.append('.');
      // append indicatorId
      uriBuilder.append(IpmBase32Util.encode(id.getParentIndicatorId()));
    } else if ((info & PERSISTENT_FLAG) != 0) {
      uriBuilder.append(IpmBase32Util.encode(id.getPrimaryId()));
    } else {
      // append ownerId
      uriBuilder.append(IpmBase32Util.encode(id.getOwnerId()));
      // append separator
      uriBuilder.append('.');
      // append id
      uriBuilder.append(IpmBase32Util.encode(id.getPrimaryId()));
    }
    return uriBuilder.toString();
  }

  /* (non-Javadoc)
   * 
   * @see com.tibco.pvm.infra.api.util.IpmRealizer#getObjectSpace() */
  @Override
  public PmObjectSpace getObjectSpace() {
    return objectSpace;
  }

  /* (non-Javadoc)
   * 
   * @see com.tibco.pvm.infra.api.util.IpmRealizer#findObject(java.lang.String) */
  @Override
  @SuppressWarnings("unchecked")
  public O findObject(String uri) {
    O ctrl;
    // The order of tests matters: the definition bit wins over all others, then the virtual bit,
    // then the persistent bit, and with none set the URI is an in-memory owner.primary id.
    int info = IpmBase32Util.decode(uri.charAt(infoIndex));
    boolean isDef = (info & DEF_FLAG) != 0;
    if (isDef) {
      int idx = uri.indexOf('.', idStart);
      // The end index given to decode is inclusive, so idx - 1 stops before the dot; for "AB.CD"
      // after idStart, the owner part is "AB" and the primary part is "CD".
      long ownerId = IpmBase32Util.decode(uri, idStart, idx - 1);
      long primaryId = IpmBase32Util.decode(uri, idx + 1, uri.length() - 1);
      ctrl = defCtrlFinder.findObject(context, ownerId, primaryId);
    } else if ((info & VIRTUAL_FLAG) != 0) {
      // Virtual URIs hold two dots separating owner, definition id and indicator id.
      int idx = uri.indexOf('.', idStart);
      int idx2 = uri.indexOf('.', idx + 1);
      long ownerId = IpmBase32Util.decode(uri, idStart, idx - 1);
      long primaryId = IpmBase32Util.decode(uri, idx + 1, idx2 - 1);
      long indicatorId = IpmBase32Util.decode(uri, idx2 + 1, uri.length() - 1);
      boolean indicatorIsActualParent = (info & PARENT_RESOLVED_FLAG) != 0;
      // Here the persistent bit only picks which finder resolves the virtual control.
      IpmCtrlFinder<O> ctrlFinder = (info & PERSISTENT_FLAG) == 0 ? inMemoryCtrlFinder : persistCtrlFinder;
      ctrl = (O) ctrlFinder.findVirtual(ownerId, primaryId, indicatorId, indicatorIsActualParent);
    } else if ((info & PERSISTENT_FLAG) != 0) {
      // Persistent non-virtual URIs have no owner part, so the whole remainder is the primary id
      // and the finder receives NO_OWNER.
      long primaryId = IpmBase32Util.decode(uri, idStart, uri.length() - 1);
      ctrl = persistCtrlFinder.findObject(context, IpmObjFinder.NO_OWNER, primaryId);
    } else {
      int idx = uri.indexOf('.', idStart);
      long ownerId = IpmBase32Util.decode(uri, idStart, idx - 1);
      long primaryId = IpmBase32Util.decode(uri, idx + 1, uri.length() - 1);
      ctrl = inMemoryCtrlFinder.findObject(context, ownerId, primaryId);
    }
    return ctrl;
  }

  /* (non-Javadoc)
   * 
   * @see com.tibco.pvm.infra.api.util.IpmRealizer#findObject(com.tibco.pvm.api.PmId) */
  @Override
  @SuppressWarnings("unchecked")
  public O findObject(PmId id) {
    O ctrl;
    // An id that is not an IpmCtrlId fails with ClassCastException; definition ids go to the
    // definition finder whatever their exec mode.
    IpmCtrlId ctrlId = (IpmCtrlId) id;
    if (ctrlId.isInstance()) {
      if (ctrlId.getExecMode() == PmExecMode.PERSISTENT) {
        ctrl = persistCtrlFinder.findObject(ctrlId);
      } else {
        ctrl = inMemoryCtrlFinder.findObject(ctrlId);
      }
    } else {
      ctrl = defCtrlFinder.findObject(ctrlId);
    }
    return ctrl;
  }

  /* (non-Javadoc)
   * 
   * @see com.tibco.pvm.infra.api.util.IpmRealizer#findObject(long, long, com.tibco.pvm.api.PmExecMode) */
  @Override
  @SuppressWarnings("unchecked")
  public O findObject(long ownerId, long primaryId, PmExecMode execMode) {
    O ctrl;
    // A null exec mode selects the definition finder; any mode other than PERSISTENT selects the
    // in-memory finder.
    if (execMode == null) {
      ctrl = defCtrlFinder.findObject(context, ownerId, primaryId);
    } else if (execMode == PmExecMode.PERSISTENT) {
      ctrl = persistCtrlFinder.findObject(context, ownerId, primaryId);
    } else {
      ctrl = inMemoryCtrlFinder.findObject(context, ownerId, primaryId);
    }
    return ctrl;
  }

  /**
   * Sets the in_memory finder
   * 
   * @param inMemoryCtrlFinder the inMemoryCtrlFinder to set
   */
  public void setInMemoryCtrlFinder(IpmCtrlFinder<O> inMemoryCtrlFinder) {
    // All three finders stay null until set; a lookup routed to an unset finder throws
    // NullPointerException.
    this.inMemoryCtrlFinder = inMemoryCtrlFinder;
  }

  /**
   * Sets the persistent finder
   * 
   * @param persistCtrlFinder the persistCtrlFinder to set
   */
  public void setPersistCtrlFinder(IpmCtrlFinder<O> persistCtrlFinder) {
    this.persistCtrlFinder = persistCtrlFinder;
  }

  /**
   * Sets the definition finder
   * 
   * @param defCtrlFinder the defCtrlFinder to set
   */
  public void setDefCtrlFinder(IpmObjFinder<O, IpmCtrlId> defCtrlFinder) {
    this.defCtrlFinder = defCtrlFinder;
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
    // Until this runs, the finders' owner/primary lookups receive a null context.
    this.context = context;
  }
}
