/*
 * Checks how data envs handle GENXDM schemas. Before each test, boot() builds a fresh system,
 * creates the module "SchemaModule" under the group lock with the example's object type, and
 * registers schema(false) under urn:t in the system data env; stop() runs after each test.
 * xmlType() registers a system-level XML data type and looks it up when a test needs one. The
 * tests cover, in turn: a stored module env loading imports and then locking, type comparison with
 * an env holding schema(true), validation, and parsing, serializing, converting and fixing up
 * nodes.
 */
package com.tibco.pvm.infra.dataexch.xml.genxdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.expr.core.datatype.XmlDataType;
import com.tibco.expr.core.datatype.XmlDataTypes;
import com.tibco.expr.core.util.type.TypeNameImpl;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.dataexch.xml.PmxDataEnv;
import com.tibco.pvm.dataexch.xml.PmxDataEnvManager;
import com.tibco.pvm.dataexch.xml.PmxDataMessageTypes;
import com.tibco.pvm.dataexch.xml.PmxSerializer;
import com.tibco.pvm.dataexch.xml.util.exceptions.PmxException;
import com.tibco.pvm.system.PvmSystem;
import com.tibco.pvm.system.registry.specs.PmTypeSpecs;

import example.PvmExample;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Node;

/**
 * Schemas of the XML data model GENXDM in the data environments of a booted system: registered,
 * loaded with their imports and locked; types and elements looked up and compared; nodes
 * validated, parsed, serialized, converted and fixed up.
 */
class IpmxGenxSchemaTest {

    static final String NS = "urn:t";
    /**
     * A p element whose a holds 5, written with single quotes; the serialization check swaps them
     * for the double quotes the serializer writes.
     */
    static final String P = "<t:p xmlns:t='urn:t'><t:a>5</t:a></t:p>";

    /** Type P and element p; with v2, P gets an optional element and Q a required one. */
    static String schema(boolean v2) {
        // In version 1, P and Q are alike (a single xs:int a). Version 2 adds an optional b to P
        // and a required b to Q, which the comparison test expects to be compatible and
        // incompatible respectively.
        return "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' xmlns:t='urn:t' targetNamespace='urn:t'"
            + " elementFormDefault='qualified'>"
            + "<xs:complexType name='P'><xs:sequence><xs:element name='a' type='xs:int'/>"
            + (v2 ? "<xs:element name='b' type='xs:string' minOccurs='0'/>" : "") + "</xs:sequence></xs:complexType>"
            + "<xs:complexType name='Q'><xs:sequence><xs:element name='a' type='xs:int'/>"
            + (v2 ? "<xs:element name='b' type='xs:string'/>" : "") + "</xs:sequence></xs:complexType>"
            + "<xs:element name='p' type='t:P'/></xs:schema>";
    }

