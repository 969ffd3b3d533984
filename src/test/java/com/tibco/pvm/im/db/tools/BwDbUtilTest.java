/*
 * Tests the BwDbUtil tools against checkpoint tables left by an engine that has stopped, once for
 * each database. boot starts an engine with the example module and application, tools opens the
 * utility on the same database in a given persist mode, and sql runs raw statements for setup and
 * checks. In the datastore test the engine's checkpoint service writes the rows; the tools then
 * read modules and applications and update and remove checkpoints. For the group tests,
 * groupCheckpoints inserts four checkpoint rows and a duplicate key bound to the engine and stops
 * it, leaving engineId and ids set for the test. The last test checks that restartCheckpoint
 * queues engine requests and waits while another connection holds the manual checkpoint lock.
 */
package com.tibco.pvm.im.db.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.pvm.api.PmApplication;
import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.PmLifeCycle;
import com.tibco.pvm.config.im.db.PmImJdbcStorageModelFactoryTest;
import com.tibco.pvm.im.db.tools.util.DbPersistMode;
import com.tibco.pvm.services.checkpoint.PmCheckpointService;
import com.tibco.pvm.system.PvmSystem;

import example.PvmExample;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The tools on the tables the engine wrote, on each database: the checkpoints of a singleton group
 * (DATASTORE, written by the engine's checkpoint service) and of a distributed group (GROUP, rows
 * written here as the distributed checkpoint service writes them, on the engine's module,
 * application, definition and engine).
 */
public class BwDbUtilTest {

    /**
     * Set by boot and replaced by each call to it.
     */
    PvmSystem system;
    PmContext ctx;
    PmModule module;
    PmApplication app;

    /** Boots an engine on a new schema with the example's module and application ExampleApp. */
    void boot(String db, boolean checkpoints) {
        // The flag goes straight to newSystem: the datastore test passes true, and
        // groupCheckpoints passes false because it writes its rows by hand.
        system = PvmExample.newSystem("INMEM_XT", "IM_JDBC", PmImJdbcStorageModelFactoryTest.props(db, "CREATE"), checkpoints);
        ctx = system.getSessionFactory().newSession("test", "test").newContext();
        system.getLocalEngine().start(ctx);
        module = PvmExample.deploy(system, ctx, new ArrayList<String>());
        app = ctx.getSession().getApplicationManager().createApplication(ctx, "ExampleApp", module);
    }

    PmProcessInstance newInstance(String name) {
        return ctx.getSession().getProcessInstanceManager(PmExecMode.IN_MEMORY)
            .createInstance(ctx, module, module.getDefinition(ctx, "ExampleProcess"), name);
    }

    public static BwDbUtil tools(String db, String mode) {
        // Opened with "NONE", so it works on the schema and rows the engine left; mode chooses the
        // persist mode, "datastore" or "group".
        Properties p = PmImJdbcStorageModelFactoryTest.props(db, "NONE");
        p.setProperty("db.persist.mode", mode);
        // the tools read on pooled connections they neither commit nor close: in auto-commit
        // mode those hold no locks
        p.setProperty("dbcp.defaultAutoCommit", "true");
        return new BwDbUtil(p);
    }

