package com.tibco.pvm.infra.api.impl.finder;

import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.PmId;
import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.api.util.IpmRealizer;
import com.tibco.pvm.infra.system.main.IpmSystemSettings;
import com.tibco.pvm.infra.system.settings.IpmSettingsManager;
import com.tibco.pvm.infra.system.util.IpmInitializeAware;
import com.tibco.pvm.infra.util.IpmBase32Util;

/**
 * Realizer for object spaces identified only by a primary id. No info flags are read, and the
 * owner and exec mode are ignored.
 */
public class IpmObjRealizer<O extends PmObject> implements IpmRealizer<O>, IpmInitializeAware {
  private static final short VERSION = 1;

  // <version><id>
  private static final short ID_LENGTH = 18;

  // object space
  private final PmObjectSpace objectSpace;

  // object id URI prefix
  private final String uriPrefix;

  // index of info character in object id URI string
  @SuppressWarnings("unused")
  private final int infoIndex;

  // start index of id in object id URI string
  private final int idStart;

  // context
  private PmContext context;

  // source finder
  private IpmObjFinder<O, PmId> objectFinder;

  /**
   * Constructor
   * 
   * @param objectSpace
   * @param settings
   */
  public IpmObjRealizer(PmObjectSpace objectSpace, IpmSystemSettings settings) {
    super();
    this.objectSpace = objectSpace;
    this.uriPrefix = settings.getObjectIdUriPrefix();
    // This keeps the same layout as the other realizers. The info character is written as 0 and
    // never read, so only idStart is used.
    this.infoIndex = uriPrefix.length() + 3;
    this.idStart = infoIndex + 1;
  }

  /**
   * Encode PmId into a String
   * 
   * @param id
   * @return
   */
  public static String encodeObjectId(PmId id) {
    StringBuilder uriBuilder = IpmUriUtil.newUriBuilder(id.getURIPrefix(), id.getObjectSpace(), VERSION, ID_LENGTH);
    // append info char
    uriBuilder.append(IpmBase32Util.encodeChar(0));
    // append id
    uriBuilder.append(IpmBase32Util.encode(id.getPrimaryId()));
    return uriBuilder.toString();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.tibco.pvm.infra.api.util.IpmRealizer#getObjectSpace()
   */
  @Override
  public PmObjectSpace getObjectSpace() {
    return objectSpace;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.tibco.pvm.infra.api.util.IpmRealizer#findObject(com.tibco.pvm.api.PmId)
   */
  @Override
  public O findObject(PmId id) {
    return objectFinder.findObject(id);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.tibco.pvm.infra.api.util.IpmRealizer#findObject(java.lang.String)
   */
  @Override
  public O findObject(String uri) {
    // Everything from idStart to the last character is the primary id. The end index is inclusive.
    long primaryId = IpmBase32Util.decode(uri, idStart, uri.length() - 1);
    return objectFinder.findObject(context, IpmObjFinder.NO_OWNER, primaryId);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.tibco.pvm.infra.api.util.IpmRealizer#findObject(long, long,
   * com.tibco.pvm.api.PmExecMode)
   */
  @Override
  public O findObject(long ownerId, long primaryId, PmExecMode execMode) {
    // The ownerId and execMode arguments are ignored. Lookup is always by primary id with
    // NO_OWNER.
    return objectFinder.findObject(context, IpmObjFinder.NO_OWNER, primaryId);
  }

  /**
   * Sets the object source finder
   * 
   * @param objectFinder the objectFinder to set
   */
  public void setObjectFinder(IpmObjFinder<O, PmId> objectFinder) {
    this.objectFinder = objectFinder;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.tibco.pvm.infra.system.util.IpmInitializeAware#
   * getInitializationPriority()
   */
  @Override
  public Priority getInitializationPriority() {
    return Priority.NORMAL;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.tibco.pvm.infra.system.util.IpmInitializeAware#initialize(com.
   * tibco.pvm.api.session.PmContext,
   * com.tibco.pvm.infra.system.settings.IpmSettingsManager)
   */
  @Override
  public void initialize(PmContext context, IpmSettingsManager settingsManager) {
    this.context = context;
  }

}
