package com.tibco.pvm.system;

import com.tibco.pvm.system.util.exceptions.PmSystemException;
import com.tibco.pvm.util.support.PmJavaUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

/**
 * Constructs an instance of a PVM system.
 *
 */
public final class PvmSystemForge {
	
	/** 
	 * System property naming the factory class; the default class is used when unset.
	 */
	 
	private static final String FACTORY_CLASS_PROPERTY = "PVM_SYS_CLASS";
	/**
	 * Used when the system property is unset; the class must expose a static
	 * newSystem(PvmSystemDescriptor).
	 */
	private static final String DEFAULT_FACTORY_CLASS = "com.tibco.pvm.infra.system.IpmSystemFactory";

	private PvmSystemForge() {
		
	}
	
	/**
	 * Builds a PVM system with the given descriptor.
	 * 
	 * @param descriptor
	 * 			descriptor the PVM system
	 * @return A valid PVM system
	 */
	
	public static PvmSystem newSystem(PvmSystemDescriptor descriptor) {
		PmJavaUtil.nonNullParam(descriptor, "descriptor");
		
		// The JVM system property "PVM_SYS_CLASS" can replace the factory class.
		String factoryClassName = System.getProperty(FACTORY_CLASS_PROPERTY);
		factoryClassName = (factoryClassName == null) ? DEFAULT_FACTORY_CLASS : factoryClassName;

		try {
			Class<?> sysClass = Class.forName(factoryClassName);				
			Method method = sysClass.getMethod("newSystem", PvmSystemDescriptor.class);
			// Static method, so the target is null.
			return (PvmSystem) method.invoke(null, descriptor);
		
		} catch(Throwable th) {
			// Unwraps reflection so the logged and chained cause is the factory's own exception.
			if (th instanceof InvocationTargetException) {
				th = th.getCause();
			}
			// Logged at debug only; the thrown PmSystemException with code 100001 names the
			// factory class.
			descriptor.getSystemLogger().debug("Error creating System", th);
			throw new PmSystemException( 
					100001,
					new Object[] {factoryClassName}, th);
		}
		
	}
	
	/**
	 * No longer supported; always throws {@link UnsupportedOperationException}.
	 */
	
	@Deprecated
	public static PvmSystem newSystem(Properties properties, Object rootContext, Object applicationContext) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * No longer supported; always throws {@link UnsupportedOperationException}.
	 */
	
	@Deprecated
	public static PvmSystem newSystem(Properties properties, Object applicationContext) {
		throw new UnsupportedOperationException();
	}
}
