/*
 * Checks the XML data model GENXDM through the PvmExample helpers. Each test builds its own
 * system, starts its engine with start() and stops it in finally, so a failed assertion does not
 * leave the engine running. The first three tests work in memory on data envs, instance attributes
 * and the list serializer; the last two run the example itself and check its output lines against
 * order(2). order() gives the exact serialized text the example's order attribute has.
 */
package com.tibco.pvm.infra.dataexch.xml.genxdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmProcessDefinition;
import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.exceptions.PmModelException;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.config.im.db.PmImJdbcStorageModelFactoryTest;
import com.tibco.pvm.dataexch.xml.PmxDataEnv;
import com.tibco.pvm.dataexch.xml.PmxDataEnvManager;
import com.tibco.pvm.dataexch.xml.util.exceptions.PmxException;
import com.tibco.pvm.im.db.api.data.serializer.ImDbTransfer;
import com.tibco.pvm.infra.dataexch.xml.genxdm.api.PmxGenxDataEnv;
import com.tibco.pvm.infra.dataexch.xml.genxdm.serializers.persist.IpmDsxListSerializer;
import com.tibco.pvm.system.PvmSystem;

import example.PvmExample;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.Test;

/**
 * The XML data model GENXDM as the example uses it: data environments, and XML attributes of
 * instances kept in memory and on the database (an in-memory HSQLDB: the XML values go through the
 * same statements on every database).
 */
class IpmxGenxDataEnvTest {

    static final String NS = "urn:example:order";

    /**
     * The example's instances start with order(1) and end with order(2).
     */
    static String order(int count) {
        return "<order xmlns=\"" + NS + "\"><item>pen</item><count>" + count + "</count></order>";
    }

    /**
     * Opens a session, builds a context and starts the local engine; the caller must stop it.
     */
    static PmContext start(PvmSystem system) {
        PmContext ctx = system.getSessionFactory().newSession("test", "test").newContext();
        system.getLocalEngine().start(ctx);
        return ctx;
    }

    /**
     * A new in-memory instance of the example's ExampleProcess in the given deployed module.
     */
    static PmProcessInstance newInstance(PmContext ctx, PmModule module) {
        return ctx.getSession().getProcessInstanceManager(PmExecMode.IN_MEMORY)
            .createInstance(ctx, module, module.getDefinition(ctx, "ExampleProcess"), "instance");
    }

    @Test
    void theSystemAModuleAndAProcessHaveTheirDataEnvironments() {
        PvmSystem system = PvmExample.newSystem("INMEM", "INMEM", null, false, false, true);
        PmContext ctx = start(system);
        try {
            PmxDataEnv systemEnv = PmxDataEnvManager.getSystemDataEnv(ctx);
            // The system env is one object per system, so two lookups give the same instance.
            assertSame(systemEnv, PmxDataEnvManager.getSystemDataEnv(ctx));
            PmModule module = PvmExample.deploy(system, ctx, new ArrayList<String>());
            PmxDataEnv moduleEnv = PmxDataEnvManager.getModuleDataEnv(ctx, module);
            assertNotSame(systemEnv, moduleEnv);
            PmProcessInstance instance = newInstance(ctx, module);
            // Before any process env exists, an instance's env resolves to its module's env.
            assertSame(moduleEnv, PmxDataEnvManager.getDataEnv(ctx, instance));

            // a process environment on the module's schemas takes over the process's work units
            PmProcessDefinition definition = module.getDefinition(ctx, "ExampleProcess");
            // Built on the module env's cache; the non-null lookup of the order type below shows
            // the module's schemas reach the process env this way.
            PmxDataEnv processEnv = PmxDataEnvManager.newProcessDataEnv(ctx, "ExampleProcess", definition,
                ((PmxGenxDataEnv) moduleEnv).getCache());
            assertSame(processEnv, PmxDataEnvManager.getDataEnv(ctx, instance));
            assertNotNull(processEnv.getType(new QName(NS, "order"), true));

            // With the module env removed, making a process env fails with 106010, here with a
            // null cache passed.
            PmxDataEnvManager.removeDataEnv(ctx, module, false);
            PmxException noModuleEnv = assertThrows(PmxException.class,
                () -> PmxDataEnvManager.newProcessDataEnv(ctx, "ExampleProcess", definition, null));
            assertEquals(106010, noModuleEnv.getErrorCode());
        } finally {
            system.getLocalEngine().stop(ctx);
        }
    }

