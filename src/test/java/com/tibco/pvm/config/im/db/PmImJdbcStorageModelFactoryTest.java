/*
 * Tests the "IM_JDBC" storage model against an in-memory HSQLDB and two local database servers,
 * running most cases once per database. The static helpers do the shared work: props builds the
 * db.* settings, connect, update and select reuse those settings to read and change tables
 * directly beside the engine, and start opens a session context and starts the local engine. The
 * cases cover schema creation and version checks, persistence of modules, applications and
 * resources across a reboot, recovery of an engine that ended without stopping, number serializer
 * checks, failing atomic blocks, and queued engine requests. Each started system is stopped in a
 * finally block, and the server cases need those servers to be reachable.
 */
package com.tibco.pvm.config.im.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.expr.core.util.type.TypeNameImpl;
import com.tibco.expr.core.datatype.JavaDataTypes;
import com.tibco.pvm.api.PmApplication;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmProcessDefinition;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.engine.PmEngine;
import com.tibco.pvm.api.event.PmMessageEvent;
import com.tibco.pvm.api.event.PmMessageEventFactory;
import com.tibco.pvm.api.exceptions.PmModelException;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.resource.PmResource;
import com.tibco.pvm.api.resource.PmResourceFilter;
import com.tibco.pvm.api.resource.PmResourceSpec;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.im.db.system.util.ImDbSchemaUtil;
import com.tibco.pvm.api.data.serializer.inmem.PmMemSerializer;
import com.tibco.pvm.api.linkcls.PmLinkClass;
import com.tibco.pvm.api.data.serializer.util.exceptions.PmValueValidationException;
import com.tibco.pvm.infra.api.impl.session.IpmAccessorHelper;
import com.tibco.pvm.infra.util.IpmSerializerRegistry;
import com.tibco.pvm.infra.services.IpmBackgroundJobRunner;
import com.tibco.pvm.infra.util.block.IpmDbBlockRunnerManager;
import com.tibco.pvm.infra.util.db.IpmDbConfig;
import com.tibco.pvm.infra.util.db.IpmDbException;
import com.tibco.pvm.infra.util.db.IpmDbScriptUtil;
import com.tibco.pvm.infra.util.db.block.IpmDbBlock;
import com.tibco.pvm.infra.util.db.block.IpmDbBlockRunner;
import com.tibco.pvm.system.PvmSystem;
import com.tibco.pvm.system.PvmSystemDescriptor;
import com.tibco.pvm.system.PvmSystemForge;
import com.tibco.pvm.system.manager.PmResourceManager;
import com.tibco.pvm.system.util.PmStorageModel;
import com.tibco.pvm.system.util.exceptions.PmSystemException;
import com.tibco.pvm.util.config.model.PmConfigModelManager;
import com.tibco.pvm.util.config.model.PmStorageModelFactory;

import example.PvmExample;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.dbcp.BasicDataSource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.slf4j.LoggerFactory;

/**
 * The JDBC storage on an in-memory HSQLDB and on this machine's PostgreSQL and MariaDB; the
 * server URLs come from the settings pvm.test.postgresql.url and pvm.test.mariadb.url.
 */
public class PmImJdbcStorageModelFactoryTest {

    /**
     * Looked up once and shared by all tests; each newStorageModel call builds a separate model
     * from the properties it is given.
     */
    static final PmStorageModelFactory FACTORY = PmConfigModelManager.getStorageModelFactory("IM_JDBC");

    /** The db.* keys for one database, with the given schema generation. */
    public static Properties props(String db, String schemaGen) {
        // The lower-cased name forms the key prefix, so "MARIADB" gives "db.connection.mariadb.".
        String type = db.toLowerCase();
        String prefix = "db.connection." + type + ".";
        Properties p = new Properties();
        p.setProperty("db.type", db);
        p.setProperty("db.schemaGen", schemaGen);
        // Only exact upper-case names match a case. Any other name gets the HSQLDB connection keys
        // under its own prefix, while db.type keeps the name as given.
        switch (db) {
            case "POSTGRESQL":
                p.setProperty(prefix + "driverClass", "org.postgresql.Driver");
                // A system property overrides the URL and user; without one, a server on localhost
                // is assumed.
                p.setProperty(prefix + "url", System.getProperty("pvm.test.postgresql.url", "jdbc:postgresql://localhost:5432/pvm"));
                p.setProperty(prefix + "username", System.getProperty("pvm.test.postgresql.user", "postgres"));
                break;
            case "MARIADB":
                p.setProperty(prefix + "driverClass", "org.mariadb.jdbc.Driver");
                p.setProperty(prefix + "url", System.getProperty("pvm.test.mariadb.url",
                    "jdbc:mariadb://localhost:3306/pvm?nullDatabaseMeansCurrent=true"));
                p.setProperty(prefix + "username", System.getProperty("pvm.test.mariadb.user", "root"));
                break;
            default:
                p.setProperty(prefix + "driverClass", "org.hsqldb.jdbcDriver");
                p.setProperty(prefix + "url", "jdbc:hsqldb:mem:pvmtest");
                p.setProperty(prefix + "username", "sa");
        }
        // Every database gets an empty password.
        p.setProperty(prefix + "password", "");
        return p;
    }

