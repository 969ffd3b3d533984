/*
 * Builds Jackson deserializers that turn JSON into compiled module and compiled process objects.
 * Each deserializer reads the whole JSON value into a tree and wraps it in a JSON-backed data
 * object, using the URI prefix it captured from the object finder. Its "attrs" array is rebuilt
 * through deserializeAttr and applied with initializeAttributes. A process is created first; its
 * tasks and links are then built against it with one shared id mapper, and the process is
 * initialized with both arrays last. Attribute data types are looked up by numeric id in the
 * session's data system catalog, and getAttrValue converts each stored value according to that
 * type.
 */
package com.tibco.pvm.infra.support.compiled.json;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.expr.core.datatype.JavaDataTypes;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.support.compiled.IpmCmpDefAttr;
import com.tibco.pvm.infra.support.compiled.IpmCompiledLink;
import com.tibco.pvm.infra.support.compiled.IpmCompiledModule;
import com.tibco.pvm.infra.support.compiled.IpmCompiledProcess;
import com.tibco.pvm.infra.support.compiled.IpmCompiledTask;
import com.tibco.pvm.infra.support.compiled.impl.IpmCmpIdMapper;
import com.tibco.pvm.infra.support.compiled.impl.IpmCmpImCpdDefAttr;
import com.tibco.pvm.infra.support.compiled.impl.IpmCmpImDefAttr;
import com.tibco.pvm.infra.support.compiled.impl.IpmCompiledLinkImpl;
import com.tibco.pvm.infra.support.compiled.impl.IpmCompiledModuleImpl;
import com.tibco.pvm.infra.support.compiled.impl.IpmCompiledProcessImpl;
import com.tibco.pvm.infra.support.compiled.impl.IpmCompiledTaskImpl;
import com.tibco.pvm.infra.support.compiled.json.data.IpmJsonLinkData;
import com.tibco.pvm.infra.support.compiled.json.data.IpmJsonModuleData;
import com.tibco.pvm.infra.support.compiled.json.data.IpmJsonProcessData;
import com.tibco.pvm.infra.support.compiled.json.data.IpmJsonTaskData;
import com.tibco.pvm.infra.support.objdata.IpmLinkData;
import com.tibco.pvm.infra.support.objdata.IpmModuleData;
import com.tibco.pvm.infra.support.objdata.IpmProcessData;
import com.tibco.pvm.infra.support.objdata.IpmTaskData;
import com.tibco.pvm.util.s11n.PmSerializationUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.ObjectCodec;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

/**
 * This class provides deserializers for compiled module and process objects in the JSON format.
 */
public class IpmJsonObjDeserializers {

    /**
     * Only static factories and nested deserializers are exposed, so no instance is ever created.
     */
    private IpmJsonObjDeserializers() {
    }

    /**
     * This method generates a new process JsonDeserializer instance.
     */
    public static JsonDeserializer<IpmCompiledProcess> newProcessDeser(PmContext context) {
        // Each call returns a fresh deserializer bound to the given context.
        return new ProcessDeserializer(context);
    }

    /**
     * This method generates a new module JsonDeserializer instance.
     */
    public static JsonDeserializer<IpmCompiledModule> newModuleDeser(PmContext context) {
        return new ModuleDeserializer(context);
    }


    // This deserializer is capable of deserializing IpmCompiledModule from JSON data.
    private static class ModuleDeserializer extends JsonDeserializer<IpmCompiledModule> {
        final PmContext context;
        /**
         * Read once when the deserializer is built and reused for every module parsed afterwards.
         */
        final String uriPrefix;

        private ModuleDeserializer(PmContext context) {
            this.context = context;
            this.uriPrefix = this.context.getObjectFinder().getUriPrefix();
        }

        public IpmCompiledModule parseModule(final JsonParser jsonParser, final DeserializationContext deserializationContext) throws IOException {
            ObjectCodec oc = jsonParser.getCodec();
            // readTree consumes the entire value at the parser's current position, so all later
            // steps work on the in-memory tree.
            JsonNode node = oc.readTree(jsonParser);
            final IpmModuleData moduleData = new IpmJsonModuleData(node, uriPrefix);
            // Maps each key of "definitionMap" to its long value; for example
            // {"start":12,"end":15} yields "start" to 12L and "end" to 15L.
            final Map nameIdMap = new HashMap();
            // Both "definitionMap" and "attrs" are read without a presence check, so the input
            // must contain them.
            final JsonNode defMapNodes = node.get("definitionMap");
            final Iterator itr = defMapNodes.getFieldNames();
            while (itr.hasNext()) {
                final String name = (String) itr.next();
                nameIdMap.put(name, defMapNodes.get(name).getLongValue());
            }
            final JsonNode attrNodes = node.get("attrs");
            // Attributes keep the order of the JSON array and are sized up front to its length.
            final List attrs = new ArrayList(attrNodes.size());
            for (final JsonNode attrNode : attrNodes) {
                attrs.add(deserializeAttr(context, attrNode));
            }
            // The module is built from its data and name map first; attributes are applied only
            // afterwards.
            final IpmCompiledModuleImpl module = new IpmCompiledModuleImpl(context, moduleData, nameIdMap);
            module.initializeAttributes(attrs);
            return module;
        }

