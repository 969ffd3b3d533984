/*
 * Checks that XPath 2.0 expressions, XPath 1.0-mode expressions and XSLT stylesheets built for a
 * process instance are compiled against the prefixes and functions registered on its data envs,
 * and evaluated over the instance's attributes. boot runs once before all tests. It starts a
 * system, deploys the example module under the group lock and creates one instance. It then
 * registers the module and process data envs, a namespace-context attribute binding o and bw, and
 * the cart and factor attributes. Each test builds an expression for that instance and evaluates
 * it against the one shared InstanceScope. Tests share state: registeredPrefixesReachTheExpression
 * leaves its bk prefix and shelf attribute on the instance.
 */
package com.tibco.pvm.infra.dataexch.xml.genxdm.expr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.expr.core.datatype.JavaDataTypes;
import com.tibco.expr.core.typed.TypedValue;
import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.dataexch.xml.PmxCustomXpathFunctions;
import com.tibco.pvm.dataexch.xml.PmxDataEnv;
import com.tibco.pvm.dataexch.xml.PmxDataEnvManager;
import com.tibco.pvm.dataexch.xml.PmxDataMessageTypes;
import com.tibco.pvm.dataexch.xml.PmxTypedScopeManager;
import com.tibco.pvm.dataexch.xml.expr.PmxXPathExpr;
import com.tibco.pvm.dataexch.xml.expr.PmxXPathExprFactoryManager;
import com.tibco.pvm.dataexch.xml.util.PmxNamespaceContext;
import com.tibco.pvm.dataexch.xml.util.exceptions.PmxException;
import com.tibco.pvm.infra.api.util.IpmObjectExt;
import com.tibco.pvm.infra.dataexch.bpel.genxdm.IpmxGenxBpelAssignExprTest;
import com.tibco.pvm.infra.dataexch.xml.genxdm.expr.functions.PECustomFunctionGroup;
import com.tibco.pvm.system.PvmSystem;
import com.tibco.pvm.system.PvmSystemDescriptor;
import com.tibco.pvm.system.PvmSystemForge;
import com.tibco.pvm.util.config.model.PmConfigModelManager;

import example.PvmExample;

import java.io.StringReader;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.datatype.Duration;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.genxdm.processor.xpath.v20.fnop.FunctionGroup;
import org.genxdm.xpath.v20.expressions.Expr;
import org.genxdm.xpath.v20.functions.FunctionSign;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * XPath 2.0, XPath 1.0 mode and XSLT of the GENXDM data model over the variables of a process
 * instance: a system booted with GENXDM, the module's and process's data envs registered through
 * PmxDataEnvManager, the instance's attributes as the expressions' scope.
 */
class IpmxGenxXPathExprTest {

    static final String ORDERS = "urn:example:orders";
    /**
     * The namespace that a PECustomFunctionGroup built with null reports; the bw prefix in boot,
     * the XSLT's bw declaration and NoFunctions all use it.
     */
    static final String CUSTOM = new PECustomFunctionGroup(null).getNamespaceURI();

    /**
     * Set once in boot and read by every test; none is reset between tests.
     */
    static PvmSystem system;
    static PmContext ctx;
    static PmProcessInstance instance;
    static InstanceScope scope;

    @BeforeAll
    static void boot() throws Exception {
        // The storage and runtime models come from the INMEM factories and the data model from the
        // GENXDM one, so the expressions built below are GENXDM ones.
        system = PvmSystemForge.newSystem(new PvmSystemDescriptor.Builder(
                PmConfigModelManager.getStorageModelFactory("INMEM").newStorageModel())
            .enableRuntimeModel(PmConfigModelManager.getRuntimeModelFactory("INMEM").newRuntimeModel())
            .enableDataModel(PmConfigModelManager.getDataModelFactory("GENXDM").newDataModel())
            .build());
        ctx = system.getSessionFactory().newSession("test", "test").newContext();
        system.getLocalEngine().start(ctx);
        // The module is defined and deployed only while this context holds the group lock, which
        // is released before the instance is created.
        ctx.getGroup().acquireLock(ctx);
        PmModule module = PvmExample.defineModule(system, ctx);
        ctx.getSession().getDeploymentManager().deployModule(ctx, module, true);
        ctx.getGroup().releaseLock(ctx);
        instance = ctx.getSession().getProcessInstanceManager(PmExecMode.IN_MEMORY)
            .createInstance(ctx, module, module.getDefinition(ctx, "ExampleProcess"), "carts");

        // the host's part: the data envs, the custom functions, prefixes and the process variables
        PmxDataEnv moduleEnv = PmxDataEnvManager.newModuleDataEnv(ctx, module, null, null, false);
        // Every lookup in NoFunctions returns null, so it resolves no name in the custom
        // namespace; that is why bw:getOrderTotal fails to compile in anUnknownFunctionIsRefused.
        moduleEnv.registerSharedXPathFunctions(new NoFunctions());
        PmxDataEnvManager.newProcessDataEnv(ctx, "urn:example:ExampleProcess", instance, null);
        ((IpmObjectExt) instance).defineSysAttribute(ctx, PmxDataEnv.NS_CONTEXT_ATTR, JavaDataTypes.SERIALIZABLE,
            new Prefixes(new HashMap<String, String>(Map.of("o", ORDERS, "bw", CUSTOM))), null);
        // The cart holds two items with qty 2 and 3 and factor is 10; later tests derive their
        // expected values from these, e.g. (2 + 3) * 10 = 50.
        instance.defineAttribute(ctx, "cart", JavaDataTypes.SERIALIZABLE, parse(
            "<o:cart xmlns:o='" + ORDERS + "'><o:item qty='2'>pen</o:item><o:item qty='3'>ink</o:item></o:cart>"), null);
        instance.defineAttribute(ctx, "factor", JavaDataTypes.INTEGER, 10, null);
        scope = new InstanceScope(instance);
        // From here on any scope the manager makes for a context and work unit is an
        // InstanceScope, so custom function calls get the answers defined below.
        PmxTypedScopeManager.setPmxTypedScopeFactory((context, workUnit) -> new InstanceScope(workUnit));
    }

