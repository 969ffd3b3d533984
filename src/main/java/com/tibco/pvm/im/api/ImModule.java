/*
 * Module that holds process definitions by name in memory, along with a version and a read-only
 * flag that blocks further edits once set. Its collaborators are fetched as named beans through
 * the context's bean accessor: the definition factory, the ready manager, local settings and the
 * serializer registry. The last two are refetched whenever they are null. createDefinition
 * validates its arguments, builds a definition through the factory, registers it by name and
 * attaches a root task. Readiness is only tracked once the module is read-only, which finalize and
 * markAsDeployed both set. Custom serialization writes just the version, the flag and the process
 * map.
 */
package com.tibco.pvm.im.api;

import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmProcessDefinition;
import com.tibco.pvm.api.exceptions.PmModelException;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.obj.PmObjectType;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.taskcls.PmTaskClass;
import com.tibco.pvm.api.util.PmLocalSettings;
import com.tibco.pvm.im.shared.attr.ImAttrUtil;
import com.tibco.pvm.im.util.ImDefProcessFactory;
import com.tibco.pvm.infra.api.impl.id.IpmIdImpl;
import com.tibco.pvm.infra.api.impl.session.IpmAccessorHelper;
import com.tibco.pvm.infra.api.impl.util.sysattr.IpmSysProps;
import com.tibco.pvm.infra.api.util.attr.IpmProperty;
import com.tibco.pvm.infra.support.objdata.IpmModuleData;
import com.tibco.pvm.infra.system.util.IpmBeanAccessor;
import com.tibco.pvm.infra.util.IpmSerializerRegistry;
import com.tibco.pvm.infra.util.module.IpmLocalSettingsManager;
import com.tibco.pvm.infra.util.module.IpmModuleReadyManager;
import com.tibco.pvm.system.manager.PmDeploymentManager;
import com.tibco.pvm.system.manager.PmModuleManager;
import com.tibco.pvm.system.util.exceptions.PmSystemException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImModule extends ImDefObject implements PmModule, IpmModuleData {
    private static final long serialVersionUID = 1L;

    private final ImDefProcessFactory m_defFactory;

    private final IpmModuleReadyManager m_readyManager;
    private PmLocalSettings m_localSettings;

    private int m_version;

    private boolean m_isReadOnly;
    /**
     * Keyed by definition name; createDefinition rejects a name already present, so each name maps
     * to one definition.
     */
    private Map<String, ImDefProcess> m_name2Process;
    private IpmSerializerRegistry m_serRegistry;

    public ImModule(PmContext context, PmObjectType moduleType,
            long modulePrimaryId, String name, int version) {
        // The id is built by a static helper because no instance state can be used before the
        // superclass constructor runs.
        super(moduleType, createId(context, modulePrimaryId), name);
        m_version = version;
        m_name2Process = new HashMap<String, ImDefProcess>();

        m_readyManager = createReadyManager(context);
        // getPrimaryId already works here because the id was set by the superclass constructor
        // above.
        m_localSettings = createLocalSettings(context, getPrimaryId());
        m_defFactory = createDefFactory(context);
    }

    private static IpmIdImpl createId(PmContext context, long primaryId) {
        String uriPrefix = context.getObjectFinder().getUriPrefix();
        // The module id lives in the MODULE object space under the object finder's URI prefix,
        // carrying the given primary id.
        return new IpmIdImpl(uriPrefix, PmObjectSpace.MODULE, -1, primaryId);
    }

    @Override
    public IpmSerializerRegistry getSerializerRegistry(PmContext context) {
        // Fetched on first use. writeObject does not write this field, so after deserialization it
        // is null and is looked up again here.
        if (m_serRegistry == null) {
            IpmBeanAccessor accessor = IpmAccessorHelper
                    .getBeanAccessor(context);
            m_serRegistry = (IpmSerializerRegistry) accessor.getBean(
                    "pvm-serializer-registry",
                    IpmSerializerRegistry.class);
        }
        return m_serRegistry;
    }

    private static ImDefProcessFactory createDefFactory(PmContext context) {
        IpmBeanAccessor accessor = IpmAccessorHelper.getBeanAccessor(context);
        return (ImDefProcessFactory) accessor.getBean(
                "pvm-im-defProcessFactory",
                ImDefProcessFactory.class);
    }

    private static IpmModuleReadyManager createReadyManager(PmContext context) {
        IpmBeanAccessor accessor = IpmAccessorHelper.getBeanAccessor(context);
        return (IpmModuleReadyManager) accessor.getBean(
                "pvm-manager-moduleReady",
                IpmModuleReadyManager.class);
    }

    private static PmLocalSettings createLocalSettings(PmContext context,
            long moduleId) {
        IpmBeanAccessor accessor = IpmAccessorHelper.getBeanAccessor(context);
        IpmLocalSettingsManager settingsManager = (IpmLocalSettingsManager) accessor
                .getBean("pvm-manager-localSettings",
                        IpmLocalSettingsManager.class);
        return settingsManager.getLocalSettings(moduleId);
    }

    @Override
    protected Map<String, IpmProperty> getProperties() {
        return IpmSysProps.MODULE.getProperties();
    }

    @Override
    protected void validateIsEditable(PmContext context) {
        // Same rule as the work-unit check, but read from this module's own flag; the error
        // carries the module name.
        if (m_isReadOnly) {
            throw new PmSystemException(
                    100306,
                    new Object[] { getName(context) }, null);
        }
    }

    /* PmModule */
    public int getVersion(PmContext context) {
        return m_version;
    }

    public PmProcessDefinition getDefinition(PmContext context, String name) {
        if (name == null) {
            throw new NullPointerException("Name cannot be null");
        }
        // Returns null when no definition has that name.
        return m_name2Process.get(name);
    }

    public List<PmProcessDefinition> getDefinitions(PmContext context) {
        // Copies the values into a fresh list, so definitions added later do not appear in it. The
        // order follows the HashMap and is not defined.
        return Collections.unmodifiableList(new ArrayList<PmProcessDefinition>(
                m_name2Process.values()));
    }

    public PmProcessDefinition createDefinition(PmContext context,
            PmObjectType processType, String name, PmObjectType rootTaskType) {
        if (processType == null) {
            throw new NullPointerException("ProcessType cannot be null");
        }
        if (processType.getTypeName().getSpace() != PmObjectSpace.PROCESS) {
            throw new IllegalArgumentException(
                    "Type specified for processType is not a process type");
        }
        if (name == null) {
            throw new NullPointerException("Name cannot be null");
        }
        if (name.isEmpty()) {
            throw new IllegalArgumentException("Name cannot be an empty string");
        }
        if (rootTaskType == null) {
            throw new NullPointerException("RootTaskType cannot be null");
        }
        if (rootTaskType.getTypeName().getSpace() != PmObjectSpace.TASK) {
            throw new IllegalArgumentException(
                    "Type specified for rootTaskType not a task type");
        }
        // The duplicate check runs before validateIsEditable. On a read-only module, a duplicate
        // name therefore reports 102003 rather than 100306.
        if (m_name2Process.get(name) != null) {
            throw new PmModelException(
                    102003,
                    new Object[] { name }, null, this);
        }
        validateIsEditable(context);
        ImDefProcess processDef = m_defFactory.newProcessDefinition(context,
                this, processType, name);
        // The definition is registered before its root task is built, so it can already be found
        // by name while ImDefTask is constructed.
        m_name2Process.put(name, processDef);

        // Every new definition gets a root task named "Root Task" of the given task type and the
        // base task class code.
        ImDefTask rootTask = new ImDefTask(context, processDef, null, 0,
                rootTaskType, "Root Task", PmTaskClass.BASE.toCode(), -1);
        // provide a link from the process definition to its root task
        processDef.setRootTask(rootTask);

        return processDef;
    }

    public boolean isFinalized(PmContext context) {
        return m_isReadOnly;
    }

    /**
     * This overloads Object.finalize with a context parameter; it is not the garbage-collection
     * hook. Nothing else in the class clears the flag except readObject restoring it.
     */
    public void finalize(PmContext context) {
        m_isReadOnly = true;
    }

    @Override
    public PmLocalSettings getLocalSettings(PmContext context) {
        if (m_localSettings == null) {
            // Also covers the case after deserialization, since writeObject does not write local
            // settings.
            m_localSettings = createLocalSettings(context, getPrimaryId());
        }
        return m_localSettings;
    }

    /** IpmModuleData **** */
    @Override
    public boolean isDeployed(PmContext context) {
        PmDeploymentManager manager = context.getSession()
                .getDeploymentManager();
        return manager.isDeployed(context, this);
    }

    public boolean isActive(PmContext context) {
        PmModuleManager manager = context.getSession().getModuleManager();
        return manager.isActive(context, this);
    }

    public boolean canBeDeleted(PmContext context) {
        PmModuleManager manager = context.getSession().getModuleManager();
        return manager.canBeDeleted(context, this);
    }

    public void setReady(PmContext context, boolean ready) {
        // On a read-only module the call goes to the ready manager. On an editable module, asking
        // for ready throws, while ready=false does nothing.
        if (m_isReadOnly) {
            m_readyManager.setModuleReady(context, this, ready);
        } else if (ready) {
            throw new IllegalStateException(
                    "Only a deployed module can be set ready");
        }
    }

    @Override
    public boolean isReady() {
        if (m_isReadOnly) {
            // A module that is still editable always reports not ready without asking the ready
            // manager.
            return m_readyManager.isModuleReady(this);
        }
        return false;
    }

    /* internal methods */

    public void deleteProcess(PmContext context, ImDefProcess process) {
        validateIsEditable(context);
        // Removes by the process's current name; if no entry has that name, the map is left
        // unchanged.
        m_name2Process.remove(process.getName(context));
    }

    /* IpmModuleData */

    public void markAsDeployed() {
        m_isReadOnly = true;
    }

    /**
     * Leaves m_isReadOnly untouched, so the module stays non-editable after this call.
     */
    public void markAsUndeployed() {
    }

    public boolean isReadOnly() {
        return m_isReadOnly;
    }

    public PmModule getPrototype(PmContext context) {
        // The module is the prototype
        return this;
    }

    /* serialization custom */

    public void prepForSerialization(PmContext context) {
        // Passes the inherited attribute map and this module's serializer registry, fetching the
        // registry if needed, to ImAttrUtil.serializeAttrs.
        ImAttrUtil.serializeAttrs(context, this,
                getSerializerRegistry(context), m_attrMap);
    }

    private void writeObject(java.io.ObjectOutputStream out) throws IOException,
            ClassNotFoundException {
        // defaultWriteObject is not called, so only these three values go into the stream; the
        // bean references and cached settings are left out.
        out.writeInt(m_version);
        out.writeBoolean(m_isReadOnly);
        out.writeObject(m_name2Process);
    }

    @SuppressWarnings("unchecked")
    private void readObject(java.io.ObjectInputStream in) throws IOException,
            ClassNotFoundException {
        // Reads in the same order as writeObject wrote them: int, boolean, then the map.
        m_version = in.readInt();
        m_isReadOnly = in.readBoolean();
        m_name2Process = (Map<String, ImDefProcess>) in.readObject();
    }

    public int getVersion() {
        return m_version;
    }
}
