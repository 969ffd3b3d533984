/*
 * Declares an application model object that names its reference module and takes or releases named
 * locks for a task; lock reports success as a boolean.
 */
package com.tibco.pvm.api;

import com.tibco.pvm.api.session.PmContext;

public interface PmApplication extends PmModelObject {
	PmModule getReferenceModule(PmContext context);
	boolean lock(PmContext context, String lockName, PmTask tentativeOwner);
	void unLock(PmContext context, String lockName, PmTask tentativeOwner);
	
	public interface SysAttr extends PmModelObject.SysAttr {
		public static final String REF_MODULE_ID = "__RefModuleId";
		public static final String TRAITS = "__Traits";
	}
}