        @Override
        public IpmCompiledModule deserialize(JsonParser parser, DeserializationContext context) throws IOException, JsonProcessingException {
            // The Jackson deserialization context is passed along but never used by parseModule.
            return parseModule(parser, context);
        }
    }

    // This deserializer is capable of deserializing IpmCompiledProcess from JSON data.
    private static class ProcessDeserializer extends JsonDeserializer<IpmCompiledProcess> {
        final PmContext context;
        final String uriPrefix;

        private ProcessDeserializer(PmContext context) {
            this.context = context;
            this.uriPrefix = this.context.getObjectFinder().getUriPrefix();
        }

        public IpmCompiledProcess parseProcess(final JsonParser jsonParser, final DeserializationContext deserializationContext) throws IOException {
            ObjectCodec oc = jsonParser.getCodec();
            JsonNode node = oc.readTree(jsonParser);

            // read the process object
            IpmProcessData processData = new IpmJsonProcessData(node, uriPrefix);
            final JsonNode attrNodes = node.get("attrs");
            final List attrs = new ArrayList(attrNodes.size());
            for (final JsonNode attrNode : attrNodes) {
                attrs.add(IpmJsonObjDeserializers.deserializeAttr(context, attrNode));
            }

            // The process must exist before its tasks and links are built, because each of them
            // receives it and reads its primary id.
            IpmCompiledProcessImpl process = new IpmCompiledProcessImpl(context, processData);
            process.initializeAttributes(attrs);

            // read the task array
            IpmCmpIdMapper taskIdMapper = new IpmCmpIdMapper() {
                @Override
                public Integer getCompiledId(long primaryId) {
                    // Narrowing to int means primary ids must fit the int range; 7L maps to 7,
                    // while larger values would wrap.
                    return (int) primaryId;  // primary id is used as the compiled id
                }
            };

            JsonNode taskNodes = node.get("tasks");
            final int sz = taskNodes.size();
            // Sized from the "tasks" array, so slot i holds the i-th task in JSON order.
            final IpmCompiledTask[] cmpTaskArray = new IpmCompiledTask[sz];
            int i = 0;
            for (final JsonNode taskNode : taskNodes) {
                cmpTaskArray[i++] = buildTask(context, taskNode, process, taskIdMapper);
            }

            // read the link array
            JsonNode linkNodes = node.get("links");
            final IpmCompiledLink[] cmpLinkArray = new IpmCompiledLink[linkNodes.size()];
            // The same index is reset and reused to fill the link array in JSON order.
            i = 0;
            for (final JsonNode linkNode : linkNodes) {
                cmpLinkArray[i++] = buildLink(context, linkNode, process, taskIdMapper);
            }

            // initialize the process with its compiled tasks and links
            process.initialize(context, taskIdMapper, cmpTaskArray, cmpLinkArray);
            return process;
        }

        private IpmCompiledTask buildTask(PmContext context, JsonNode node, IpmCompiledProcess process, IpmCmpIdMapper taskIdMapper) {
            // Each task's data is tied to its owning process through the process primary id.
            IpmTaskData taskData = new IpmJsonTaskData(node, uriPrefix, process.getPrimaryId());
            final JsonNode attrNodes = node.get("attrs");
            final List attrs = new ArrayList(attrNodes.size());
            for (final JsonNode attrNode : attrNodes) {
                attrs.add(IpmJsonObjDeserializers.deserializeAttr(context, attrNode));
            }
            // Uses the field context rather than the parameter; within this class both refer to
            // the same object.
            IpmCompiledTaskImpl task = new IpmCompiledTaskImpl(this.context, process, taskData, taskIdMapper);
            task.initializeAttributes(attrs);
            return task;
        }

