/*
 * Checks two or more engines of one distributed group that share one database, each engine in its
 * own PvmSystem, joined by in-process group connections from one provider. start boots a system in
 * group GROUP1 and records it and its context at the same index of two lists. The first engine of
 * a test creates the schema and later ones pass NONE. stop, after each test, stops the engines in
 * reverse order. Tests cover membership, leadership, notifications, requests, the group lock, the
 * request queue, recovery after an abrupt end, restarting retained checkpoints, duplicate
 * checkpoint keys and a mismatched group name. await and select poll and read the database.
 */
package com.tibco.pvm.infra.system.group;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.neo.gms2.GroupConnection;
import com.tibco.neo.gms2.InProcessGroupConnectionProvider;
import com.tibco.pvm.api.PmApplication;
import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.engine.PmEngine;
import com.tibco.pvm.api.resource.PmResourceSpec;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.PmLifeCycle;
import com.tibco.pvm.config.im.db.PmImJdbcStorageModelFactoryTest;
import com.tibco.pvm.im.db.tools.BwDbUtilTest;
import com.tibco.pvm.im.db.system.queues.ImDbRequestQueueScheduler;
import com.tibco.pvm.infra.api.impl.session.IpmAccessorHelper;
import com.tibco.pvm.infra.system.engine.IpmEngineInfo;
import com.tibco.pvm.infra.system.notification.IpmNotificationManager;
import com.tibco.pvm.services.checkpoint.PmCheckpointService;
import com.tibco.pvm.services.checkpoint.PmDuplicateKeyException;
import com.tibco.pvm.system.PvmSystem;
import com.tibco.pvm.system.util.exceptions.PmSystemException;
import com.tibco.pvm.util.notification.PmNotification;

import example.PvmExample;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Two engines of one distributed group on one database, each in its own system object, joined by
 * the in-process group connections of the stand-in.
 */
class IpmDistributedGroupTest {

    /** Keeps the connections it opens, so that a test can break a member's connection. */
    final Map<String, InProcessGroupConnectionProvider.Connection> connections = new HashMap<>();
    /**
     * Each connection is created by the parent provider and then remembered under its member name.
     */
    final InProcessGroupConnectionProvider provider = new InProcessGroupConnectionProvider() {
        @Override
        public Connection createGroupConnection(String group, String member, GroupConnection.MemberType type) {
            Connection connection = super.createGroupConnection(group, member, type);
            // A second connection for the same member name replaces the first in the map.
            connections.put(member, connection);
            return connection;
        }
    };
    /**
     * Index i of systems and contexts is the same engine; any removal must take the same index
     * from both lists, as retainedOnAStoppedEngine does.
     */
    final List<PvmSystem> systems = new ArrayList<>();
    final List<PmContext> contexts = new ArrayList<>();

    /**
     * db and schemaGen go into the JDBC properties; checkpoints is passed to the distributed
     * system. The engine is added to the lists only after it starts, so a failed start is never
     * stopped in stop.
     */
    PmContext start(String db, String schemaGen, boolean checkpoints) {
        PvmSystem system = PvmExample.newDistributedSystem("INMEM_XT", PmImJdbcStorageModelFactoryTest.props(db, schemaGen), "GROUP1",
            provider, checkpoints);
        PmContext ctx = system.getSessionFactory().newSession("test", "test").newContext();
        system.getLocalEngine().start(ctx);
        systems.add(system);
        contexts.add(ctx);
        return ctx;
    }

    @AfterEach
    void stop() {
        // The engine started last stops first, so in the two-engine test the leader, which started
        // first, is the last to stop.
        for (int i = systems.size() - 1; i >= 0; i--) {
            systems.get(i).getLocalEngine().stop(contexts.get(i));
        }
    }

