/*
 * Tests the external-signal service against the process run by ImBpelMsgServiceImplTest, whose
 * waiting task is taken from its WAITING queue and whose received signal value is read from its
 * RECEIVED queue. Each test calls boot first, which starts that process helper and then creates
 * the Orders application and its approved definition through the service. The tests cover four
 * areas: finding and deleting applications and definitions, notifying a waiting receiver by
 * correlation, holding a signal as pending until a receiver exists, and handing expired pending
 * signals to a registered callback. The expiry is covered both during creation and lookup and by
 * the background maintenance pass. stop shuts the process helper down after every test, including
 * failed ones.
 */
package com.tibco.pvm.bpel.im.msg.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.ext.signal.PmExtSigServiceManager;
import com.tibco.pvm.ext.signal.PmExtSignalService;
import com.tibco.pvm.ext.signal.util.PmExtSignalApplication;
import com.tibco.pvm.ext.signal.util.PmExtSignalDefinition;
import com.tibco.pvm.ext.signal.util.PmExtSignalPending;
import com.tibco.pvm.infra.api.impl.session.IpmAccessorHelper;
import com.tibco.pvm.infra.services.IpmJobScheduler;
import com.tibco.pvm.infra.system.service.IpmService;
import com.tibco.pvm.infra.system.util.IpmBeanAccessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The signal service on the message service test's process, whose first task waits for an EXTERNAL model event.
 */
class ImExtSignalServiceImplTest {

    /**
     * JUnit 5 creates a new test instance per method, so each test gets its own process helper,
     * and with it its own context ctx and engine.
     */
    final ImBpelMsgServiceImplTest process = new ImBpelMsgServiceImplTest();
    /**
     * Both fields stay null until boot runs, so every test must call boot before touching them.
     */
    PmExtSignalService signals;
    PmExtSignalDefinition approved;

    /**
     * The process must boot before the service is looked up, because every call here needs
     * process.ctx.
     */
    void boot() {
        process.boot();
        signals = PmExtSigServiceManager.getSignalService(process.ctx);
        PmExtSignalApplication app = signals.createSignalApplication(process.ctx, "Orders", "1.0", "1.0.0");
        approved = signals.createSignalDefinition(process.ctx, app, "approved", "1.0.0", Collections.emptyMap(), 0);
    }

    @AfterEach
    void stop() {
        // Runs even when a test fails or never reached boot.
        process.stop();
    }

    @Test
    void anApplicationAndItsDefinitionsAreFoundAndDeleted() {
        boot();
        // The application is found again by name and version, and the definition created below is
        // attached to it.
        PmExtSignalApplication app = signals.getSignalApplication(process.ctx, "Orders", "1.0");
        // A null map is accepted here, where boot passes an empty one.
        PmExtSignalDefinition rejected = signals.createSignalDefinition(process.ctx, app, "rejected", "1.0.0", null, 0);
        // assertSame checks identity: the lookup by the id stored on the definition returns the
        // same object as the lookup by name.
        assertSame(app, signals.getSignalApplication(process.ctx, approved.getSignalAppId()));
        assertSame(rejected, signals.getSignalDefinition(process.ctx, app, "rejected"));
        // The two definitions are approved from boot and rejected from above.
        assertEquals(2, signals.getSignalDefinitions(process.ctx, app).size());
        // No definition has id 99, so locking it is refused.
        assertThrows(IllegalArgumentException.class, () -> signals.lockSignalDefinition(process.ctx, 99));

        // Deletes by name, so only rejected goes and approved stays.
        signals.deleteSignalDefinitions(process.ctx, app, "rejected");
        assertNull(signals.getSignalDefinition(process.ctx, rejected.getId()));
        assertTrue(signals.deleteSignalApplication(process.ctx, app.getId()));
        // The second delete finds nothing and reports false instead of throwing.
        assertFalse(signals.deleteSignalApplication(process.ctx, app.getId()));
        // Deleting the application also removed the definition it still held.
        assertNull(signals.getSignalDefinition(process.ctx, approved.getId()));
    }

    @Test
    void aRaisedSignalReachesTheWaitingReceiverWithItsCorrelation() throws Exception {
        boot();
        PmProcessInstance instance = process.start("one");
        long processId = instance.getId().getPrimaryId();
        // Blocks up to 20 seconds for the process to reach its waiting task; on timeout task is
        // null and the calls below fail.
        PmTask task = ImBpelMsgServiceImplTest.WAITING.poll(20, TimeUnit.SECONDS);
        // a receiver of an unknown signal definition is refused
        assertThrows(IllegalArgumentException.class,
            () -> signals.createWaitingReceiver(process.ctx, processId, 99, task, "order-1"));
        signals.createWaitingReceiver(process.ctx, processId, approved.getId(), task, "order-1");
        assertTrue(signals.hasWaitingReceivers(process.ctx, signals.getSignalApplication(process.ctx, "Orders", "1.0")));
        // The count is a Long, hence the boxed comparison; a different correlation value matches
        // no receiver.
        assertEquals(Long.valueOf(0), signals.getWaitingReceiversCount(process.ctx, processId, approved.getId(), "order-2"));
        assertEquals(Long.valueOf(1), signals.getWaitingReceiversCount(process.ctx, processId, approved.getId(), "order-1"));

        // Notifies the only receiver registered for this process and definition with the value
        // "yes".
        signals.notifyWaitingReceiver(process.ctx,
            signals.getWaitingReceivers(process.ctx, processId, approved.getId()).get(0), "yes");
        // The receiver is deleted right after notifying, and the value still reaches the process.
        signals.deleteWaitingReceiver(process.ctx, task);
        assertEquals("yes", ImBpelMsgServiceImplTest.RECEIVED.poll(20, TimeUnit.SECONDS));
        process.awaitEnd(instance);
        // After the process ends, no receiver remains for its task.
        assertNull(signals.getWaitingReceiver(process.ctx, task));
    }

