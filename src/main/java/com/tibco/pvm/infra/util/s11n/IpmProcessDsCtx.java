/*
 * Adds a parallel stack that holds only the PmProcess entries, so the innermost process stays
 * reachable while other objects are nested above it. The master process is pushed at construction
 * and forms the bottom of both stacks. Popping never removes it; once it is the only entry, pop
 * just returns it.
 */
package com.tibco.pvm.infra.util.s11n;

import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.PmProcess;

import java.util.Stack;

public class IpmProcessDsCtx extends IpmDsCtx {

    private final PmProcess masterProcess;

    private final Stack<PmProcess> workingProcesses = new Stack<PmProcess>();

    public IpmProcessDsCtx(PmProcess masterProcess) {
        this.masterProcess = masterProcess;
        this.pushWorkingObject(this.masterProcess);
    }

    public PmProcess getMasterProcess() {
        return this.masterProcess;
    }

    @Override
    public void pushWorkingObject(PmObject p) {
        super.pushWorkingObject(p);
        if (p instanceof PmProcess) {
            this.workingProcesses.push((PmProcess) p);
        }
    }

    public PmProcess getWorkingProcess() {
        return workingProcesses.peek();
    }

    @Override
    public PmObject popWorkingObject() {
        // don't allow the stack to ever be empty
        if (m_workingObjects.size() > 1) {
            PmObject obj = super.popWorkingObject();
            if (obj instanceof PmProcess) {
                this.workingProcesses.pop();
            }
            return obj;
        } else {
            return this.masterProcess;
        }
    }

}
