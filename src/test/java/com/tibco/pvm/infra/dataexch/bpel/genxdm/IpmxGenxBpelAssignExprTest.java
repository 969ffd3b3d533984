/*
 * Runs BPEL assigns and a correlation evaluation against a process instance, on an in-memory
 * engine booted with the BPEL_GENXDM data model. boot() runs once and leaves system, ctx, module,
 * moduleEnv and orderType in static fields: a deployed module whose data env knows the order
 * schema, the XML data type of the order element and a property registry. Each test makes its own
 * instance with newInstance(), runs one assign through assign(), and reads results back as text
 * through text(), so they compare against strings built by order(). stop() shuts the engine down
 * after the last test.
 */
package com.tibco.pvm.infra.dataexch.bpel.genxdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.expr.core.datatype.JavaDataTypes;
import com.tibco.expr.core.typed.TypedScope;
import com.tibco.expr.core.typed.TypedValue;
import com.tibco.expr.core.typed.TypedValueImpl;
import com.tibco.expr.core.util.type.TypeNameImpl;
import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.PmProcessDefinition;
import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.data.sys.PmXmlDataSystem;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.obj.PmObjectType;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.PmOpaqueAccessor;
import com.tibco.pvm.dataexch.bpel.PmxBpelDataEnv;
import com.tibco.pvm.dataexch.bpel.PmxBpelDataEnvManager;
import com.tibco.pvm.dataexch.bpel.correlation.PmxBpelCorrelationItem;
import com.tibco.pvm.dataexch.bpel.expr.PmxBpelExprFactoryManager;
import com.tibco.pvm.dataexch.bpel.expr.assign.PmxBpelAssignExprRep;
import com.tibco.pvm.dataexch.bpel.expr.assign.PmxBpelAssignSpec;
import com.tibco.pvm.dataexch.bpel.expr.assign.PmxBpelAssignSpecs;
import com.tibco.pvm.dataexch.bpel.property.PmxBpelPropertyAliasDefinition;
import com.tibco.pvm.dataexch.bpel.property.PmxBpelPropertyDefinition;
import com.tibco.pvm.dataexch.bpel.property.PmxBpelPropertyRegistry;
import com.tibco.pvm.dataexch.bpel.property.impl.PmxBpelPropertyAliasDefinitionImpl;
import com.tibco.pvm.dataexch.bpel.property.impl.PmxBpelPropertyDefinitionImpl;
import com.tibco.pvm.dataexch.xml.PmxDataEnv;
import com.tibco.pvm.dataexch.xml.message.PmxWSDLMessagePart;
import com.tibco.pvm.dataexch.xml.message.impl.PmxSimpleWSDLMessage;
import com.tibco.pvm.dataexch.xml.message.impl.PmxSimpleWSDLMessagePart;
import com.tibco.pvm.dataexch.xml.util.PmxNamespaceContext;
import com.tibco.pvm.dataexch.xml.util.PmxTypeDesignatorImpl;
import com.tibco.pvm.dataexch.xml.util.exceptions.PmxException;
import com.tibco.pvm.infra.api.util.IpmObjectExt;
import com.tibco.pvm.infra.dataexch.xml.genxdm.api.PmxGenxDataEnv;
import com.tibco.pvm.system.PvmSystem;
import com.tibco.pvm.system.PvmSystemDescriptor;
import com.tibco.pvm.system.PvmSystemForge;
import com.tibco.pvm.system.registry.specs.PmTypeSpecs;
import com.tibco.pvm.util.config.model.PmConfigModelManager;

import example.PvmExample;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * BPEL assign and correlation over the variables of a process instance, on a system booted with
 * the BPEL data model BPEL_GENXDM: the module's data env knows an order schema, the instance has
 * two order variables and a message variable "msg" with its part "body".
 */
public class IpmxGenxBpelAssignExprTest {