        private IpmCompiledLink buildLink(PmContext context, JsonNode node, IpmCompiledProcess process, IpmCmpIdMapper taskIdMapper) {
            // Links, like tasks, get the owning process primary id and share the process's id
            // mapper.
            IpmLinkData linkData = new IpmJsonLinkData(node, uriPrefix, process.getPrimaryId());
            final JsonNode attrNodes = node.get("attrs");
            final List attrs = new ArrayList(attrNodes.size());
            for (final JsonNode attrNode : attrNodes) {
                attrs.add(IpmJsonObjDeserializers.deserializeAttr(context, attrNode));
            }
            IpmCompiledLinkImpl link = new IpmCompiledLinkImpl(this.context, process, linkData, taskIdMapper);
            link.initializeAttributes(attrs);
            return link;
        }

        @Override
        public IpmCompiledProcess deserialize(JsonParser parser, DeserializationContext context) throws IOException, JsonProcessingException {
            // Delegates to parseProcess, which performs the full read.
            return parseProcess(parser, context);
        }
    }

    // helper method to deserialize attribute from the JSON format.
    protected static IpmCmpDefAttr deserializeAttr(PmContext context, JsonNode node) {
        // "name", "details", "traits" and "dataTypeId" are all read without checks, so each must
        // be present; details is narrowed to a short.
        final String name = node.get("name").getTextValue();
        final short details = (short) node.get("details").getIntValue();

        // traits are stored as an int; 50000 marks absent traits
        final int tempTraits = node.get("traits").getIntValue();

        // For example, a stored 50000 gives null traits, while a stored 3 gives the Short 3.
        final Short traits = (tempTraits == 50000) ? null : (short) tempTraits;
        final int dataTypeId = node.get("dataTypeId").getIntValue();
        // The numeric id is resolved through the session's data system catalog, and the result is
        // cast to DataType.
        final DataType dataType = (DataType) context.getSession().getDataSystemCatalog().getType(dataTypeId);

        Object value = null;
        try {
            // The value stays null when "serValue" is absent; a read failure is rethrown unchecked
            // with the attribute name in its message.
            if (node.has("serValue")) {
                value = getAttrValue(context, node.get("serValue"), dataType);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Unable to read value of attribute " + name, e);
        }

        // The presence of "subTypeId" selects the compound attribute form, which also carries the
        // resolved subtype.
        if (node.has("subTypeId")) {
            final int subTypeId = node.get("subTypeId").getIntValue();
            final DataType subType = (DataType) context.getSession().getDataSystemCatalog().getType(subTypeId);
            return new IpmCmpImCpdDefAttr(name, details, traits, dataType, value, subType);
        } else {
            return new IpmCmpImDefAttr(name, details, traits, dataType, value);
        }
    }

    protected static Object getAttrValue(PmContext context, JsonNode node, DataType dataType) throws IOException {
        // Only types from the "JAVA" type system are converted; every other type system yields
        // null.
        if ("JAVA".equals(dataType.getTypeSystemName())) {
            final JavaDataTypes dt = JavaDataTypes.toTypeEnum(dataType);
            // A Java type with no matching enum constant is treated as a serialized object stored
            // in binary form.
            if (dt == null) {
                return PmSerializationUtil.getObjectValue(context, node.getBinaryValue());
            }
            switch (dt) {
                case BYTE:
                    // Numeric cases narrow the JSON number to the target type, so 300 read as BYTE
                    // becomes 44.
                    return node.getNumberValue().byteValue();
                case SHORT:
                    return node.getNumberValue().shortValue();
                case INTEGER:
                    return node.getNumberValue().intValue();
                case LONG:
                    return node.getNumberValue().longValue();
                case FLOAT:
                    return node.getNumberValue().floatValue();
                case DOUBLE:
                    return node.getNumberValue().doubleValue();
                case STRING:
                    return node.getTextValue();
                case BOOLEAN:
                    return node.getBooleanValue();
                case DATE:
                    // Dates are stored as a long millisecond count since the epoch.
                    final long time = node.getLongValue();
                    return new Date(time);
                case BYTE_ARRAY:
                    // Returns the node's binary content; for a JSON text node Jackson decodes it
                    // as base64.
                    return node.getBinaryValue();
                case SERIALIZABLE:
                case LIST:
                    // Serializable values and lists share the same binary serialized form and
                    // decoding path.
                    return PmSerializationUtil.getObjectValue(context, node.getBinaryValue());
            }
        }
        // Reached for non-JAVA types and for any enum constant that has no case above.
        return null;
    }

}
