/*
 * Runs the example directly on the class path, without OSGi. It checks whole runs of several
 * instances, both storage models on the BPEL data model, rejection of unknown model names, and the
 * deployment rules around the group lock.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.system.PvmSystem;
import com.tibco.pvm.system.manager.PmDeploymentManager;
import com.tibco.pvm.util.config.model.PmConfigModelManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class PvmExampleTest {

    /**
     * Only the first three lines are checked for COMPLETED, and across the three instances at
     * least 9 WU_ENTER events must be recorded.
     */
    @Test
    void instancesRunToCompletion() throws Exception {
        List<String> events = Collections.synchronizedList(new ArrayList<String>());
        List<String> lines = PvmExample.run(3, events);
        for (String line : lines.subList(0, 3)) {
            assertTrue(line.endsWith(" COMPLETED"), line);
        }
        assertTrue(events.stream().filter(e -> e.endsWith(" WU_ENTER")).count() >= 9, events.toString());
    }

    @Test
    void eachInstanceReceivesItsMessageOnTheBpelDataModel() throws Exception {
        // The same run on INMEM and IM_JDBC storage: line i must end with COMPLETED followed by
        // the message whose item is instance-i, and each storage run must record exactly three
        // EXTERNAL events.
        for (String storage : new String[] {"INMEM", "IM_JDBC"}) {
            List<String> events = Collections.synchronizedList(new ArrayList<String>());
            List<String> lines = PvmExample.run(3, PvmExample.newSystem("INMEM", storage, null, false, false, false, true), events);
            for (int i = 0; i < 3; i++) {
                assertTrue(lines.get(i).endsWith(" COMPLETED <order xmlns='urn:example:order'><item>instance-" + i
                    + "</item></order>"), storage + ": " + lines);
            }
            assertEquals(3, events.stream().filter(e -> e.endsWith(" EXTERNAL")).count(), storage + ": " + events);
        }
    }

    @Test
    void unknownModelNameIsRejected() {
        // Only the storage error is required to name the model; the runtime lookup just has to
        // throw.
        RuntimeException storage = assertThrows(RuntimeException.class,
            () -> PmConfigModelManager.getStorageModelFactory("NO_SUCH_MODEL"));
        assertTrue(storage.getMessage().contains("NO_SUCH_MODEL"));
        assertThrows(RuntimeException.class, () -> PmConfigModelManager.getRuntimeModelFactory("NO_SUCH_MODEL"));
    }

    @Test
    void deploymentNeedsTheLockAndRejectsASecondDeploy() {
        PvmSystem system = PvmExample.newSystem("INMEM");
        PmContext ctx = system.getSessionFactory().newSession("test", "test").newContext();
        system.getLocalEngine().start(ctx);
        try {
            PmDeploymentManager deployment = ctx.getSession().getDeploymentManager();
            // While the group lock is held, a first deploy succeeds and a second deploy of the
            // same module throws IllegalArgumentException. After release, deploying throws
            // IllegalStateException, and exactly one module stays deployed.
            ctx.getGroup().acquireLock(ctx);
            PmModule module = PvmExample.defineModule(system, ctx);
            deployment.deployModule(ctx, module, true);
            assertThrows(IllegalArgumentException.class, () -> deployment.deployModule(ctx, module, true));
            ctx.getGroup().releaseLock(ctx);
            assertThrows(IllegalStateException.class, () -> deployment.deployModule(ctx, module, true));
            assertEquals(1, deployment.getDeployedModules(ctx, true).size());
        } finally {
            // In finally so the engine stops even when an assertion fails.
            system.getLocalEngine().stop(ctx);
        }
    }
}