    /**
     * Target namespace of the schema and of every order document; Prefixes maps the prefix "o" to
     * it, and every query such as "o:count" depends on that.
     */
    static final String NS = "urn:example:order";
    /**
     * One global element order holding item as xs:string, then count as xs:int; the xs:int count
     * is why the literal "seven" fails validation in aResultThatFailsValidationIsRefused.
     */
    static final String XSD = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='" + NS
        + "' elementFormDefault='qualified'><xs:element name='order'><xs:complexType><xs:sequence>"
        + "<xs:element name='item' type='xs:string'/><xs:element name='count' type='xs:int'/>"
        + "</xs:sequence></xs:complexType></xs:element></xs:schema>";
    /**
     * Language URIs passed with query and expression specs: XPATH20 for queries and XPath
     * expressions, XSLT20 for the stylesheet in anXsltResultIsCopiedIntoAWholeVariable.
     */
    static final String XPATH20 = "urn:oasis:names:tc:wsbpel:2.0:sublang:xpath2.0";
    static final String XSLT20 = "urn:oasis:names:tc:wsbpel:2.0:sublang:xslt2.0";

    /**
     * ITEM names the property both in the Registry and in the correlation request; the alias is
     * bound to MESSAGE, and the correlation test builds its message with this same name so that
     * the alias matches.
     */
    static final QName ITEM = new QName("urn:example:props", "item");
    static final QName MESSAGE = new QName(NS, "OrderMessage");

    /**
     * Set once by boot() and shared by every test; tests only read them and make their own
     * instances, so no test changes what another one sees here.
     */
    static PvmSystem system;
    static PmContext ctx;
    static PmModule module;
    static PmxBpelDataEnv moduleEnv;
    static DataType orderType;

    /**
     * Expected values are compared with serializeNode output, so this text has to match that
     * output exactly (double quotes, default namespace). For example, order("pen", 1) gives <order
     * xmlns="urn:example:order"><item>pen</item><count>1</count></order>. count is an Object so
     * that callers can pass either a number or a string.
     */
    static String order(String item, Object count) {
        return "<order xmlns=\"" + NS + "\"><item>" + item + "</item><count>" + count + "</count></order>";
    }

    @BeforeAll
    static void boot() {
        // In-memory storage and runtime; the BPEL_GENXDM data model is what makes the BPEL data
        // env and the assign expressions below available.
        system = PvmSystemForge.newSystem(new PvmSystemDescriptor.Builder(
                PmConfigModelManager.getStorageModelFactory("INMEM").newStorageModel())
            .enableRuntimeModel(PmConfigModelManager.getRuntimeModelFactory("INMEM").newRuntimeModel())
            .enableDataModel(PmConfigModelManager.getDataModelFactory("BPEL_GENXDM").newDataModel())
            .build());
        ctx = system.getSessionFactory().newSession("test", "test").newContext();
        system.getLocalEngine().start(ctx);
        // The group lock is held while the module is built, finalized and deployed, and released
        // as the last step of boot.
        ctx.getGroup().acquireLock(ctx);
        // the example's module registers the object types; this test's module uses them
        PvmExample.defineModule(system, ctx);
        // objectType() looks in the "EXAMPLE" type system, which holds these types only after
        // defineModule above has run, so this call has to come after it.
        module = ctx.getSession().getModuleManager().createModule(ctx, objectType(PmObjectSpace.MODULE, "Module"), "BpelModule");
        module.createDefinition(ctx, objectType(PmObjectSpace.PROCESS, "Process"), "BpelProcess",
            objectType(PmObjectSpace.TASK, "Task"));
        // The module data env is made before module.finalize, so the schema, the data type and the
        // property registry can still be attached to the module.
        moduleEnv = PmxBpelDataEnvManager.newModuleDataEnv(ctx, module, null, null, false);
        moduleEnv.registerSchema(NS, new ByteArrayInputStream(XSD.getBytes(StandardCharsets.UTF_8)), "order.xsd");
        // Registers the order element (the last flag of the spec is true) as a data type of this
        // module; the lookup below asks for it as an element as well, and its result types the
        // instance attributes.
        system.getRegistryRoster().getDataTypeRegistry().registerType(ctx, module,
            PmTypeSpecs.newXmlDataTypeSpec(NS, "order", false, true), true);
        orderType = ((PmXmlDataSystem) ctx.getSession().getDataSystemCatalog().getTypeSystem("XML"))
            .getType(module, new TypeNameImpl<String>(NS, "order"), true);
        // the host's property registry goes with the module while it is still being built
        moduleEnv.setPropertyRegistryAccessor(new Registry(itemProperty()));
        // Finalize and deploy only after the env has its schema and registry; the lock is released
        // only after deployment.
        module.finalize(ctx);
        ctx.getSession().getDeploymentManager().deployModule(ctx, module, true);
        ctx.getGroup().releaseLock(ctx);
    }