    /**
     * Builds on props so the direct connection uses the same URL and user as the storage model;
     * the schemaGen value plays no part here.
     */
    static Connection connect(String db) throws SQLException {
        Properties p = props(db, "NONE");
        String prefix = "db.connection." + db.toLowerCase() + ".";
        return DriverManager.getConnection(p.getProperty(prefix + "url"), p.getProperty(prefix + "username"), "");
    }

    /**
     * Binds args to the placeholders in order, starting at 1, and returns the affected row count.
     * The connection is closed after each call, so under JDBC's default auto-commit each statement
     * is committed on its own.
     */
    public static int update(String db, String sql, Object... args) throws SQLException {
        try (Connection c = connect(db); PreparedStatement s = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                s.setObject(i + 1, args[i]);
            }
            return s.executeUpdate();
        }
    }

    /**
     * Each row becomes one string of its column values separated by single spaces, with a SQL null
     * shown as "null". For example, alias "dead" and host "h1" give "dead h1".
     */
    public static List<String> select(String db, String sql, Object... args) throws SQLException {
        List<String> rows = new ArrayList<String>();
        try (Connection c = connect(db); PreparedStatement s = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                s.setObject(i + 1, args[i]);
            }
            try (ResultSet rs = s.executeQuery()) {
                while (rs.next()) {
                    StringBuilder row = new StringBuilder();
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        row.append(i > 1 ? " " : "").append(rs.getString(i));
                    }
                    rows.add(row.toString());
                }
            }
        }
        return rows;
    }

    /**
     * Starts the local engine, so the caller owns stopping it.
     */
    static PmContext start(PvmSystem system) {
        PmContext ctx = system.getSessionFactory().newSession("test", "test").newContext();
        system.getLocalEngine().start(ctx);
        return ctx;
    }

    @ParameterizedTest
    @ValueSource(strings = {"HSQLDB", "POSTGRESQL", "MARIADB"})
    void schemaIsCreatedThenFoundAndChecked(String db) throws Exception {
        // CREATE builds the schema, and the model reports version 2.0.0.
        PmStorageModel created = FACTORY.newStorageModel(props(db, "CREATE"));
        assertEquals("2.0.0", created.getSchemaVersion().toString());
        // The model is shut down before the table is changed behind it.
        created.shutdown();
        // A second version row makes the next model report 2.1.0 with two history entries.
        update(db, "insert into PE_DB_SCHEMA (VERSION) values (?)", "2.1.0");
        PmStorageModel found = FACTORY.newStorageModel(props(db, "NONE"));
        assertEquals("2.1.0", found.getSchemaVersion().toString());
        assertEquals(2, found.getSchemaHistory().size());
        found.shutdown();

        // Rewriting the newest row to 3.0.0 makes the next model fail with code 100132 and a
        // message naming that version.
        update(db, "update PE_DB_SCHEMA set VERSION = ? where VERSION = ?", "3.0.0", "2.1.0");
        PmSystemException outOfRange = assertThrows(PmSystemException.class, () -> FACTORY.newStorageModel(props(db, "NONE")));
        assertEquals(100132, outOfRange.getErrorCode());
        assertTrue(outOfRange.getMessage().contains("3.0.0"), outOfRange.getMessage());
    }

    @ParameterizedTest
    @ValueSource(strings = {"POSTGRESQL", "MARIADB"})
    void aServerWithoutTheSchemaNeedsSchemaGen(String db) throws Exception {
        // The schema is created first so that the drop script has tables to remove.
        FACTORY.newStorageModel(props(db, "CREATE")).shutdown();
        BasicDataSource dataSource = (BasicDataSource) ImDbSchemaUtil.createDataSource(new IpmDbConfig(props(db, "NONE")),
            LoggerFactory.getLogger(getClass()));
        // The script is loaded from the class path under the lower-cased database name.
        IpmDbScriptUtil.executeSqlScript(getClass().getClassLoader(), dataSource, db.toLowerCase() + "/drop.sql", true);
        dataSource.close();
        // With no schema and schemaGen NONE, creating the model fails with code 100130.
        PmSystemException missing = assertThrows(PmSystemException.class, () -> FACTORY.newStorageModel(props(db, "NONE")));
        assertEquals(100130, missing.getErrorCode());
    }

    @Test
    void anUnknownDatabaseTypeIsRejected() {
        Properties p = props("HSQLDB", "NONE");
        // Only the type is invalid; every connection key is still a working HSQLDB one.
        p.setProperty("db.type", "NO_SUCH_DB");
        assertThrows(IllegalStateException.class, () -> FACTORY.newStorageModel(p));
    }

    @ParameterizedTest
    @ValueSource(strings = {"HSQLDB", "POSTGRESQL", "MARIADB"})
    void instancesCompleteOnBothRuntimesAndTheModuleIsStored(String db) throws Exception {
        List<String> events = Collections.synchronizedList(new ArrayList<String>());
        // The first run creates the schema on the INMEM runtime, and its first two output lines
        // must end with COMPLETED.
        List<String> lines = PvmExample.run(2, PvmExample.newSystem("INMEM", "IM_JDBC", props(db, "CREATE")), events);
        assertTrue(lines.get(0).endsWith(" COMPLETED") && lines.get(1).endsWith(" COMPLETED"), lines.toString());

        // The second run, on the INMEM_XT runtime, reuses that schema through NONE and shares the
        // events list with the first run.
        lines = PvmExample.run(2, PvmExample.newSystem("INMEM_XT", "IM_JDBC", props(db, "NONE")), events);
        // the first engine, stopped, is recovered when the second one starts
        assertTrue(lines.get(0).startsWith("recovered engine "), lines.toString());
        assertTrue(lines.get(1).startsWith("stored module ExampleModule"), lines.toString());
        assertTrue(lines.get(2).endsWith(" COMPLETED") && lines.get(3).endsWith(" COMPLETED"), lines.toString());
    }

    @ParameterizedTest
    @ValueSource(strings = {"HSQLDB", "POSTGRESQL", "MARIADB"})
    void applicationsTypesAndResourcesAreFoundAfterABootAgain(String db) throws Exception {
        PvmSystem first = PvmExample.newSystem("INMEM", "IM_JDBC", props(db, "CREATE"));
        PmContext ctx = start(first);
        // The group lock is held while modules are defined, built and deployed, and while
        // applications are created, until 372.
        ctx.getGroup().acquireLock(ctx);
        PmModule module = PvmExample.defineModule(first, ctx);
        ctx.getSession().getDeploymentManager().deployModule(ctx, module, true);
        // a process whose priority lies between two levels (NORMAL is 200, HIGH 300)
        PmProcessDefinition example = module.getDefinition(ctx, "ExampleProcess");
        // The new module reuses the object types of the example module, process and root task.
        PmModule urgent = ctx.getSession().getModuleManager().createModule(ctx, module.getObjectType(ctx), "UrgentModule");
        PmTask urgentRoot = urgent.createDefinition(ctx, example.getObjectType(ctx), "UrgentProcess", example.getRootTask(ctx).getObjectType(ctx))
            .getRootTask(ctx);
        urgentRoot.getProcess(ctx).setPriorityInt(ctx, 250);
        // and a link of the control-flow class
        PmTask exampleTask = example.getRootTask(ctx).getChildTasks(ctx, null).get(0);
        // The link's object type is taken from the example's first link. It joins the new tasks A
        // and B.
        urgentRoot.createChildLink(ctx, example.getRootTask(ctx).getChildLinks(ctx, null).get(0).getObjectType(ctx), "Now",
            urgentRoot.createChildTask(ctx, exampleTask.getObjectType(ctx), "A"), urgentRoot.createChildTask(ctx, exampleTask.getObjectType(ctx), "B"),
            PmLinkClass.CONTROL_FLOW);
        // The module is finalized before it is deployed.
        urgent.finalize(ctx);
        ctx.getSession().getDeploymentManager().deployModule(ctx, urgent, true);
        PmApplication app = ctx.getSession().getApplicationManager().createApplication(ctx, "App", module);
        app.defineAttribute(ctx, "count", JavaDataTypes.INTEGER, 1, null);
        // The stored value 2 is checked after the reboot.
        app.setAttributeValue(ctx, "count", 2);
        // another application with an attribute of the same name
        ctx.getSession().getApplicationManager().createApplication(ctx, "Other", module)
            .defineAttribute(ctx, "count", JavaDataTypes.INTEGER, 1, null);
        ctx.getGroup().releaseLock(ctx);
        PmResourceManager resources = ctx.getSession().getResourceManager();
        // a resource that moves to the next engine, since a stopped engine's other resources end with it
        resources.newResource(ctx, ctx.getLocalEngine(), new PmResourceSpec.Builder(7, "queue", module).setSingleton(true, false).build());
        first.getLocalEngine().stop(ctx);

        // NONE makes the second system read the tables the first one wrote.
        PvmSystem second = PvmExample.newSystem("INMEM", "IM_JDBC", props(db, "NONE"));
        ctx = start(second);
        try {
            PmModule stored = ctx.getSession().getModuleManager().getModule(ctx, "ExampleModule", null);
            // The module is found by name and keeps the id it was given before the reboot.
            assertEquals(module.getId(), stored.getId());
            assertNotNull(stored.getDefinition(ctx, "ExampleProcess"));
            PmProcessDefinition storedUrgent = ctx.getSession().getModuleManager().getModule(ctx, "UrgentModule", null)
                .getDefinition(ctx, "UrgentProcess");
            assertEquals(250, storedUrgent.getPriorityInt(ctx));
            assertEquals(PmLinkClass.CONTROL_FLOW, storedUrgent.getRootTask(ctx).getChildLinks(ctx, null).get(0).getLinkClass());
            PmApplication storedApp = ctx.getSession().getApplicationManager().getApplication(ctx, "App");
            assertEquals(2, storedApp.getAttributeValue(ctx, "count"));
            // The copy is needed because ctx is reassigned at 379, and a lambda may only capture
            // an effectively final variable.
            PmContext booted = ctx;
            // An attribute name that was never defined fails with code 102103.
            assertEquals(102103, assertThrows(PmModelException.class, () -> storedApp.getAttributeValue(booted, "missing")).getErrorCode());
            // each application locks its own attribute, though the other has one of the same name
            List<PmTask> tasks = stored.getDefinition(ctx, "ExampleProcess").getRootTask(ctx).getChildTasks(ctx, null);
            PmApplication other = ctx.getSession().getApplicationManager().getApplication(ctx, "Other");
            // Each lock call returns true, even though the second one takes the same attribute
            // name in another application.
            assertTrue(storedApp.lock(ctx, "count", tasks.get(0)));
            assertTrue(other.lock(ctx, "count", tasks.get(1)));
            other.unLock(ctx, "count", tasks.get(1));
            storedApp.unLock(ctx, "count", tasks.get(0));
            assertNotNull(ctx.getSession().getObjectSystemCatalog().getTypeSystem("EXAMPLE")
                .getType(new TypeNameImpl<PmObjectSpace>(PmObjectSpace.TASK, "Task")));
            List<PmResource> queues = ctx.getSession().getResourceManager().getResources(ctx, "queue");
            // Exactly one queue resource of type 7 exists, and it now belongs to the second
            // engine.
            assertEquals(1, queues.size());
            assertEquals(7, queues.get(0).getType());
            assertEquals(ctx.getLocalEngine().getId(), queues.get(0).getEngine(ctx).getId());
            // a filter that sets no condition matches every resource of every engine
            assertEquals(queues, ctx.getSession().getResourceManager().getResources(ctx, new PmResourceFilter.Builder().build()));
        } finally {
            // Stops the engine in finally so that a failed check does not leave it running.
            second.getLocalEngine().stop(ctx);
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"HSQLDB", "POSTGRESQL", "MARIADB"})
    void theWorkOfAnEngineThatEndedWithoutStoppingIsRecovered(String db) throws Exception {
        PvmSystem dead = PvmExample.newSystem("INMEM", "IM_JDBC", props(db, "CREATE"));
        // The alias is set before start, and the engine row shows it together with the host name
        // while the row is active.
        dead.getLocalEngine().setAlias(null, "dead");
        PmContext deadCtx = start(dead);
        int deadId = deadCtx.getLocalEngine().getId();
        assertEquals(List.of("dead " + dead.getLocalEngine().getHostName()),
            select(db, "select ALIAS, HOSTNAME from PE_ENGINE where ID = ? and ACTIVE = ?", deadId, true));
        deadCtx.getGroup().acquireLock(deadCtx);
        PmModule module = PvmExample.defineModule(dead, deadCtx);
        deadCtx.getGroup().releaseLock(deadCtx);
        PmResourceManager resources = deadCtx.getSession().getResourceManager();
        // Only this resource is a singleton; the dropped one is not.
        PmResource moved = resources.newResource(deadCtx, deadCtx.getLocalEngine(),
            new PmResourceSpec.Builder(1, "moved", module).setSingleton(true, false).build());
        resources.newResource(deadCtx, deadCtx.getLocalEngine(), new PmResourceSpec.Builder(1, "dropped", module).build());
        // the engine ends without stopping: its heartbeat is left an hour behind
        update(db, "update PE_ENGINE set LAST_ACTIVITY = ? where ID = ?",
            new Timestamp(System.currentTimeMillis() - 3600000L), deadId);

        // the survivor beats every second
        PvmSystem survivor = PvmSystemForge.newSystem(new PvmSystemDescriptor.Builder(FACTORY.newStorageModel(props(db, "NONE")))
            .enableRuntimeModel(PmConfigModelManager.getRuntimeModelFactory("INMEM").newRuntimeModel())
            .setProperty("pvm.recovery.heartbeat-interval", "1").build());
        PmContext ctx = start(survivor);
        int id = ctx.getLocalEngine().getId();
        try {
            // Starting the survivor deletes the dead engine's row. Only the singleton resource
            // remains, and it is reassigned to the survivor.
            assertEquals(Collections.emptyList(), select(db, "select ID from PE_ENGINE where ID = ?", deadId));
            assertEquals(Collections.singletonList("moved " + id), select(db, "select NAME, ENGINE_ID from PE_RESOURCE"));
            // An engine request of type 120 is queued for the survivor, holding the moved
            // resource's primary id in DATUM1.
            assertEquals(moved.getId().getPrimaryId(),
                Long.parseLong(select(db, "select DATUM1 from PE_RQ_ENGINE where ENGINE_ID = ? and REQUEST_TYPE = 120", id).get(0)));

            Timestamp stale = new Timestamp(System.currentTimeMillis() - 3600000L);
            update(db, "update PE_ENGINE set LAST_ACTIVITY = ? where ID = ?", stale, id);
            // Waits up to 10 seconds for the survivor's own heartbeat to move LAST_ACTIVITY past
            // the stale time written above.
            long deadline = System.currentTimeMillis() + 10000;
            while (select(db, "select ID from PE_ENGINE where ID = ? and LAST_ACTIVITY > ?", id, stale).isEmpty()
                && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
            assertEquals(1, select(db, "select ID from PE_ENGINE where ID = ? and LAST_ACTIVITY > ?", id, stale).size());

            // once stopped, the survivor is no longer an active engine to the engine still running
            survivor.getLocalEngine().stop(ctx);
            // The dead engine is still running in this JVM, and its context sees the stopped
            // survivor as SHUTDOWN.
            assertEquals(PmEngine.Status.SHUTDOWN, deadCtx.getEngine(id).getStatus());
        } finally {
            // Also runs after a failed check, so that both engines end stopped.
            survivor.getLocalEngine().stop(ctx);
            dead.getLocalEngine().stop(deadCtx);
        }
        // Unlike the dead engine's row, the stopped survivor's row stays in place with ACTIVE
        // false.
        assertEquals(1, select(db, "select ID from PE_ENGINE where ID = ? and ACTIVE = ?", id, false).size());
    }

    @Test
    void numberSerializersAcceptTheirTypeAndRefuseWiderValues() throws Exception {
        // Runs on HSQLDB only.
        PvmSystem system = PvmExample.newSystem("INMEM", "IM_JDBC", props("HSQLDB", "CREATE"));
        PmContext ctx = start(system);
        try {
            // as an instance validates its setters: each number type takes its own and narrower values
            IpmSerializerRegistry registry = IpmAccessorHelper.getBeanAccessor(ctx).getBean("pvm-serializer-registry", IpmSerializerRegistry.class);
            // Each case holds a type, a value it accepts and a wider value it refuses. For
            // example, INTEGER takes Integer 5 and refuses Long 5L, while SHORT refuses int 5.
            Object[][] cases = {{JavaDataTypes.INTEGER, 5, 5L}, {JavaDataTypes.SHORT, (short) 5, 5}, {JavaDataTypes.FLOAT, 5f, 5d}};
            for (Object[] each : cases) {
                JavaDataTypes type = (JavaDataTypes) each[0];
                PmMemSerializer serializer = (PmMemSerializer) registry.getSerializer(type, false).getSerializer();
                serializer.validateSetValue(ctx, null, type, each[1]);
                // Each refused value fails with code 100299.
                assertEquals(100299, assertThrows(PmValueValidationException.class,
                    () -> serializer.validateSetValue(ctx, null, type, each[2])).getErrorCode());
            }
        } finally {
            system.getLocalEngine().stop(ctx);
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"HSQLDB", "POSTGRESQL", "MARIADB"})
    void anAtomicBlockWithBadSqlFailsToItsCaller(String db) {
        PvmSystem system = PvmExample.newSystem("INMEM", "IM_JDBC", props(db, "CREATE"));
        PmContext ctx = start(system);
        try {
            // The atomic runner comes from the block runner manager bean.
            IpmDbBlockRunner runner = IpmAccessorHelper.getBeanAccessor(ctx)
                .getBean("pvm-imdb-runnerManager", IpmDbBlockRunnerManager.class).getAtomicRunner();
            // The cast picks the block type for the lambda. Selecting a column that does not exist
            // surfaces to the caller as IpmDbException.
            assertThrows(IpmDbException.class, () -> runner.run(ctx,
                (IpmDbBlock<Object>) (con, c) -> con.prepareStatement("select NO_SUCH_COLUMN from PE_ENGINE").executeQuery()));
        } finally {
            system.getLocalEngine().stop(ctx);
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"HSQLDB", "POSTGRESQL", "MARIADB"})
    void queuedRequestsAndEventsAreHandledAndCleanedUp(String db) throws Exception {
        PvmSystem system = PvmExample.newSystem("INMEM", "IM_JDBC", props(db, "CREATE"));
        PmContext ctx = start(system);
        try {
            ctx.getGroup().acquireLock(ctx);
            PmModule module = PvmExample.defineModule(system, ctx);
            ctx.getSession().getDeploymentManager().deployModule(ctx, module, true);
            ctx.getGroup().releaseLock(ctx);
            PmResourceManager resources = ctx.getSession().getResourceManager();
            // A non-singleton resource named inbox is created on the local engine.
            PmResource resource = resources.newResource(ctx, ctx.getLocalEngine(), new PmResourceSpec.Builder(1, "inbox", module).build());
            BlockingQueue<String> heard = new ArrayBlockingQueue<String>(10);
            // The listener writes "name code message sourceMatches", where sourceMatches is null
            // for an event without a source. The queue holds at most 10 entries, and add throws
            // once it is full.
            resources.setListener(ctx, (r, msg) -> heard.add(r.getName(null) + " " + msg.getMessageCode() + " " + msg.getMessage()
                + " " + (msg.getSource() == null ? null : msg.getSource().getId().equals(module.getId()))));
            // The event carries code 42, message "hello" and the deployed module.
            PmMessageEvent event = PmMessageEventFactory.newEvent(1, 42, "hello", null, module);
            resource.scheduleEvent(ctx, event);
            // the event's source is the deployed module it was scheduled with
            assertEquals("inbox 42 hello true", heard.poll(20, TimeUnit.SECONDS));

            // an engine request with no handler is taken off the queue as done
            update(db, "insert into PE_RQ_ENGINE (ID, STATUS, PRIORITY, REQUEST_TYPE, OWNER_MODULE_ID, DATUM1, DATUM2, DATUM3, ENGINE_ID)"
                + " values (?, 0, 0, 999, -1, 0, 0, 0, ?)", 100000L, ctx.getLocalEngine().getId());
            // Polls every 100 ms, for up to 20 seconds, until the row's STATUS reads 2.
            long deadline = System.currentTimeMillis() + 20000;
            while (!select(db, "select STATUS from PE_RQ_ENGINE where ID = 100000").equals(Collections.singletonList("2"))
                && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
            assertEquals(Collections.singletonList("2"), select(db, "select STATUS from PE_RQ_ENGINE where ID = 100000"));
            // Runs the cleanup job by name on this thread instead of waiting for its schedule.
            IpmAccessorHelper.getBeanAccessor(ctx).getBean("pvm-service-dbMaintenance", IpmBackgroundJobRunner.class)
                .executeBackgroundJob(ctx, "EngineRequestQueue Cleanup");
            // An empty result list becomes null, so the assertion shows that the row was removed.
            assertNull(select(db, "select STATUS from PE_RQ_ENGINE where ID = 100000").stream().findFirst().orElse(null));
        } finally {
            system.getLocalEngine().stop(ctx);
        }
    }
}
