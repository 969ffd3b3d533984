package com.tibco.pvm.system;

import com.tibco.neo.gms2.GroupConnection;
import com.tibco.neo.gms2.GroupConnectionProvider;
import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.PmGroup;
import com.tibco.pvm.system.util.PmCheckpointModel;
import com.tibco.pvm.system.util.PmDataModel;
import com.tibco.pvm.system.util.PmPagingModel;
import com.tibco.pvm.system.util.PmRuntimeModel;
import com.tibco.pvm.system.util.PmStorageModel;
import com.tibco.pvm.system.util.exceptions.PmSystemException;
import com.tibco.pvm.util.support.PmJavaUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds special configuration properties needed by the system when
 * initializing.
 */

public class PvmSystemDescriptor {
	
	/**
	 * Immutable system configuration; only the Builder creates one, and build() checks that the
	 * models fit together.
	 */
	private final Logger systemLogger;
	private final Map<String, String> properties;
	private final Object externalContext;
	private final PmStorageModel storageModel;
	private final Collection<PmRuntimeModel> runtimeModels;
	private final Collection<PmDataModel> dataModels;
	private final PmGroup.Type groupType;
	private final String groupName;
	private final GroupConnectionProvider connectionProvider;
	private final PmCheckpointModel checkpointModel;
	private final PmPagingModel pagingModel;
	
	PvmSystemDescriptor(Builder builder) {
		// Copied and wrapped read-only here, so later builder calls do not show through.
		properties = Collections.unmodifiableMap(new HashMap<String, String>(builder.properties));
		storageModel = builder.storageModel;
		systemLogger = builder.systemLogger;
		externalContext = builder.externalContext;
		groupType = builder.groupType;
		groupName = builder.groupName;
		connectionProvider = builder.connectionProvider;
		checkpointModel = builder.checkpointModel;
		pagingModel = builder.pagingModel;
		// Views over the EnumMap values, so iteration follows enum order of the key, not call
		// order.
		runtimeModels = Collections.unmodifiableCollection(
				new EnumMap<PmExecMode, PmRuntimeModel>(builder.runtimeModels).values());
		dataModels = Collections.unmodifiableCollection(
				new EnumMap<PmDataModel.Type, PmDataModel>(builder.dataModels).values());
	}
	
	public Logger getSystemLogger() {
		return systemLogger;
	}

	/**
	 * Returns the string value associated with a key.

	 * 
	 * @param propertyName
	 * 			Name of the property value to be retrieved
	 * 
	 * @return
	 * 			The string value associated with 'propertyName.  Null if nothing is found.
	 */
	
	public String getProperty(String propertyName) {
		return properties.get(propertyName);
	}
	
	/**
	 * Returns the properties in this system descriptor.
	 * 
	 * @return
	 */
	
	public Map<String, String> getProperties() {
		return properties; 
	}
	
	/**
	 * Get the external context, if it was provided
	 * 
	 * @return The external context, or null if none
	 */
	
	public Object getExternalContext() {
		return externalContext;
	}
	
	public PmStorageModel getStorageModel() {
		return storageModel;
	}
	
	public PmCheckpointModel getCheckpointModel() {
		return checkpointModel;
	}
	
	public PmPagingModel getPagingModel() {
		return pagingModel;
	}
	
	public PmGroup.Type getGroupType() {
		return groupType;
	}
	
	public String getGroupName() {
		return groupName;
	}
	
	public GroupConnectionProvider getConnectionProvider() {
		return connectionProvider;
	}
	
	public Collection<PmRuntimeModel> getRuntimeModels() {
		return runtimeModels;
	}
	
