/*
 * Static facade over PmxDataEnvManager that returns its data environments cast to PmxBpelDataEnv.
 * Apart from the system environment, every method delegates and casts, so a non-BPEL environment
 * fails here with a ClassCastException. The system environment, looked up with a null work unit,
 * is created on first use through the "pvm-xml-dataenv-creator" bean and stored in the
 * "pvm-xml-dataenv-registry" bean. Creation is double-checked: a lock-free lookup first, then a
 * synchronized recheck before creating.
 */
package com.tibco.pvm.dataexch.bpel;

import com.tibco.pvm.api.PmApplication;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmProcess;
import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.dataexch.xml.PmxDataEnvCreator;
import com.tibco.pvm.dataexch.xml.PmxDataEnvManager;
import com.tibco.pvm.dataexch.xml.PmxDataEnvRegistry;
import com.tibco.pvm.dataexch.xml.PmxDataMessageTypes;
import com.tibco.pvm.dataexch.xml.util.PmxSchemaResolver;
import com.tibco.pvm.infra.api.impl.session.IpmAccessorHelper;
import com.tibco.pvm.infra.system.util.IpmBeanAccessor;

import java.util.Collection;

public class PmxBpelDataEnvManager {

    /**
     * Name under which the lazily created system environment is stored in the data environment
     * registry.
     */
    private static final String SYSTEM_ENV_NAME = "BPEL_SYSTEM";

    private PmxBpelDataEnvManager() {
    }

    /**
     * A null work unit selects the system environment. The common path takes no lock, and only a
     * miss falls through to the synchronized creator.
     */
    public static PmxBpelDataEnv getSystemDataEnv(PmContext context) {
        PmxBpelDataEnv dataEnv = (PmxBpelDataEnv) PmxDataEnvManager.getDataEnv(context, (PmWorkUnit) null);
        if (dataEnv == null) {
            dataEnv = createSystemDataEnv(context);
        }
        return dataEnv;
    }

    /**
     * Synchronized on the class. The recheck is needed because another thread may have created and
     * registered the environment between the caller's first lookup and taking this lock, and
     * without it two instances could be created.
     */
    private synchronized static PmxBpelDataEnv createSystemDataEnv(PmContext context) {
        // recheck
        PmxBpelDataEnv dataEnv = (PmxBpelDataEnv) PmxDataEnvManager.getDataEnv(context, (PmWorkUnit) null);
        if (dataEnv == null) {
            // create data env
            IpmBeanAccessor accessor = IpmAccessorHelper.getBeanAccessor(context);
            PmxDataEnvCreator creator = (PmxDataEnvCreator) accessor.getBean("pvm-xml-dataenv-creator", PmxDataEnvCreator.class);
            // The creator's result is cast to the BPEL type, so the configured creator bean must
            // produce PmxBpelDataEnv instances.
            dataEnv = (PmxBpelDataEnv) creator.newDataEnv(context, null, null, null, false);
            // and register
            PmxDataEnvRegistry reg = (PmxDataEnvRegistry) accessor.getBean("pvm-xml-dataenv-registry", PmxDataEnvRegistry.class);
            // Stored only after creation, while the lock is still held, so concurrent callers wait
            // rather than see a half-registered environment.
            reg.putDataEnv(SYSTEM_ENV_NAME, dataEnv);
        }
        return dataEnv;
    }

    public static PmxBpelDataEnv getDataEnv(PmContext context, PmWorkUnit wu) {
        return (PmxBpelDataEnv) PmxDataEnvManager.getDataEnv(context, wu);
    }

    public static PmxBpelDataEnv getApplicationDataEnv(PmContext context, PmApplication appOwner) {
        return (PmxBpelDataEnv) PmxDataEnvManager.getApplicationDataEnv(context, appOwner);
    }

    public static PmxBpelDataEnv getModuleDataEnv(PmContext context, PmModule moduleOwner) {
        return (PmxBpelDataEnv) PmxDataEnvManager.getModuleDataEnv(context, moduleOwner);
    }

    public static PmxBpelDataEnv newModuleDataEnv(PmContext context, PmModule owner, PmxSchemaResolver schemaResolver, Object schemaCacher,
            boolean modified) {
        return (PmxBpelDataEnv) PmxDataEnvManager.newModuleDataEnv(context, owner, schemaResolver, schemaCacher, modified);
    }

    public static PmxBpelDataEnv newProcessDataEnv(PmContext context, String uri, PmProcess owner, Object schemaCacher) {
        return (PmxBpelDataEnv) PmxDataEnvManager.newProcessDataEnv(context, uri, owner, schemaCacher);
    }

    /**
     * Convenience overload that always passes modified as true.
     */
    public static boolean removeDataEnv(PmContext context, PmModule owner) {
        return removeDataEnv(context, owner, true);
    }

    public static boolean removeDataEnv(PmContext context, PmModule owner, boolean modified) {
        return PmxDataEnvManager.removeDataEnv(context, owner, modified);
    }

    public static Collection<PmxDataMessageTypes> getSupportedBridgeTypes(PmContext context) {
        return PmxDataEnvManager.getSupportedBridgeTypes(context);
    }

}
