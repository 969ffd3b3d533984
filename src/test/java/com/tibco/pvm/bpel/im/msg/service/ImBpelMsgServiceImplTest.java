/*
 * Tests the BPEL message and util services on in-memory storage and on database storage (IM_JDBC
 * on HSQLDB, PostgreSQL or MariaDB). Each test boots a system, deploys ReceiveModule and takes the
 * message service. ReceiveTaskBehavior parks each instance's First task and puts the real task on
 * WAITING; an EXTERNAL event then puts its data on RECEIVED and moves the token to Second, which
 * ends the instance. A test therefore sees a message delivered when RECEIVED yields the content id
 * and awaitEnd finds the instance completed. operation() makes the service and its "place"
 * operation, checking their lookups on the way.
 */
package com.tibco.pvm.bpel.im.msg.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.expr.core.util.type.TypeNameImpl;
import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmProcessDefinition;
import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.event.PmModelEvent;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.obj.PmObjectType;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.PmLifeCycle;
import com.tibco.pvm.bpel.im.db.msg.ImDbBpelMsgServiceImpl;
import com.tibco.pvm.bpel.msg.PmBpelMsgService;
import com.tibco.pvm.bpel.msg.PmBpelMsgServiceManager;
import com.tibco.pvm.bpel.msg.PmPendingMsgCallback;
import com.tibco.pvm.bpel.msg.util.PmBpelCorrelationSet;
import com.tibco.pvm.bpel.msg.util.PmBpelMessageContent;
import com.tibco.pvm.bpel.msg.util.PmBpelPartnerOp;
import com.tibco.pvm.bpel.msg.util.PmBpelPendingMessage;
import com.tibco.pvm.bpel.msg.util.PmBpelReceiveStarter;
import com.tibco.pvm.bpel.msg.util.PmBpelWaitingReceiver;
import com.tibco.pvm.bpel.msg.util.exception.PmBpelMsgException;
import com.tibco.pvm.bpel.util.PmBpelUtilService;
import com.tibco.pvm.bpel.util.PmBpelUtilServiceManager;
import com.tibco.pvm.config.im.db.PmImJdbcStorageModelFactoryTest;
import com.tibco.pvm.infra.api.impl.session.IpmAccessorHelper;
import com.tibco.pvm.infra.services.IpmBackgroundJobRunner;
import com.tibco.pvm.system.PvmSystem;
import com.tibco.pvm.system.registry.specs.PmTypeSpecs;

import example.PvmExample;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The message service and util service of the in-memory and database storages, with the example's process shape
 * whose first task waits for a message (an EXTERNAL model event) before passing the token on.
 */
class ImBpelMsgServiceImplTest {

    /**
     * The behavior is registered by class name and has no reference to the test, so it reports
     * through these static queues, which boot clears.
     */
    static final BlockingQueue<PmTask> WAITING = new LinkedBlockingQueue<PmTask>();
    static final BlockingQueue<Object> RECEIVED = new LinkedBlockingQueue<Object>();

    /** The first task waits; an EXTERNAL event gives it the message and it passes the token on. */
    public static class ReceiveTaskBehavior extends PvmExample.TaskBehavior {
        public Object enter(PmContext context, PmTask task, PmModelEvent event) {
            // Only First lacks a predecessor link; Second takes the inherited enter and completes
            // the process.
            if (task.getPredecessorLinks(context).isEmpty()) {
                // a receiver is kept by the ids of a real task: the runtime's proxy is made real
                task.instantiate(context);
                for (PmTask real : task.getParent(context).getChildTasks(context, null)) {
                    if (real.getName(context).equals(task.getName(context))) {
                        WAITING.add(real);
                    }
                }
                // Returning without the inherited enter leaves the token on First until an
                // EXTERNAL event arrives.
                return null;
            }
            return super.enter(context, task, event);
        }
        public Object handleModelEvent(PmContext context, PmTask task, PmModelEvent event) {
            // Any other event code is ignored, so the task keeps waiting.
            if (event.getEventCode() != PmModelEvent.Code.EXTERNAL) {
                return null;
            }
            // For a notified receiver this data is the content id, which the tests compare with
            // the value createMessageContent returned.
            RECEIVED.add(event.getData());
            return super.enter(context, task, event);
        }
    }