	public Collection<PmDataModel> getDataModels() {
		return dataModels;
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("\n\nPvmSystemDescriptor:\n\n");
		sb.append(String.format("     %-19s = %s\n",
				"External Context",
				(externalContext == null) ? "" : externalContext.getClass()));
		sb.append(String.format("     %-19s = %s\n", "GroupType", groupType));
		sb.append(String.format("     %-19s = %s\n", "GroupName", groupName));
		sb.append(String.format("     %-19s = %s\n", "ConnectionProvider",
				(connectionProvider == null) ? "" : connectionProvider.getClass()));
		
		// storageModel is never null, as the Builder constructor demands it.
		sb.append(String.format("     %-19s = %s\n", "StorageModel", storageModel.toString()));
		if (checkpointModel != null) {
			sb.append(String.format("     %-19s = %s\n", "CheckpointModel", checkpointModel.toString()));
		}
		
		if (pagingModel != null) {
			sb.append(String.format("     %-19s = %s\n", "PagingModel", pagingModel.toString()));
		}
		
		// Joins entries with ", " and none after the last: two models give "A, B".
		String rtModelsString = "";
		int i = 0;
		for (PmRuntimeModel rtModel : runtimeModels) {
			rtModelsString += rtModel.toString();
			if (i < runtimeModels.size() - 1) {
				rtModelsString += ", ";
			}
			i++;
		}
		sb.append(String.format("     %-19s = %s\n", "Runtime Models", rtModelsString));
		
		String dataModelsString = "";
		i = 0;
		for (PmDataModel dataModel : dataModels) {
			dataModelsString += dataModel.toString();
			if (i < dataModels.size() - 1) {
				dataModelsString += ", ";
			}
			i++;
		}
		sb.append(String.format("     %-19s = %s\n", "Data Models", dataModelsString));
		sb.append(PmJavaUtil.prettyPrint(properties, "  Properties", 0));
		return sb.toString();
	}
	
	/**
	 * Builds an instance of {@link PvmSystemDescriptor}.
	 */
	
	public static class Builder {
		/**
		 * Only properties is final; all fields are package-private so the descriptor constructor
		 * can read them.
		 */
		final Map<String, String> properties;
		Object externalContext;
		PmGroup.Type groupType;
		Logger systemLogger;
		PmStorageModel storageModel;
		String groupName;
		GroupConnectionProvider connectionProvider;
		Map<PmDataModel.Type, PmDataModel> dataModels;
		Map<PmExecMode, PmRuntimeModel> runtimeModels;
		PmCheckpointModel checkpointModel;
		PmPagingModel pagingModel;
	
		/**
		 * Constructs a Builder object
		 * 
		 * @param storageModel
		 * 				The underlying storage type.
		 */

		
		public Builder(PmStorageModel storageModel) {
			// Storage model is the one mandatory setting; the Java data model and a SINGLETON
			// group are defaults.
			PmJavaUtil.nonNullParam(storageModel, "storageModel");
			this.storageModel = storageModel;
			properties = new HashMap<String, String>();
			runtimeModels = new EnumMap<PmExecMode, PmRuntimeModel>(PmExecMode.class);
			dataModels = new EnumMap<PmDataModel.Type, PmDataModel>(PmDataModel.Type.class);
			dataModels.put(PmDataModel.Type.JAVA, PmDataModel.getJavaDataModel());
			
			// We want to initialize a default(singleton) group type
			//
			groupType = PmGroup.Type.SINGLETON;
			// The group name for a singleton is the enum name, which is why enableDistributed
			// reserves it.
			groupName = PmGroup.Type.SINGLETON.name();
		}
		
		/**
		 * Logger instance, to be used as the "system logger".
		 * 
		 * @param logger
		 * 			a logger
		 * @return
		 * 			This builder object
		 */

		public Builder setSystemLogger(Logger logger) {
			systemLogger = logger;
			return this;
		}
		
		/**
		 * Sets the default external context for the PvmSystem, which can be used to 
		 * provide a context to actions executing in this JVM
		 * 
		 * @param externalContext
		 * 			the external context
		 * 
		 * @return
		 * 			The builder object
		 */
		
		public Builder setExternalContext(Object externalContext) {
			this.externalContext = externalContext;
			return this;
		}
	