    /**
     * Resolves an object type by space and name in the "EXAMPLE" type system; valid only after
     * PvmExample.defineModule has registered the types.
     */
    static PmObjectType objectType(PmObjectSpace space, String name) {
        return ctx.getSession().getObjectSystemCatalog().getTypeSystem("EXAMPLE")
            .getType(new TypeNameImpl<PmObjectSpace>(space, name));
    }

    /** A property "item" aliased to the item of the order in the part "body" of an order message. */
    static PmxBpelPropertyDefinition itemProperty() {
        // The property value is typed as xs:string (a type, not an element, so the flag is false),
        // which matches the text of the item element.
        PmxBpelPropertyDefinitionImpl property = new PmxBpelPropertyDefinitionImpl(ITEM,
            new PmxTypeDesignatorImpl(new QName("http://www.w3.org/2001/XMLSchema", "string"), false));
        PmxBpelPropertyAliasDefinitionImpl alias = new PmxBpelPropertyAliasDefinitionImpl(ITEM);
        // The alias applies to the part "body" of MESSAGE, and the query "o:item" is run on that
        // part and resolved through Prefixes; for the part order("cap", 9) it selects "cap".
        alias.setMessageAlias(MESSAGE, "body");
        alias.setQueryString("o:item");
        alias.setNamespaceContext(new Prefixes());
        // The link is set in both directions: the alias points to its property, and the property
        // lists this alias as its only one.
        alias.setPropertyDefinition(property);
        property.setAliases(Collections.<PmxBpelPropertyAliasDefinition>singletonList(alias));
        return property;
    }

    @AfterAll
    static void stop() {
        system.getLocalEngine().stop(ctx);
    }

    /** A new instance with the variables "order", "copy" and the message part "msg.body". */
    static PmProcessInstance newInstance() {
        // A fresh in-memory instance for each test, so that assigns made by one test never reach
        // another.
        PmProcessInstance instance = ctx.getSession().getProcessInstanceManager(PmExecMode.IN_MEMORY)
            .createInstance(ctx, module, module.getDefinition(ctx, "BpelProcess"), "assign");
        // The process data env is built on the module env's cache, which is how the order schema
        // registered in boot() becomes visible to this instance's expressions.
        PmxBpelDataEnvManager.newProcessDataEnv(ctx, "urn:example:BpelProcess", instance, ((PmxGenxDataEnv) moduleEnv).getCache());
        ((IpmObjectExt) instance).defineSysAttribute(ctx, PmxDataEnv.NS_CONTEXT_ATTR, JavaDataTypes.SERIALIZABLE,
            new Prefixes(), null);
        // Values are given as text; the data env test shows that such text is parsed into a
        // validated node. "msg.body" holds the part "body" of the message variable "msg", which is
        // how the spec ("msg", "body") reaches it.
        instance.defineAttribute(ctx, "order", orderType, order("pen", 1), null);
        instance.defineAttribute(ctx, "copy", orderType, order("ink", 5), null);
        instance.defineAttribute(ctx, "msg.body", orderType, order("cap", 9), null);
        return instance;
    }

    /**
     * Builds the assign from the to and from specs, then evaluates it in an InstanceScope, whose
     * setValue writes the target attribute; returns whatever eval returns.
     */
    static Object assign(PmProcessInstance instance, PmxBpelAssignSpec to, PmxBpelAssignSpec from) {
        return PmxBpelExprFactoryManager.newExpression(ctx, instance, new PmxBpelAssignExprRep(to, from))
            .eval(new InstanceScope(ctx, instance));
    }

