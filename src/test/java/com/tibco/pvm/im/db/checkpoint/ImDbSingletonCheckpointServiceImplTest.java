/*
 * Tests the checkpoint service of an engine on a newly created JDBC schema, once for each
 * database. boot fills the shared fields (system, context, module, application ExampleApp and the
 * checkpoint service) and must run before newInstance or awaitEnd. Each test stops the engine in
 * finally. One test relies on PvmExample.runCheckpoints to checkpoint two instances and restart
 * them on a second boot. Another follows one instance from an active checkpoint through failure,
 * retention, restart and removal. The last covers refusal of a duplicate key, its expiry and its
 * deletion, partly by editing rows directly.
 */
package com.tibco.pvm.im.db.checkpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.pvm.api.PmApplication;
import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.PmLifeCycle;
import com.tibco.pvm.config.im.db.PmImJdbcStorageModelFactoryTest;
import com.tibco.pvm.services.checkpoint.PmCheckpointService;
import com.tibco.pvm.services.checkpoint.PmDuplicateKeyException;
import com.tibco.pvm.system.PvmSystem;

import example.PvmExample;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The DB checkpoint model of a singleton group on each database, with the xm runtime and the
 * example's task behaviour, which checkpoints each instance at its first task and holds it there.
 */
class ImDbSingletonCheckpointServiceImplTest {

    /**
     * Set by boot and shared by the helpers and tests; each test's boot replaces them.
     */
    PvmSystem system;
    PmContext ctx;
    PmModule module;
    PmApplication app;
    PmCheckpointService checkpoints;

    /**
     * The order matters: the engine is started before the module is deployed, the application is
     * created on that module, and the service is looked up last from the context.
     */
    void boot(String db) {
        system = PvmExample.newSystem("INMEM_XT", "IM_JDBC", PmImJdbcStorageModelFactoryTest.props(db, "CREATE"), true);
        ctx = system.getSessionFactory().newSession("test", "test").newContext();
        system.getLocalEngine().start(ctx);
        module = PvmExample.deploy(system, ctx, new ArrayList<String>());
        app = ctx.getSession().getApplicationManager().createApplication(ctx, "ExampleApp", module);
        checkpoints = ctx.getService(PmCheckpointService.SERVICE_NAME, PmCheckpointService.class);
    }

    /**
     * Creates the instance without starting it; callers either schedule START or checkpoint it
     * directly.
     */
    PmProcessInstance newInstance(String name) {
        return ctx.getSession().getProcessInstanceManager(PmExecMode.IN_MEMORY)
            .createInstance(ctx, module, module.getDefinition(ctx, "ExampleProcess"), name);
    }

    /**
     * Polls every 20 ms while the status is below 500, for up to 20 seconds, then asserts the
     * exact status, so a timeout shows up as a status mismatch that names the status reached.
     */
    void awaitEnd(PmProcessInstance instance, int status) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (instance.getLifeCycleStatus(ctx) < 500 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(status, instance.getLifeCycleStatus(ctx));
    }

    @ParameterizedTest
    @ValueSource(strings = {"HSQLDB", "POSTGRESQL", "MARIADB"})
    void checkpointedInstancesRestartOnTheNextBootAndComplete(String db) throws Exception {
        // Four lines are expected in order: two starting "checkpoint " from the first boot, then
        // two ending " COMPLETED" once the instances restart and finish.
        List<String> lines = PvmExample.runCheckpoints(2, "INMEM_XT", PmImJdbcStorageModelFactoryTest.props(db, "CREATE"),
            Collections.synchronizedList(new ArrayList<String>()));
        assertEquals(4, lines.size(), lines.toString());
        assertTrue(lines.get(0).startsWith("checkpoint ") && lines.get(1).startsWith("checkpoint "), lines.toString());
        assertTrue(lines.get(2).endsWith(" COMPLETED") && lines.get(3).endsWith(" COMPLETED"), lines.toString());
    }

