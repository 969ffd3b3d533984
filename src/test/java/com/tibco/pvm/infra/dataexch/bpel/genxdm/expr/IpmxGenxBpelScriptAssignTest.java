/*
 * Runs BPEL assigns whose source or target is a JavaScript expression over process variables.
 * boot() deploys the example module, creates one instance and its data envs, then defines three
 * attributes: the DOM document "cart" as a Serializable value, and the integers factor 10 and
 * total 0. All three tests share that instance. The two tests that write total each assert an
 * absolute value computed from factor and cart only, so their order does not matter. Evaluation
 * goes through InstanceScope from IpmxGenxBpelAssignExprTest, and assign() builds the usual spec
 * pair with total as the target.
 */
package com.tibco.pvm.infra.dataexch.bpel.genxdm.expr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.expr.core.datatype.JavaDataTypes;
import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.dataexch.bpel.PmxBpelDataEnvManager;
import com.tibco.pvm.dataexch.bpel.expr.PmxBpelExprFactoryManager;
import com.tibco.pvm.dataexch.bpel.expr.assign.PmxBpelAssignExprRep;
import com.tibco.pvm.dataexch.bpel.expr.assign.PmxBpelAssignSpecs;
import com.tibco.pvm.dataexch.xml.util.exceptions.PmxException;
import com.tibco.pvm.infra.dataexch.bpel.genxdm.IpmxGenxBpelAssignExprTest.InstanceScope;
import com.tibco.pvm.system.PvmSystem;
import com.tibco.pvm.system.PvmSystemDescriptor;
import com.tibco.pvm.system.PvmSystemForge;
import com.tibco.pvm.util.config.model.PmConfigModelManager;

import example.PvmExample;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

/**
 * A BPEL assign whose "from" is a JavaScript expression over process variables, in a system booted
 * with the BPEL_GENXDM data model: the script manager "N2" is found through ServiceLoader and its
 * script reads a Java-typed variable and an XML variable as a DOM element.
 */
class IpmxGenxBpelScriptAssignTest {

    /**
     * The language URI that marks an expression spec as JavaScript.
     */
    static final String JS = "urn:tibco:wsbpel:2.0:sublang:javascript";

    static PvmSystem system;
    static PmContext ctx;
    static PmProcessInstance instance;

    @BeforeAll
    static void boot() throws Exception {
        system = PvmSystemForge.newSystem(new PvmSystemDescriptor.Builder(
                PmConfigModelManager.getStorageModelFactory("INMEM").newStorageModel())
            .enableRuntimeModel(PmConfigModelManager.getRuntimeModelFactory("INMEM").newRuntimeModel())
            .enableDataModel(PmConfigModelManager.getDataModelFactory("BPEL_GENXDM").newDataModel())
            .build());
        ctx = system.getSessionFactory().newSession("test", "test").newContext();
        system.getLocalEngine().start(ctx);
        ctx.getGroup().acquireLock(ctx);
        PmModule module = PvmExample.defineModule(system, ctx);
        ctx.getSession().getDeploymentManager().deployModule(ctx, module, true);
        ctx.getGroup().releaseLock(ctx);
        // The instance is created only after the module is deployed and the lock released; its
        // data envs and attributes follow.
        instance = ctx.getSession().getProcessInstanceManager(PmExecMode.IN_MEMORY)
            .createInstance(ctx, module, module.getDefinition(ctx, "ExampleProcess"), "carts");

        PmxBpelDataEnvManager.newModuleDataEnv(ctx, module, null, null, false);
        // Unlike the other BPEL test, no cache is passed and no schema is registered, because the
        // variables here are Java-typed.
        PmxBpelDataEnvManager.newProcessDataEnv(ctx, "urn:example:ExampleProcess", instance, null);
        // Parsed with namespaces on; the Document is stored with a Java type, not an XML data
        // type, so the script receives DOM objects.
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        instance.defineAttribute(ctx, "cart", JavaDataTypes.SERIALIZABLE, f.newDocumentBuilder().parse(new InputSource(
            new StringReader("<cart><item qty='2'>pen</item><item qty='3'>ink</item></cart>"))), null);
        instance.defineAttribute(ctx, "factor", JavaDataTypes.INTEGER, 10, null);
        instance.defineAttribute(ctx, "total", JavaDataTypes.INTEGER, 0, null);
    }

    @AfterAll
    static void stop() {
        system.getLocalEngine().stop(ctx);
    }

    /**
     * The target is the whole variable total, with no part and no query; the script is the source.
     */
    static PmxBpelAssignExprRep assign(String script) {
        return new PmxBpelAssignExprRep(PmxBpelAssignSpecs.createVariableSpec("total", null, null, null),
            PmxBpelAssignSpecs.createExpressionSpec(script, JS));
    }

    @Test
    void aScriptOverProcessVariablesIsAssigned() {
        InstanceScope scope = new InstanceScope(ctx, instance);
        // The quantities add up to 2 + 3 = 5, and 5 * factor 10 = 50. The first child's text "pen"
        // adds 3, giving 53. That total shows the script sees the cart element rather than the
        // document, whose first child would give "penink" and 56.
        Object result = PmxBpelExprFactoryManager.newExpression(ctx, instance, assign(
            "var items = cart.getElementsByTagName('item'), sum = 0;"
                + " for (var i = 0; i < items.getLength(); i++) sum += Number(items.item(i).getAttribute('qty'));"
                + " sum * factor + cart.getFirstChild().getTextContent().length")).eval(scope);
        assertEquals(53, result);
        // The assign both returns the value and writes it into total.
        assertEquals(53, instance.getAttributeValue(ctx, "total"));
    }

    @Test
    void aScriptTargetSetsAProcessVariable() {
        // Here the target itself is a script that sets total. The expected 40 (factor 10 * 4)
        // shows that total comes from the script, not from the literal.
        PmxBpelAssignExprRep rep = new PmxBpelAssignExprRep(PmxBpelAssignSpecs.createExpressionSpec("total = factor * 4", JS),
            PmxBpelAssignSpecs.createLiteralSpec("unused"));
        PmxBpelExprFactoryManager.newExpression(ctx, instance, rep).eval(new InstanceScope(ctx, instance));
        assertEquals(40, instance.getAttributeValue(ctx, "total"));
    }

    @Test
    void aScriptThatDoesNotParseIsRefusedWhenTheAssignIsMade() {
        // The failure is raised by newExpression, before any scope exists; the parse error arrives
        // as the cause, an IllegalArgumentException with a fixed message prefix.
        PmxException e = assertThrows(PmxException.class,
            () -> PmxBpelExprFactoryManager.newExpression(ctx, instance, assign("factor * (2 +")));
        assertEquals(106018, e.getErrorCode());
        assertTrue(e.getCause() instanceof IllegalArgumentException, String.valueOf(e.getCause()));
        assertTrue(e.getCause().getMessage().startsWith("JavaScript expression does not parse"), e.getCause().getMessage());
    }
}