    static String text(PmProcessInstance instance, String variable) {
        // Reads the attribute's node and serializes it back to text, so tests can compare it with
        // order().
        return moduleEnv.serializeNode(instance.getAttributeValue(ctx, variable), false);
    }

    @Test
    void aVariableIsCopiedIntoAWholeVariable() {
        PmProcessInstance instance = newInstance();
        // copy starts as ink/5 and receives the whole node of order (pen/1).
        assign(instance, PmxBpelAssignSpecs.createVariableSpec("copy", null, null, null),
            PmxBpelAssignSpecs.createVariableSpec("order", null, null, null));
        assertEquals(order("pen", 1), text(instance, "copy"));
    }

    @Test
    void aQueryOnAMessagePartIsCopiedIntoASelectedNodeThatIsValidatedAgain() {
        PmProcessInstance instance = newInstance();
        // The target query selects order's count and the source query selects the count of
        // msg.body (9), so order goes from pen/1 to pen/9.
        assign(instance, PmxBpelAssignSpecs.createVariableSpec("order", null, "o:count", XPATH20),
            PmxBpelAssignSpecs.createVariableSpec("msg", "body", "o:count", XPATH20));
        assertEquals(order("pen", 9), text(instance, "order"));
    }

    @Test
    void aLiteralIsCopiedIntoAWholeVariable() {
        PmProcessInstance instance = newInstance();
        assign(instance, PmxBpelAssignSpecs.createVariableSpec("copy", null, null, null),
            PmxBpelAssignSpecs.createLiteralSpec(order("cup", 3)));
        assertEquals(order("cup", 3), text(instance, "copy"));
    }

    @Test
    void anXsltResultIsCopiedIntoAWholeVariable() {
        PmProcessInstance instance = newInstance();
        // The stylesheet receives the variable order as the parameter $order; its count is 1, so
        // the output is box with count 1 * 2 = 2. exclude-result-prefixes keeps the prefix o out
        // of the result, so its text equals order("box", 2).
        String xslt = "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform' xmlns:o='" + NS
            + "' exclude-result-prefixes='o'><xsl:param name='order'/><xsl:template match='/'><order xmlns='" + NS
            + "'><item>box</item><count><xsl:value-of select='$order/o:count * 2'/></count></order></xsl:template></xsl:stylesheet>";
        assign(instance, PmxBpelAssignSpecs.createVariableSpec("copy", null, null, null),
            PmxBpelAssignSpecs.createExpressionSpec(xslt, XSLT20));
        assertEquals(order("box", 2), text(instance, "copy"));
    }

    @Test
    void anAtomicResultIsConvertedIntoAJavaVariable() {
        PmProcessInstance instance = newInstance();
        // Java-typed targets start as null; the XPath results have to be converted to Java values
        // to fit them.
        instance.defineAttribute(ctx, "text", JavaDataTypes.STRING, null, null);
        instance.defineAttribute(ctx, "number", JavaDataTypes.INTEGER, null, null);
        // item "pen" joined with "-B" gives "pen-B"; count 1 cast to xs:int and multiplied by 3
        // gives 3.
        assign(instance, PmxBpelAssignSpecs.createVariableSpec("text", null, null, null),
            PmxBpelAssignSpecs.createExpressionSpec("concat($order/o:item, '-B')", XPATH20));
        assign(instance, PmxBpelAssignSpecs.createVariableSpec("number", null, null, null),
            PmxBpelAssignSpecs.createExpressionSpec("xs:int($order/o:count) * 3", XPATH20));
        assertEquals("pen-B", instance.getAttributeValue(ctx, "text"));
        // Compared through Number.intValue, so the test does not depend on which numeric class the
        // converted value has.
        assertEquals(3, ((Number) instance.getAttributeValue(ctx, "number")).intValue());
    }

