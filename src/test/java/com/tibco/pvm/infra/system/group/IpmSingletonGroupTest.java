/*
 * Checks a single in-memory system: local settings validation and lookup, the process worker
 * thread dump, and the group lock and notifications used from two sessions on different threads.
 * Each test builds its own system and stops its engine in a finally block, so a failed assertion
 * still stops it.
 */
package com.tibco.pvm.infra.system.group;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.PmGroup;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.engine.PmEngineDiagnostics;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.PmLocalSettings;
import com.tibco.pvm.system.PvmSystem;
import com.tibco.pvm.util.notification.PmNotification;
import com.tibco.pvm.util.notification.PmNotificationListener;

import example.PvmExample;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class IpmSingletonGroupTest {

    @Test
    void settingsAndDiagnostics() throws Exception {
        PvmSystem system = PvmExample.newSystem("INMEM");
        PmContext ctx = system.getSessionFactory().newSession("test", "test").newContext();
        system.getLocalEngine().start(ctx);
        try {
            ctx.getGroup().acquireLock(ctx);
            PmModule module = PvmExample.defineModule(system, ctx);
            ctx.getSession().getDeploymentManager().deployModule(ctx, module, true);
            ctx.getGroup().releaseLock(ctx);

            PmLocalSettings settings = ctx.getLocalSettingsManager().getLocalSettings(module);
            // A negative paging limit is rejected; a lookup by an id with no settings, here -42,
            // gives null.
            assertThrows(IllegalArgumentException.class, () -> settings.setPagingMaxJobs(-1));
            assertNull(ctx.getLocalSettingsManager().getLocalSettings(-42L));

            PmEngineDiagnostics diagnostics = system.getLocalEngine().getDiagnostics();
            // every worker of the group is dumped, as text and as JSON
            List<String> workers = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getThreadGroup() != null && t.getThreadGroup().getName().equals("In-Memory Process Worker"))
                .map(Thread::getName).collect(Collectors.toList());
            // At least two workers must be found. Each name must appear quoted in both the text
            // and the JSON dump, and the persistent dump is expected to be empty.
            assertTrue(workers.size() > 1, workers.toString());
            String text = diagnostics.getProcessWorkerThreadDump(PmExecMode.IN_MEMORY, false);
            String json = diagnostics.getProcessWorkerThreadDump(PmExecMode.IN_MEMORY, true);
            for (String worker : workers) {
                assertTrue(text.contains("\"" + worker + "\"") && json.contains("\"" + worker + "\""), text + json);
            }
            assertEquals("", diagnostics.getProcessWorkerThreadDump(PmExecMode.PERSISTENT, false));
        } finally {
            system.getLocalEngine().stop(ctx);
        }
    }

    @Test
    void lockAndNotifications() throws Exception {
        PvmSystem system = PvmExample.newSystem("INMEM");
        PmContext ctx = system.getSessionFactory().newSession("test", "test").newContext();
        PmContext other = system.getSessionFactory().newSession("other", "other").newContext();
        system.getLocalEngine().start(ctx);
        try {
            PmGroup group = ctx.getGroup();
            // Releasing a lock that is not held is allowed and leaves it free.
            group.releaseLock(ctx);
            assertFalse(group.haveLock(ctx));
            group.acquireLock(ctx);
            // The holder may acquire again while it holds the lock.
            assertTrue(group.acquireLock(ctx, 1));
            assertTrue(ctx.haveGroupLock());
            // another thread neither gets nor releases the lock held here
            assertFalse(CompletableFuture.supplyAsync(() -> {
                group.releaseLock(other);
                return group.acquireLock(other, 1) || group.haveLock(other);
            }).get());
            assertTrue(group.haveLock(ctx));
            group.releaseLock(ctx);
            assertFalse(group.haveLock(ctx));
            // Once ctx releases, the other context gets the lock on its thread and gives it back
            // before the future completes.
            assertTrue(CompletableFuture.supplyAsync(() -> {
                boolean locked = group.acquireLock(other, 1);
                group.releaseLock(other);
                return locked;
            }).get());

            List<PmNotification> received = new ArrayList<PmNotification>();
            PmNotificationListener listener = received::add;
            group.addNotificationListener(ctx, listener);
            group.sendNotification(ctx, 7, Collections.singletonMap("k", "v"));
            system.getLocalEngine().sendNotification(ctx, 8, Collections.<String, String>emptyMap());
            group.removeNotificationListener(ctx, listener);
            group.sendNotification(ctx, 9, Collections.<String, String>emptyMap());
            // The count is checked right after sending, with no wait. Notifications 7 and 8
            // arrive, and 9, sent after the listener was removed, does not. The engine
            // notification names the local engine as its source.
            assertEquals(2, received.size());
            assertEquals(PmNotification.Type.APPLICATION, received.get(0).getType());
            assertEquals(7, received.get(0).getCode());
            assertEquals("v", received.get(0).getData().get("k"));
            assertEquals(8, received.get(1).getCode());
            assertEquals(system.getLocalEngine().getId(), received.get(1).getSourceEngineId());
        } finally {
            system.getLocalEngine().stop(ctx);
        }
    }
}