		/**
		 * Add some key-value properties
		 * 
		 * @param properties
		 * 			The properties to be added
		 */
		
		public Builder addProperties(Properties properties) {
			// Null is ignored; keys and values are stored through toString, and a null value in a
			// Properties is not possible.
			if (properties != null) {
				for (Map.Entry<Object, Object> entry : properties.entrySet()) {
					this.properties.put(entry.getKey().toString(),
							entry.getValue().toString());
				}
				return this;
			}
			return this;
		}
		
		/**
		 * Adds a singular property.
		 * 
		 * @param propertyName
		 * 			Name of the property
		 * @param value
		 * 			Value of the property to be stored
		 */
		
		public Builder setProperty(String propertyName, String value) {
			// The name must be non-empty; the value is stored as given, null included.
			PmJavaUtil.nonEmptyParam(propertyName, "propertyName");
			properties.put(propertyName, value);
			return this;
		}
	
		/**
		 * Enables singleton GroupType for the system.  Systems 
		 * with singleton types cannot participate in distributed group communications.
		 * 
		 * @return
		 * 		This builder object
		 */
		
		public Builder enableSingleton() {
			// Switching back to singleton drops any connection provider set before.
			connectionProvider = null;
			groupType = PmGroup.Type.SINGLETON;
			groupName = PmGroup.Type.SINGLETON.name();
			return this;
		}
	
		/**
		 * Enables distributed GroupType for the system.
		 * 
		 * @param groupName
		 * 			Name of this group to be defined
		 * @param connectionProvider
		 * 			The GroupConnectionProvider providing the transport capabilities
		 * 
		 * @return
		 * 		This builder object
		 */
		
		public Builder enableDistributed(String groupName, GroupConnectionProvider connectionProvider) {
			PmJavaUtil.nonEmptyParam(groupName, "groupName");
			PmJavaUtil.nonNullParam(connectionProvider, "connectionProvider");
			// Checked without case, so "singleton" is refused as well.
			if (groupName.equalsIgnoreCase(PmGroup.Type.SINGLETON.name()))
				throw new IllegalArgumentException("'SINGLETON' group name is reserved");
			// A test round trip is made before any field changes, so a failing provider leaves the
			// builder as it was.
			testConnection(connectionProvider);
			groupType = PmGroup.Type.DISTRIBUTED;
			this.groupName = groupName;
			this.connectionProvider = connectionProvider;
			return this;
		}
	
		/**
		 * Enables a specific runtime for the system, may be called multiple
		 * times as long as the PmExecMode is different.
		 * 
		 * @param runtimeModel
		 * 			To be enabled
		 * 
		 * @return
		 * 		This builder object
		 */
		
		public Builder enableRuntimeModel(PmRuntimeModel runtimeModel) {
			PmJavaUtil.nonNullParam(runtimeModel, "runtimeModel");
			// Keyed by exec mode, so a second model with the same mode replaces the first.
			runtimeModels.put(runtimeModel.getExecMode(), runtimeModel);
			return this;
		}
		
		/**
		 * Enables an additional data model for the system, may be called multiple 
		 * times as long as the PmDataModel type is different.
		 * 
		 * @param dataModel
		 * 			To be enabled by the system
		 * 
		 * @return
		 * 		This builder object
		 */
	
		public Builder enableDataModel(PmDataModel dataModel) {
			PmJavaUtil.nonNullParam(dataModel, "dataModel");
			// The Java model is always present from the constructor and may not be replaced.
			if (dataModel.getType() == PmDataModel.Type.JAVA) {
				throw new IllegalArgumentException("Java DataModel already defined in the System");
			}
			// A second model of the same type replaces the first.
			dataModels.put(dataModel.getType(), dataModel);
			return this;
		}
		
		/**
		 * Enables the checkpointing model for the system.
		 * 
		 * @param checkpointModel
		 * 			To be enabled by the system
		 * 
		 * @return
		 * 		This builder object
		 */
		