    @Test
    void aResultThatFailsValidationIsRefused() {
        PmProcessInstance instance = newInstance();
        // The literal "seven" is written into count, which the schema declares as xs:int. The
        // outer exception has code 106017 and wraps one with code 106001, the same code that
        // IpmxGenxSchemaTest expects when validation fails.
        PmxException e = assertThrows(PmxException.class, () -> assign(instance,
            PmxBpelAssignSpecs.createVariableSpec("order", null, "o:count", XPATH20),
            PmxBpelAssignSpecs.createLiteralSpec("seven")));
        assertEquals(106017, e.getErrorCode());
        assertEquals(106001, ((PmxException) e.getCause()).getErrorCode());
    }

    @Test
    void correlationsAreEvaluatedFromMessagePartsThroughPropertyAliases() {
        PmProcessInstance instance = newInstance();
        PmProcessDefinition definition = module.getDefinition(ctx, "BpelProcess");
        // The part carries msg.body's node (cap/9), typed as the order element, under the name
        // "body" that the alias expects.
        PmxWSDLMessagePart body = new PmxSimpleWSDLMessagePart(ctx, instance,
            new PmxTypeDesignatorImpl(new QName(NS, "order"), true), "body", instance.getAttributeValue(ctx, "msg.body"), null);
        // ITEM is defined only in the Registry set on moduleEnv in boot(); its alias selects
        // o:item from the part, so one item named ITEM with the value "cap" comes back.
        List<PmxBpelCorrelationItem> set = (List<PmxBpelCorrelationItem>) (Object) moduleEnv
            .getCorrelationEvaluator(definition, Collections.singletonList(ITEM))
            .evaluateCorrelations(new PmxSimpleWSDLMessage(MESSAGE, Collections.singletonList(body)));
        assertEquals(1, set.size());
        assertEquals(ITEM, set.get(0).getName());
        assertEquals("cap", String.valueOf(set.get(0).getValue()));
    }

    /** The instance's attributes as the assign's scope. */
    public static class InstanceScope implements TypedScope {
        final PmContext ctx;
        final PmWorkUnit wu;

        public InstanceScope(PmContext ctx, PmWorkUnit wu) {
            this.ctx = ctx;
            this.wu = wu;
        }

        public TypedValue getValue(String name) {
            // Undefined names give null rather than an error; for a defined name, the attribute's
            // declared data type is paired with its current value.
            return hasVariable(name) ? new TypedValueImpl(getDataType(name), wu.getAttributeValue(ctx, name)) : null;
        }

        public void setValue(String name, TypedValue value) {
            // Only the raw value is written, so the attribute keeps its own declared type whatever
            // type the TypedValue carries.
            wu.setAttributeValue(ctx, name, value.getValue());
        }

        public boolean hasVariable(String name) {
            return wu.isAttributeDefined(ctx, name);
        }

        public DataType getDataType(String name) {
            // The type comes from the attribute definition, not from the current value, so it is
            // known even when the value is null.
            return hasVariable(name) ? wu.getAttribute(ctx, name).getDataType() : null;
        }
    }

    /** The host's property registry, handed to the data env through an accessor. */
    static class Registry implements PmOpaqueAccessor<PmxBpelPropertyRegistry>, PmxBpelPropertyRegistry {
        private static final long serialVersionUID = 1L;
        final PmxBpelPropertyDefinition property;

        Registry(PmxBpelPropertyDefinition property) {
            this.property = property;
        }

        public PmxBpelPropertyRegistry getData(PmContext context, PmObject pmo) {
            return this;
        }

        public PmxBpelPropertyDefinition getPropertyDefinition(QName propertyName) {
            // Only an exact QName match returns the property; any other name gives null.
            return property.getName().equals(propertyName) ? property : null;
        }

        public PmxBpelPropertyAliasDefinition getPropertyAliasDefinition(QName propertyName, QName targetName, QName targetType) {
            return null;
        }
    }

    /**
     * A fixed namespace context that maps "o" to NS in both directions and answers null for
     * anything else; it is stored as a serializable system attribute in newInstance().
     */
    static class Prefixes implements PmxNamespaceContext {
        private static final long serialVersionUID = 1L;

        public String getNamespaceForPrefix(String prefix) {
            return "o".equals(prefix) ? NS : null;
        }

        public String getPrefixForNamespace(String namespace) {
            return NS.equals(namespace) ? "o" : null;
        }
    }
}