    /** Runs one statement on the tools' data source; a query returns its rows. */
    static List<String> sql(BwDbUtil util, String sql, Object... args) throws SQLException {
        List<String> rows = new ArrayList<String>();
        try (Connection c = util.getDataSource().getConnection(); PreparedStatement s = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                // JDBC parameters are numbered from 1, so args[0] binds the first ?.
                s.setObject(i + 1, args[i]);
            }
            // execute returns true only when there is a result set, so inserts, updates and
            // deletes give an empty list.
            if (s.execute()) {
                try (ResultSet rs = s.getResultSet()) {
                    while (rs.next()) {
                        // Columns are joined by single spaces, so "select PROCESS_ID, STATUS"
                        // gives lines such as "42 5"; append writes a null column as "null".
                        StringBuilder row = new StringBuilder(rs.getString(1));
                        for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++) {
                            row.append(' ').append(rs.getString(i));
                        }
                        rows.add(row.toString());
                    }
                }
            }
        }
        return rows;
    }

    @ParameterizedTest
    @ValueSource(strings = {"HSQLDB", "POSTGRESQL", "MARIADB"})
    void datastoreCheckpointsLeftByTheEngineAreSeenUpdatedAndRemoved(String db) throws Exception {
        boot(db, true);
        try {
            PmCheckpointService checkpoints = ctx.getService(PmCheckpointService.SERVICE_NAME, PmCheckpointService.class);
            // The keyed instance is checkpointed directly, while the two started instances
            // checkpoint at their first task, which makes three active checkpoints in all.
            checkpoints.checkpoint(ctx, app, newInstance("keyed"), "order-1", null);
            for (int i = 0; i < 2; i++) {
                newInstance("instance-" + i).scheduleLifeCycleAction(ctx, PmLifeCycle.Action.START, null);
            }
            long deadline = System.currentTimeMillis() + 20000;
            while (checkpoints.listActiveCheckpoints(ctx, null, app, null).size() < 3 && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
        } finally {
            // The engine stops before the tools open, so they only see what it left.
            system.getLocalEngine().stop(ctx);
        }

        BwDbUtil util = tools(db, "datastore");
        assertEquals(DbPersistMode.DATASTORE, util.dumpDbInfo().getDbPersistMode());
        assertEquals("SINGLETON", util.getGroupInfo().getName());
        Module stored = util.listModules().get(0);
        // The stored module's name, version and deployed flag, joined as one string.
        assertEquals("ExampleModule 1 true", stored.getModuleName() + " " + stored.getVersion() + " " + stored.isDeployed());
        assertEquals(module.getId().getPrimaryId(), stored.getId());
        assertEquals(stored.getId(), util.listApplications().get(0).getRefModuleId());
        // One name for each of the three active automatic checkpoints, the directly created one
        // included.
        assertEquals(Arrays.asList("ExampleApp", "ExampleApp", "ExampleApp"), util.activeCheckpointsAppNames(CheckpointType.AUTO));

        // The only duplicate-key row belongs to the keyed instance.
        long keyed = Long.parseLong(sql(util, "select PROCESS_ID from PES_PROCESS_DUPKEY").get(0));
        // The two started instances' ids, in ascending order.
        List<String> ids = sql(util, "select PROCESS_ID from PES_PROCESS_CHECKPOINT where PROCESS_ID <> ? order by PROCESS_ID", keyed);
        util.updateCheckpointStatus(Long.parseLong(ids.get(0)), (short) 5);
        util.removeCheckPoint(keyed);
        // Only the two started instances' rows remain: the first now at status 5, the second still
        // at 1, as the engine wrote it.
        assertEquals(Arrays.asList(ids.get(0) + " 5", ids.get(1) + " 1"), sql(util, "select PROCESS_ID, STATUS from PES_PROCESS_CHECKPOINT order by PROCESS_ID"));
        // the duplicate key goes with its checkpoint
        assertEquals(Collections.emptyList(), sql(util, "select PROCESS_ID from PES_PROCESS_DUPKEY"));
    }

    /**
     * Set by groupCheckpoints; ids is in insertion order, so ids[i] has the status and type of
     * statusAndType[i].
     */
    long engineId;
    long[] ids;

    /**
     * Rows as the distributed checkpoint service writes them, bound to an engine that then stops:
     * an active automatic one with a duplicate key, a retained manual one, a retained automatic
     * one and an active manual one.
     */
    BwDbUtil groupCheckpoints(String db) throws Exception {
        boot(db, false);
        try {
            // Read before the engine stops, so the rows are bound to an engine that is no longer
            // running.
            engineId = ctx.getLocalEngine().getId();
            long definitionId = module.getDefinition(ctx, "ExampleProcess").getId().getPrimaryId();
            BwDbUtil util = tools(db, "group");
            ids = new long[4];
            // {status, type} pairs: per the comment above, status 1 is active and 5 retained, and
            // type 1 is automatic and 2 manual, which describe's AUTO and MANUAL output confirms.
            short[][] statusAndType = {{1, 1}, {5, 2}, {5, 1}, {1, 2}};
            for (int i = 0; i < ids.length; i++) {
                PmProcessInstance instance = newInstance("instance-" + i);
                ids[i] = instance.getId().getPrimaryId();
                // Real ids from created instances, the engine's module, application and
                // definition, so joins from these rows resolve; each row restarts itself
                // (RESTART_PROC_ID is its own id) at task 1, with RESOURCE_ID -1.
                sql(util, "insert into PE_PROCESS_CHECKPOINT (PROCESS_ID, PROCESS_URI, ENGINE_ID, APPLICATION_ID, OWNER_MODULE_ID,"
                    + " DEFINITION_ID, RESTART_PROC_ID, RESTART_TASK_ID, STATUS, TYPE, RESOURCE_ID) values (?,?,?,?,?,?,?,?,?,?,?)",
                    ids[i], instance.getId().getURI(), engineId, app.getId().getPrimaryId(), module.getId().getPrimaryId(),
                    definitionId, ids[i], 1, statusAndType[i][0], statusAndType[i][1], -1L);
            }
            // Only ids[0], the active automatic checkpoint, gets a duplicate key, with EXPIRES
            // false.
            sql(util, "insert into PE_PROCESS_DUPKEY (PROCESS_ID, DEFINITION_ID, OWNER_MODULE_ID, DUP_KEY, EXPIRES) values (?,?,?,?,?)",
                ids[0], definitionId, module.getId().getPrimaryId(), "order-1", false);
            return util;
        } finally {
            // The engine stops in finally even on the normal return, so the caller gets rows bound
            // to a stopped engine.
            system.getLocalEngine().stop(ctx);
        }
    }

    /**
     * One line per checkpoint, sorted as strings so the tools' return order does not matter.
     */
    static List<String> describe(List<CheckpointMetadata> checkpoints) {
        List<String> lines = new ArrayList<String>();
        for (CheckpointMetadata m : checkpoints) {
            lines.add(m.processId + " " + m.appName + " " + m.moduleName + " " + m.processName + " " + m.dupKey + " " + m.type);
        }
        Collections.sort(lines);
        return lines;
    }

    @ParameterizedTest
    @ValueSource(strings = {"HSQLDB", "POSTGRESQL", "MARIADB"})
    void groupCheckpointsAreListedDetailedExtractedUpdatedAndRemoved(String db) throws Exception {
        BwDbUtil util = groupCheckpoints(db);
        assertEquals(DbPersistMode.GROUP, util.dumpDbInfo().getDbPersistMode());
        // each once: the keyed one with its key, the other with that of the row -1 (none)
        assertEquals(Arrays.asList(ids[0] + " ExampleApp ExampleModule ExampleProcess order-1 AUTO",
            ids[3] + " ExampleApp ExampleModule ExampleProcess null MANUAL"), describe(util.listActiveCheckpoints(null)));
        // The type filter leaves out the retained manual ids[1], so only ids[2] is listed.
        assertEquals(Collections.singletonList(ids[2] + " ExampleApp ExampleModule ExampleProcess null AUTO"),
            describe(util.listRetainedCheckpoints(CheckpointType.AUTO)));
        // Only ids[3] is active and manual, so a single name is returned.
        assertEquals(Arrays.asList("ExampleApp"), util.activeCheckpointsAppNames(CheckpointType.MANUAL));
        assertTrue(util.hasCheckpoints(module.getId().getPrimaryId()));
        // Checkpoint rows exist only for the module's own id, so module id + 1 has none.
        assertFalse(util.hasCheckpoints(module.getId().getPrimaryId() + 1));
        CheckpointDetails details = util.checkpointDetails(ids[3]);
        assertEquals(module.getId().getPrimaryId() + " -1 " + engineId + " 1 MANUAL",
            details.getOwnerModuleId() + " " + details.getResourceId() + " " + details.getEngineId() + " " + details.getStatus() + " " + details.getType());
        // An id with no row gives null rather than an exception.
        assertNull(util.checkpointDetails(-5));

        // the active automatic checkpoints of an engine are taken off it, once
        assertEquals(ids[0], util.extractCheckpoints((int) engineId).get(0).getProcessId());
        assertEquals(Collections.emptyList(), util.extractCheckpoints((int) engineId));

        util.updateCheckpointStatus(ids[3], (short) 10);
        util.removeCheckPoint(ids[0]);
        // ids[0] is gone, ids[3] shows the new status 10, and every remaining row keeps engineId.
        assertEquals(Arrays.asList(ids[1] + " " + engineId + " 5", ids[2] + " " + engineId + " 5", ids[3] + " " + engineId + " 10"),
            sql(util, "select PROCESS_ID, ENGINE_ID, STATUS from PE_PROCESS_CHECKPOINT order by PROCESS_ID"));
        // Removing ids[0] took its duplicate key too, leaving only the -1 row.
        assertEquals(Collections.singletonList("-1"), sql(util, "select PROCESS_ID from PE_PROCESS_DUPKEY"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"HSQLDB", "POSTGRESQL", "MARIADB"})
    void restartQueuesAnEngineRequestOnceTheManualCheckpointLockIsFree(String db) throws Exception {
        // Starts from the four rows bound to the stopped engine engineId.
        BwDbUtil util = groupCheckpoints(db);
        // the next engine recovers the stopped one, whose row goes: its manual checkpoint may be restarted
        PvmSystem next = PvmExample.newSystem("INMEM_XT", "IM_JDBC", PmImJdbcStorageModelFactoryTest.props(db, "NONE"));
        PmContext nextCtx = next.getSessionFactory().newSession("test", "test").newContext();
        next.getLocalEngine().start(nextCtx);
        next.getLocalEngine().stop(nextCtx);
        // The recovering engine deleted the stopped engine's row.
        assertEquals(Collections.emptyList(), sql(util, "select ID from PE_ENGINE where ID = ?", engineId));

        String queued = "select DATUM1, PRIORITY, REQUEST_TYPE, OWNER_MODULE_ID, DATUM2, DATUM3, OWNER_ENGINE_ID from PE_RQ_GROUP order by DATUM1";
        try (Connection holder = util.getDataSource().getConnection()) {
            // With auto-commit off, the FOR UPDATE lock below is held until the rollback.
            holder.setAutoCommit(false);
            // Taking this lock first makes the restart of the manual checkpoint ids[3] wait for
            // it.
            holder.prepareStatement("select LOCK_NAME from PE_LOCKS where LOCK_NAME = 'MUTEX_MANUAL_CHECKPOINT' for update").executeQuery();
            // Run asynchronously because the call blocks on the lock; a SQLException comes back
            // wrapped through get.
            CompletableFuture<Void> restart = CompletableFuture.runAsync(() -> {
                try {
                    util.restartCheckpoint(ids[3], (short) 3);
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            });
            // After a second the restart is still blocked and has queued nothing.
            Thread.sleep(1000);
            assertFalse(restart.isDone());
            assertEquals(Collections.emptyList(), sql(util, queued));
            // The rollback frees the lock; get then waits up to 20 seconds for the restart to
            // finish.
            holder.rollback();
            restart.get(20, TimeUnit.SECONDS);
        }
        // The retained automatic ids[2] is restarted with no lock held.
        util.restartCheckpoint(ids[2], (short) 3);
        // an unknown and a removed checkpoint queue nothing
        util.restartCheckpoint(-5, (short) 3);
        util.removeCheckPoint(ids[1]);
        // ids[1] is removed first, so its restart finds no row.
        util.restartCheckpoint(ids[1], (short) 3);

        long moduleId = module.getId().getPrimaryId();
        // One request each for ids[2] and ids[3]: PRIORITY 3 as passed, REQUEST_TYPE 130, the
        // module id, and -1 for DATUM2, DATUM3 and OWNER_ENGINE_ID.
        assertEquals(Arrays.asList(ids[2] + " 3 130 " + moduleId + " -1 -1 -1", ids[3] + " 3 130 " + moduleId + " -1 -1 -1"), sql(util, queued));
        // Restarting moved ids[2] from status 5 to 1 and set ENGINE_ID to -1 on both restarted
        // rows, while ids[0], never restarted, keeps engineId.
        assertEquals(Arrays.asList(ids[0] + " " + engineId + " 1", ids[2] + " -1 1", ids[3] + " -1 1"),
            sql(util, "select PROCESS_ID, ENGINE_ID, STATUS from PE_PROCESS_CHECKPOINT order by PROCESS_ID"));
    }
}
