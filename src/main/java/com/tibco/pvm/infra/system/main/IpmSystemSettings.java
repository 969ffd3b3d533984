/*
 * Holds the system-level settings taken from a descriptor. The constructor first adds group type,
 * storage type and database type, then builds one setting for every known system property from its
 * default and any descriptor override. Finally it reads typed values into fields. The transaction
 * timeout is read again on each call instead, and the system id is set once startup has resolved
 * it.
 */
package com.tibco.pvm.infra.system.main;

import com.tibco.pvm.infra.system.settings.IpmSettingsAbstract;
import com.tibco.pvm.props.sys.PmSystemProperties;
import com.tibco.pvm.system.PvmSystemDescriptor;
import com.tibco.pvm.system.util.PmStorageModel;
import com.tibco.pvm.util.PmDbType;
import com.tibco.pvm.util.config.PmConfigProperty;
import com.tibco.pvm.util.config.PmConfigPropertyFactory;

import java.util.Map;

import org.slf4j.Logger;

public class IpmSystemSettings extends IpmSettingsAbstract {

  public static final String SETTINGS_ID = "system-settings";
  
  private static final String SYSTEM_ID_KEY = "pvm.system.id";
  private static final String GROUP_TYPE_KEY = "pvm.system.groupType";
  private static final String STORAGE_TYPE_KEY = "pvm.system.storageType";
  private static final String DB_TYPE_KEY = "pvm.db.type";
  
  private final Logger logger;

  /**
   * Null when the storage model has no database type.
   */
  private final PmDbType dbType;
  
  private final String objectIdUriPrefix;
  
  private final String threadPrefix;

  /**
   * whether to allow nulls in message part values
   */
  private final boolean allowNullMsgPart;

  private final int dupkeyTimeout;
  private final int checkpointPoolSize;
  
  private final int checkpointBatchSize;
  
  private final int pagingPoolSize;
  
  private final PmStorageModel storageModel;

  private final PvmSystemDescriptor descriptor;
  /**
   * Not final because it is only known after the stored system id has been looked up; it stays
   * null until setSystemId runs.
   */
  private String systemId;


  /**
   * Descriptor-derived settings are added before the properties are applied, so all of them are
   * handled together; the typed reads come last, after every property has a setting.
   */
  public IpmSystemSettings(PvmSystemDescriptor descriptor, Logger sysLogger)
  {
    super(SETTINGS_ID);
    this.descriptor = descriptor;
    this.logger = sysLogger;
    
    // add descriptor properties (and some internal system properties), so they can be verified along with all others below
    // group type
    addSetting(GROUP_TYPE_KEY, PmConfigProperty.Type.STRING, descriptor.getGroupType().name());
    // storage model
    addSetting(STORAGE_TYPE_KEY, PmConfigProperty.Type.STRING, descriptor.getStorageModel().getName());
    storageModel = descriptor.getStorageModel();
    // db type if db storage
    dbType = descriptor.getStorageModel().getDbType();
    // An empty string stands in for "no database" so the setting always has a string value.
    addSetting(DB_TYPE_KEY, PmConfigProperty.Type.STRING, dbType == null ? "" : dbType.name());
    // now apply system properties specified in descriptor
    applyDescriptorProperties(descriptor.getProperties());


    // Each cast below depends on the setting's type; a setting of another type would fail here
    // with a ClassCastException.
    PmConfigProperty oidPrefix = getSetting("pvm.system.idUriPrefix");
    objectIdUriPrefix = (String)oidPrefix.getValue();

    PmConfigProperty threadPrefixProperty = getSetting("pvm.system.threadPrefix");
    threadPrefix = (String) threadPrefixProperty.getValue();

    PmConfigProperty allowNullMsgPartProperty = getSetting("pvm.allow.null.msgpart");
    allowNullMsgPart = (Boolean) allowNullMsgPartProperty.getValue();

    PmConfigProperty dupkeyTimeoutProperty = getSetting("pvm.checkpoint.dupkeyTimeout");
    dupkeyTimeout = (Integer) dupkeyTimeoutProperty.getValue();
    
    PmConfigProperty checkpointPoolSizeProperty = getSetting("pvm.checkpoint.threadPool.size");
    checkpointPoolSize = (Integer) checkpointPoolSizeProperty.getValue();
    
    PmConfigProperty chkpntBatchSize = getSetting("pvm.checkpoint.batch.size");
    checkpointBatchSize = (Integer) chkpntBatchSize.getValue();
    
    PmConfigProperty pagingPoolSizeProperty = getSetting("pvm.paging.threadPool.size");
    pagingPoolSize = (Integer) pagingPoolSizeProperty.getValue();
  }

  /**
   * Iterates over the known system property definitions, not over the descriptor map, so
   * descriptor keys that are not known properties get no setting.
   */
  private void applyDescriptorProperties(Map<String,String> properties)
  {
    // get all possible system properties along with their default values and set them to engine descriptor values
    // if they are provided
    Map<String,PmConfigProperty> defaultProperties =  PmSystemProperties.getProperties();
    for (Map.Entry<String, PmConfigProperty> defaultPropertyEntry : defaultProperties.entrySet())
    {
      String propertyName = defaultPropertyEntry.getKey();
      PmConfigProperty defaultProperty = defaultPropertyEntry.getValue();
      // Null when the descriptor does not set this property; the factory is given the default
      // property alongside it.
      String value = properties.get(propertyName);
      PmConfigProperty newSetting = PmConfigPropertyFactory.newSetting(defaultProperty, value);
      associateSetting(newSetting);
    }
  }

  // Get settings defined in the engine descriptor
  public Map<String,String> getDescriptorProperties()
  {
    return descriptor.getProperties();
  }

  public String getDescriptorProperty(String name)
  {
    return descriptor.getProperty(name);
  }

  public String getSystemId()
  {
    return systemId;
  }

  public void setSystemId(String systemId)
  {
    this.systemId = systemId;
    // Also added as a setting so the id appears with the other system settings.
    addSetting(SYSTEM_ID_KEY, PmConfigProperty.Type.STRING, systemId);
  }

  public Logger getSystemLogger()
  {
    return logger;
  }

  public String getObjectIdUriPrefix()
  {
    return objectIdUriPrefix;
  }

  public String getThreadPrefix()
  {
    return threadPrefix;
  }

  public PmDbType getDbType()
  {
    return dbType;
  }

  /**
   * Read from the settings on every call; the startup code treats -1 as "use the default".
   */
  public int getTxTimeout() {
    return (Integer) getSetting("pvm.system.txTimeout").getValue();
  }

  public PmStorageModel getStorageModel() {
    return storageModel;
  }
  
  public int getDupkeyTimeout() {
    return dupkeyTimeout;
  }
  
  public int getCheckpointPoolSize() {
    return checkpointPoolSize;
  }
  
  public int getCheckpointBatchSize(){
    return checkpointBatchSize;
  }
  
  public int getPagingPoolSize() { 
    return pagingPoolSize; 
  }


  public String getSoftwareVersion() {
    return "3.4.0";
  }


  public boolean allowNullMsgPart()
  {
    return allowNullMsgPart;
  }
}