    /**
     * Polls every 50 ms for up to 20000 ms, then asserts the condition once more, so a timeout
     * fails the test instead of returning quietly.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Turns the helper's checked exceptions into an unchecked one so select can be called inside
     * the BooleanSupplier lambdas given to await.
     */
    static List<String> select(String db, String sql, Object... args) {
        try {
            return PmImJdbcStorageModelFactoryTest.select(db, sql, args);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"HSQLDB", "POSTGRESQL", "MARIADB"})
    void twoEnginesShareMembersLeaderNotificationsLockAndRequests(String db) throws Exception {
        // Only the first engine creates the schema; it becomes the leader and the second does not.
        PmContext one = start(db, "CREATE", false);
        PmContext two = start(db, "NONE", false);
        assertEquals(2, one.getGroup().getMembers(one).size());
        assertEquals(2, two.getGroup().getMembers(two).size());
        assertTrue(one.getLocalEngine().isLeader());
        assertFalse(two.getLocalEngine().isLeader());

        // a group notification reaches the other engine
        BlockingQueue<String> heard = new ArrayBlockingQueue<>(10);
        // The queue holds up to 10 messages; poll returns null after 10 seconds with nothing
        // heard, and the assertion then fails.
        two.getGroup().addNotificationListener(two, n -> heard.add(n.getCode() + " " + n.getData().get("text")));
        one.getGroup().sendNotification(one, 7, Collections.singletonMap("text", "hello"));
        assertEquals("7 hello", heard.poll(10, TimeUnit.SECONDS));
        // and so does a notification to that engine alone
        PmEngine other = one.getGroup().getMembers(one).stream().filter(e -> e.getId() == two.getLocalEngine().getId())
            .findFirst().get();
        // other is the first engine's own view of the second, picked from the member list by
        // engine id.
        other.sendNotification(one, 8, Collections.singletonMap("text", "you"));
        assertEquals("8 you", heard.poll(10, TimeUnit.SECONDS));

        // a request to that engine alone is answered by it
        IpmAccessorHelper.getBeanAccessor(two).getBean("pvm-manager-notification", IpmNotificationManager.class)
            .setRequestListener(true, 9, (ctx, code, n) -> Collections.singletonMap("text", "re " + n.getData().get("text")));
        // The second engine's listener for code 9 builds the reply map, and the first engine gets
        // it back within the 10000 timeout.
        Map<String, String> reply = IpmAccessorHelper.getBeanAccessor(one).getBean("pvm-manager-notification", IpmNotificationManager.class)
            .sendEngineRequest(PmNotification.Type.INTERNAL, other, 9, Collections.singletonMap("text", "ask"), 10000);
        assertEquals("re ask", reply.get("text"));

        // a request to the group is answered by the other engine: is the module ready there too?
        PmModule module = PvmExample.deploy(systems.get(0), one, new ArrayList<String>());
        // Each engine deploys the module in its own system; stored is the second engine's copy.
        PmModule stored = PvmExample.deploy(systems.get(1), two, new ArrayList<String>());
        assertTrue(one.getGroup().isModuleReady(one, module));
        two.getGroup().acquireLock(two);
        // Marking only the second engine's copy not ready, under the group lock, turns the first
        // engine's group-wide answer false.
        stored.setReady(two, false);
        two.getGroup().releaseLock(two);
        assertFalse(one.getGroup().isModuleReady(one, module));

        // the group lock held by one engine is refused to the other until it is released
        one.getGroup().acquireLock(one);
        // While the first engine holds the lock, a timed attempt with timeout 1 fails. After the
        // release, one with timeout 5 succeeds.
        assertFalse(two.getGroup().acquireLock(two, 1));
        one.getGroup().releaseLock(one);
        assertTrue(two.getGroup().acquireLock(two, 5));
        two.getGroup().releaseLock(two);

        // a request queued by one engine for the other reaches it and is done there
        int otherId = two.getLocalEngine().getId();
        // Queues a request addressed to the second engine's id with datum 12345. The test then
        // waits for that request's row in PE_RQ_ENGINE to show STATUS 2.
        IpmAccessorHelper.getBeanAccessor(one).getBean("pvm-imdb-requestQueueScheduler", ImDbRequestQueueScheduler.class)
            .queueEngineRequest(otherId, (short) 121, -1, 12345, -1, -1, (short) 0);
        String done = "select ID from PE_RQ_ENGINE where ENGINE_ID = ? and DATUM1 = 12345 and STATUS = 2";
        await(() -> select(db, done, otherId).size() == 1);
    }

