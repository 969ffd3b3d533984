package com.tibco.pvm.infra.util;

import com.tibco.pvm.api.PmLink;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.api.id.IpmInstCtrlId;

import java.util.List;

/**
 * Additional callback methods used when resolving the links of a task.
 * @see IpmInstResolverUtil#getTaskSuccessorLinks(PmContext, List, PmTask, com.tibco.pvm.infra.support.compiled.IpmCompiledTask, IpmInstTaskResolverCallback)
 */
public interface IpmInstTaskResolverCallback extends IpmInstResolverCallback {

	/**
	 * Add the predecessors of a task to the predecessor list.
	 * @param context
	 * @param predecessorList
	 * @param workingTask
	 * @param defPredecessorList
	 */
	public void cbSimpleUnionPredecessorDefsWithRealInstances(PmContext context,
			List predecessorList, PmTask workingTask, List<PmLink> defPredecessorList);
	
	/**
	 * Returns a list of predecessors to a pathstarter -- if it doesn't start a path
	 * then there are no predecessors.
	 */
	public void cbUnionPredecessorsToPathStarter(PmContext context,
			List predecessorList, PmTask workingTask, List<PmLink> defPredecessorList);
	
	/**
	 * Return compatible predecessors that have the same token.
	 */
	public void cbUnionPredecessorDefsWithLookedUpTokenizedInstances(PmContext context,
			List predecessorList, PmTask workingTask, List<PmLink> defPredecessorList,
			long tokenId, boolean resolveWithAnyToken);
	
	/**
	 * 
	 * @param context
	 * @param successorList
	 * @param workingTask
	 * @param successorDefs
	 */
	public void cbUnionSuccessorDefsWithZerothInstances(PmContext context,
			List successorList, PmTask workingTask, List<PmLink> successorDefs);
	
	/**
	 * Case: Find compatible successors ...
	 */
	public void cbUnionTaskSuccessorsWithLookedUpTokenizedInstances(PmContext context,
			List successorList, PmTask workingTask, List<PmLink> successorDefs, long outputTokenId);

	
	/**
	 * 
	 * @param context
	 * @param resultList
	 * @param workingId
	 * @param defs
	 * @param flags
	 */
	public void cbCreateUnresolvedControlList(PmContext context,
			List resultList, IpmInstCtrlId workingId, List<PmLink> defs, int flags);
}
