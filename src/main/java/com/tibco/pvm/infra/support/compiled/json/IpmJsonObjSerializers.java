/*
 * Turns compiled modules, processes, tasks, links and attribute definitions into JSON through
 * Jackson serializers. Each factory method builds one of these serializers around a PmContext. A
 * process object nests its attributes, tasks and links through writeObjectField, so the
 * generator's codec decides how those nested values are written; IpmJsonSerializer registers all
 * five serializers on one mapper so they share one form. Attribute values go through
 * storeAttrValue, which picks a JSON type from the attribute's Java data type. The get helpers
 * coerce loosely typed values into numbers and booleans.
 */
package com.tibco.pvm.infra.support.compiled.json;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.expr.core.datatype.JavaDataTypes;
import com.tibco.pvm.api.PmModelObject;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.attr.filters.PmFilterNonPropertyAttrs;
import com.tibco.pvm.infra.support.compiled.IpmCmpDefAttr;
import com.tibco.pvm.infra.support.compiled.IpmCmpDefCpdAttr;
import com.tibco.pvm.infra.support.compiled.IpmCompiledLink;
import com.tibco.pvm.infra.support.compiled.IpmCompiledModule;
import com.tibco.pvm.infra.support.compiled.IpmCompiledProcess;
import com.tibco.pvm.infra.support.compiled.IpmCompiledTask;
import com.tibco.pvm.util.s11n.PmSerializationUtil;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

/**
 * Json serializers for compiled domain objects like compiled process, task, link, module and attribute.
 *
 */
public class IpmJsonObjSerializers {
    /**
     * Written as the traits number whenever an object's getTraits() returns null, so every
     * serialized object carries a traits field.
     */
    public static final int NULL_SHORT = 50000;

    private IpmJsonObjSerializers() {}

    /**
     * Each factory returns a new serializer bound to the given context; the process, task, link
     * and attribute serializers use that context when they fetch attributes or serialize attribute
     * values.
     */
    public static JsonSerializer<IpmCompiledProcess> newProcessSer(PmContext context) {
        return new ProcessSerializer(context);
    }

    public static JsonSerializer<IpmCompiledTask> newTaskSer(PmContext context) {
        return new TaskSerializer(context);
    }

    public static JsonSerializer<IpmCompiledLink> newLinkSer(PmContext context) {
        return new LinkSerializer(context);
    }

    public static JsonSerializer<IpmCmpDefAttr> newAttrSer(PmContext context) {
        return new AttrSerializer(context);
    }

    public static JsonSerializer<IpmCompiledModule> newModuleSer(PmContext context) {
        return new ModuleSerializer(context);
    }

    /**
     * Writes a whole process, with its attributes, tasks and links nested, as one JSON object.
     */
    private static class ProcessSerializer extends JsonSerializer<IpmCompiledProcess> {
        private final PmContext context;
        protected ProcessSerializer(PmContext context) {
            this.context = context;
        }

        /**
         * The moduleId field comes from the owner part of the process id. creationDate is written
         * as epoch milliseconds, so a process with a null creation date throws
         * NullPointerException here.
         */
        public void writeProcess(IpmCompiledProcess defProcess, JsonGenerator jg, SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
            jg.writeStartObject();
            jg.writeNumberField("id", defProcess.getPrimaryId());
            jg.writeStringField("name", defProcess.getName());
            jg.writeNumberField("details", defProcess.getDetails());
            jg.writeNumberField("traits", defProcess.getTraits() == null ? NULL_SHORT : defProcess.getTraits());
            jg.writeNumberField("objectTypeId", defProcess.getObjectTypeId());
            jg.writeNumberField("moduleId", defProcess.getId().getOwnerId());
            jg.writeNumberField("rootTaskId", defProcess.getRootTaskId());
            jg.writeNumberField("creationDate", defProcess.getCreationDate().getTime());
            jg.writeNumberField("priority", defProcess.getPriorityInt());
            // Only attributes accepted by PmFilterNonPropertyAttrs are written. Under a mapper
            // from getJsonMapper, each list element is handed to AttrSerializer.
            List<IpmCmpDefAttr> defAttrs = (List) defProcess.getAttributes(this.context, PmFilterNonPropertyAttrs.INSTANCE);
            jg.writeObjectField("attrs", defAttrs);
            // The task and link arrays are nested in place; under getJsonMapper each element goes
            // through TaskSerializer or LinkSerializer.
            IpmCompiledTask[] defTasks = defProcess.getTasks();
            jg.writeObjectField("tasks", defTasks);
            IpmCompiledLink[] defLinks = defProcess.getLinks();
            jg.writeObjectField("links", defLinks);
            jg.writeEndObject();
        }

        /**
         * Jackson's entry point, which delegates to writeProcess.
         */
        @Override
        public void serialize(IpmCompiledProcess o, JsonGenerator generator, SerializerProvider provider) throws IOException, JsonProcessingException {
            writeProcess(o, generator, provider);
        }
    }