    @Test
    void anEngineThatEndsAbruptlyIsRecoveredByTheOther() throws Exception {
        // The engine to be lost starts first, so it creates the schema and owns the singleton
        // resource named moved.
        PmContext dead = start("POSTGRESQL", "CREATE", false);
        PmModule module = PvmExample.deploy(systems.get(0), dead, new ArrayList<String>());
        dead.getSession().getResourceManager().newResource(dead, dead.getLocalEngine(),
            new PmResourceSpec.Builder(1, "moved", module).setSingleton(true, false).build());
        PmContext survivor = start("POSTGRESQL", "NONE", false);
        int deadId = dead.getLocalEngine().getId();
        int id = survivor.getLocalEngine().getId();

        // its heartbeats stop and its group connection breaks
        PmImJdbcStorageModelFactoryTest.update("POSTGRESQL", "update PE_ENGINE set LAST_ACTIVITY = ? where ID = ?",
            new Timestamp(System.currentTimeMillis() - 3600000L), deadId);
        // The engine's last activity is pushed an hour (3600000 ms) into the past and its
        // connection is closed. The connection is found under the same member name the provider
        // stored it by.
        connections.get(IpmEngineInfo.toMemberName(dead.getLocalEngine())).close();
        // Recovery removes the lost engine's PE_ENGINE row and moves the resource to the survivor,
        // which is then leader and the only member. The lost system stays in the lists and is
        // still stopped in stop.
        await(() -> select("POSTGRESQL", "select ID from PE_ENGINE where ID = ?", deadId).isEmpty());
        assertEquals(Collections.singletonList("moved " + id), select("POSTGRESQL", "select NAME, ENGINE_ID from PE_RESOURCE"));
        assertTrue(survivor.getLocalEngine().isLeader());
        assertEquals(1, survivor.getGroup().getMembers(survivor).size());
    }

    /** An instance whose checkpoint is retained on an engine that then stops; a second engine runs. */
    PmProcessInstance retainedOnAStoppedEngine(String db) throws Exception {
        // Checkpoints are enabled and retained for the module before the instance starts, so the
        // FAIL below leaves a retained checkpoint.
        PmContext one = start(db, "CREATE", true);
        PmModule module = PvmExample.deploy(systems.get(0), one, new ArrayList<String>());
        module.getLocalSettings(one).setRetainCheckpoints(true);
        PmApplication app = one.getSession().getApplicationManager().createApplication(one, "ExampleApp", module);
        PmCheckpointService checkpoints = one.getService(PmCheckpointService.SERVICE_NAME, PmCheckpointService.class);
        PmProcessInstance instance = one.getSession().getProcessInstanceManager(PmExecMode.IN_MEMORY)
            .createInstance(one, module, module.getDefinition(one, "ExampleProcess"), "moved");
        instance.scheduleLifeCycleAction(one, PmLifeCycle.Action.START, null);
        await(() -> !checkpoints.listActiveCheckpoints(one, null, app, null).isEmpty());
        // it fails there, and the checkpoint of a failed instance is retained
        instance.scheduleLifeCycleAction(one, PmLifeCycle.Action.FAIL, null);
        await(() -> !checkpoints.listRetainedCheckpoints(one, null, app, null).isEmpty());
        // The first engine is stopped and dropped from both lists together, so stop does not stop
        // it again and index 0 becomes the second engine.
        systems.remove(0).getLocalEngine().stop(contexts.remove(0));
        PmContext two = start(db, "NONE", true);
        // The second engine reuses the schema and deploys the module before it is returned; the
        // returned instance is still the first engine's object and is used only for its id.
        PvmExample.deploy(systems.get(0), two, new ArrayList<String>());
        return instance;
    }