    PvmSystem system;
    PmContext ctx;
    PmModule module;
    PmBpelMsgService messages;

    /**
     * The plain boot uses the in-memory storage only.
     */
    void boot() {
        boot(PvmExample.newSystem("INMEM"));
    }

    void boot(PvmSystem booted) {
        WAITING.clear();
        RECEIVED.clear();
        system = booted;
        ctx = system.getSessionFactory().newSession("test", "test").newContext();
        // The engine runs before deployment, the module is deployed under the group lock, and the
        // service is fetched last, from the storage that was booted.
        system.getLocalEngine().start(ctx);
        ctx.getGroup().acquireLock(ctx);
        module = define();
        ctx.getSession().getDeploymentManager().deployModule(ctx, module, true);
        ctx.getGroup().releaseLock(ctx);
        messages = PmBpelMsgServiceManager.getMessageService(ctx);
    }

    @AfterEach
    void stop() {
        system.getLocalEngine().stop(ctx);
    }

    /**
     * START is only scheduled, so callers wait on WAITING for the parked First task.
     */
    PmProcessInstance start(String name) {
        PmProcessInstance instance = ctx.getSession().getProcessInstanceManager(PmExecMode.IN_MEMORY)
            .createInstance(ctx, module, module.getDefinition(ctx, "ReceiveProcess"), name);
        instance.scheduleLifeCycleAction(ctx, PmLifeCycle.Action.START, null);
        return instance;
    }

    void awaitEnd(PmProcessInstance instance) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        // Waits in 20 ms steps while the status stays below 500, up to 20 seconds, and then
        // requires COMPLETED.
        while (instance.getLifeCycleStatus(ctx) < 500 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(PmLifeCycle.Status.COMPLETED, instance.getLifeCycleStatus(ctx));
    }

    PmBpelPartnerOp operation() {
        long service = messages.createService(ctx, "OrderService", "urn:orders", "ReceiveModule", "OrderApp", 1).getId();
        // The service is looked up by the same four strings with null as the last argument and
        // must give back the id just created.
        assertEquals(Long.valueOf(service), messages.getServiceId(ctx, "OrderService", "urn:orders", "ReceiveModule", "OrderApp", null));
        PmBpelPartnerOp op = messages.createPartnerOp(ctx, service, "place");
        // a message to an unknown operation finds none
        assertNull(messages.getPartnerOpId(ctx, service, "cancel"));
        // The name "place" finds the operation just made, while "cancel" on the same service finds
        // none.
        assertEquals(Long.valueOf(op.getId()), messages.getPartnerOpId(ctx, service, "place"));
        return op;
    }

    @Test
    void anArrivingMessageReachesTheWaitingReceiverOfItsTask() throws Exception {
        boot();
        PmProcessInstance instance = start("one");
        PmTask task = WAITING.poll(20, TimeUnit.SECONDS);
        long op = operation().getId();
        // The receiver is keyed by task, operation, correlation id 7 and data "order-1"; an
        // identical second call fails with WAITING_RECEIVER_ALREADY_EXISTS.
        messages.createWaitingReceiver(ctx, task, op, 7L, "order-1");
        PmBpelMsgException twice = assertThrows(PmBpelMsgException.class,
            () -> messages.createWaitingReceiver(ctx, task, op, 7L, "order-1"));
        assertEquals(PmBpelMsgException.ErrorCode.WAITING_RECEIVER_ALREADY_EXISTS, twice.getErrorCode());

        long content = messages.createMessageContent(ctx, "<order>1</order>");
        // getWaitingReceiver matches on the operation and correlation id 7, finding the one
        // receiver.
        List<PmBpelWaitingReceiver> receivers = messages.getWaitingReceiver(ctx, op, 7L);
        assertEquals(1, receivers.size());
        // Delivery reaches the task on an engine thread, so the receiver is deleted right away and
        // RECEIVED is polled with a timeout.
        messages.notifyWaitingReceiver(ctx, receivers.get(0), content);
        messages.deleteWaitingReceiver(ctx, task);
        assertEquals(Long.valueOf(content), RECEIVED.poll(20, TimeUnit.SECONDS));
        awaitEnd(instance);
        // The content outlives delivery and still reads back as stored.
        assertEquals("<order>1</order>", messages.getMsgContentString(ctx, content));
        // After the delete no receiver is left for the operation and id.
        assertTrue(messages.getWaitingReceiver(ctx, op, 7L).isEmpty());
    }

