package com.tibco.pvm.util.env;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.api.impl.session.IpmAccessorHelper;
import com.tibco.pvm.infra.system.util.IpmBeanAccessor;
import com.tibco.pvm.infra.util.IpmEnvDataManager;
import com.tibco.pvm.infra.util.spring.IpmResourceFinder;

import java.io.InputStream;

public class PmEnvManager {

	private PmEnvManager() {
	}

	/**
	 * Gets the environment data for the given key from the
	 * environment data manager bean.
	 */
	public static PmEnvData getEnvData(PmContext context, String key) {
		IpmBeanAccessor accessor = IpmAccessorHelper.getBeanAccessor(context);
		// Must match the bean name used by PmEnvDataManager so both classes read the same
		// environment data.
		IpmEnvDataManager mgr = accessor.getBean("pvm-util-envDataManager", IpmEnvDataManager.class);
		return mgr.getEnvData(key);
	}

	/**
	 * Gets a resource stream for the given path.
	 */
	public static InputStream getResourceAsStream(String path) {
		// Lookup is delegated entirely to IpmResourceFinder; this class adds no caching or
		// fallback of its own.
		return IpmResourceFinder.getResourceAsStream(path);
	}

}
