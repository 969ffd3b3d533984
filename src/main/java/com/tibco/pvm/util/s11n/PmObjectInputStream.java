/*
 * Deserializes objects while carrying a context, an owning object and a caller-set deserialization
 * context, which code reading from the stream can fetch back. Class resolution first rewrites
 * stream class names through a fixed alias table. It then tries the thread's context class loader,
 * falls back to this class's own loader, and finally to a table of primitive type names. Proxy
 * classes are defined with the context loader when there is one, and fall back to the default
 * resolution when an interface cannot be loaded or the proxy cannot be built.
 */
package com.tibco.pvm.util.s11n;

import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.internal.PmContextHolder;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

public class PmObjectInputStream extends ObjectInputStream implements
		PmContextHolder {

	/**
	 * Maps a class name as written in the stream to the name that is loaded instead; names not in
	 * the map are loaded exactly as written.
	 */
	private static final Map<String, String> CLASS_NAME_ALIASES = new HashMap<String, String>();

	static {
		CLASS_NAME_ALIASES
				.put(
						"com.tibco.pvm.infra.dataexch.bpel.correlation.IpmxBpelSimpleCorrelationEvaluator",
						"com.tibco.pvm.dataexch.bpel.correlation.IpmxBpelSimpleCorrelationEvaluator");
		CLASS_NAME_ALIASES
				.put(
						"com.tibco.pvm.infra.dataexch.bpel.gxml.correlation.IpmxBpelSimpleCorrelationEvaluator",
						"com.tibco.pvm.dataexch.bpel.correlation.IpmxBpelSimpleCorrelationEvaluator");
		CLASS_NAME_ALIASES
				.put(
						"com.tibco.pvm.infra.dataexch.bpel.expr.IpmxGxBpelAssignExprImpl",
						"com.tibco.pvm.infra.dataexch.bpel.gxml.expr.IpmxGxBpelAssignExprImpl");
		CLASS_NAME_ALIASES
				.put(
						"com.tibco.pvm.infra.dataexch.bpel.expr.IpmxGxBpelXPathExprImpl",
						"com.tibco.pvm.infra.dataexch.bpel.gxml.expr.IpmxGxBpelXPathExprImpl");
	}

	private final PmContext context;
	private final PmObject owner;
	/**
	 * Starts null and is only changed through the setter, so readers see whatever the caller
	 * stored before reading.
	 */
	private Object deserializationCtx;

	public PmObjectInputStream(PmContext context, PmObject owner)
			throws IOException, SecurityException {
		// Uses ObjectInputStream's no-argument constructor, which sets up no underlying stream to
		// read from.
		super();
		this.context = context;
		this.owner = owner;
	}

	public PmObjectInputStream(PmContext context, PmObject owner,
			InputStream in)
			throws IOException, SecurityException {
		super(in);
		this.context = context;
		this.owner = owner;
	}

	public PmContext getContext() {
		return context;
	}

	public PmObject getOwnerObject() {
		return owner;
	}

	public void setDeserializationCtx(Object deserializationCtx) {
		this.deserializationCtx = deserializationCtx;
	}

	public Object getDeserializationCtx() {
		return deserializationCtx;
	}

	/**
	 * Resolves primitive type names, which Class.forName does not load by name.
	 */
	private static final HashMap<String, Class<?>> PRIMITIVE_TYPES =
		new HashMap<String, Class<?>>(9, 1.0F);
	static {
		PRIMITIVE_TYPES.put("boolean", boolean.class);
		PRIMITIVE_TYPES.put("byte", byte.class);
		PRIMITIVE_TYPES.put("char", char.class);
		PRIMITIVE_TYPES.put("short", short.class);
		PRIMITIVE_TYPES.put("int", int.class);
		PRIMITIVE_TYPES.put("long", long.class);
		PRIMITIVE_TYPES.put("float", float.class);
		PRIMITIVE_TYPES.put("double", double.class);
		PRIMITIVE_TYPES.put("void", void.class);
	}

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc)
	throws IOException, ClassNotFoundException
	{
        // Set only when the context loader is tried, so a failure there gets a second attempt,
        // while a failure in loadClassWithFallback on the first path is rethrown.
        boolean retry = false;
        String name = desc.getName();

        if (CLASS_NAME_ALIASES.containsKey(name)) {
        	name = CLASS_NAME_ALIASES.get(name);
        }
        Class clazz = null;

        try {
            if (Thread.currentThread().getContextClassLoader() != null) {
                retry = true;
                // Passing false loads the class without running its static initializers.
                clazz = Class.forName(name, false, Thread.currentThread()
                		.getContextClassLoader());
            } else {
            	clazz = loadClassWithFallback(name);
            }
        } catch (ClassNotFoundException ex) {
        	// the context class loader could not find the class;
        	// fall back to this class's own loader
            if (!retry) {
            	throw ex;
            }
            // A ClassNotFoundException from this second attempt propagates to the caller of
            // readObject.
            clazz = loadClassWithFallback(name);
        }
        return clazz;
	}

    /**
     * Example: for "int" the loader lookup fails and the table returns int.class; for a name in
     * neither place the loader's original exception is rethrown.
     */
    private Class<?> loadClassWithFallback(final String name)
	throws ClassNotFoundException {
    	try {
            return Class.forName(name, false, getClass().getClassLoader());
    	} catch (final ClassNotFoundException e) {
    		final Class cl = PRIMITIVE_TYPES.get(name);
    		if (cl != null) {
                return cl;
            }
    		throw e;
    	}
    }

    @Override
    protected Class<?> resolveProxyClass(String[] interfaces)
                                      throws IOException, ClassNotFoundException
    {
        Class proxyClass = null;
        boolean retry = false;

        try {
        	if (Thread.currentThread().getContextClassLoader() != null) {
                // 1. create the array of Class objects that
                // represent the interfaces
                // 2. check if all interfaces can be loaded by
                // the class loader
                // 3. if all interfaces can be loaded, create proxy class using
                // correct class loader
                retry = true;
        		ClassLoader latestLoader = Thread.currentThread()
                		.getContextClassLoader();
                ClassLoader nonPublicLoader = null;
                boolean hasNonPublicInterface = false;

                // define proxy in class loader of non-public interface(s), if any
                Class[] classObjs = new Class[interfaces.length];
                // Each interface must load through the context loader; a ClassNotFoundException
                // here leaves the loop and reaches the outer catch, which retries with the default
                // resolution.
                for (int i = 0; i < interfaces.length; i++) {
                    Class cl = Class.forName(interfaces[i], false,
                    		latestLoader);
                    // A proxy for a non-public interface must be defined in that interface's own
                    // loader, so all non-public interfaces must share one loader; two different
                    // loaders raise IllegalAccessError, which the outer catch does not intercept.
                    if ((cl.getModifiers() & Modifier.PUBLIC) == 0) {
                        if (hasNonPublicInterface) {
                            if (nonPublicLoader != cl.getClassLoader()) {
                                throw new IllegalAccessError(
                                    "conflicting non-public interface class loaders");
                            }
                        } else {
                            nonPublicLoader = cl.getClassLoader();
                            hasNonPublicInterface = true;
                        }
                    }
                    classObjs[i] = cl;
                }
                try {
                    proxyClass = Proxy.getProxyClass(
                        hasNonPublicInterface ? nonPublicLoader : latestLoader,
                        classObjs);
                } catch (IllegalArgumentException e) {
                    // Wrapped as ClassNotFoundException so that the outer catch falls back to
                    // super.resolveProxyClass.
                    throw new ClassNotFoundException(null, e);
                }
            } else {
            	proxyClass = super.resolveProxyClass(interfaces);
            }
        } catch (ClassNotFoundException ex) {
        	if (!retry) {
        		throw ex;
        	}
        	proxyClass = super.resolveProxyClass(interfaces);
        }

        return proxyClass;
    }
}