    @Test
    void onTheDatabaseTheMessageReachesTheWaitingReceiverThroughEngineRequest150() throws Exception {
        boot(PvmExample.newSystem("INMEM", "IM_JDBC", PmImJdbcStorageModelFactoryTest.props("HSQLDB", "CREATE")));
        // With IM_JDBC booted, the message service reports itself persistent.
        assertTrue(messages.isPersistent());
        PmProcessInstance instance = start("db");
        PmTask task = WAITING.poll(20, TimeUnit.SECONDS);
        long op = operation().getId();
        // 300 characters: correlation data of 256 or more is kept in the blob column
        String order = "order-0123".repeat(30);
        messages.createWaitingReceiver(ctx, task, op, 7L, order);
        assertEquals(PmBpelMsgException.ErrorCode.WAITING_RECEIVER_ALREADY_EXISTS, assertThrows(PmBpelMsgException.class,
            () -> messages.createWaitingReceiver(ctx, task, op, 7L, order)).getErrorCode());

        long content = messages.createMessageContent(ctx, "<order>1</order>");
        PmBpelWaitingReceiver receiver = messages.getWaitingReceiver(ctx, op, 7L).get(0);
        // The whole 300-character data reads back unchanged, so long correlation data survives the
        // round trip.
        assertEquals(order, receiver.getEvalCorrelationSetsData(ctx));
        messages.notifyWaitingReceiver(ctx, receiver, content);
        messages.deleteWaitingReceiver(ctx, task);
        assertEquals(Long.valueOf(content), RECEIVED.poll(20, TimeUnit.SECONDS));
        awaitEnd(instance);
        assertEquals("<order>1</order>", messages.getMsgContentString(ctx, content));
        assertTrue(messages.getWaitingReceiver(ctx, op, 7L).isEmpty());
    }

    @Test
    void aMessageWithoutReceiverWaitsPendingUntilTaken() throws Exception {
        boot();
        long op = operation().getId();
        long content = messages.createMessageContent(ctx, "<order>2</order>");
        assertTrue(messages.getWaitingReceiver(ctx, op, 7L).isEmpty());
        // With no receiver, the message is queued under the operation, id 7 and data "order-2";
        // neither expiry nor the other null argument is set.
        long pending = messages.enqueuePendingMessage(ctx, op, 7L, content, null, null, "order-2");
        assertTrue(messages.pendingMessageExists(ctx, 7L, content));

        PmProcessInstance instance = start("two");
        PmTask task = WAITING.poll(20, TimeUnit.SECONDS);
        // Data "order-3" matches nothing and leaves the message queued; "order-2" takes it and
        // removes it.
        assertNull(messages.consumePendingMessage(ctx, task, false, op, 7L, "order-3", false));
        PmBpelPendingMessage taken = messages.consumePendingMessage(ctx, task, false, op, 7L, "order-2", false);
        assertEquals(pending, taken.getId());
        assertFalse(messages.pendingMessageExists(ctx, 7L, content));
        // Tracking links the operation, id and data to the instance until deleteTrackedMessages
        // drops it.
        messages.trackMessage(ctx, op, 7L, "order-2", instance);
        assertSame(instance, messages.findTrackedMessageProcess(ctx, op, 7L, "order-2"));
        messages.deleteTrackedMessages(ctx, instance);
        assertNull(messages.findTrackedMessageProcess(ctx, op, 7L, "order-2"));
    }

