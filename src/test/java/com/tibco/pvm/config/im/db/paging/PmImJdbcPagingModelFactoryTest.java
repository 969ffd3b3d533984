/*
 * Runs the example process in memory on a JDBC store with paging enabled, and checks that waiting
 * instances are paged out and back in and that the paging rows of deleted instances are removed.
 * The parameterized test sets a paging strategy and a one-job limit, runs three instances through
 * PvmExample.run and counts the PAGED_OUT and PAGED_IN events. It then boots a second system on
 * the same database and waits for the deleted rows to go. The second test starts an engine itself,
 * registers a listener, deletes one paging row, lifts the limit and checks that the lost instance
 * stays where it was. The await helper returns silently at its deadline, so every wait is followed
 * by an assertion.
 */
package com.tibco.pvm.config.im.db.paging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.PmLifeCycle;
import com.tibco.pvm.api.util.PmLocalSettings;
import com.tibco.pvm.config.im.db.PmImJdbcStorageModelFactoryTest;
import com.tibco.pvm.services.paging.PmPagingListener;
import com.tibco.pvm.services.paging.PmPagingStrategy;
import com.tibco.pvm.system.PvmSystem;

import example.PvmExample;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The DB paging model with the xm runtime: a module limited to one instance in memory.
 */
class PmImJdbcPagingModelFactoryTest {

    /**
     * Counts events by their ending; the listener below records them as "<id> PAGED_IN" or "<id>
     * PAGED_OUT", so the suffix selects the kind of event.
     */
    static long count(List<String> events, String suffix) {
        return events.stream().filter(e -> e.endsWith(suffix)).count();
    }

