package example;

import com.tibco.expr.core.Scope;
import com.tibco.expr.core.datatype.JavaDataTypes;
import com.tibco.expr.core.datatype.DataType;
import com.tibco.expr.core.typed.TypedValue;
import com.tibco.expr.core.typed.TypedValueImpl;
import com.tibco.expr.core.util.type.TypeNameImpl;
import com.tibco.neo.gms2.GroupConnectionProvider;
import com.tibco.neo.gms2.InProcessGroupConnectionProvider;
import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.PmApplication;
import com.tibco.pvm.api.PmLink;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmProcessDefinition;
import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.behavior.PmBehavior;
import com.tibco.pvm.api.behavior.PmModuleBehavior;
import com.tibco.pvm.api.behavior.PmProcessBehavior;
import com.tibco.pvm.api.data.sys.PmXmlDataSystem;
import com.tibco.pvm.api.engine.PmEngine;
import com.tibco.pvm.api.event.PmEvent;
import com.tibco.pvm.api.event.PmEventListener;
import com.tibco.pvm.api.event.PmLifeCycleEvent;
import com.tibco.pvm.api.event.PmModelEvent;
import com.tibco.pvm.api.event.PmModelEventFactory;
import com.tibco.pvm.api.event.PmObjectEvent;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.obj.PmObjectType;
import com.tibco.pvm.api.resource.PmResource;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.session.PmSession;
import com.tibco.pvm.api.util.PmLifeCycle;
import com.tibco.pvm.bpel.msg.PmBpelMsgService;
import com.tibco.pvm.bpel.msg.PmBpelMsgServiceManager;
import com.tibco.pvm.bpel.msg.util.PmBpelWaitingReceiver;
import com.tibco.pvm.dataexch.xml.PmxDataEnvManager;
import com.tibco.pvm.dataexch.xml.expr.PmxXPathExprFactoryManager;
import com.tibco.pvm.services.checkpoint.PmCheckpointMetadata;
import com.tibco.pvm.services.checkpoint.PmCheckpointService;
import com.tibco.pvm.services.paging.PmPagingListener;
import com.tibco.pvm.services.paging.PmPagingStrategy;
import com.tibco.pvm.system.PvmSystem;
import com.tibco.pvm.system.PvmSystemDescriptor;
import com.tibco.pvm.system.PvmSystemForge;
import com.tibco.pvm.system.recovery.PmRecoveryContext;
import com.tibco.pvm.system.recovery.PmRecoveryHandler;
import com.tibco.pvm.system.registry.specs.PmTypeSpecs;
import com.tibco.pvm.util.PmCodeTranslator;
import com.tibco.pvm.system.util.PmDataModel;
import com.tibco.pvm.util.config.model.PmConfigModelManager;
import com.tibco.pvm.util.config.model.PmStorageModelFactory;
import com.tibco.pvm.util.debug.PmDebuggerKernel;
import com.tibco.pvm.util.debug.PmDebuggerKernelFactory;
import com.tibco.pvm.util.debug.breakpoint.PmBreakpoint;
import com.tibco.pvm.util.debug.breakpoint.PmBreakpointFactory;
import com.tibco.pvm.util.debug.breakpoint.PmStopPoint;
import com.tibco.pvm.util.debug.breakpoint.PmStopPointCallback;
import com.tibco.pvm.util.debug.util.PmBreakWhen;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The host's part: boots a system, registers object types whose behaviours pass the token from
 * task to task, deploys a module whose process has two tasks joined by a link, runs N instances to
 * completion and prints what happened. On a database that already holds the module, the stored
 * module and its types are used.
 * Usage: PvmExample [instances [runtime model, default INMEM [storage model, default INMEM
 * [properties file with the db.* keys of IM_JDBC; without it, an in-memory HSQLDB]
 * [key=value ...] [checkpoint] [paging [$PVM_MAX_JOBS=n] [$PVM_PAGING_STRATEGY=name]] [group] [xml] [bpel] [debug]]]]
 * With "checkpoint" (IM_JDBC, the xm runtime and a properties file), the DB checkpoint model is
 * enabled: each instance is checkpointed at its first task and held there, the engine stops, a
 * second system boots on the same database and restarts the checkpoints, which run on to the end.
 * With "paging" (IM_JDBC, the xm runtime and a properties file), the DB paging model is enabled and
 * the module's local settings $PVM_MAX_JOBS and $PVM_PAGING_STRATEGY are set from the arguments;
 * the events show each page-out and page-in.
 * With "group" (IM_JDBC and a properties file), two engines of one distributed group start on the
 * database, each in its own system object, joined by the in-process group connections of the
 * stand-in; each tells the members and the leader it sees, and the instances run on the second.
 * With "xml", the XML data model GENXDM is enabled: the module's data environment gets a schema of
 * an order element, the process an XML attribute "order" of that element, the first task reads it
 * with an XPath and writes a new order, and each instance's line ends with its final order.
 * With "bpel", the BPEL data model BPEL_GENXDM is enabled: the process gets a string attribute
 * "message", the first task registers a waiting receiver for the operation "place" of the message
 * service's "OrderService" and waits, the host sends a message to each waiting receiver, and the
 * task, told EXTERNAL, keeps the message's text in "message" and passes the token on; each
 * instance's line ends with that text.
 * With "debug", a debugger kernel watches the engine's model events with a breakpoint on the entry
 * of the first task: each instance stops there, the host tells where, and lets it run on.
 */