    @AfterAll
    static void stop() {
        // Clears the factory installed in boot before the engine stops.
        PmxTypedScopeManager.setPmxTypedScopeFactory(null);
        system.getLocalEngine().stop(ctx);
    }

    static Document parse(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Without namespace awareness the DOM would carry no namespace URIs, so o:cart and
        // bk:shelf would match nothing and getLocalName would return null.
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    @Test
    void xpath20OverProcessVariablesWithPrefixes() {
        // The sum over the qty attributes is 2 + 3 = 5, and 5 * 10 = 50. The result is compared
        // through Number because the test relies only on it being numeric.
        PmxXPathExpr<TypedValue> expr = PmxXPathExprFactoryManager.newExpression(ctx, instance,
            "sum($cart/o:cart/o:item/@qty) * $factor", false);
        assertEquals(50L, ((Number) expr.eval(scope)).longValue());
        // Only the two variables the text names are reported, in whatever order; the set
        // comparison ignores order.
        assertEquals(Set.of("cart", "factor"), Set.copyOf(expr.getResolvedVariables()));
    }

    @Test
    void aDurationResultIsConvertedToJava() {
        // The XPath duration comes back as a javax.xml.datatype.Duration; PT1H measured from the
        // epoch date is 3600000 ms.
        Object duration = PmxXPathExprFactoryManager.newExpression(ctx, instance, "xs:dayTimeDuration('PT1H')", false).eval(scope);
        assertEquals(3600000L, ((Duration) duration).getTimeInMillis(new Date(0)));
    }

    @Test
    void xpath10ModeTakesTheFirstOfASequence() {
        String text = "$cart/o:cart/o:item/@qty + $factor";
        // Built directly with both extra flags set. The qty sequence is cut to its first item, so
        // the result is 2 + 10 = 12.0.
        IpmxGenxXPathExprImpl<TypedValue> legacy = new IpmxGenxXPathExprImpl<TypedValue>(ctx, instance, text, false, true, true);
        assertEquals(12.0, ((Number) legacy.eval(scope)).doubleValue());
        // the same text in XPath 2.0 adds a sequence of two numbers, a type error
        PmxException e = assertThrows(PmxException.class,
            () -> PmxXPathExprFactoryManager.newExpression(ctx, instance, text, false).eval(scope));
        assertEquals(106017, e.getErrorCode());
    }

    @Test
    void customFunctionsAskTheScope() {
        // Each bw call is answered by the scope below. getModuleProperty('region') gives emea,
        // 'shipped' is completed, isConstraintViolated is always false and restartedFromCheckpoint
        // always true. The completion time is the epoch millis of 2024-06-01T12:00:00Z, whose year
        // is 2024. concat joins them with spaces.
        Object result = PmxXPathExprFactoryManager.newExpression(ctx, instance,
            "concat(bw:getModuleProperty('region'), ' ', bw:isMilestoneCompleted('shipped'), ' ',"
                + " bw:isConstraintViolated('limit'), ' ', bw:restartedFromCheckpoint(), ' ',"
                + " year-from-dateTime(bw:getMilestoneCompetionTime('shipped')))", false).eval(scope);
        assertEquals("emea true false true 2024", result);
    }

    @Test
    void xsltTakesItsParametersFromTheScope() {
        // cart and factor are declared as xsl:param with no value; eval fills them from the
        // scope's attributes of the same names. That gives count 2 for the items attribute and sum
        // 5 * 10 = 50 as the text.
        String xslt = "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'"
            + " xmlns:o='" + ORDERS + "'>"
            + "<xsl:param name='cart'/><xsl:param name='factor'/>"
            + "<xsl:template match='/'><total items='{count($cart//o:item)}'>"
            + "<xsl:value-of select='sum($cart//o:item/@qty) * $factor'/></total></xsl:template>"
            + "</xsl:stylesheet>";
        Object result = new IpmxGenxXsltExprImpl<TypedValue>(ctx, instance, xslt, false).eval(scope);
        // The transform's output is a DOM Document whose root is the total element written by the
        // template.
        Document doc = (Document) result;
        assertEquals("total", doc.getDocumentElement().getLocalName());
        assertEquals("2", doc.getDocumentElement().getAttribute("items"));
        assertEquals("50", doc.getDocumentElement().getTextContent());
    }

    @Test
    void xsltCallsTheProjectFunctions() {
        // The stylesheet binds bw to the same custom namespace, so the XSLT resolves
        // getModuleProperty as the XPath tests do and gets emea.
        String xslt = "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'"
            + " xmlns:bw='" + CUSTOM + "'>"
            + "<xsl:template match='/'><region><xsl:value-of select=\"bw:getModuleProperty('region')\"/></region>"
            + "</xsl:template></xsl:stylesheet>";
        Object result = new IpmxGenxXsltExprImpl<TypedValue>(ctx, instance, xslt, false).eval(scope);
        assertEquals("emea", ((Document) result).getDocumentElement().getTextContent());
    }

    @Test
    void registeredPrefixesReachTheExpression() throws Exception {
        // The prefix is registered after boot, straight on the instance's data env. The shelf
        // document uses a default namespace with no prefix, so bk:shelf matches by URI alone. Two
        // book elements give the count 2.
        PmxDataEnvManager.getDataEnv(ctx, instance).registerPrefixes(Map.of("bk", "urn:example:books"));
        instance.defineAttribute(ctx, "shelf", JavaDataTypes.SERIALIZABLE,
            parse("<shelf xmlns='urn:example:books'><book/><book/></shelf>"), null);
        Object count = PmxXPathExprFactoryManager.newExpression(ctx, instance, "count($shelf/bk:shelf/bk:book)", false).eval(scope);
        assertEquals(2L, ((Number) count).longValue());
    }

    @Test
    void anExpressionThatDoesNotParseIsRefused() {
        PmxException e = assertThrows(PmxException.class,
            () -> PmxXPathExprFactoryManager.newExpression(ctx, instance, "$cart/o:cart/o:item[", false));
        assertEquals(106018, e.getErrorCode());
        assertEquals(106004, ((PmxException) e.getCause()).getErrorCode());
    }

    @Test
    void anUnknownFunctionIsRefused() {
        PmxException e = assertThrows(PmxException.class,
            () -> PmxXPathExprFactoryManager.newExpression(ctx, instance, "bw:getOrderTotal($cart)", false));
        assertEquals(106018, e.getErrorCode());
        assertTrue(e.getCause().getCause().getMessage().contains("getOrderTotal"), e.getCause().getCause().getMessage());
    }

    /** The process instance's attributes as a typed scope; the custom functions' answers are the host's. */
    static class InstanceScope extends IpmxGenxBpelAssignExprTest.InstanceScope implements PmxCustomXpathFunctions {
        /**
         * Reads attributes through the BPEL test's scope with the shared ctx; wu is the work unit
         * it is built for, the instance in boot.
         */
        InstanceScope(PmWorkUnit wu) {
            super(ctx, wu);
        }

        public String getProperty(String predicate, String key) {
            // Only the MODULE predicate with key region has a value; every other pair gives null.
            return PropertyType.MODULE.name().equals(predicate) && key.equals("region") ? "emea" : null;
        }

        public PmxDataMessageTypes getOutputType() {
            return null;
        }

        public boolean isMilestoneCompleted(String milestone) {
            // Only the milestone named shipped counts as completed.
            return milestone.equals("shipped");
        }

        public long getMilestoneCompetionTime(String milestone) {
            // The same instant whatever milestone is asked for.
            return Instant.parse("2024-06-01T12:00:00Z").toEpochMilli();
        }

        public boolean isConstraintViolated(String constraint) {
            // Constant answers, so the custom-functions test can predict false and true.
            return false;
        }

        public boolean restartedFromCheckpoint() {
            return true;
        }
    }

    /** The host's own functions in the custom namespace: none here. */
    static class NoFunctions implements FunctionGroup {
        /**
         * Must equal CUSTOM so these functions share the bw namespace with the custom function
         * group.
         */
        public String getNamespaceURI() {
            return CUSTOM;
        }

        public FunctionSign resolveFunctionSign(QName name, int arity) {
            return null;
        }

        public Expr resolveFunctionImpl(QName name, Expr[] args) {
            return null;
        }
    }

    /**
     * Stored in the instance's namespace-context attribute typed SERIALIZABLE, hence the
     * serialVersionUID; an unbound prefix maps to null.
     */
    static class Prefixes implements PmxNamespaceContext {
        private static final long serialVersionUID = 1L;
        /**
         * Boot passes a HashMap copy of an immutable Map.of.
         */
        final Map<String, String> map;

        Prefixes(Map<String, String> map) {
            this.map = map;
        }

        public String getNamespaceForPrefix(String prefix) {
            return map.get(prefix);
        }

        public String getPrefixForNamespace(String namespace) {
            // A reverse scan that takes the first prefix bound to the URI. With two prefixes for
            // one URI, HashMap iteration order decides which wins. Null when none is bound.
            return map.entrySet().stream().filter(e -> e.getValue().equals(namespace)).map(Map.Entry::getKey).findFirst().orElse(null);
        }
    }
}
