/*
 * Every call returns a new IpmDebuggerKernelImpl, the class the debugger factory also uses.
 */
package com.tibco.pvm.util.debug;

import com.tibco.pvm.infra.util.debug.IpmDebuggerKernelImpl;

public class PmMonitorKernelFactory {

    private PmMonitorKernelFactory() {}

    public static PmMonitorKernel createMonitorKernel() {
        return new IpmDebuggerKernelImpl();
    }
}