    private static class TaskSerializer extends JsonSerializer<IpmCompiledTask> {
        private final PmContext context;
        protected TaskSerializer(PmContext context) {
            this.context = context;
        }

        /**
         * Writes the same header fields as a link, plus classId, followed by the filtered
         * attributes.
         */
        public void writeTask(IpmCompiledTask task, JsonGenerator jg, SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
            jg.writeStartObject();
            jg.writeNumberField("id", task.getPrimaryId());
            jg.writeStringField("name", task.getName());
            jg.writeNumberField("details", task.getDetails());
            jg.writeNumberField("traits", task.getTraits() == null ? NULL_SHORT : task.getTraits());
            jg.writeNumberField("objectTypeId", task.getObjectTypeId());
            jg.writeNumberField("fromTaskId", task.getFromTaskId());
            jg.writeNumberField("toTaskId", task.getToTaskId());
            jg.writeNumberField("parentId", task.getParentId());
            jg.writeNumberField("tag", task.getTag());
            jg.writeNumberField("counter", task.getCounter());
            jg.writeNumberField("classId", task.getClassId());
            jg.writeNumberField("blockId", task.getBlockId());
            List<IpmCmpDefAttr> defAttrs = (List) task.getAttributes(this.context, PmFilterNonPropertyAttrs.INSTANCE);
            jg.writeObjectField("attrs", defAttrs);
            jg.writeEndObject();
        }

        @Override
        public void serialize(IpmCompiledTask o, JsonGenerator generator, SerializerProvider provider) throws IOException, JsonProcessingException {
            writeTask(o, generator, provider);
        }
    }

    private static class LinkSerializer extends JsonSerializer<IpmCompiledLink> {
        private final PmContext context;
        protected LinkSerializer(PmContext context) {
            this.context = context;
        }

        /**
         * Same layout as a task, but without a classId field.
         */
        public void writeLink(IpmCompiledLink link, JsonGenerator jg, SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
            jg.writeStartObject();
            jg.writeNumberField("id", link.getPrimaryId());
            jg.writeStringField("name", link.getName());
            jg.writeNumberField("details", link.getDetails());
            jg.writeNumberField("traits", link.getTraits() == null ? NULL_SHORT : link.getTraits());
            jg.writeNumberField("objectTypeId", link.getObjectTypeId());
            jg.writeNumberField("fromTaskId", link.getFromTaskId());
            jg.writeNumberField("toTaskId", link.getToTaskId());
            jg.writeNumberField("parentId", link.getParentId());
            jg.writeNumberField("tag", link.getTag());
            jg.writeNumberField("counter", link.getCounter());
            jg.writeNumberField("blockId", link.getBlockId());
            List<IpmCmpDefAttr> defAttrs = (List) link.getAttributes(this.context, PmFilterNonPropertyAttrs.INSTANCE);
            jg.writeObjectField("attrs", defAttrs);
            jg.writeEndObject();
        }

        @Override
        public void serialize(IpmCompiledLink o, JsonGenerator generator, SerializerProvider provider) throws IOException, JsonProcessingException {
            writeLink(o, generator, provider);
        }
    }

    private static class AttrSerializer extends JsonSerializer<IpmCmpDefAttr> {
        private final PmContext context;
        protected AttrSerializer(PmContext context) {
            this.context = context;
        }

        /**
         * An attribute carries no id, only its name, so it is identified by name within its
         * owner's attrs array.
         */
        public void writeAttr(IpmCmpDefAttr attr, JsonGenerator jg, SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
            jg.writeStartObject();
            jg.writeStringField("name", attr.getName());
            jg.writeNumberField("details", attr.getDetails());
            jg.writeNumberField("traits", attr.getTraits() == null ? NULL_SHORT : attr.getTraits());
            jg.writeNumberField("dataTypeId", attr.getDataType().getId());
            // subTypeId appears only for IpmCmpDefCpdAttr instances, so a reader must treat that
            // field as optional.
            if(attr instanceof IpmCmpDefCpdAttr) {
                jg.writeNumberField("subTypeId", ((IpmCmpDefCpdAttr) attr).getSubType().getId());
            }
            jg.writeNumberField("serDetails", attr.getSerDetails());
            // With a null value the serValue field is omitted entirely, rather than written as
            // JSON null.
            if (attr.getSerValue() != null)
                storeAttrValue(this.context, jg, "serValue", attr);
            jg.writeEndObject();
        }

        @Override
        public void serialize(IpmCmpDefAttr o, JsonGenerator generator, SerializerProvider provider) throws IOException, JsonProcessingException {
            writeAttr(o, generator, provider);
        }
    }

