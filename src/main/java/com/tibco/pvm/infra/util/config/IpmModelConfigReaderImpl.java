/*
 * Reads an XML configuration stream into a DOM, checks it against a bundled XSD, then walks it to
 * register data types, object types and serializers with the injected registries and catalog.
 * readConfigurationFile drives the whole path: it parses, calls validateDocument, then calls
 * processDocument, which fans out to the per-element register methods. The PmContext passed in is
 * kept in a field that every register call reads, so calls on one instance must not overlap. The
 * four setters must run before reading, since the register steps use those collaborators. Element
 * lookups use a namespace wildcard and search all descendants, not only direct children.
 */
package com.tibco.pvm.infra.util.config;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.expr.core.datatype.JavaDataTypes;
import com.tibco.expr.core.util.type.TypeName;
import com.tibco.expr.core.util.type.TypeNameImpl;
import com.tibco.pvm.api.data.sys.PmDataSystem;
import com.tibco.pvm.api.data.sys.PmDataSystemCatalog;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.attr.PmAttribute;
import com.tibco.pvm.api.util.attr.PmAttributeFactory;
import com.tibco.pvm.infra.util.IpmSerializerRegistry;
import com.tibco.pvm.infra.util.spring.IpmResourceFinder;
import com.tibco.pvm.system.registry.PmDataTypeRegistry;
import com.tibco.pvm.system.registry.PmObjectTypeRegistry;
import com.tibco.pvm.system.registry.specs.PmDataTypeSpec;
import com.tibco.pvm.system.registry.specs.PmObjectTypeSpec;
import com.tibco.pvm.system.registry.specs.PmTypeSpecs;
import com.tibco.pvm.system.util.exceptions.PmSystemException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class IpmModelConfigReaderImpl implements IpmModelConfigReader {
    /**
     * Class-path location of the schema, tried first through IpmResourceFinder and then through
     * getInputStream.
     */
    private static final String XSD_PATH = "/com/tibco/pvm/system/util/pvm-config-1.0.xsd"; //$NON-NLS-1$
    /**
     * Namespace URI wildcard for getElementsByTagNameNS, so elements match by local name whatever
     * namespace the file declares.
     */
    private static final String WILDCARD = "*"; //$NON-NLS-1$
    /**
     * Set at the start of each readConfigurationFile call and passed to every registry call made
     * while that document is processed.
     */
    private PmContext context;
    private PmDataTypeRegistry dataTypeRegistry;
    private PmObjectTypeRegistry objectTypeRegistry;
    private PmDataSystemCatalog dataSystemCatalog;
    private IpmSerializerRegistry serializerRegistry;

    /**
     * No public constructor; the collaborator fields stay null until their setters run.
     */
    private IpmModelConfigReaderImpl() {
    }

    /**
     * Failures while building the parser, parsing or reading the stream all surface as
     * PmSystemException 100101, while schema violations come from validateDocument as 100204. The
     * stream is not closed here, so the caller keeps ownership of it.
     */
    @Override
    public void readConfigurationFile(PmContext context, InputStream configFile) {
        this.context = context;
        try {
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed because every lookup uses getElementsByTagNameNS,
            // which matches on local names that a non-namespace-aware DOM does not record.
            builderFactory.setNamespaceAware(true);
            // do not resolve external entities
            builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builderFactory.setExpandEntityReferences(false);
            DocumentBuilder parser = builderFactory.newDocumentBuilder();
            Document document = parser.parse(configFile);
            // Validation runs before any registration, so a file that fails the schema registers
            // nothing.
            validateDocument(document);
            processDocument(document);
        } catch (ParserConfigurationException ex) {
            throw new PmSystemException(100101, null, ex);
        } catch (SAXException ex) {
            throw new PmSystemException(100101, null, ex);
        } catch (IOException ex) {
            throw new PmSystemException(100101, null, ex);
        }
    }

    /**
     * Order matters: data types first, then object types, then serializers, because
     * registerSerializer looks each data type up in the catalog and throws 100202 when it is
     * absent. Each loop collects matches from anywhere under the root, so nested elements are
     * processed as well as top-level ones.
     */
    private void processDocument(Document document) {
        Element docRoot = document.getDocumentElement();
        //register dts in this file
        NodeList dtsList = docRoot.getElementsByTagNameNS(WILDCARD, XmlTag.DATA_SYSTEM);
        for (int i = 0; i < dtsList.getLength(); i++) {
            Element dtsElem = (Element) dtsList.item(i);
            registerDataSystem(dtsElem);
        }
        //register objsys in this file
        NodeList objSysList = docRoot.getElementsByTagNameNS(WILDCARD, XmlTag.OBJECT_SYSTEM);
        for (int i = 0; i < objSysList.getLength(); i++) {
            Element modelElem = (Element) objSysList.item(i);
            registerObjectSystem(modelElem);
        }
        //register serializers in this file
        NodeList dsList = docRoot.getElementsByTagNameNS(WILDCARD, XmlTag.DATA_SERIALIZERS);
        for (int i = 0; i < dsList.getLength(); i++) {
            Element dsElem = (Element) dsList.item(i);
            registerSerializers(dsElem);
        }
    }

    /**
     * The object system's name attribute becomes the system name for every object type found under
     * each of its objectSpace descendants.
     */
    private void registerObjectSystem(Element modelElem) {
        String modelName = modelElem.getAttribute(XmlAttr.NAME);
        NodeList osList = modelElem.getElementsByTagNameNS(WILDCARD, XmlTag.OBJECT_SPACE);
        for (int i = 0; i < osList.getLength(); i++) {
            Element objSysElem = (Element) osList.item(i);
            registerObjectSpace(modelName, objSysElem);
        }
    }

    /**
     * Builds one object type spec per objectType element, merging its attribute and sysattribute
     * descendants into one list, and registers it. Because descendants are searched, an attribute
     * nested deeper under an objectType is still collected for it.
     */
    private void registerObjectSpace(String sysName, Element objSysElem) {
        String osType = objSysElem.getAttribute(XmlAttr.TYPE);
        NodeList otList = objSysElem.getElementsByTagNameNS(WILDCARD, XmlTag.OBJECT_TYPE);
        for (int i = 0; i < otList.getLength(); i++) {
            Element objTypeElem = (Element) otList.item(i);
            String typeName = objTypeElem.getAttribute(XmlAttr.NAME);
            String behavior = objTypeElem.getAttribute(XmlAttr.BEHAVIOR_CLASS);
            String reqXAStr = objTypeElem.getAttribute(XmlAttr.REQUIRES_XA);
            List attrs = new ArrayList();
            //process attribute
            NodeList attrList = objTypeElem.getElementsByTagNameNS(WILDCARD, XmlTag.ATTRIBUTE);
            for (int j = 0; j < attrList.getLength(); j++) {
                Element attrElem = (Element) attrList.item(j);
                String attrName = attrElem.getAttribute(XmlAttr.NAME);
                String attrType = attrElem.getAttribute(XmlAttr.TYPE);
                String defaultValue = attrElem.getAttribute(XmlAttr.DEFAULT_VALUE);
                String traits = attrElem.getAttribute(XmlAttr.TRAITS);
                // getAttrDef turns the strings into a typed attribute or throws 100105.
                attrs.add(getAttrDef(attrName, attrType, defaultValue, traits));
            }
            //process sys attribute
            NodeList sysAttrList = objTypeElem.getElementsByTagNameNS(WILDCARD, XmlTag.SYS_ATTRIBUTE);
            for (int j = 0; j < sysAttrList.getLength(); j++) {
                Element attrElem = (Element) sysAttrList.item(j);
                String attrName = attrElem.getAttribute(XmlAttr.NAME);
                String value = attrElem.getAttribute(XmlAttr.VALUE);
                DataType dataType = JavaDataTypes.STRING;
                // System attributes are always strings and get a double-underscore prefix; a
                // sysattribute named foo with value bar becomes attribute __foo holding bar.
                PmAttribute attrDef = PmAttributeFactory.newAttributeDef("__" + attrName, dataType, value);
                attrs.add(attrDef);
            }
            PmObjectSpace space = PmObjectSpace.valueOf(osType);
            // Only a case-insensitive true enables XA; a missing requiresXA attribute reads as the
            // empty string and gives false.
            boolean reqXA = "true".equalsIgnoreCase(reqXAStr);
            PmObjectTypeSpec objTypeDef = PmTypeSpecs.newObjectTypeSpec(sysName, space, typeName, behavior, attrs, reqXA);
            objectTypeRegistry.registerType(context, objTypeDef, true);
        }
    }

    /**
     * Unlike object systems, a data system is named by its type attribute, and each dataType
     * descendant is registered under that name.
     */
    private void registerDataSystem(Element dtsElem) {
        String systemName = dtsElem.getAttribute(XmlAttr.TYPE);
        NodeList osList = dtsElem.getElementsByTagNameNS(WILDCARD, XmlTag.DATA_TYPE);
        for (int i = 0; i < osList.getLength(); i++) {
            Element dataTypeElem = (Element) osList.item(i);
            registerDataType(systemName, dataTypeElem);
        }
    }

    /**
     * A data type is identified by namespace plus name; a missing namespace attribute is passed on
     * as the empty string.
     */
    private void registerDataType(String sysName, Element dataTypeElem) {
        String name = dataTypeElem.getAttribute(XmlAttr.NAME); //$NON-NLS-1$
        String namespace = dataTypeElem.getAttribute(XmlAttr.NAMESPACE); //$NON-NLS-1$
        PmDataTypeSpec dataTypeDef = PmTypeSpecs.newDataTypeSpec(sysName, namespace, name);
        dataTypeRegistry.registerType(context, dataTypeDef, true);
    }

    /**
     * Within one dataSerializers element, every defaultSerializer entry is handled before any
     * serializer entry whatever the document order, so a serializer can fall back to a default
     * declared after it. The defaults map is built fresh for each element and is not shared
     * between elements.
     */
    private void registerSerializers(Element dsElem) {
        String systemName = dsElem.getAttribute(XmlAttr.TYPE);
        //the map will keep the default serializers for the system
        Map defSerializerMap = new HashMap();
        NodeList odsList = dsElem.getElementsByTagNameNS(WILDCARD, XmlTag.DEFAULT_SERIALIZER);
        for (int i = 0; i < odsList.getLength(); i++) {
            Element defSerializerElem = (Element) odsList.item(i);
            registerDefaultSerializer(systemName, defSerializerElem, defSerializerMap);
        }
        NodeList osList = dsElem.getElementsByTagNameNS(WILDCARD, XmlTag.SERIALIZER);
        for (int i = 0; i < osList.getLength(); i++) {
            Element serializerElem = (Element) osList.item(i);
            registerSerializer(systemName, serializerElem, defSerializerMap);
        }
    }

    /**
     * Entries with a blank className are skipped, so they neither register nor fill the map. Every
     * type other than exactly INMEM counts as persistent. If two defaults share a type, both are
     * registered and the later one wins in the map.
     */
    private void registerDefaultSerializer(String systemName, Element defSerializerElem, Map<String, String> defSerializerMap) {
        String type = defSerializerElem.getAttribute(XmlAttr.TYPE);
        String className = defSerializerElem.getAttribute(XmlAttr.CLASS_NAME);
        if (className == null || className.trim().isEmpty()) {
            return;
        }
        boolean isPersistent = !"INMEM".equals(type);
        serializerRegistry.registerDefaultSerializer(context, systemName, className, isPersistent);
        defSerializerMap.put(type, className);
    }

    /**
     * Resolves the data type in the named data system and registers a serializer class for it. A
     * className that is empty or only whitespace is replaced by the default recorded for the same
     * type; for example type INMEM with a default of a.B and className "" registers a.B as
     * non-persistent. With no default for that type, the class name passed on is null.
     */
    private void registerSerializer(String sysName, Element serializerElem, Map<String, String> defSerializerMap) {
        String type = serializerElem.getAttribute(XmlAttr.TYPE);
        String name = serializerElem.getAttribute(XmlAttr.NAME);
        String namespace = serializerElem.getAttribute(XmlAttr.NAMESPACE);
        //the data Type should be already registered
        PmDataSystem ds = (PmDataSystem) dataSystemCatalog.getTypeSystem(sysName);
        TypeName typeId = new TypeNameImpl(namespace, name);
        DataType dataType = (DataType) ds.getType(typeId);
        if (dataType == null) {
            throw new PmSystemException(100202, new Object[]{typeId, sysName}, null);
        }
        String className = serializerElem.getAttribute(XmlAttr.CLASS_NAME);
        if (className != null && "".equals(className.trim())) {
            className = defSerializerMap.get(type);
        }
        boolean isPersistent = !"INMEM".equals(type);
        serializerRegistry.registerSerializer(context, dataType, className, isPersistent);
    }

    //build pvm attribute def for the object type
    protected PmAttribute getAttrDef(String attrName, String attrType, String attrValue, String attrTraits) {
        // Maps the java: type strings to JavaDataTypes; any other type string leaves type null and
        // still produces an attribute. An empty or missing default leaves value null instead of
        // being parsed.
        DataType type = null;
        Object value = null;
        try {
            boolean convertVal = attrValue != null && !attrValue.isEmpty();
            if ("java:byte".equals(attrType)) { //$NON-NLS-1$
                type = JavaDataTypes.BYTE;
                value = convertVal ? Byte.valueOf(attrValue) : null;
            } else if ("java:short".equals(attrType)) { //$NON-NLS-1$
                type = JavaDataTypes.SHORT;
                value = convertVal ? Short.valueOf(attrValue) : null;
            } else if ("java:integer".equals(attrType)) { //$NON-NLS-1$
                type = JavaDataTypes.INTEGER;
                value = convertVal ? Integer.valueOf(attrValue) : null;
            } else if ("java:long".equals(attrType)) { //$NON-NLS-1$
                type = JavaDataTypes.LONG;
                value = convertVal ? Long.valueOf(attrValue) : null;
            } else if ("java:double".equals(attrType)) { //$NON-NLS-1$
                type = JavaDataTypes.DOUBLE;
                value = convertVal ? Double.valueOf(attrValue) : null;
            } else if ("java:float".equals(attrType)) { //$NON-NLS-1$
                type = JavaDataTypes.FLOAT;
                value = convertVal ? Float.valueOf(attrValue) : null;
            } else if ("java:string".equals(attrType)) { //$NON-NLS-1$
                type = JavaDataTypes.STRING;
                value = convertVal ? attrValue : null;
            } else if ("java:boolean".equals(attrType)) { //$NON-NLS-1$
                type = JavaDataTypes.BOOLEAN;
                // Boolean.valueOf never fails; any text other than true, ignoring case, yields
                // false.
                value = convertVal ? Boolean.valueOf(attrValue) : null;
            } else if ("java:date".equals(attrType)) { //$NON-NLS-1$
                type = JavaDataTypes.DATE;
                // The Date(String) constructor parses with Date.parse and throws
                // IllegalArgumentException on text it cannot read.
                value = convertVal ? new Date(attrValue) : null;
            }

            // Traits must fit a short: "3" becomes 3, while "70000" throws NumberFormatException.
            Short traits = (attrTraits == null || attrTraits.length() == 0) ? null : Short.valueOf(attrTraits);
            PmAttribute attrDef = PmAttributeFactory.newAttributeDef(attrName, type, value, null, traits);
            return attrDef;
        } catch (Exception ex) {
            throw new PmSystemException(100105, new Object[]{attrName, attrType, attrValue, attrTraits}, ex);
        }
    }

    /**
     * Compiles the schema on every call and validates the DOM in place.
     */
    private static void validateDocument(Document document) throws PmSystemException {
        try {
            SchemaFactory factory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
            InputStream xsdFile = IpmResourceFinder.getResourceAsStream(XSD_PATH);
            // Fallback lookup when IpmResourceFinder returns null.
            if (xsdFile == null) {
                xsdFile = getInputStream(XSD_PATH);
            }
            if (xsdFile == null) {
                // An AssertionError is an Error, so it escapes the catch blocks below instead of
                // becoming a PmSystemException.
                throw new AssertionError("Unable to find configuration schema file");
            }
            Source schemaFile = new StreamSource(xsdFile);
            Schema schema;
            try {
                schema = factory.newSchema(schemaFile);
            } finally {
                xsdFile.close();
            }
            Validator validator = schema.newValidator();
            validator.validate(new DOMSource(document));
        } catch (IOException ex) {
            throw new PmSystemException(100204, null, ex);
        } catch (SAXException ex) {
            throw new PmSystemException(100204, null, ex);
        }
    }

    /**
     * A null name returns null; otherwise the lookup goes through Object's class rather than this
     * one.
     */
    public static InputStream getInputStream(String filename) {
        if (filename == null) {
            return null;
        }
        return Object.class.getResourceAsStream(filename);
    }

    /**
     * Must be set before reading, because registerDataType uses it.
     */
    public void setDataTypeRegistry(PmDataTypeRegistry registry) {
        this.dataTypeRegistry = registry;
    }

    /**
     * Must be set before reading, because registerObjectSpace uses it.
     */
    public void setObjectTypeRegistry(PmObjectTypeRegistry registry) {
        this.objectTypeRegistry = registry;
    }

    /**
     * Must be set before reading, because registerSerializer resolves data types through it.
     */
    public void setDataSystemCatalog(PmDataSystemCatalog catalog) {
        this.dataSystemCatalog = catalog;
    }

    /**
     * Must be set before reading, because both serializer register methods use it.
     */
    public void setSerializerRegistry(IpmSerializerRegistry registry) {
        this.serializerRegistry = registry;
    }

    /**
     * Unqualified attribute names read with getAttribute, which returns the empty string for an
     * absent attribute, so the code tests for emptiness. The file must use these spellings
     * exactly; DEFAULT_VALUE, for instance, reads the attribute defaulValue.
     */
    private interface XmlAttr {
        public static final String ID = "id"; //$NON-NLS-1$
        public static final String NAME = "name"; //$NON-NLS-1$
        public static final String TYPE = "type"; //$NON-NLS-1$
        public static final String VALUE = "value"; //$NON-NLS-1$
        public static final String BEHAVIOR_CLASS = "behaviorClass"; //$NON-NLS-1$
        public static final String REQUIRES_XA = "requiresXA"; //$NON-NLS-1$
        public static final String DEFAULT_VALUE = "defaulValue"; //$NON-NLS-1$
        public static final String NAMESPACE = "namespace"; //$NON-NLS-1$
        public static final String TRAITS = "traits"; //$NON-NLS-1$
        public static final String DEFAULT_SERIALIZER = "defaultSerializer"; //$NON-NLS-1$
        public static final String CLASS_NAME = "className"; //$NON-NLS-1$
        public static final String FACTORY_CLASS = "factoryClass"; //$NON-NLS-1$
    }

    /**
     * Local element names matched through the namespace wildcard, so any namespace on these
     * elements is ignored.
     */
    private interface XmlTag {
        public static final String OBJECT_SYSTEM = "objectSystem"; //$NON-NLS-1$

        public static final String OBJECT_SPACE = "objectSpace"; //$NON-NLS-1$

        public static final String OBJECT_TYPE = "objectType"; //$NON-NLS-1$

        public static final String ATTRIBUTE = "attribute"; //$NON-NLS-1$

        //for the attribute that start with __
        public static final String SYS_ATTRIBUTE = "sysattribute"; //$NON-NLS-1$

        public static final String DATA_SYSTEM = "dataSystem"; //$NON-NLS-1$

        public static final String DATA_TYPE = "dataType"; //$NON-NLS-1$

        public static final String DATA_SERIALIZERS = "dataSerializers"; //$NON-NLS-1$

        public static final String SERIALIZER = "serializer"; //$NON-NLS-1$

        public static final String DEFAULT_SERIALIZER = "defaultSerializer"; //$NON-NLS-1$

        public static final String EXPR_EVALUATOR_FACTORY = "exprEvaluatorFactory"; //$NON-NLS-1$
    }

}
