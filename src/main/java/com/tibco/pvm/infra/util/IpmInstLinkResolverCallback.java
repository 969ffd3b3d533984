/*
 * Extends the instance resolver callback with operations that gather a link's or task's related
 * controls, such as predecessors, successors, path starters and unresolved controls, by appending
 * them to a caller-supplied list.
 */
package com.tibco.pvm.infra.util;

import com.tibco.pvm.api.PmLink;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.api.id.IpmInstCtrlId;

import java.util.List;

public interface IpmInstLinkResolverCallback extends IpmInstResolverCallback {
	/**
	 * Like the other cbAdd methods, it returns nothing and reports its findings only through the
	 * given result list.
	 */
	void cbAddUnresolvedControl(
			List result, 
			PmLink ownerLinkInst,
			PmTask ownerTaskInst,
			int dir);
			
	void cbAddPathStarterEnteredBy(
			List result, 
			PmLink ownerLinkInst,
			PmTask ownerTaskInst);
	
	void cbAddTokenizedPredecessors(
				PmContext ctx,
				List result, 
				PmLink ownerLinkInst,
				PmTask ownerTaskInst,
				long procInstKey);
	
	void cbAddListofEnteredSuccessors(
			PmContext ctx,
			List result, 
			PmLink ownerLinkInst,
			PmTask ownerTaskInst);
	
	void cbAddTokenizedSuccessorInstance(
			PmContext ctx,
			List result, 
			PmLink ownerLinkInst,
			PmTask ownerTaskInst,
			long procInstId);
	
	/**
	 * Fills result with predecessor definitions together with path-stopper instances that have no
	 * output token.
	 */
	void cbSimpleUnionPredecessorDefWithPathStopperInstancesWithNoOutputToken(
			PmContext ctx,
			List result, 
			PmLink ownerLinkInst,
			PmTask ownerTaskInst);
	
	/**
	 * Finds the task that entered the owner identified by the given id.
	 * @param ownerId unresolved id of the owner
	 * @return the entered-by task
	 */
   PmTask cbFindEnteredByTask(IpmInstCtrlId ownerId);
}