    /** The restarted instance runs to its end on the running engine, which its checkpoint is bound to. */
    void runsOnTheRunningEngine(String db, PmProcessInstance instance) throws Exception {
        // After the removal in retainedOnAStoppedEngine, index 0 is the running engine.
        PmContext two = contexts.get(0);
        String uri = instance.getId().getURI();
        // Waits until the restarted instance exists on the running engine, then until it
        // completes. Finally its checkpoint row must name that engine's id alone.
        await(() -> two.getObjectFinder().findObject(uri) != null);
        PmProcessInstance restarted = (PmProcessInstance) two.getObjectFinder().findObject(uri);
        await(() -> restarted.getLifeCycleStatus(two) == PmLifeCycle.Status.COMPLETED);
        assertEquals(Collections.singletonList(String.valueOf(two.getLocalEngine().getId())),
            select(db, "select ENGINE_ID from PE_PROCESS_CHECKPOINT where PROCESS_ID = ?", instance.getId().getPrimaryId()));
    }

    @Test
    void aCheckpointTakenOnOneEngineIsRestartedOnTheOther() throws Exception {
        PmProcessInstance instance = retainedOnAStoppedEngine("POSTGRESQL");
        // the request to restart it goes to the group, and the other engine takes it
        contexts.get(0).getService(PmCheckpointService.SERVICE_NAME, PmCheckpointService.class)
            .restartCheckpoint(contexts.get(0), instance.getId().getURI());
        runsOnTheRunningEngine("POSTGRESQL", instance);
    }

    @ParameterizedTest
    @ValueSource(strings = {"POSTGRESQL", "MARIADB"})
    void aCheckpointRestartedByTheDatabaseToolsRunsOnAnEngineOfTheGroup(String db) throws Exception {
        PmProcessInstance instance = retainedOnAStoppedEngine(db);
        // The database tools restart the checkpoint by its primary id, without any engine context.
        BwDbUtilTest.tools(db, "group").restartCheckpoint(instance.getId().getPrimaryId(), (short) 3);
        runsOnTheRunningEngine(db, instance);
    }

    @Test
    void aKeyOfACheckpointIsRefusedToAnotherInstanceOnMariaDb() throws Exception {
        PmContext one = start("MARIADB", "CREATE", true);
        PmModule module = PvmExample.deploy(systems.get(0), one, new ArrayList<String>());
        PmApplication app = one.getSession().getApplicationManager().createApplication(one, "ExampleApp", module);
        PmCheckpointService checkpoints = one.getService(PmCheckpointService.SERVICE_NAME, PmCheckpointService.class);
        PmProcessInstance owner = one.getSession().getProcessInstanceManager(PmExecMode.IN_MEMORY)
            .createInstance(one, module, module.getDefinition(one, "ExampleProcess"), "owner");
        PmProcessInstance other = one.getSession().getProcessInstanceManager(PmExecMode.IN_MEMORY)
            .createInstance(one, module, module.getDefinition(one, "ExampleProcess"), "other");
        // The first checkpoint with key order-1 binds the key to owner, so the same key for
        // another instance throws. The exception names the owner's URI.
        checkpoints.checkpoint(one, app, owner, "order-1", null);
        PmDuplicateKeyException duplicate = assertThrows(PmDuplicateKeyException.class,
            () -> checkpoints.checkpoint(one, app, other, "order-1", null));
        assertEquals(owner.getId().getURI(), duplicate.getDupKeyOwnerURI());
    }

    @Test
    void aGroupNameOtherThanTheStoredOneIsRefused() {
        // The first system stores group GROUP1 with the schema. A distributed system asking for
        // GROUP2 on the same database is refused, and so is a non-distributed system on it; each
        // refusal carries its own error code on its cause. Neither refused system is added to the
        // lists.
        start("HSQLDB", "CREATE", false);
        PmSystemException refused = assertThrows(PmSystemException.class, () -> PvmExample.newDistributedSystem("INMEM_XT",
            PmImJdbcStorageModelFactoryTest.props("HSQLDB", "NONE"), "GROUP2", provider, false));
        assertEquals(100140, ((PmSystemException) refused.getCause()).getErrorCode());
        PmSystemException singleton = assertThrows(PmSystemException.class,
            () -> PvmExample.newSystem("INMEM_XT", "IM_JDBC", PmImJdbcStorageModelFactoryTest.props("HSQLDB", "NONE")));
        assertEquals(100142, ((PmSystemException) singleton.getCause()).getErrorCode());
    }
}
