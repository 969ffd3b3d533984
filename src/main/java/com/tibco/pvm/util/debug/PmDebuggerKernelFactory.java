/*
 * Hands out debugger kernels; every call builds a new IpmDebuggerKernelImpl.
 */
package com.tibco.pvm.util.debug;

import com.tibco.pvm.infra.util.debug.IpmDebuggerKernelImpl;

public class PmDebuggerKernelFactory {

	private PmDebuggerKernelFactory() {}
	
    public static PmDebuggerKernel createDebuggerKernel() {
    	return new IpmDebuggerKernelImpl();
    }
}