    /**
     * Writes the value as a typed field chosen from the attribute's Java data type. For example, a
     * SHORT attribute holding the string "12" is parsed by getInteger and written as the number
     * 12. If the type system is not JAVA, nothing is written at all. A JAVA type that toTypeEnum
     * does not recognise is converted to bytes.
     */
    public static void storeAttrValue(PmContext context, JsonGenerator jg, String varName, IpmCmpDefAttr attr) throws IOException {
        DataType dataType = attr.getDataType();
        Serializable value = attr.getSerValue();

        if ("JAVA".equals(attr.getDataType().getTypeSystemName())) {
            JavaDataTypes dt = JavaDataTypes.toTypeEnum(dataType);
            if (dt != null) {
                switch (dt) {
                    // All three types pass through getInteger, so a Long value above the int range
                    // is truncated by intValue.
                    case BYTE:
                    case SHORT:
                    case INTEGER:
                        jg.writeNumberField(varName, getInteger(value));
                        break;
                    case LONG:
                        jg.writeNumberField(varName, getLong(value));
                        break;
                    case FLOAT:
                    case DOUBLE:
                        jg.writeNumberField(varName, getDouble(value));
                        break;
                    // A null value throws NullPointerException; writeAttr checks for null before
                    // calling.
                    case STRING:
                        jg.writeStringField(varName, value.toString());
                        break;
                    case BOOLEAN:
                        jg.writeBooleanField(varName, getBoolean(value));
                        break;
                    // A value that is not a Date throws ClassCastException.
                    case DATE: {
                        long time = ((Date) value).getTime();
                        jg.writeNumberField(varName, time);
                    } break;
                    // Jackson writes binary fields as Base64 text.
                    case BYTE_ARRAY:
                        jg.writeBinaryField(varName, (byte[]) value);
                        break;
                    // Values of these two types are turned into bytes by PmSerializationUtil and
                    // written as a binary field.
                    case SERIALIZABLE:
                    case LIST:
                        byte[] data = PmSerializationUtil.getBytesValue(context, value);
                        jg.writeBinaryField("serValue", data);
                        break;
                    // Any other Java type writes no value field.
                    default:
                        break;
                }
            }
            else {
                byte[] data = PmSerializationUtil.getBytesValue(context, value);
                jg.writeBinaryField("serValue", data);
            }
        }
    }

    /**
     * A Number is widened or narrowed, so Integer 7 gives 7.0, and the string "2.5" gives 2.5.
     * Null or any other type gives 0. A string that cannot be parsed throws NumberFormatException.
     */
    public static double getDouble(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            return Double.parseDouble((String) value);
        }
        return 0;
    }

    /**
     * Double 3.9 gives 3 and Long 4294967297 wraps to 1. The string "12.0" throws
     * NumberFormatException, and null or any other type gives 0.
     */
    public static int getInteger(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            return Integer.parseInt((String) value);
        }
        return 0;
    }

    /**
     * Same rules as getInteger, but a Double 3.9 gives 3L and long-range values keep their exact
     * value.
     */
    public static long getLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            return Long.parseLong((String) value);
        }
        return 0L;
    }

    /**
     * Only a string equal to "true", ignoring case, gives true, so "yes" gives false. Null or a
     * non-string, non-Boolean value gives false.
     */
    public static boolean getBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            return Boolean.parseBoolean((String) value);
        }
        return false;
    }

    private static class ModuleSerializer extends JsonSerializer<IpmCompiledModule> {
        private final PmContext context;
        protected ModuleSerializer(PmContext context) {
            this.context = context;
        }

        /**
         * Unlike the other serializers, this one passes null rather than the stored context to
         * getAttributes. definitionMap is handed to the codec as it stands.
         */
        public void writeModule(IpmCompiledModule module, JsonGenerator jg, SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
            jg.writeStartObject();
            jg.writeNumberField("id", module.getPrimaryId());
            jg.writeStringField("name", module.getName());
            jg.writeNumberField("details", module.getDetails());
            jg.writeNumberField("traits", module.getTraits() == null ? NULL_SHORT : module.getTraits());
            jg.writeNumberField("objectTypeId", module.getObjectTypeId());
            jg.writeNumberField("version", module.getVersion());
            List<IpmCmpDefAttr> defAttrs = (List) module.getAttributes(null, PmFilterNonPropertyAttrs.INSTANCE);
            jg.writeObjectField("attrs", defAttrs);
            jg.writeObjectField("definitionMap", module.getDefinitionMap());
            jg.writeEndObject();
        }

        /**
         * Maps each object's name to its primary id; when two objects share a name, the one
         * iterated last wins.
         */
        private static Map<String, Long> buildNameIdMap(PmContext context, List<? extends PmModelObject> objects) {
            Map<String, Long> nameIdMap = new HashMap<String, Long>();
            for (PmModelObject object : objects)
                nameIdMap.put(object.getName(context), object.getId().getPrimaryId());
            return nameIdMap;
        }
        /**
         * Jackson's entry point, which delegates to writeModule.
         */
        @Override
        public void serialize(IpmCompiledModule o, JsonGenerator generator, SerializerProvider provider) throws IOException, JsonProcessingException {
            writeModule(o, generator, provider);
        }
    }
}
