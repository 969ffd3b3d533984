package com.tibco.pvm.infra.util;

import com.tibco.pvm.api.PmLink;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.exceptions.PmIllegalStructureException;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.api.util.IpmObjectExt;

/**
 * Various static methods for validating structure on a base or managed model
 * 
 *
 */
public class IpmStructureValidator
{

    private IpmStructureValidator()
    {
        // Static utility class, not instantiated
    }
    
    /**
     * Rejects linking fromTask to toTask as direct successor; each failed rule throws
     * PmIllegalStructureException and the checks run in order, so the first broken rule decides
     * the error code. Both tasks are cast to IpmObjectExt below, so callers must pass tasks that
     * implement it.
     */
    public static void validateDirectSucessor(PmContext context,
            PmTask fromTask, PmTask toTask)
    {
        // Check to see that the predecessor has a parent
        if (fromTask.getParent(context) == null)
            throw new PmIllegalStructureException(
                    102601, null, null, fromTask);

        // Check to see that the predecessor does not already have a successor
        if (fromTask.getDirectSuccessor(context) != null)
            throw new PmIllegalStructureException(
                    102602, null, null, fromTask);
    
        // Check to see that the task does not already have predecessor(s)
        if (toTask.getDirectPredecessor(context) != null)
            throw new PmIllegalStructureException(
                    102603, null, null,
                    toTask);
    
        // Check so the two tasks are not the same
        if (fromTask.equals(toTask))
            throw new PmIllegalStructureException(
                    102601, null, null, fromTask);
    
        // Check so the two tasks have the same root
        if (fromTask.getParent(context) != toTask.getParent(context))
            throw new PmIllegalStructureException(
                    102601,
                    new Object[] { toTask.getName(context) },
                    null,
                    fromTask);
    
        // Check so the predecessor is not a loop task
        if ((((IpmObjectExt) fromTask).getDetails(context) & 0x200) != 0)
            throw new PmIllegalStructureException(
                    102608, null, null, fromTask);
    
        // Check so the successor is not a loop control
        if ((((IpmObjectExt) toTask).getDetails(context) & 0x100) != 0)
            throw new PmIllegalStructureException(
                    102607, null, null,
                    fromTask);

    }
    
    /**
     * Overload for links: only the detail bits are checked, and checkForStarter is not read here.
     */
    public static void validatePathStarterStopper(PmContext context,
            PmLink linkTask,
            boolean checkForStarter)
    {
        // The link must implement IpmObjectExt or this cast throws ClassCastException.
        IpmObjectExt task = (IpmObjectExt) linkTask;

        // Both bits of 0x3000 must be set in the link details
        if ((task.getDetails(context) & 0x3000) != 0x3000)
        {
            // Thrown when either bit of 0x3000 is clear, e.g. details 0x1000 gives 0x1000, which
            // is not 0x3000.
            throw new PmIllegalStructureException(
                    102609,
                    null,
                    null,
                    linkTask);
        }
        
    }

    /**
     * Overload for tasks: a starter must have no predecessor, a stopper no successor; both need a
     * parent.
     */
    public static void validatePathStarterStopper(PmContext context,
            PmTask linkTask,
            boolean checkForStarter)
    {
        // Parent is checked first, so a task without one reports 102606 whatever checkForStarter
        // is.
        if (linkTask.getParent(context) == null)
            throw new PmIllegalStructureException(
                    102606,
                    null,
                    null,
                    linkTask);
    
        if (checkForStarter)
        {
            // Check to see that a PathStarter does not have a predecessor
            if (linkTask.getDirectPredecessor(context) != null)
            {
                throw new PmIllegalStructureException(
                        102607,
                        null,
                        null,
                        linkTask);
            }
        }
        else
        {
            // Check to see if the PathStopper already has a successor
            if (linkTask.getDirectSuccessor(context) != null)
            {
                throw new PmIllegalStructureException(
                        102608,
                        null,
                        null,
                        linkTask);
            }
        }

    }

    /**
     * Check if <code>sourceTask</code> is <code>parentCandidate</code> itself or
     * one of its ancestor tasks.
     * 
     * @param context
     * @param parentCandidate The task whose ancestor chain is walked.
     * @param sourceTask The task to look for in the ancestor chain.
     * 
     * @return True if <code>sourceTask</code> is found in the ancestor chain
     *      (including itself) of <code>parentCandidate</code>, otherwise false.
     */
    public static boolean taskIsAncestor(PmContext context,
            PmTask parentCandidate, PmTask sourceTask)
    {
        // First make sure they are part of the same process
        if (!parentCandidate.getProcess(context).equals(sourceTask.getProcess(context)))
        {
            // Tasks of different processes can never share an ancestor chain, so the walk is
            // skipped.
            return false;
        }
        
        // Now walk up from parentCandidate looking for sourceTask
        PmTask parent = parentCandidate;
        // Ends when getParent returns null at the root; a cycle in parents would loop forever.
        while (parent != null)
        {
            // Checked before moving up, so a task counts as its own ancestor.
            if (parent.equals(sourceTask))
            {
                return true;
            }
            parent = parent.getParent(context);
        }
        
        return false;
    }

}
