/*
 * Builds a PvmSystem by putting three loggers in a map: the descriptor's system logger under
 * "SYSTEM", plus SLF4J loggers for the xslt and validation packages. It hands that map and the
 * descriptor to the Spring-backed system. The private constructor keeps the class static-only.
 */
package com.tibco.pvm.infra.system;

import com.tibco.pvm.infra.system.spring.IpmPvmSystemSpring;
import com.tibco.pvm.system.PvmSystem;
import com.tibco.pvm.system.PvmSystemDescriptor;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.LoggerFactory;

/**
 * A Factory Class for PvmSystem
 */
public class IpmSystemFactory {

    private IpmSystemFactory() {
    }

    public static PvmSystem newSystem(PvmSystemDescriptor descriptor) {
        Map loggerMap = new HashMap<>(3);
        loggerMap.put("SYSTEM", descriptor.getSystemLogger());
        loggerMap.put("com.tibco.pvm.xslt", LoggerFactory.getLogger("com.tibco.pvm.xslt"));
        loggerMap.put("com.tibco.pvm.validation", LoggerFactory.getLogger("com.tibco.pvm.validation"));
        return new IpmPvmSystemSpring(loggerMap, descriptor);
    }

}