    static InputStream text(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    private PvmSystem system;
    private PmContext ctx;
    private PmModule module;
    private PmxDataEnv env;

    @BeforeEach
    void boot() {
        system = PvmExample.newSystem("INMEM", "INMEM", null, false, false, true);
        ctx = system.getSessionFactory().newSession("test", "test").newContext();
        system.getLocalEngine().start(ctx);
        ctx.getGroup().acquireLock(ctx);
        // The module is created but never finalized or deployed; it only carries the stored env in
        // the first test.
        module = ctx.getSession().getModuleManager().createModule(ctx,
            PvmExample.defineModule(system, ctx).getObjectType(ctx), "SchemaModule");
        ctx.getGroup().releaseLock(ctx);
        // The env the tests use is the system's, so urn:t is registered system-wide.
        env = PmxDataEnvManager.getSystemDataEnv(ctx);
        env.registerSchema(NS, text(schema(false)), "t.xsd");
    }

    @AfterEach
    void stop() {
        system.getLocalEngine().stop(ctx);
    }

    /** The system's XML data type of this name in urn:t. */
    XmlDataType xmlType(String name, boolean element) {
        ctx.getGroup().acquireLock(ctx);
        // The null module makes the type system-level; the element flag chooses between the
        // element p and the type P. Registration is done under the group lock, as in boot().
        system.getRegistryRoster().getDataTypeRegistry().registerType(ctx, null,
            PmTypeSpecs.newXmlDataTypeSpec(NS, name, false, element), true);
        ctx.getGroup().releaseLock(ctx);
        return ctx.getSession().getDataSystemCatalog().getXmlDataSystem().getType(new TypeNameImpl<String>(NS, name), element);
    }

    @Test
    void storedSchemasLoadWithTheirImportsAndLock() throws Exception {
        PmxDataEnv stored = PmxDataEnvManager.newModuleDataEnv(ctx, module, null, null, true);
        // urn:b from the class path, urn:c from a file URL (missed by the store, the parser opens it),
        // urn:d from the schema store (stored after urn:a, so not yet loaded)
        stored.registerSchema("urn:a", text("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:a'"
            + " xmlns:b='urn:b' xmlns:c='urn:c' xmlns:d='urn:d'>"
            + "<xs:import namespace='urn:b' schemaLocation='classpath:genxdm/b.xsd'/>"
            + "<xs:import namespace='urn:c' schemaLocation='" + getClass().getResource("/genxdm/c.xsd").toURI() + "'/>"
            + "<xs:import namespace='urn:d' schemaLocation='d.xsd'/>"
            + "<xs:element name='a'><xs:complexType><xs:sequence><xs:element name='b' type='b:B'/>"
            + "<xs:element name='c' type='c:C'/><xs:element name='d' type='d:D'/></xs:sequence></xs:complexType></xs:element>"
            + "</xs:schema>"), "classpath:genxdm/a.xsd");
        stored.registerSchema("urn:d", text("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:d'>"
            + "<xs:simpleType name='D'><xs:restriction base='xs:int'/></xs:simpleType></xs:schema>"), "d.xsd");
        // Loading runs after both registrations, so d.xsd is already in the store when a.xsd's
        // import asks for it.
        stored.loadSchemas();
        assertNotNull(stored.getType(new QName("urn:a", "a"), true));
        assertNotNull(stored.getType(new QName("urn:b", "B"), false));
        assertNotNull(stored.getType(new QName("urn:c", "C"), false));

        // Locking sets the module attribute __XML_SCHEMA_LOCK to TRUE; after that, both
        // registering and loading fail with 106023.
        stored.lock();
        assertEquals(Boolean.TRUE, module.getAttributeValue(ctx, "__XML_SCHEMA_LOCK"));
        assertEquals(106023, assertThrows(PmxException.class,
            () -> stored.registerSchema("urn:e", text(schema(false)), "e.xsd")).getErrorCode());
        assertEquals(106023, assertThrows(PmxException.class, stored::loadSchemas).getErrorCode());
    }

    @Test
    void typesAndElementsAreFoundAndComparedWithAnotherEnvironment() {
        // A second module env holding schema(true); each name is compared with the same name in
        // it.
        PmxDataEnv newer = PmxDataEnvManager.newModuleDataEnv(ctx, module, null, null, false);
        newer.registerSchema(NS, text(schema(true)), "t.xsd");
        // P and the element p stay compatible because the new b is optional; Q gets a required b
        // and is refused with 106031. An unknown type name gives 106024.
        assertTrue(env.compareTypes(new QName(NS, "P"), newer, false));
        assertTrue(env.compareTypes(new QName(NS, "p"), newer, true));
        PmxException incompatible = assertThrows(PmxException.class, () -> env.compareTypes(new QName(NS, "Q"), newer, false));
        assertEquals(106031, incompatible.getErrorCode());
        assertTrue(incompatible.getMessage().contains("New required particle"), incompatible.getMessage());
        assertEquals(106024, assertThrows(PmxException.class,
            () -> env.getType(new QName(NS, "Missing"), false)).getErrorCode());
    }

    @Test
    void nodesAreValidatedAgainstAnElementOrAType() throws Exception {
        PmxSerializer<Node> serializer = env.getDefaultSerializer();
        // The node is parsed without types, so only validation adds them.
        Node p = serializer.getDocumentElement(serializer.deserializeNodeUntyped(P));
        // validation gives a typed copy: its a keeps the schema's xs:int even when read as a string
        QName string = XmlDataTypes.STRING.getName();
        for (Node typed : new Node[] {env.validate(p, xmlType("p", true)), env.validate(p, xmlType("P", false))}) {
            // Read as xs:string, the typed copy's a still converts to the Integer 5, while the
            // untyped original gives the String "5".
            assertEquals(5, env.convertToJavaType(null, serializer.getValue(serializer.getParts(typed).get(0), string)));
        }
        assertEquals("5", env.convertToJavaType(null, serializer.getValue(serializer.getParts(p).get(0), string)));
        Node invalid = serializer.getDocumentElement(serializer.deserializeNodeUntyped(P.replace(">5<", ">x<")));
        // Validating a with the text "x" fails with 106001.
        assertEquals(106001, assertThrows(PmxException.class, () -> env.validate(invalid, xmlType("p", true))).getErrorCode());
    }

    @Test
    void xmlIsParsedSerializedConvertedAndFixedUp() throws Exception {
        XmlDataType p = xmlType("p", true);
        // Deserializing against the element type gives a document node; its root serializes back
        // to P with double quotes.
        Node doc = (Node) env.deserialize(p, P);
        Node root = env.<Node>getDefaultSerializer().getDocumentElement(doc);
        assertEquals(P.replace('\'', '"'), env.serializeNode(root, false));
        // Invalid content fails here with 106003, a different code from the 106001 that validate()
        // gives.
        assertEquals(106003, assertThrows(PmxException.class, () -> env.deserialize(p, "<t:p xmlns:t='urn:t'><t:a>x</t:a></t:p>")).getErrorCode());

        // Converting a DOM node to the DOM message type returns the same object.
        assertSame(root, env.convert(root, p, PmxDataMessageTypes.DOM));
        Object atom = env.deserialize(XmlDataTypes.INTEGER, "42");
        // An xs:integer "42" converts to the Java value BigInteger 42.
        assertEquals(BigInteger.valueOf(42), env.convertToJavaType(XmlDataTypes.INTEGER.getName(), atom));

        PmxSerializer<Node> serializer = env.getSerializer(root);
        // The root is renamed to q in urn:u under the generated prefix ns0, while the children
        // keep their own prefix t, as the expected text shows.
        assertEquals("<ns0:q xmlns:ns0=\"urn:u\" xmlns:t=\"urn:t\"><t:a>5</t:a></ns0:q>", serializer.fixUpAndSerialize(root, "urn:u", "q"));
    }
}
