/*
 * Builds Jackson ObjectMappers that carry the compiled-object serializers and the module and
 * process deserializers, and wraps them in helpers that convert to and from strings. Every helper
 * builds a fresh mapper for its context. When Jackson throws IOException, each helper prints the
 * stack trace and returns null.
 */
package com.tibco.pvm.infra.support.compiled.json;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.support.compiled.IpmCmpDefAttr;
import com.tibco.pvm.infra.support.compiled.IpmCompiledLink;
import com.tibco.pvm.infra.support.compiled.IpmCompiledModule;
import com.tibco.pvm.infra.support.compiled.IpmCompiledProcess;
import com.tibco.pvm.infra.support.compiled.IpmCompiledTask;

import java.io.IOException;

import org.codehaus.jackson.Version;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.module.SimpleModule;

/**
 * Json serializer/de-serializer for domain objects.
 *
 */
public class IpmJsonSerializer {
    private IpmJsonSerializer() {}

    /**
     * All five serializers go on one module, because nested writeObjectField calls find their
     * serializers on this same mapper. Only modules and processes can be read back.
     */
    public static ObjectMapper getJsonMapper(PmContext context) {
        final ObjectMapper mapper = new ObjectMapper();
        final SimpleModule jsonMapperModule = new SimpleModule("ImJson", new Version(1,0,0,null));

        jsonMapperModule.addSerializer(IpmCmpDefAttr.class, IpmJsonObjSerializers.newAttrSer(context));
        jsonMapperModule.addSerializer(IpmCompiledModule.class, IpmJsonObjSerializers.newModuleSer(context));
        jsonMapperModule.addSerializer(IpmCompiledProcess.class, IpmJsonObjSerializers.newProcessSer(context));
        jsonMapperModule.addSerializer(IpmCompiledTask.class, IpmJsonObjSerializers.newTaskSer(context));
        jsonMapperModule.addSerializer(IpmCompiledLink.class, IpmJsonObjSerializers.newLinkSer(context));

        jsonMapperModule.addDeserializer(IpmCompiledModule.class, IpmJsonObjDeserializers.newModuleDeser(context));
        jsonMapperModule.addDeserializer(IpmCompiledProcess.class, IpmJsonObjDeserializers.newProcessDeser(context));

        mapper.registerModule(jsonMapperModule);
        return mapper;
    }

    /**
     * Returns null when writing fails, so callers must check the result.
     */
    public static String serialize(PmContext context, IpmCompiledModule module) {
        ObjectMapper mapper = getJsonMapper(context);
        try {
            return mapper.writeValueAsString(module);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Malformed or unreadable JSON yields null instead of an exception.
     */
    public static IpmCompiledModule deserializeModule(PmContext context, String moduleJson) {
        ObjectMapper mapper = getJsonMapper(context);
        try {
            return mapper.readValue(moduleJson, IpmCompiledModule.class);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same as the module overload, but for a single process.
     */
    public static String serialize(PmContext context, IpmCompiledProcess process) {
        ObjectMapper mapper = getJsonMapper(context);
        try {
            return mapper.writeValueAsString(process);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null if the JSON cannot be read as a process.
     */
    public static IpmCompiledProcess deserializeProcess(PmContext context, String processJson) {
        ObjectMapper mapper = getJsonMapper(context);
        try {
            return mapper.readValue(processJson, IpmCompiledProcess.class);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