public class PvmExample {

    static final String TYPE_SYSTEM = "EXAMPLE";

    public static void main(String[] args) throws Exception {
        int count = args.length > 0 ? Integer.parseInt(args[0]) : 3;
        String runtimeModel = args.length > 1 ? args[1] : "INMEM";
        String storageModel = args.length > 2 ? args[2] : "INMEM";
        Properties dbProperties = null;
        boolean checkpoint = false;
        boolean paging = false;
        boolean group = false;
        boolean xml = false;
        boolean bpel = false;
        boolean debug = false;
        Map<String, Object> moduleSettings = new TreeMap<String, Object>(Collections.reverseOrder());
        for (int i = 3; i < args.length; i++) {
            if (args[i].equals("checkpoint")) {
                checkpoint = true;
            } else if (args[i].equals("paging")) {
                paging = true;
            } else if (args[i].equals("group")) {
                group = true;
            } else if (args[i].equals("xml")) {
                xml = true;
            } else if (args[i].equals("bpel")) {
                bpel = true;
            } else if (args[i].equals("debug")) {
                debug = true;
            } else if (args[i].startsWith("$PVM_MAX_JOBS=")) {
                moduleSettings.put("$PVM_MAX_JOBS", Integer.valueOf(args[i].substring(args[i].indexOf('=') + 1)));
            } else if (args[i].startsWith("$PVM_PAGING_STRATEGY=")) {
                moduleSettings.put("$PVM_PAGING_STRATEGY", PmPagingStrategy.valueOf(args[i].substring(args[i].indexOf('=') + 1)));
            } else if (args[i].contains("=")) {
                // key=value replaces a key of the file, e.g. db.schemaGen=NONE
                dbProperties.setProperty(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
            } else {
                dbProperties = new Properties();
                try (FileInputStream in = new FileInputStream(args[i])) {
                    dbProperties.load(in);
                }
            }
        }
        List<String> events = Collections.synchronizedList(new ArrayList<String>());
        List<String> lines = checkpoint ? runCheckpoints(count, runtimeModel, dbProperties, xml, events)
            : group ? runGroup(count, runtimeModel, dbProperties, events)
            : run(count, newSystem(runtimeModel, storageModel, dbProperties, false, paging, xml, bpel), moduleSettings, debug, events);
        for (String line : lines) {
            System.out.println(line);
        }
    }

    /** Runs the example on the in-memory runtime (INMEM). */
    public static List<String> run(int count, final List<String> events) throws Exception {
        return run(count, "INMEM", events);
    }

    /** Runs the example and returns one line per instance: id and final life cycle status. */
    public static List<String> run(int count, String runtimeModel, final List<String> events) throws Exception {
        return run(count, newSystem(runtimeModel), events);
    }

    /** Runs the example on the given system, then stops its engine. */
    public static List<String> run(int count, PvmSystem system, final List<String> events) throws Exception {
        return run(count, system, Collections.<String, Object>emptyMap(), events);
    }

    /**
     * Runs the example on the given system with these local settings of its module (the paging
     * strategy before the limit), then stops its engine.
     */
    public static List<String> run(int count, PvmSystem system, Map<String, Object> moduleSettings, final List<String> events)
            throws Exception {
        return run(count, system, moduleSettings, false, events);
    }

    /** As above; with debug, each instance stops at the entry of its first task, and the lines tell where. */
    public static List<String> run(int count, PvmSystem system, Map<String, Object> moduleSettings, boolean debug,
            final List<String> events) throws Exception {
        PmSession session = system.getSessionFactory().newSession("example", "example");
        PmContext ctx = session.newContext();
        final List<String> lines = new ArrayList<String>();
        // on a database, starting recovers the engines of earlier runs
        system.setRecoveryHandler(ctx, new PmRecoveryHandler() {
            public void onRecovery(PmRecoveryContext recovery) {
                lines.add("recovered engine " + recovery.getEngine().getName());
            }
            public void onResourceAllocated(PmContext context, PmResource resource, boolean isCreate) {
            }
            public void onCheckpointsAllocated(PmContext context, PmResource resource) {
            }
        });
        system.getLocalEngine().start(ctx);
        final PmCodeTranslator modelEvents = system.getCodeTranslator(PmCodeTranslator.Type.MODEL_EVENT);
        final PmCodeTranslator lifeCycleEvents = system.getCodeTranslator(PmCodeTranslator.Type.LIFECYCLE_EVENT);
        PmCodeTranslator statuses = system.getCodeTranslator(PmCodeTranslator.Type.LIFECYCLE_STATUS);
        system.setEventListener(ctx, PmExecMode.IN_MEMORY, new PmEventListener() {
            public void onModelEvent(PmWorkUnit wu, PmModelEvent evt) {
                events.add("  " + wu.getId() + " " + modelEvents.fromCode(evt.getEventCode()));
            }
            public void onLifecycleEvent(PmProcessInstance pi, PmLifeCycleEvent evt) {
                events.add("  " + pi.getId() + " " + lifeCycleEvents.fromCode(evt.getEventCode()));
            }
        });
        try {
            PmModule module = deploy(system, ctx, lines);
            system.getLocalEngine().setPagingListener(new PmPagingListener() {
                public void onPageIn(PmProcessInstance instance) {
                    events.add("  " + instance.getId() + " PAGED_IN");
                }
                public void onPagedOut(PmProcessInstance instance) {
                    events.add("  " + instance.getId() + " PAGED_OUT");
                }
            });
            for (Map.Entry<String, Object> setting : moduleSettings.entrySet()) {
                module.getLocalSettings(ctx).setSetting(setting.getKey(), setting.getValue());
            }
            PmProcessDefinition definition = module.getDefinition(ctx, "ExampleProcess");
            Long operation = hasDataModel(system, ctx, PmDataModel.Type.BPEL_XML) ? operation(ctx) : null;
            PmDebuggerKernel debugger = debug ? debugger(ctx, definition) : null;

            List<PmProcessInstance> instances = new ArrayList<PmProcessInstance>();
            for (int i = 0; i < count; i++) {
                PmProcessInstance instance = session.getProcessInstanceManager(PmExecMode.IN_MEMORY)
                    .createInstance(ctx, module, definition, "instance-" + i);
                instance.scheduleLifeCycleAction(ctx, PmLifeCycle.Action.START, null);
                instances.add(instance);
            }
            if (operation != null) {
                sendMessages(ctx, operation, count);
            }
            if (debugger != null) {
                runOn(ctx, debugger, count, modelEvents, lines);
            }
            // with a limit on the module's instances in memory, each ended one is deleted to make room
            waitForEnd(ctx, instances, statuses, lines, module.getLocalSettings(ctx).getPagingMaxJobs() != null);
            lines.addAll(events);
            return lines;
        } finally {
            system.getLocalEngine().stop(ctx);
        }
    }

    /**
     * Deploys the example's module, or finds it stored, and marks it ready; the lines tell which.
     */
    public static PmModule deploy(PvmSystem system, PmContext ctx, List<String> lines) {
        // types are registered and modules deployed under the group lock
        ctx.getGroup().acquireLock(ctx);
        PmModule module = ctx.getSession().getModuleManager().getModule(ctx, "ExampleModule", null);
        if (module == null) {
            module = defineModule(system, ctx);
            ctx.getSession().getDeploymentManager().deployModule(ctx, module, true);
        } else {
            lines.add("stored module " + module.getName(ctx) + " " + module.getId());
            if (hasDataModel(system, ctx, PmDataModel.Type.XML)) {
                // the data environments live in memory: the stored module's is made again
                orderType(system, ctx, module);
            }
        }
        // the xm runtime holds a process until its module is marked ready
        module.setReady(ctx, true);
        ctx.getGroup().releaseLock(ctx);
        return module;
    }

    static void waitForEnd(PmContext ctx, List<PmProcessInstance> instances, PmCodeTranslator statuses, List<String> lines,
            boolean delete) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        for (PmProcessInstance instance : instances) {
            while (instance.getLifeCycleStatus(ctx) < 500 && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            lines.add(instance.getId() + " " + statuses.fromCode(instance.getLifeCycleStatus(ctx))
                + (instance.isAttributeDefined(ctx, "order") ? " " + PmxDataEnvManager.getDataEnv(ctx, instance)
                    .serializeNode(instance.getAttributeValue(ctx, "order"), false) : "")
                + (instance.isAttributeDefined(ctx, "message") ? " " + instance.getAttributeValue(ctx, "message") : ""));
            if (delete) {
                instance.delete(ctx);
            }
        }
    }

    /**
     * Checkpoints N instances at their first task on one system, stops it, and restarts the
     * checkpoints on a second system booted on the same database.
     */
    public static List<String> runCheckpoints(int count, String runtimeModel, Properties dbProperties, List<String> events)
            throws Exception {
        return runCheckpoints(count, runtimeModel, dbProperties, false, events);
    }

    /** As above; with xml, on the XML data model, so that the checkpoints carry each instance's order. */
    public static List<String> runCheckpoints(int count, String runtimeModel, Properties dbProperties, boolean xml,
            List<String> events) throws Exception {
        List<String> lines = new ArrayList<String>();
        PvmSystem first = newSystem(runtimeModel, "IM_JDBC", dbProperties, true, false, xml);
        PmContext ctx = first.getSessionFactory().newSession("example", "example").newContext();
        first.getLocalEngine().start(ctx);
        try {
            PmModule module = deploy(first, ctx, lines);
            PmApplication app = ctx.getSession().getApplicationManager().getApplication(ctx, "ExampleApp");
            if (app == null) {
                app = ctx.getSession().getApplicationManager().createApplication(ctx, "ExampleApp", module);
            }
            PmProcessDefinition definition = module.getDefinition(ctx, "ExampleProcess");
            for (int i = 0; i < count; i++) {
                ctx.getSession().getProcessInstanceManager(PmExecMode.IN_MEMORY)
                    .createInstance(ctx, module, definition, "instance-" + i).scheduleLifeCycleAction(ctx, PmLifeCycle.Action.START, null);
            }
            PmCheckpointService checkpoints = ctx.getService(PmCheckpointService.SERVICE_NAME, PmCheckpointService.class);
            long deadline = System.currentTimeMillis() + 30000;
            while (checkpoints.listActiveCheckpoints(ctx, null, app, null).size() < count && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            for (PmCheckpointMetadata checkpoint : checkpoints.listActiveCheckpoints(ctx, null, app, null)) {
                lines.add("checkpoint " + checkpoint.getProcessURI() + " at First");
            }
        } finally {
            first.getLocalEngine().stop(ctx);
        }

        Properties again = new Properties();
        again.putAll(dbProperties);
        again.setProperty("db.schemaGen", "NONE");
        PvmSystem second = newSystem(runtimeModel, "IM_JDBC", again, true, false, xml);
        ctx = second.getSessionFactory().newSession("example", "example").newContext();
        second.getLocalEngine().start(ctx);
        try {
            deploy(second, ctx, new ArrayList<String>());
            PmApplication app = ctx.getSession().getApplicationManager().getApplication(ctx, "ExampleApp");
            PmCheckpointService checkpoints = ctx.getService(PmCheckpointService.SERVICE_NAME, PmCheckpointService.class);
            List<PmCheckpointMetadata> active = checkpoints.listActiveCheckpoints(ctx, null, app, null);
            // automatic checkpoints are restarted all at once, by application
            checkpoints.restartCheckpoints(ctx, app);
            List<PmProcessInstance> restarted = new ArrayList<PmProcessInstance>();
            for (PmCheckpointMetadata checkpoint : active) {
                restarted.add((PmProcessInstance) ctx.getObjectFinder().findObject(checkpoint.getProcessURI()));
            }
            waitForEnd(ctx, restarted, second.getCodeTranslator(PmCodeTranslator.Type.LIFECYCLE_STATUS), lines, false);
            return lines;
        } finally {
            second.getLocalEngine().stop(ctx);
        }
    }

    /**
     * Starts two engines of the distributed group "EXAMPLE" on the database; each tells what it
     * sees of the group, then the instances run on the second engine.
     */
    public static List<String> runGroup(int count, String runtimeModel, Properties dbProperties, List<String> events)
            throws Exception {
        InProcessGroupConnectionProvider connections = new InProcessGroupConnectionProvider();
        PvmSystem first = newDistributedSystem(runtimeModel, dbProperties, "EXAMPLE", connections, false);
        PmContext ctx = first.getSessionFactory().newSession("example", "example").newContext();
        first.getLocalEngine().start(ctx);
        try {
            Properties again = new Properties();
            again.putAll(dbProperties);
            again.setProperty("db.schemaGen", "NONE");
            PvmSystem second = newDistributedSystem(runtimeModel, again, "EXAMPLE", connections, false);
            PmContext secondCtx = second.getSessionFactory().newSession("example", "example").newContext();
            second.getLocalEngine().start(secondCtx);
            List<String> lines = new ArrayList<String>();
            for (PvmSystem system : new PvmSystem[] {first, second}) {
                PmContext context = system == first ? ctx : secondCtx;
                StringBuilder line = new StringBuilder("engine ").append(system.getLocalEngine().getName()).append(" sees");
                for (PmEngine member : context.getGroup().getMembers(context)) {
                    line.append(' ').append(member.getName()).append(member.isLeader() ? " (leader)" : "");
                }
                lines.add(line.toString());
            }
            lines.addAll(run(count, second, events));
            return lines;
        } finally {
            first.getLocalEngine().stop(ctx);
        }
    }

    /**
     * Boots a system of a distributed group on IM_JDBC storage, with the DB checkpoint model if
     * asked; the connection provider joins the group's engines.
     */
    public static PvmSystem newDistributedSystem(String runtimeModel, Properties dbProperties, String groupName,
            GroupConnectionProvider connections, boolean checkpoints) {
        PvmSystemDescriptor.Builder builder = new PvmSystemDescriptor.Builder(
                PmConfigModelManager.getStorageModelFactory("IM_JDBC").newStorageModel(dbProperties))
            .enableRuntimeModel(PmConfigModelManager.getRuntimeModelFactory(runtimeModel).newRuntimeModel())
            .enableDistributed(groupName, connections);
        if (checkpoints) {
            builder.enableCheckpointModel(PmConfigModelManager.getCheckpointModelFactory("DB").newCheckpointModel(dbProperties));
        }
        return PvmSystemForge.newSystem(builder.build());
    }

    /** Boots a system on the in-memory storage and the named runtime model. */
    public static PvmSystem newSystem(String runtimeModel) {
        return newSystem(runtimeModel, "INMEM", null);
    }

    /**
     * Boots a system on the named storage and runtime models; the properties, if any, configure the
     * storage model.
     */
    public static PvmSystem newSystem(String runtimeModel, String storageModel, Properties storageProperties) {
        return newSystem(runtimeModel, storageModel, storageProperties, false, false);
    }

    public static PvmSystem newSystem(String runtimeModel, String storageModel, Properties storageProperties, boolean checkpoints) {
        return newSystem(runtimeModel, storageModel, storageProperties, checkpoints, false);
    }

    /**
     * As above; with checkpoints or paging, the DB checkpoint or paging model on the storage's
     * database is enabled.
     */
    public static PvmSystem newSystem(String runtimeModel, String storageModel, Properties storageProperties,
            boolean checkpoints, boolean paging) {
        return newSystem(runtimeModel, storageModel, storageProperties, checkpoints, paging, false);
    }

    /** As above; with xml, the XML data model GENXDM is enabled too. */
    public static PvmSystem newSystem(String runtimeModel, String storageModel, Properties storageProperties,
            boolean checkpoints, boolean paging, boolean xml) {
        return newSystem(runtimeModel, storageModel, storageProperties, checkpoints, paging, xml, false);
    }

    /** As above; with bpel, the BPEL data model BPEL_GENXDM is enabled instead of GENXDM. */
    public static PvmSystem newSystem(String runtimeModel, String storageModel, Properties storageProperties,
            boolean checkpoints, boolean paging, boolean xml, boolean bpel) {
        PmStorageModelFactory storage = PmConfigModelManager.getStorageModelFactory(storageModel);
        PvmSystemDescriptor.Builder builder = new PvmSystemDescriptor.Builder(storageProperties == null
                ? storage.newStorageModel() : storage.newStorageModel(storageProperties))
            .enableRuntimeModel(PmConfigModelManager.getRuntimeModelFactory(runtimeModel).newRuntimeModel());
        if (checkpoints) {
            builder.enableCheckpointModel(PmConfigModelManager.getCheckpointModelFactory("DB").newCheckpointModel(storageProperties));
        }
        if (paging) {
            // the storage model has just made the schema that paging shares
            Properties pagingProperties = new Properties();
            pagingProperties.putAll(storageProperties);
            pagingProperties.setProperty("db.schemaGen", "NONE");
            builder.enablePagingModel(PmConfigModelManager.getPagingModelFactory("DB").newPagingModel(pagingProperties));
        }
        if (xml || bpel) {
            builder.enableDataModel(PmConfigModelManager.getDataModelFactory(bpel ? "BPEL_GENXDM" : "GENXDM").newDataModel());
        }
        return PvmSystemForge.newSystem(builder.build());
    }

    /**
     * Registers the example's object types and builds a finalized module whose process has two
     * tasks joined by a link; with the XML data model, the process has an XML attribute "order", with
     * the BPEL data model a string attribute "message".
     * The caller holds the group lock.
     */
    public static PmModule defineModule(PvmSystem system, PmContext ctx) {
        PmObjectType moduleType = register(system, ctx, PmObjectSpace.MODULE, "Module", ModuleBehavior.class);
        PmObjectType processType = register(system, ctx, PmObjectSpace.PROCESS, "Process", ProcessBehavior.class);
        PmObjectType taskType = register(system, ctx, PmObjectSpace.TASK, "Task", TaskBehavior.class);
        PmObjectType linkType = register(system, ctx, PmObjectSpace.LINK, "Link", LinkBehavior.class);

        PmModule module = ctx.getSession().getModuleManager().createModule(ctx, moduleType, "ExampleModule");
        PmProcessDefinition definition = module.createDefinition(ctx, processType, "ExampleProcess", taskType);
        if (hasDataModel(system, ctx, PmDataModel.Type.XML)) {
            definition.defineAttribute(ctx, "order", orderType(system, ctx, module), order(1), null);
        }
        if (hasDataModel(system, ctx, PmDataModel.Type.BPEL_XML)) {
            definition.defineAttribute(ctx, "message", JavaDataTypes.STRING, null, null);
        }
        PmTask root = definition.getRootTask(ctx);
        PmTask first = root.createChildTask(ctx, taskType, "First");
        PmTask second = root.createChildTask(ctx, taskType, "Second");
        root.createChildLink(ctx, linkType, "First-Second", first, second);
        module.finalize(ctx);
        return module;
    }

    static final String ORDER_NS = "urn:example:order";
    static final String ORDER_XSD = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='" + ORDER_NS
        + "' elementFormDefault='qualified'><xs:element name='order'><xs:complexType><xs:sequence>"
        + "<xs:element name='item' type='xs:string'/><xs:element name='count' type='xs:int'/>"
        + "</xs:sequence></xs:complexType></xs:element></xs:schema>";

    static String order(Object count) {
        return "<order xmlns='" + ORDER_NS + "'><item>pen</item><count>" + count + "</count></order>";
    }

    static boolean hasDataModel(PvmSystem system, PmContext ctx, PmDataModel.Type type) {
        for (PmDataModel model : system.getDescriptor(ctx).getDataModels()) {
            if (model.getType() == type) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives the module a data environment that knows the order schema, and returns the module's
     * XML data type of the order element.
     */
    static DataType orderType(PvmSystem system, PmContext ctx, PmModule module) {
        PmxDataEnvManager.newModuleDataEnv(ctx, module, null, null, false)
            .registerSchema(ORDER_NS, new ByteArrayInputStream(ORDER_XSD.getBytes(StandardCharsets.UTF_8)), "order.xsd");
        system.getRegistryRoster().getDataTypeRegistry().registerType(ctx, module,
            PmTypeSpecs.newXmlDataTypeSpec(ORDER_NS, "order", false, true), true);
        return ((PmXmlDataSystem) ctx.getSession().getDataSystemCatalog().getTypeSystem("XML"))
            .getType(module, new TypeNameImpl<String>(ORDER_NS, "order"), true);
    }

    /**
     * Attaches a debugger kernel to the engine's model events, with a breakpoint on the entry of the
     * first task and a callback that stops there.
     */
    static PmDebuggerKernel debugger(PmContext ctx, PmProcessDefinition definition) {
        PmDebuggerKernel kernel = PmDebuggerKernelFactory.createDebuggerKernel();
        kernel.initKernel(ctx, PmExecMode.IN_MEMORY);
        kernel.addStopPointCallback(PmModelEvent.class, new PmStopPointCallback<PmModelEvent>() {
            public boolean onStopPointEntry(PmStopPoint stop) {
                return true;
            }
            public boolean onStopPointReturn(PmStopPoint stop) {
                return true;
            }
            public void onStopPointRelease(PmStopPoint stop) {
            }
        });
        kernel.attachToEventStream(PmModelEvent.class);
        for (PmTask task : definition.getRootTask(ctx).getChildTasks(ctx, null)) {
            if (task.getPredecessorLinks(ctx).isEmpty()) {
                kernel.getBreakpointManager().addBreakpoint(PmBreakpointFactory.createBreakpoint(task.getId(),
                    PmObjectEvent.Type.MODEL, PmModelEvent.Code.WU_ENTER, PmBreakWhen.ENTRY, PmBreakpoint.StopType.PERMANENT, false));
            }
        }
        return kernel;
    }

    /** Waits until the instances have stopped at the breakpoint, tells where each did, and lets it run on. */
    static void runOn(PmContext ctx, PmDebuggerKernel kernel, int count, PmCodeTranslator modelEvents, List<String> lines)
            throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        for (int stopped = 0; stopped < count && System.currentTimeMillis() < deadline; Thread.sleep(20)) {
            for (PmStopPoint stop : kernel.getStopPoints()) {
                PmProcessInstance instance = (PmProcessInstance) stop.getWorkUnit().getProcess(ctx);
                lines.add("stopped " + instance.getId() + " at " + stop.getWorkUnit().getName(ctx) + " "
                    + modelEvents.fromCode(stop.getEvent().getEventCode()) + " " + stop.getWhen());
                kernel.run(instance);
                stopped++;
            }
        }
    }

    /** Returns the id of the operation "place" of the message service's "OrderService", made if missing. */
    static long operation(PmContext ctx) {
        PmBpelMsgService messages = PmBpelMsgServiceManager.getMessageService(ctx);
        Long service = messages.getServiceId(ctx, "OrderService", ORDER_NS, "ExampleModule", "ExampleApp", null);
        if (service == null) {
            service = messages.createService(ctx, "OrderService", ORDER_NS, "ExampleModule", "ExampleApp", 1).getId();
        }
        Long operation = messages.getPartnerOpId(ctx, service, "place");
        return operation != null ? operation : messages.createPartnerOp(ctx, service, "place").getId();
    }

    /** Waits until the instances' first tasks wait for the operation, then sends each a message. */
    static void sendMessages(PmContext ctx, long operation, int count) throws InterruptedException {
        PmBpelMsgService messages = PmBpelMsgServiceManager.getMessageService(ctx);
        long deadline = System.currentTimeMillis() + 30000;
        while (messages.getWaitingReceiver(ctx, operation, 1L).size() < count && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        for (PmBpelWaitingReceiver receiver : messages.getWaitingReceiver(ctx, operation, 1L)) {
            long content = messages.createMessageContent(ctx,
                "<order xmlns='" + ORDER_NS + "'><item>" + receiver.getEvalCorrelationSetsData(ctx) + "</item></order>");
            messages.notifyWaitingReceiver(ctx, receiver, content);
            messages.deleteWaitingReceiver(ctx, receiver.getId());
        }
    }

    static PmObjectType register(PvmSystem system, PmContext ctx, PmObjectSpace space, String name, Class<?> behavior) {
        system.getRegistryRoster().getObjectTypeRegistry().registerType(ctx,
            PmTypeSpecs.newObjectTypeSpec(TYPE_SYSTEM, space, name, behavior.getName(), Collections.emptyList()), false);
        return ctx.getSession().getObjectSystemCatalog().getTypeSystem(TYPE_SYSTEM)
            .getType(new TypeNameImpl<PmObjectSpace>(space, name));
    }

    static void pass(PmContext ctx, PmWorkUnit target, PmWorkUnit source) {
        target.scheduleModelEvent(ctx, PmModelEventFactory.newEvent(PmModelEvent.Code.WU_ENTER, source, null));
    }

    /** Base of the example's behaviours: no events of their own, finished once entered. */
    public abstract static class Behavior<WU extends PmWorkUnit> implements PmBehavior<WU> {
        public void initialize(PmContext context, Object object) {
        }
        public Object eval(PmContext context, WU workUnit, PmModelEvent event) {
            return null;
        }
        public Object exit(PmContext context, WU workUnit, PmModelEvent previousEvent) {
            return null;
        }
        public Object handleModelEvent(PmContext context, WU workUnit, PmModelEvent event) {
            return null;
        }
        public boolean isFinished(PmContext context, WU workUnit) {
            return true;
        }
    }

    public static class ModuleBehavior implements PmModuleBehavior {
        public void initialize(PmContext context, Object object) {
        }
        public void onDeploy(PmContext context, PmModule module) {
        }
        public void onUndeploy(PmContext context, PmModule module) {
        }
    }

    /** Starts the tasks that have no predecessor. */
    public static class ProcessBehavior extends Behavior<PmProcessInstance> implements PmProcessBehavior {
        public Object enter(PmContext context, PmProcessInstance process, PmModelEvent event) {
            return null;
        }
        public boolean acceptLifeCycleAction(PmContext context, PmProcessInstance target, PmLifeCycle.Action action, Object detail) {
            return true;
        }
        public boolean handleLifeCycleEvent(PmContext context, PmProcessInstance process, PmLifeCycleEvent event) {
            if (event.getEventCode() == PmLifeCycleEvent.Code.START) {
                for (PmTask task : process.getRootTask(context).getChildTasks(context, null)) {
                    if (task.getPredecessorLinks(context).isEmpty()) {
                        pass(context, task, process);
                    }
                }
            }
            return true;
        }
        public void handleUncaughtException(PmContext context, PmProcessInstance target, PmWorkUnit source, PmEvent event, Exception exception) {
            exception.printStackTrace();
        }
        public void finalize(PmContext context, PmProcessInstance processInstance) {
        }
    }

    /**
     * Passes the token on to the successor links; the last task completes the process. With a
     * checkpoint service, the first task checkpoints the process at itself and holds the token
     * until the process is restarted from the checkpoint (RECOVER). When the process has the XML
     * attribute "order", the first task reads its count with an XPath and writes an order with one
     * more. When it has the attribute "message", the first task waits for a message to the operation
     * "place" and, told EXTERNAL, keeps the message's text there and passes the token on.
     */
    public static class TaskBehavior extends Behavior<PmTask> {
        public Object enter(PmContext context, PmTask task, PmModelEvent event) {
            PmProcessInstance process = (PmProcessInstance) task.getProcess(context);
            if (task.getPredecessorLinks(context).isEmpty() && process.isAttributeDefined(context, "message")) {
                // a receiver is kept by the ids of a real task: the runtime's proxy is made real
                task.instantiate(context);
                for (PmTask real : task.getParent(context).getChildTasks(context, null)) {
                    if (real.getName(context).equals(task.getName(context))) {
                        PmBpelMsgServiceManager.getMessageService(context)
                            .createWaitingReceiver(context, real, operation(context), 1L, process.getName(context));
                    }
                }
                return null;
            }
            if (task.getPredecessorLinks(context).isEmpty() && process.isAttributeDefined(context, "order")) {
                Object count = PmxXPathExprFactoryManager.newExpression(context, task, "xs:int($order/*:count) + 1", false)
                    .eval(new AttributeScope(context, process));
                process.setAttributeValue(context, "order", order(count));
            }
            PmCheckpointService checkpoints = context.getService(PmCheckpointService.SERVICE_NAME, PmCheckpointService.class);
            if (checkpoints != null && task.getPredecessorLinks(context).isEmpty()) {
                PmApplication app = context.getSession().getApplicationManager().getApplication(context, "ExampleApp");
                checkpoints.checkpoint(context, app, (PmProcessInstance) task.getProcess(context), null, task);
                return null;
            }
            return passOn(context, task);
        }
        public Object handleModelEvent(PmContext context, PmTask task, PmModelEvent event) {
            if (event.getEventCode() == PmModelEvent.Code.EXTERNAL) {
                PmProcessInstance process = (PmProcessInstance) task.getProcess(context);
                process.setAttributeValue(context, "message",
                    PmBpelMsgServiceManager.getMessageService(context).getMsgContentString(context, (Long) event.getData()));
                return passOn(context, task);
            }
            return event.getEventCode() == PmModelEvent.Code.RECOVER ? passOn(context, task) : null;
        }
        Object passOn(PmContext context, PmTask task) {
            List<PmLink> links = task.getSuccessorLinks(context);
            for (PmLink link : links) {
                pass(context, link, task);
            }
            if (links.isEmpty()) {
                ((PmProcessInstance) task.getProcess(context)).scheduleLifeCycleAction(context, PmLifeCycle.Action.COMPLETE, null);
            }
            return null;
        }
    }

    /** The attributes of a process as the variables of an expression, read only. */
    static class AttributeScope implements Scope<TypedValue> {
        final PmContext ctx;
        final PmProcessInstance process;
        AttributeScope(PmContext ctx, PmProcessInstance process) {
            this.ctx = ctx;
            this.process = process;
        }
        public TypedValue getValue(String name) {
            return new TypedValueImpl(process.getAttribute(ctx, name).getDataType(), process.getAttributeValue(ctx, name));
        }
        public void setValue(String name, TypedValue value) {
        }
        public boolean hasVariable(String name) {
            return process.isAttributeDefined(ctx, name);
        }
    }

    /** Passes the token on to the task the link leads to. */
    public static class LinkBehavior extends Behavior<PmLink> {
        public Object enter(PmContext context, PmLink link, PmModelEvent event) {
            pass(context, link.getToTask(context), link);
            return null;
        }
    }
}
