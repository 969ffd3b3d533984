/*
 * Fetches the environment data for a key by getting the manager bean from the context's bean
 * accessor and asking that manager. The private constructor means only the static method is used.
 */
package com.tibco.pvm.util.env;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.api.impl.session.IpmAccessorHelper;
import com.tibco.pvm.infra.system.util.IpmBeanAccessor;
import com.tibco.pvm.infra.util.IpmEnvDataManager;

@Deprecated
public class PmEnvDataManager {

	private PmEnvDataManager() {
	}

	@Deprecated
	public static PmEnvData getEnvData(PmContext context, String key) {
		IpmBeanAccessor accessor = IpmAccessorHelper.getBeanAccessor(context);
		// The bean is found by this fixed name and must have this type.
		IpmEnvDataManager mgr = accessor.getBean("pvm-util-envDataManager", IpmEnvDataManager.class);
		return mgr.getEnvData(key);
	}

}