    @Test
    void maintenanceExpiresPendingMessagesAndPurgesMarkedModules() throws Exception {
        boot();
        long op = operation().getId();
        // The callback may be invoked from the maintenance job rather than the test thread, so
        // adds go through a synchronized list.
        final List<Long> expired = Collections.synchronizedList(new ArrayList<Long>());
        messages.registerCallback(new PmPendingMsgCallback() {
            public void expiredMessage(PmBpelPendingMessage message) {
                expired.add(message.getId());
                // The callback deletes the expired message itself, which is why getPendingMessage
                // gives null after the job.
                messages.deletePendingMessage(ctx, message.getId());
            }
            public void notifyWaitingReceiver(PmBpelMessageContent message) {
            }
            public String getEvalCorrelationData(PmBpelPendingMessage message, PmTask task, boolean separator) {
                return null;
            }
        });
        long content = messages.createMessageContent(ctx, "<order>3</order>");
        // The expiry is one second past, so getPendingMessages already leaves the message out
        // before any job runs.
        long late = messages.enqueuePendingMessage(ctx, op, 7L, content, new Date(System.currentTimeMillis() - 1000), null, "order-3");
        assertTrue(messages.getPendingMessages(ctx, op, 7L).isEmpty());

        PmBpelUtilService util = PmBpelUtilServiceManager.getUtilService(ctx);
        // On in-memory storage the mark stays set until the cleanup job, which runs only after the
        // module is undeployed.
        util.markForDeletion(ctx, module);
        assertTrue(util.isMarkedForDeletion(ctx, module));

        IpmBackgroundJobRunner maintenance = IpmAccessorHelper.getBeanAccessor(ctx)
            .getBean("pvm-bpel-maintenanceService", IpmBackgroundJobRunner.class);
        // The job name selects what the maintenance bean runs; this job reports the expired
        // message to the registered callback.
        maintenance.executeBackgroundJob(ctx, "BPEL-PendingMsgProcessor");
        assertEquals(Collections.singletonList(late), expired);
        assertNull(messages.getPendingMessage(ctx, late));

        // a module is deleted once undeployed
        ctx.getGroup().acquireLock(ctx);
        // Undeploying under the group lock lets the next cleanup job delete the module and clear
        // its mark.
        ctx.getSession().getDeploymentManager().undeployModule(ctx, module);
        ctx.getGroup().releaseLock(ctx);
        maintenance.executeBackgroundJob(ctx, "BPEL-ModuleCleanup");
        assertFalse(util.isMarkedForDeletion(ctx, module));
        assertNull(ctx.getSession().getModuleManager().getModule(ctx, "ReceiveModule", null));
    }

    /**
     * Builds a correlation set from an id and its data, standing for a set evaluated in a process.
     */
    PmBpelCorrelationSet correlation(final long id, final String data) {
        return new PmBpelCorrelationSet() {
            public long getId() {
                return id;
            }
            public String getAsString() {
                return data;
            }
        };
    }

    @Test
    void aRepeatedJoinSetMustMatchTheStarterAndADeletedOperationKeepsSharedContent() throws Exception {
        boot();
        PmProcessInstance instance = start("join");
        WAITING.poll(20, TimeUnit.SECONDS);
        PmBpelPartnerOp place = operation();
        // The starter is created for the instance with one correlation set, id 7 and data
        // "order-4".
        messages.createReceiveStarters(ctx, place.getServiceId(), instance,
            Collections.singletonList(correlation(7L, "order-4")));
        // a starter matched by two sets of the join is taken only when its data is theirs
        assertNull(messages.getReceiveStarter(ctx, place.getServiceId(), module.getDefinition(ctx, "ReceiveProcess"),
            Arrays.asList(correlation(7L, "order-8"), correlation(7L, "order-9"))));

        // one message pending for two operations keeps its body when one operation is deleted
        long cancel = messages.createPartnerOp(ctx, place.getServiceId(), "cancel").getId();
        // One content is queued for both "place" and "cancel" under the same id and data.
        long content = messages.createMessageContent(ctx, "<order>4</order>");
        messages.enqueuePendingMessage(ctx, place.getId(), 7L, content, null, null, "order-4");
        messages.enqueuePendingMessage(ctx, cancel, 7L, content, null, null, "order-4");
        // Deleting "place" leaves the pending message for "cancel", so the shared body must still
        // read back.
        messages.deletePartnerOp(ctx, place.getId());
        assertEquals("<order>4</order>", messages.getMsgContentString(ctx, content));
    }