    @Test
    void aSignalWithoutReceiverWaitsPendingUntilOneArrives() throws Exception {
        boot();
        Map<String, String> signal = Collections.singletonMap("by", "clerk");
        // The pending signal expires an hour (3600000 ms) from now, so it outlives the test; 7L is
        // the key it is filed under.
        PmExtSignalPending pending = signals.createPendingSignal(process.ctx, approved, 7L,
            new Date(System.currentTimeMillis() + 3600000), "order-1", signal);

        PmProcessInstance instance = process.start("two");
        PmTask task = ImBpelMsgServiceImplTest.WAITING.poll(20, TimeUnit.SECONDS);
        signals.createWaitingReceiver(process.ctx, instance.getId().getPrimaryId(), approved.getId(), task, "order-1");
        // A different key, 8, finds none of the pending signals.
        assertTrue(signals.getPendingSignals(process.ctx, approved.getId(), 8L).isEmpty());
        PmExtSignalPending found = signals.getPendingSignals(process.ctx, approved.getId(), 7L).get(0);
        assertEquals("order-1", found.getEvalCorrelationData(process.ctx));
        // The stored map is handed on to the receiver, which arrives after the signal.
        signals.notifyWaitingReceiver(process.ctx, signals.getWaitingReceiver(process.ctx, task), found.getSignal(process.ctx));
        signals.deletePendingSignal(process.ctx, pending.getId());
        signals.deleteWaitingReceiver(process.ctx, task);
        // The process receives a map equal to the one stored.
        assertEquals(signal, ImBpelMsgServiceImplTest.RECEIVED.poll(20, TimeUnit.SECONDS));
        process.awaitEnd(instance);
        // Deleting by id removes the pending signal for good.
        assertNull(signals.getPendingSignal(process.ctx, pending.getId()));
    }

    @Test
    void anExpiredPendingSignalGoesToTheRegisteredCallback() {
        boot();
        final List<Long> expired = new ArrayList<Long>();
        // The callback records the id of each pending signal it is given.
        signals.registerCallback(pendingSignal -> expired.add(pendingSignal.getId()));
        // The expiry lies one second in the past when the signal is created.
        long late = signals.createPendingSignal(process.ctx, approved, 7L,
            new Date(System.currentTimeMillis() - 1000), "order-1", null).getId();
        // With a null expiry, this signal is still returned by the lookup below.
        long open = signals.createPendingSignal(process.ctx, approved, 7L, null, "order-1", null).getId();

        assertEquals(open, signals.getPendingSignals(process.ctx, approved.getId(), 7L).get(0).getId());
        // By the time the lookup returns, the callback has already received exactly the late
        // signal, on this thread.
        assertEquals(Collections.singletonList(late), expired);
        assertNull(signals.getPendingSignal(process.ctx, late));
    }

    @Test
    void anExpiredPendingSignalGoesToTheCallbackFromTheBackgroundPass() throws Exception {
        boot();
        // A blocking queue is used because the callback runs on the background pass's thread and
        // is awaited with a timeout.
        BlockingQueue<Long> expired = new LinkedBlockingQueue<Long>();
        signals.registerCallback(pendingSignal -> expired.add(pendingSignal.getId()));
        // The signal is still valid when created, so creation cannot expire it; the 400 ms sleep
        // puts it 100 ms past expiry.
        long late = signals.createPendingSignal(process.ctx, approved, 7L,
            new Date(System.currentTimeMillis() + 300), "order-1", null).getId();
        Thread.sleep(400);
        // the pass runs when its service starts and then at its interval, until the service stops
        IpmBeanAccessor beans = IpmAccessorHelper.getBeanAccessor(process.ctx);
        IpmService maintenance = beans.getBean("pvm-ext-maintenanceService", IpmService.class);
        IpmJobScheduler scheduler = beans.getBean("pvm-service-jobScheduler", IpmJobScheduler.class);
        assertTrue(scheduler.isScheduled("EXT-PendingSigProcessor"));
        // Stopping the maintenance service unschedules the job, and starting it again runs the
        // pass at once.
        maintenance.stop(process.ctx);
        assertFalse(scheduler.isScheduled("EXT-PendingSigProcessor"));
        maintenance.start(process.ctx);
        // Waits up to 10 seconds for the background pass to hand over the expired signal.
        assertEquals(late, expired.poll(10, TimeUnit.SECONDS));
        assertNull(signals.getPendingSignal(process.ctx, late));
    }
}
