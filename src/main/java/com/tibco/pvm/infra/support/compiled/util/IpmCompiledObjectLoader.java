/*
 * Declares the loading of a compiled module or a compiled process by its numeric id within a
 * session context.
 */
package com.tibco.pvm.infra.support.compiled.util;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.support.compiled.IpmCompiledModule;
import com.tibco.pvm.infra.support.compiled.IpmCompiledProcess;

public interface IpmCompiledObjectLoader {
	public IpmCompiledModule loadCompiledModule(PmContext context, long id);

	public IpmCompiledProcess loadCompiledProcess(PmContext context, long id);
}