    @Test
    void onTheDatabaseAReceiveStarterIsFoundByItsCorrelation() throws Exception {
        boot(PvmExample.newSystem("INMEM", "IM_JDBC", PmImJdbcStorageModelFactoryTest.props("HSQLDB", "CREATE")));
        PmProcessInstance instance = start("starter");
        WAITING.poll(20, TimeUnit.SECONDS);
        long service = operation().getServiceId();
        // a join without correlation set keeps a starter with none
        List<PmBpelReceiveStarter> starters = messages.createReceiveStarters(ctx, service, instance,
            Arrays.asList(correlation(7L, "order-4"), null));
        // The list of starters follows the list of sets, so the null set gives the second starter
        // no correlation id.
        assertNull(starters.get(1).getEvalCorrelationId());
        PmProcessDefinition definition = module.getDefinition(ctx, "ReceiveProcess");
        // Id 8 has no starter; id 7 with "order-4" finds the first one created, bound to the
        // instance.
        assertNull(messages.getReceiveStarter(ctx, service, definition, Collections.singletonList(correlation(8L, "order-5"))));
        PmBpelReceiveStarter found = messages.getReceiveStarter(ctx, service, definition,
            Collections.singletonList(correlation(7L, "order-4")));
        assertEquals(starters.get(0).getId(), found.getId());
        assertSame(instance, found.getProcessInstance(ctx));
        // Looked up by its own id, the starter still carries the data "order-4".
        assertEquals("order-4", messages.getReceiveStarter(ctx, found.getId()).getEvalCorrelationData(ctx));
    }

    @ParameterizedTest
    @ValueSource(strings = {"HSQLDB", "POSTGRESQL", "MARIADB"})
    void onEachDatabaseAJoinLockIsAddedOnceAndRemoved(String db) {
        // Each database named in the ValueSource gets its own boot with table creation on that
        // database.
        boot(PvmExample.newSystem("INMEM", "IM_JDBC", PmImJdbcStorageModelFactoryTest.props(db, "CREATE")));
        PmProcessDefinition definition = module.getDefinition(ctx, "ReceiveProcess");
        messages.addJoinLock(ctx, definition);
        // a definition has one join lock
        assertThrows(RuntimeException.class, () -> messages.addJoinLock(ctx, definition));
        messages.removeJoinLock(ctx, definition);
        // once removed, the lock can be added again
        messages.addJoinLock(ctx, definition);
        // Removing the lock at the end leaves none for the definition.
        messages.removeJoinLock(ctx, definition);
    }

    @ParameterizedTest
    @ValueSource(strings = {"HSQLDB", "POSTGRESQL", "MARIADB"})
    void onEachDatabaseAPendingMessageIsTakenUnderLockAndAContentIsRetried(String db) throws Exception {
        boot(PvmExample.newSystem("INMEM", "IM_JDBC", PmImJdbcStorageModelFactoryTest.props(db, "CREATE")));
        long op = operation().getId();
        long content = messages.createMessageContent(ctx, "<order>5</order>");
        // 300 characters, kept in the blob column
        String order = "order-5678".repeat(30);
        // An expiry one hour ahead keeps the message listed.
        long pending = messages.enqueuePendingMessage(ctx, op, 7L, content,
            new Date(System.currentTimeMillis() + 3600000), null, order);
        assertEquals(pending, messages.getPendingMessages(ctx, op, 7L).get(0).getId());
        assertEquals(order, messages.getPendingMessage(ctx, pending).getEvalCorrelationData(ctx));
        PmProcessInstance instance = start("pending");
        PmTask task = WAITING.poll(20, TimeUnit.SECONDS);
        // The message is consumed with the same 300-character data and leaves the list empty.
        assertEquals(pending, messages.consumePendingMessage(ctx, task, false, op, 7L, order, true).getId());
        assertTrue(messages.getPendingMessages(ctx, op, 7L).isEmpty());

        // getMessageForRetry exists only on the database implementation, hence the cast.
        ImDbBpelMsgServiceImpl retries = (ImDbBpelMsgServiceImpl) messages;
        assertNull(retries.getMessageForRetry(ctx));
        // The retry flag set on the content makes it the next message for retry; clearing it
        // removes it again.
        messages.setMessageRetry(ctx, content, true);
        assertEquals(content, retries.getMessageForRetry(ctx).getId());
        messages.setMessageRetry(ctx, content, false);
        assertNull(retries.getMessageForRetry(ctx));
    }