    @ParameterizedTest
    @ValueSource(strings = {"HSQLDB", "POSTGRESQL", "MARIADB"})
    void aFinalizedCheckpointIsRetainedRestartedAndRemoved(String db) throws Exception {
        boot(db);
        try {
            // Set before the instance starts, so it is in force when the instance later fails.
            module.getLocalSettings(ctx).setRetainCheckpoints(true);
            PmProcessInstance instance = newInstance("retained");
            instance.scheduleLifeCycleAction(ctx, PmLifeCycle.Action.START, null);
            long deadline = System.currentTimeMillis() + 20000;
            // The example's task behaviour checkpoints the instance at its first task, so this
            // waits for that checkpoint to appear.
            while (checkpoints.listActiveCheckpoints(ctx, null, app, module).isEmpty() && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            // If the wait timed out, get(0) throws and fails the test here.
            String uri = checkpoints.listActiveCheckpoints(ctx, null, app, module).get(0).getProcessURI();
            assertEquals(instance.getId().getURI(), uri);

            // the held instance fails, and the checkpoint of a failed instance is retained
            instance.scheduleLifeCycleAction(ctx, PmLifeCycle.Action.FAIL, null);
            awaitEnd(instance, PmLifeCycle.Status.FAILED);
            deadline = System.currentTimeMillis() + 20000;
            while (checkpoints.listRetainedCheckpoints(ctx, null, app, module).isEmpty() && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            // The checkpoint has left the active list, even when no module is given, and now
            // appears among the retained ones under the same URI.
            assertEquals(Collections.emptyList(), checkpoints.listActiveCheckpoints(ctx, null, app, null));
            assertEquals(uri, checkpoints.listRetainedCheckpoints(ctx, null, app, module).get(0).getProcessURI());

            // The restarted instance keeps the checkpoint's URI, so the object finder resolves it
            // from that URI.
            checkpoints.restartCheckpoint(ctx, uri);
            PmProcessInstance restarted = (PmProcessInstance) ctx.getObjectFinder().findObject(uri);
            assertTrue(checkpoints.restartedFromCheckpoint(restarted));
            awaitEnd(restarted, PmLifeCycle.Status.COMPLETED);

            String row = "select PROCESS_ID from PES_PROCESS_CHECKPOINT where PROCESS_ID = ?";
            // The checkpoint row outlives the completed instance and is gone only after
            // removeCheckpoint, so the count goes from 1 to 0.
            assertEquals(1, PmImJdbcStorageModelFactoryTest.select(db, row, restarted.getId().getPrimaryId()).size());
            checkpoints.removeCheckpoint(ctx, restarted);
            assertEquals(0, PmImJdbcStorageModelFactoryTest.select(db, row, restarted.getId().getPrimaryId()).size());
        } finally {
            system.getLocalEngine().stop(ctx);
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"HSQLDB", "POSTGRESQL", "MARIADB"})
    void aDuplicateKeyIsRefusedUntilItExpiresAndIsDeleted(String db) throws Exception {
        boot(db);
        try {
            PmProcessInstance owner = newInstance("owner");
            PmProcessInstance other = newInstance("other");
            // Checkpointed directly under the key "order-1", without starting the instance.
            checkpoints.checkpoint(ctx, app, owner, "order-1", null);
            assertTrue(checkpoints.hasBeenCheckpointed(owner));
            // A second instance cannot take the same key, and the exception names the URI of the
            // instance that owns it.
            PmDuplicateKeyException duplicate = assertThrows(PmDuplicateKeyException.class,
                () -> checkpoints.checkpoint(ctx, app, other, "order-1", null));
            assertEquals(owner.getId().getURI(), duplicate.getDupKeyOwnerURI());

            // finalized with a timeout, the key is kept until it expires
            module.getLocalSettings(ctx).setDupKeyTimeout(5);
            checkpoints.processFinalized(ctx, owner);
            // Right after finalization the key is still refused and not yet counted as expired.
            assertThrows(PmDuplicateKeyException.class, () -> checkpoints.checkpoint(ctx, app, other, "order-1", null));
            assertEquals(0, checkpoints.getExpiredDupKeyCnt());
            // Moves every duplicate-key row's expiration one hour (3600000 ms) into the past
            // instead of waiting for the timeout.
            PmImJdbcStorageModelFactoryTest.update(db, "update PES_PROCESS_DUPKEY set EXPIRATION_TIME = ?", new Timestamp(System.currentTimeMillis() - 3600000L));
            assertEquals(1, checkpoints.getExpiredDupKeyCnt());
            // Deleting the expired key brings the count back to 0 and frees the key, so the other
            // instance's checkpoint now succeeds.
            checkpoints.deleteExpiredDupkeys(ctx);
            assertEquals(0, checkpoints.getExpiredDupKeyCnt());
            checkpoints.checkpoint(ctx, app, other, "order-1", null);
            // The other instance's active checkpoint now carries the key "order-1".
            assertEquals("order-1", checkpoints.listActiveCheckpoints(ctx, null, app, null).stream()
                .filter(m -> m.getProcessURI().equals(other.getId().getURI())).findFirst().get().getDupKey());
        } finally {
            system.getLocalEngine().stop(ctx);
        }
    }
}