    @Test
    void anXmlAttributeIsKeptInMemoryAsAValidatedNode() {
        PvmSystem system = PvmExample.newSystem("INMEM", "INMEM", null, false, false, true);
        PmContext ctx = start(system);
        try {
            PmModule module = PvmExample.deploy(system, ctx, new ArrayList<String>());
            PmxDataEnv env = PmxDataEnvManager.getModuleDataEnv(ctx, module);
            PmProcessInstance instance = newInstance(ctx, module);
            // the definition's text, parsed once, is each instance's first value
            Object first = instance.getAttributeValue(ctx, "order");
            // isNode gives a non-null answer for the stored value, so the attribute holds a node
            // rather than the text it was defined with.
            assertNotNull(env.isNode(first));
            assertEquals(order(1), env.serializeNode(first, false));

            // A string is parsed and validated into a node, which serializes back to the same
            // text.
            instance.setAttributeValue(ctx, "order", order(7));
            assertEquals(order(7), env.serializeNode(instance.getAttributeValue(ctx, "order"), false));
            // a node is kept as it is
            instance.setAttributeValue(ctx, "order", first);
            assertSame(first, instance.getAttributeValue(ctx, "order"));

            // A count of "seven" breaks the schema's xs:int; the set is refused with 102103, and
            // the check below shows the attribute still holds its earlier node.
            PmModelException invalid = assertThrows(PmModelException.class,
                () -> instance.setAttributeValue(ctx, "order", order(7).replace(">7<", ">seven<")));
            assertEquals(102103, invalid.getErrorCode());
            assertSame(first, instance.getAttributeValue(ctx, "order"));
        } finally {
            system.getLocalEngine().stop(ctx);
        }
    }

    @Test
    void anEmptyListValueIsReadBackFromItsDatabaseFormEmpty() {
        PvmSystem system = PvmExample.newSystem("INMEM", "INMEM", null, false, false, true);
        PmContext ctx = start(system);
        try {
            PmProcessInstance instance = newInstance(ctx, PvmExample.deploy(system, ctx, new ArrayList<String>()));
            // Round-trips an empty list through the database form named "items"; reading it back
            // must give an empty list, not null.
            IpmDsxListSerializer<Object, Object> serializer = new IpmDsxListSerializer<Object, Object>();
            ImDbTransfer transfer = new ImDbTransfer("items", 0, null);
            serializer.serialize(ctx, instance, transfer, new ArrayList<Object>());
            assertEquals(Collections.emptyList(), serializer.deserialize(ctx, instance, transfer));
        } finally {
            system.getLocalEngine().stop(ctx);
        }
    }

    @Test
    void xmlAttributesAreKeptOnTheDatabase() throws Exception {
        List<String> events = Collections.synchronizedList(new ArrayList<String>());
        // each instance, checkpointed after its first task wrote a new order, is restored by a
        // second system on the database and ends with that order
        List<String> lines = PvmExample.runCheckpoints(2, "INMEM_XT",
            PmImJdbcStorageModelFactoryTest.props("HSQLDB", "CREATE"), true, events);
        // Of the four lines, only the last two (indexes 2 and 3, the restored instances) are
        // checked.
        assertEquals(4, lines.size(), lines.toString());
        for (String line : lines.subList(2, 4)) {
            assertTrue(line.endsWith(" COMPLETED " + order(2)), line);
        }

        // the stored module's order, read back through the data environment made again
        lines = PvmExample.run(1, PvmExample.newSystem("INMEM", "IM_JDBC",
            PmImJdbcStorageModelFactoryTest.props("HSQLDB", "NONE"), false, false, true), events);
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("stored module ExampleModule")), lines.toString());
        assertTrue(lines.stream().anyMatch(line -> line.endsWith(" COMPLETED " + order(2))), lines.toString());
    }

    @Test
    void theExampleRunsWithAnXmlOrder() throws Exception {
        List<String> events = Collections.synchronizedList(new ArrayList<String>());
        // Two instances in memory; each output line must end with a completed order(2).
        List<String> lines = PvmExample.run(2, PvmExample.newSystem("INMEM", "INMEM", null, false, false, true), events);
        for (String line : lines.subList(0, 2)) {
            assertTrue(line.endsWith(" COMPLETED " + order(2)), line);
        }
    }
}