    @Test
    void onTheDatabaseMaintenanceExpiresPendingRetriesUnclaimedAndDeletesMarkedModules() throws Exception {
        boot(PvmExample.newSystem("INMEM", "IM_JDBC", PmImJdbcStorageModelFactoryTest.props("HSQLDB", "CREATE")));
        long op = operation().getId();
        final List<Long> handled = Collections.synchronizedList(new ArrayList<Long>());
        // One callback serves both jobs and adds ids in call order: expired messages first, then
        // unclaimed contents.
        messages.registerCallback(new PmPendingMsgCallback() {
            public void expiredMessage(PmBpelPendingMessage message) {
                handled.add(message.getId());
                messages.deletePendingMessage(ctx, message.getId());
            }
            public void notifyWaitingReceiver(PmBpelMessageContent message) {
                handled.add(message.getId());
                messages.setMessageRetry(ctx, message.getId(), false);
            }
            public String getEvalCorrelationData(PmBpelPendingMessage message, PmTask task, boolean separator) {
                return null;
            }
        });
        long late = messages.enqueuePendingMessage(ctx, op, 7L, messages.createMessageContent(ctx, "<order>6</order>"),
            new Date(System.currentTimeMillis() - 1000), null, "order-6");
        long unclaimed = messages.createMessageContent(ctx, "<order>7</order>");
        // This content has no pending message and is only flagged for retry, so the unclaimed job
        // hands it to notifyWaitingReceiver.
        messages.setMessageRetry(ctx, unclaimed, true);

        IpmBackgroundJobRunner maintenance = IpmAccessorHelper.getBeanAccessor(ctx)
            .getBean("pvm-bpel-maintenanceService", IpmBackgroundJobRunner.class);
        maintenance.executeBackgroundJob(ctx, "BPEL-PendingMsgProcessor");
        maintenance.executeBackgroundJob(ctx, "BPEL-UnclaimedMsgProcessor");
        // The order follows the jobs run above: the expired message, then the content retried.
        assertEquals(Arrays.asList(late, unclaimed), handled);
        assertNull(messages.getPendingMessage(ctx, late));

        // in a singleton group a module without instances is deleted at once when marked
        PmBpelUtilService util = PmBpelUtilServiceManager.getUtilService(ctx);
        // Undeploy and mark happen under the group lock; the mark is already gone when
        // markForDeletion returns, as the next assertion checks.
        ctx.getGroup().acquireLock(ctx);
        ctx.getSession().getDeploymentManager().undeployModule(ctx, module);
        util.markForDeletion(ctx, module);
        ctx.getGroup().releaseLock(ctx);
        assertFalse(util.isMarkedForDeletion(ctx, module));
        maintenance.executeBackgroundJob(ctx, "BPEL-ModuleCleanup");
        // The cleanup job then leaves no module named ReceiveModule.
        assertNull(ctx.getSession().getModuleManager().getModule(ctx, "ReceiveModule", null));
    }

    /**
     * Builds one process whose root has First and Second joined by one link, both of the
     * ReceiveTask type; the link gives Second its predecessor.
     */
    PmModule define() {
        PmObjectType moduleType = register(PmObjectSpace.MODULE, "Module", PvmExample.ModuleBehavior.class);
        PmObjectType processType = register(PmObjectSpace.PROCESS, "Process", PvmExample.ProcessBehavior.class);
        PmObjectType taskType = register(PmObjectSpace.TASK, "ReceiveTask", ReceiveTaskBehavior.class);
        PmObjectType linkType = register(PmObjectSpace.LINK, "Link", PvmExample.LinkBehavior.class);
        PmModule module = ctx.getSession().getModuleManager().createModule(ctx, moduleType, "ReceiveModule");
        PmProcessDefinition definition = module.createDefinition(ctx, processType, "ReceiveProcess", taskType);
        PmTask root = definition.getRootTask(ctx);
        root.createChildLink(ctx, linkType, "First-Second", root.createChildTask(ctx, taskType, "First"),
            root.createChildTask(ctx, taskType, "Second"));
        module.finalize(ctx);
        return module;
    }

    PmObjectType register(PmObjectSpace space, String name, Class<?> behavior) {
        // Types go into the "MSG" type system and are read back from the session catalog by space
        // and name, to be used in the module definition.
        system.getRegistryRoster().getObjectTypeRegistry().registerType(ctx,
            PmTypeSpecs.newObjectTypeSpec("MSG", space, name, behavior.getName(), Collections.emptyList()), false);
        return ctx.getSession().getObjectSystemCatalog().getTypeSystem("MSG").getType(new TypeNameImpl<PmObjectSpace>(space, name));
    }
}