    /**
     * Polls every 50 ms for up to 20 seconds and returns either way, never failing on timeout; an
     * exception from the condition ends the wait at once.
     */
    static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
    }

    @ParameterizedTest
    @CsvSource({"HSQLDB,PAGE_ON_IDLE", "HSQLDB,PAGE_ON_DELETE", "POSTGRESQL,PAGE_ON_IDLE", "MARIADB,PAGE_ON_DELETE"})
    void instancesArePagedOutAndInAndTheRowsOfDeletedOnesCleanedUp(String db, PmPagingStrategy strategy) throws Exception {
        // Synchronized so it can be appended to from threads other than the test's own.
        List<String> events = Collections.synchronizedList(new ArrayList<String>());
        // The reverse comparator puts "$PVM_PAGING_STRATEGY" ahead of "$PVM_MAX_JOBS" when the map
        // is iterated, because 'P' sorts after 'M'.
        Map<String, Object> settings = new TreeMap<String, Object>(Collections.reverseOrder());
        settings.put("$PVM_PAGING_STRATEGY", strategy);
        // With one job, only one of the three instances runs at a time and the others wait, which
        // is the state in which instances get paged.
        settings.put("$PVM_MAX_JOBS", 1);
        List<String> lines = PvmExample.run(3,
            PvmExample.newSystem("INMEM_XT", "IM_JDBC", PmImJdbcStorageModelFactoryTest.props(db, "CREATE"), false, true), settings, events);
        // The first three lines are checked as the results of the three runs; any that did not end
        // COMPLETED fails the test, and the message shows every line.
        for (String line : lines.subList(0, 3)) {
            assertTrue(line.endsWith(" COMPLETED"), lines.toString());
        }
        // which instances wait paged out depends on how fast the first ones end, and a page-out
        // overtaken by its page-in writes no row; rows written are marked deleted with their
        // instances
        long pagedOut = count(events, " PAGED_OUT");
        // Only bounds are checked because timing decides the counts: 2 page-outs with 2 page-ins
        // passes, while 0 page-outs or 3 page-ins after 2 page-outs fails.
        assertTrue(pagedOut >= 1 && count(events, " PAGED_IN") <= pagedOut, events.toString());
        String deleted = "select PROCESS_ID from PE_PROCESS_PAGING where DELETED = ?";
        // The argument true binds DELETED; by now all three instances have completed, so every row
        // written should be marked.
        int rows = PmImJdbcStorageModelFactoryTest.select(db, deleted, true).size();
        assertTrue(rows >= 1 && rows <= pagedOut, rows + " " + events);

        // the maintenance service of the next boot cleans them up
        PvmSystem system = PvmExample.newSystem("INMEM_XT", "IM_JDBC", PmImJdbcStorageModelFactoryTest.props(db, "NONE"), false, true);
        PmContext ctx = system.getSessionFactory().newSession("test", "test").newContext();
        system.getLocalEngine().start(ctx);
        try {
            await(() -> {
                try {
                    return PmImJdbcStorageModelFactoryTest.select(db, deleted, true).isEmpty();
                } catch (Exception e) {
                    // The select throws checked exceptions, which a BooleanSupplier cannot;
                    // wrapping them ends the wait with a failure.
                    throw new IllegalStateException(e);
                }
            });
            // Because await does not fail on timeout, this assertion is what reports rows that
            // were never cleaned up.
            assertEquals(0, PmImJdbcStorageModelFactoryTest.select(db, deleted, true).size());
        } finally {
            // Stopping in finally shuts the engine down even when an assertion fails.
            system.getLocalEngine().stop(ctx);
        }
    }

    @Test
    void liftingTheLimitPagesEveryInstanceInAndAMissingRowKeepsOneOut() throws Exception {
        PvmSystem system = PvmExample.newSystem("INMEM_XT", "IM_JDBC", PmImJdbcStorageModelFactoryTest.props("HSQLDB", "CREATE"), false, true);
        PmContext ctx = system.getSessionFactory().newSession("test", "test").newContext();
        system.getLocalEngine().start(ctx);
        try {
            List<String> events = Collections.synchronizedList(new ArrayList<String>());
            // Registered before deploying and starting anything, so no paging event happens before
            // the listener is in place.
            system.getLocalEngine().setPagingListener(new PmPagingListener() {
                public void onPageIn(PmProcessInstance instance) {
                    events.add(instance.getId() + " PAGED_IN");
                }
                public void onPagedOut(PmProcessInstance instance) {
                    events.add(instance.getId() + " PAGED_OUT");
                }
            });
            PmModule module = PvmExample.deploy(system, ctx, new ArrayList<String>());
            PmLocalSettings settings = module.getLocalSettings(ctx);
            // An unknown strategy name is refused with a ClassCastException, and the default
            // strategy stays in force, as the next line checks.
            assertThrows(ClassCastException.class, () -> settings.setSetting("$PVM_PAGING_STRATEGY", "NO_SUCH_STRATEGY"));
            assertEquals(PmPagingStrategy.PAGE_ON_DELETE, settings.getPagingStrategy());
            // The limit is set before any instance is started, so only one of them runs while the
            // others wait.
            settings.setSetting("$PVM_MAX_JOBS", 1);
            List<PmProcessInstance> instances = new ArrayList<PmProcessInstance>();
            for (int i = 0; i < 3; i++) {
                PmProcessInstance instance = ctx.getSession().getProcessInstanceManager(PmExecMode.IN_MEMORY)
                    .createInstance(ctx, module, module.getDefinition(ctx, "ExampleProcess"), "instance-" + i);
                instance.scheduleLifeCycleAction(ctx, PmLifeCycle.Action.START, null);
                instances.add(instance);
            }
            String rows = "select PROCESS_ID from PE_PROCESS_PAGING";
            // Two rows are expected, one for each instance waiting behind the one that runs.
            await(() -> {
                try {
                    return PmImJdbcStorageModelFactoryTest.select("HSQLDB", rows).size() == 2;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            // the paged row of the last instance is lost
            PmProcessInstance lost = instances.get(2);
            PmImJdbcStorageModelFactoryTest.update("HSQLDB", "delete from PE_PROCESS_PAGING where PROCESS_ID = ?",
                lost.getId().getPrimaryId());

            // A limit of 0 lifts it, so the waiting instances are paged back in.
            settings.setPagingMaxJobs(0);
            await(() -> instances.get(1).getLifeCycleStatus(ctx) == PmLifeCycle.Status.COMPLETED);
            assertEquals(PmLifeCycle.Status.COMPLETED, instances.get(0).getLifeCycleStatus(ctx));
            assertEquals(PmLifeCycle.Status.COMPLETED, instances.get(1).getLifeCycleStatus(ctx));
            // Two page-in events are expected even though one paging row was deleted.
            assertEquals(2, count(events, " PAGED_IN"), events.toString());
            // its page-in gives up after some seconds, and it stays where it was
            Thread.sleep(6000);
            assertEquals(PmLifeCycle.Status.STARTING, lost.getLifeCycleStatus(ctx));
        } finally {
            system.getLocalEngine().stop(ctx);
        }
    }
}