		public Builder enableCheckpointModel(PmCheckpointModel checkpointModel) {
			PmJavaUtil.nonNullParam(checkpointModel, "checkpointModel");
			this.checkpointModel = checkpointModel;
			return this;
		}
		
		/**
		 * Enables the paging model for the system.
		 * 
		 * @param pagingModel
		 * 			To be enabled by the system
		 * 
		 * @return
		 * 		This builder object
		 */
		
		public Builder enablePagingModel(PmPagingModel pagingModel) {
			PmJavaUtil.nonNullParam(pagingModel, "pagingModel");
			this.pagingModel = pagingModel;
			return this;
		}
	
		/**
		 * Builds the system descriptor
		 * 
		 * @throws IllegalStateException
		 * 			If no runtime model is enabled or an enabled model
		 * 			does not support the chosen combination
		 * 
		 * @return
		 * 		The created system descriptor 
		 */
		
		public PvmSystemDescriptor build() {
			// A default logger is set here so the descriptor and PvmSystemForge can always log
			// through it.
			if (systemLogger == null) {
				systemLogger = LoggerFactory.getLogger(PvmSystem.class.getName());
			}
	
			if (runtimeModels.isEmpty())
				throw new IllegalStateException("No RuntimeModel Enabled");
			
			// Checked against the group type set last, so call enableSingleton or
			// enableDistributed before build.
			if (checkpointModel != null && !checkpointModel.supportsGroupType(groupType)) {
				throw new IllegalStateException(String.format(
						"CheckpointModel[%s] does not support group type[%s]",
						checkpointModel.getName(), groupType));
			}
	
			// Every enabled runtime model must be supported by storage, and by checkpoint and
			// paging models when present.
			for (PmRuntimeModel runtimeModel : runtimeModels.values()) {
				if (!storageModel.supportsRtModel(runtimeModel)) {
					throw new IllegalStateException(String.format(
							"StorageModel[%s] does not support RuntimeModel[%s]",
							storageModel.getName(), runtimeModel.getName()));
				}
				
				if (checkpointModel != null && !checkpointModel.supportsRtModel(runtimeModel)) {
					throw new IllegalStateException(String.format(
							"CheckpointModel[%s] does not support RuntimeModel[%s]",
							checkpointModel.getName(), runtimeModel.getName()));
				}
				
				if (pagingModel != null && !pagingModel.supportsRtModel(runtimeModel)) {
					throw new IllegalStateException(String.format(
							"PagingModel[%s] does not support RuntimeModel[%s]",
							pagingModel.getName(), runtimeModel.getName()));
				}
			}
	
			if (checkpointModel != null) {
				// Initialised only after all checks pass, so a rejected configuration never
				// initialises the checkpoint model.
				checkpointModel.initialize(groupType);
			}
			
			return new PvmSystemDescriptor(this);
		}
		
		@SuppressWarnings("unchecked")
		private static void testConnection(GroupConnectionProvider connectionProvider) {
			// We try to connect, send and disconnect a message before allowing the builder 
			// to proceed, this should allow us to detect integration problems early on
			String testGroup = UUID.randomUUID().toString();
			String testMember = UUID.randomUUID().toString();
			Map testData = new HashMap();
			testData.put("test", "test");
			GroupConnection connection = null;
			try {
				connection = connectionProvider.createGroupConnection(testGroup, testMember,
						GroupConnection.MemberType.PARTICIPANT);
				connection.start();
				connection.sendMessage(null, testData);
				connection.stop();
			
			} catch (Throwable th) {
				// Any failure, Errors included, becomes a PmSystemException with code 100121 and
				// the original as cause.
				throw new PmSystemException(100121, null, th);
			} finally {
				// Close runs whether or not the test succeeded; its own failure is swallowed so it
				// cannot hide the first one.
				if (connection != null) {
					try {
						connection.close();
					} catch(Throwable th) {
						// do nothing
					}
				}
			}
			
		}
	}
}
