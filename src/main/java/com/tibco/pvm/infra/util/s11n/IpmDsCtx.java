/*
 * Keeps a last-in-first-out stack of the PmObjects being worked on. Push, peek and pop map
 * directly onto java.util.Stack, so peek and pop throw EmptyStackException on an empty stack.
 */
package com.tibco.pvm.infra.util.s11n;

import com.tibco.pvm.api.PmObject;

import java.util.Stack;

public class IpmDsCtx
{
    protected final Stack<PmObject> m_workingObjects;
    
    public IpmDsCtx()
    {
        m_workingObjects = new Stack<PmObject>();
    }
    
    public void pushWorkingObject(PmObject p)
    {
        m_workingObjects.push(p);
    }
    
    public PmObject getWorkingObject()
    {
        return m_workingObjects.peek();
    }

    public PmObject popWorkingObject()
    {
        return m_workingObjects.pop();
    }
}
