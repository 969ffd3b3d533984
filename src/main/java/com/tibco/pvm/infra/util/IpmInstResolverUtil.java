package com.tibco.pvm.infra.util;

import com.tibco.pvm.api.PmControl;
import com.tibco.pvm.api.PmLink;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.exceptions.PmModelException;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.PmInstantiationType;
import com.tibco.pvm.infra.api.id.IpmCtrlId;
import com.tibco.pvm.infra.api.id.IpmInstCtrlId;
import com.tibco.pvm.infra.api.util.IpmObjectExt;
import com.tibco.pvm.infra.support.cache.IpmDefCache;
import com.tibco.pvm.infra.support.compiled.IpmCompiledControl;
import com.tibco.pvm.infra.support.compiled.IpmCompiledLink;
import com.tibco.pvm.infra.support.compiled.IpmCompiledTask;
import com.tibco.pvm.infra.support.objdata.IpmControlData;
import com.tibco.pvm.infra.support.objdata.IpmObjectData;

import java.util.List;

/**
 * This utility class is used by the run-time engine to resolve logical
 * definitions to actual instances.
 * 
 */
public class IpmInstResolverUtil {

	private IpmInstResolverUtil() {
	}
	
	/**
	 * Get the successor to a task.
	 * 
	 * @param context
	 * @param workingObject
	 * @param toTaskDef
	 *            -- will be the 'toTask' of a link definition (maybe same ID as
	 *            definition of 'workingObject', depending on the ultimate
	 *            association of link.)
	 * 
	 * @param resolverCallback
	 * 
	 * @return
	 */
	public static PmTask getDirectSuccessorTask(PmContext context,
			PmControl workingObject,
			PmTask toTaskDef,
			IpmInstResolverCallback resolverCallback) {
		// The cast requires the working object's id to be an instance id; a plain definition id
		// fails here with ClassCastException.
		IpmInstCtrlId workingId = (IpmInstCtrlId) workingObject.getId();
		boolean isTask = workingObject.getObjectSpace() == PmObjectSpace.TASK;
		PmTask successorTask;
		// A virtual working object has no token to look up, so the successor is built directly as
		// a sibling.
		if (workingId.isVirtual()) {
			successorTask = (PmTask) resolverCallback.constructRelativeObject(
					workingId, toTaskDef, IpmInstCtrlId.Kin.SIBLING, true, true);
		} else {
			long outputTokenId = resolverCallback.getOutputTokenId(context,
					workingObject, isTask);
			// -1 means no output token, handled the same way as the virtual case.
			if (outputTokenId == -1) {
				successorTask = (PmTask) resolverCallback
						.constructRelativeObject(workingId, toTaskDef,
								IpmInstCtrlId.Kin.SIBLING, true, true);
			} else {
				// Looks up an existing successor instance carrying the same output token, within
				// the working object's owner.
				successorTask = (PmTask) resolverCallback.find(context, workingId.getOwnerId(),
						toTaskDef.getId().getOwnerId(),
						toTaskDef.getId().getPrimaryId(), true, outputTokenId);
				// No matching instance exists yet, so one is constructed; the fourth argument is
				// false here, unlike the no-token branches.
				if (successorTask == null) {
					successorTask = (PmTask) resolverCallback
							.constructRelativeObject(workingId, toTaskDef,
									IpmInstCtrlId.Kin.SIBLING, false, true);
				}
			}
		}
		return successorTask;
	}

	/**
	 * Get the direct predecessor of a Task
	 * 
	 * @param context
	 * @param workingObject
	 * @param defTask
	 * @param resolverCallback
	 * @return
	 */
	public static PmTask getTaskDirectPredecessor(PmContext context,
			PmTask workingObject, IpmCompiledTask defTask,
			IpmInstResolverCallback resolverCallback
			) {
		IpmInstCtrlId workingId = (IpmInstCtrlId) workingObject.getId();
		PmTask fromTaskDef = defTask.getDirectPredecessor(context);
		PmTask predecessorTask;
		if (workingId.isVirtual()) {
			predecessorTask = (PmTask) resolverCallback
					.constructRelativeObject(workingId, fromTaskDef,
							IpmInstCtrlId.Kin.SIBLING, true, true);
		} else {
			// Uses the task's own (input) token, not its output token, because the predecessor
			// produced the token this task received.
			long tokenId = resolverCallback.getTokenId(context, workingObject, true);
			if (tokenId == -1) {
				predecessorTask = (PmTask) resolverCallback
						.constructRelativeObject(workingId, fromTaskDef,
								IpmInstCtrlId.Kin.SIBLING, true, true);
			} else {
				// The predecessor is looked up by the process definition id and the from-task id
				// of the compiled definition.
				predecessorTask = (PmTask) resolverCallback.find(context, workingId.getOwnerId(), defTask
						.getProcessDefId(), defTask.getFromTaskId(), true,
						tokenId);
				if (predecessorTask == null) {
					predecessorTask = (PmTask) resolverCallback
							.constructRelativeObject(workingId, fromTaskDef,
									IpmInstCtrlId.Kin.SIBLING, false, true);
				}
			}
		}
		return predecessorTask;
	}

	/**
	 * Find the successor links of a task.
	 * 
	 * @param context
	 * @param successorList
	 * @param workingObject
	 *            -- to get instances from
	 * @param defTask
	 *            -- working task (as a task) - get the successors
	 * @param resolverCallback
	 */
	public static void getTaskSuccessorLinks(PmContext context,
			List successorList, PmTask workingObject,
			IpmCompiledTask defTask,
			IpmInstTaskResolverCallback resolverCallback
			) {
		IpmInstCtrlId workingId = (IpmInstCtrlId) workingObject.getId();
		List successorDefs = defTask.getSuccessors(context, PmLink.class);
		// The flag passed to every unresolved list for successors is 8192; predecessors use 4096,
		// so the two must not be swapped.
		if (workingId.isVirtual()) {
			// CASE 1: all these will be unresolved.
			resolverCallback.cbCreateUnresolvedControlList(context,
					successorList, workingId, successorDefs,
					8192);
		} else {
			long outputTokenId = resolverCallback.getOutputTokenId(context,
					workingObject, true);
			if (outputTokenId == -1) {
				// CASE 2: no output token, so there are zero successors. BUT if the
				// detail flag is set then resolve all (link) instances
				// that have been instantiated as successors.
				// If not: then it is as if it is a Virtual Working task.
				if (hasDetailFlag(defTask, 
						8388608)) {
					resolverCallback
					.cbUnionSuccessorDefsWithZerothInstances(context, successorList, workingObject, successorDefs);
				} else {
					resolverCallback.cbCreateUnresolvedControlList(context,
							successorList, workingId, successorDefs,
							8192);
				}
			} else {
				// CASE 3: the task has an output token, so it has successors.
				resolverCallback
				.cbUnionTaskSuccessorsWithLookedUpTokenizedInstances(context, successorList,
						workingObject, successorDefs, outputTokenId);
			}
		}
	}
	
	/**
	 * Find the predecessor links. 
	 * @param context
	 * @param predecessorList
	 * @param workingTask
	 * @param workingTaskDef -- the Definition object for the instance (handy to miss out some 
	 * steps in certain cases, when a definition may have to be used in place of an instance because the instance cannot be resolved.
	 * @param resolverCallback
	 * @param taskDetails
	 */
	public static void getTaskPredecessorLinks(PmContext context,
			List predecessorList, PmTask workingTask, IpmCompiledTask workingTaskDef,
			IpmInstTaskResolverCallback resolverCallback,
			int taskDetails
			) {
		IpmInstCtrlId workingId = (IpmInstCtrlId) workingTask.getId();

		List defPredecessorList = workingTaskDef.getPredecessors(
				context, PmLink.class);
		if (workingId.isVirtual()) {
			resolverCallback.cbCreateUnresolvedControlList(context,
					predecessorList, workingId, defPredecessorList,
					4096);
		} else {
			long tokenId = resolverCallback
					.getTokenId(context, workingTask, true);
			if (tokenId == -1) {
				// Detail flag 4194304 on the definition allows real instances to be merged with
				// the definitions when there is no token.
				if (hasDetailFlag(workingTaskDef, 
						4194304)) {
					// use simple definitions.
					resolverCallback
							.cbSimpleUnionPredecessorDefsWithRealInstances(context, predecessorList,
									workingTask, defPredecessorList);
				} else {
					resolverCallback.cbCreateUnresolvedControlList(context,
							predecessorList, workingId, defPredecessorList,
							4096);
				}
			} else { // have a token.
				// A path starter has no token chain back to its predecessors, so it ends the token
				// search.
				if (workingTask.isPathStarter()) {
					// BASE CASE - 
					resolverCallback
							.cbUnionPredecessorsToPathStarter(context, predecessorList,
									workingTask, defPredecessorList);
				} else {
					// Bit 0x80000 of the caller's taskDetails switches to the search that accepts
					// any token; otherwise only compatible tokens match.
					if ((taskDetails & 0x80000) != 0) {
						// ambiguous - may have predecessors from other branches. So
						// do an exhaustive search.
						// TODO: too expensive? Too conservative?
						resolverCallback
								.cbUnionPredecessorDefsWithLookedUpTokenizedInstances(context, predecessorList,
										workingTask, defPredecessorList,
										tokenId, true);
					} else { // have a token.
						// do a compatible predecessor search.
						// TODO: too ambiguous?
						resolverCallback
								.cbUnionPredecessorDefsWithLookedUpTokenizedInstances(context, predecessorList,
										workingTask, defPredecessorList,
										tokenId, false);
					}

				}
			}
		}
	}

	/**
	 * Instantiate a child object 
	 * @param context
	 * @param parent
	 * @param parentDef
	 * @param childControl
	 * @param defCache
	 * @param resolverCallback
	 * @return
	 */
	public static PmControl instantiateChild(PmContext context,
			PmTask parent, IpmCompiledTask parentDef,
			PmControl childControl, IpmDefCache defCache,
			IpmInstResolverCallback resolverCallback
			) {
		IpmCtrlId childId = (IpmCtrlId) childControl.getId();
		IpmCompiledControl childControlDef = defCache.getControl(childId.getDefInfo());
		// Verify that this control actually IS a child.
		if (childControlDef.getParentId() != parentDef.getPrimaryId()) {
			throw new PmModelException(102451, 
					new Object[] { childControlDef.getName() }, null,
					parent);
		}
		PmControl childControlInstance;
		// An existing instance is returned unchanged, with no ensureReal call.
		if (childId.getInstantiationType() == PmInstantiationType.INSTANCE) {
			// it is an instance already.
			childControlInstance = childControl;
		} else {
			boolean isTask = childControlDef.getObjectSpace() == PmObjectSpace.TASK;
			// A non-instance child is constructed under the parent and then made real, so the
			// result is always persisted when it returns.
			childControlInstance = resolverCallback
					.constructRelativeObject((IpmInstCtrlId) parent.getId(), childControlDef,
							IpmInstCtrlId.Kin.CHILD, false, isTask);
			((IpmObjectExt) childControlInstance).ensureReal(context);
		}
		return childControlInstance;
	}

	/**
	 * Check if this link might have more than one successor.
	 * 
	 * @param context
	 * @param link
	 */
	public static boolean mayHaveMultipleSuccessors(PmContext context,
			PmLink link) {
		IpmObjectData linkData = (IpmObjectData) link;
		// Bit 0x1000 of the link details marks the link as a sibling on its to-task side.
		boolean isSibling = (linkData.getDetails() & 0x1000) != 0;
		PmTask toTask = link.getToTask(context);
		// Only a sibling link to a task that does not start a path has at most one successor.
		if (isSibling && !toTask.isPathStarter()) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Check if a link may have multiple predecessors.
	 * @param context
	 * @param link
	 * @return
	 */
	public static boolean mayHaveMultiplePredecessors(PmContext context,
			PmLink link) {
		IpmObjectData linkData = (IpmObjectData) link;
		int details = linkData.getDetails();
		// Bit 0x2000 marks the link as a sibling on its from-task side.
		boolean isSibling = (details & 
				0x2000) != 0;
		PmTask fromTask = link.getFromTask(context);
		// && binds tighter than ||: the result is true for any non-sibling link, or for a
		// path-stopper source whose details lack bit 0x100.
		if (!isSibling || fromTask.isPathStopper(context)
				&& (details & 0x100) == 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 *         TODO: need to handle both Def + Instance cases. (Def case is just
	 *         for recovery - Instance case is for running projects.)
	 * 
	 * @param context
	 * @param workingObject
	 * @param defLink
	 *            -- definition of the working link (to get details etc.)
	 * @param resolverCallback
	 * @return
	 */
	public static PmTask getLinkToTask(PmContext context,
			PmLink workingObject, IpmCompiledLink defLink,
			IpmInstResolverCallback resolverCallback) {
		IpmInstCtrlId workingId = (IpmInstCtrlId) workingObject.getId();
		boolean isSibling = (defLink.getDetails() & 
				0x1000) != 0;
		PmTask successorTask;
		PmTask toTaskDef = defLink.getToTask(context);
		// This condition matches mayHaveMultipleSuccessors returning false, the only case resolved
		// through the token search.
		if (isSibling && !toTaskDef.isPathStarter()) {
			successorTask = getDirectSuccessorTask(context, workingObject,
					toTaskDef, resolverCallback);
		} else {
			// always do an upward search for the instance.
			IpmInstCtrlId.Kin kinship = isSibling ? IpmInstCtrlId.Kin.SIBLING : IpmInstCtrlId.Kin.COUSIN;
			// Otherwise the search goes upward; a non-sibling link resolves its target as a
			// cousin.
			successorTask = (PmTask) resolverCallback
					.constructRelativeObject(workingId, toTaskDef,
							kinship, false, true);
		}
		return successorTask;
	}

	/**
	 * 
	 * @param context
	 * @param workingObject
	 * @param defLink
	 *            -- definition of the working link - to get details
	 * @param resolverCallback
	 * @return
	 */
	public static PmTask getLinkFromTask(PmContext context,
			PmLink workingObject, IpmCompiledLink defLink,
			IpmInstLinkResolverCallback resolverCallback) {
		IpmInstCtrlId workingId = (IpmInstCtrlId) workingObject.getId();
		boolean isSibling = (defLink.getDetails() & 
				0x2000) != 0;
		PmTask fromTaskDef = defLink.getFromTask(context);
		PmTask fromTask;

		// The path-stopper test runs before the virtual test, so a path-stopper source is
		// constructed directly even for a virtual link.
		if (fromTaskDef.isPathStopper(context) && !defLink.isPathStarter()) {
			IpmInstCtrlId.Kin kinship = isSibling ? IpmInstCtrlId.Kin.SIBLING : IpmInstCtrlId.Kin.COUSIN;
			fromTask = (PmTask) resolverCallback.constructRelativeObject(
					workingId, fromTaskDef, kinship,
					false, true);
		} else if (workingId.isVirtual()) {
			fromTask = (PmTask) resolverCallback.constructRelativeObject(
					workingId, fromTaskDef, IpmInstCtrlId.Kin.SIBLING,
					true, true);
		} else if (defLink.isPathStarter()) {
			// the link is a path-starter.
			fromTask = resolverCallback.cbFindEnteredByTask(workingId);
		} else if (!isSibling) {
			// if not a sibling-link then spanning a subtree.
			fromTask = (PmTask) resolverCallback.constructRelativeObject(
					workingId, fromTaskDef,
					IpmInstCtrlId.Kin.COUSIN, true, true);
		} else if (fromTaskDef.isPathStopper(context)) {
			// a link on a Path-stopper 
			fromTask = (PmTask) resolverCallback.constructRelativeObject(
					workingId, fromTaskDef,
					IpmInstCtrlId.Kin.SIBLING, false, true);
		} else {
			// Passes false where the task-based lookups pass true, because the working object here
			// is a link.
			long linksTokenId = resolverCallback.getTokenId(context,
					workingObject, false);
			if (linksTokenId == -1) {
				fromTask = (PmTask) resolverCallback.constructRelativeObject(
						workingId, fromTaskDef, IpmInstCtrlId.Kin.SIBLING,
						true, true);
			} else {
				fromTask = (PmTask) resolverCallback.find(context, workingId.getOwnerId(), defLink
						.getProcessDefId(), defLink.getFromTaskId(), true,
						linksTokenId);
				if (fromTask == null) {
					fromTask = (PmTask) resolverCallback
							.constructRelativeObject(workingId, fromTaskDef,
									IpmInstCtrlId.Kin.SIBLING, false, true);
				}
			}

		}
		return fromTask;
	}

	/**
	 * @param context
	 * @param workingObject
	 * @param defLink
	 * @param predecessorList
	 * @param resolverCallback
	 */
	public static void getLinkPredecessorTasks(PmContext context,
			PmLink workingObject, IpmCompiledLink defLink,
			List predecessorList,
			IpmInstLinkResolverCallback resolverCallback) {
		IpmInstCtrlId workingId = (IpmInstCtrlId) workingObject.getId();
		PmTask predecessorDef = defLink.getFromTask(context);
		if (workingId.isVirtual()) {
			resolverCallback.cbAddUnresolvedControl(predecessorList,
					workingObject, predecessorDef, 8192);
		} else {
			long tokenId = resolverCallback.getTokenId(context, workingObject,
					false);
			// With no token, only a path-stopper predecessor is searched; any other is left
			// unresolved.
			if (tokenId == -1) {
				// Link does not have a token.
				if (predecessorDef.isPathStopper(context)) {
					// if this link-predecessor is a path-stopper
					// then search for its instances
					resolverCallback.cbSimpleUnionPredecessorDefWithPathStopperInstancesWithNoOutputToken(context, predecessorList,
							workingObject, predecessorDef);
				} else {
					// mark it as unresolved.
					resolverCallback.cbAddUnresolvedControl(predecessorList,
							workingObject, predecessorDef,
							8192);
				}
			} else if (workingObject.isPathStarter()) {
				// BASE CASE
				resolverCallback.cbAddPathStarterEnteredBy(predecessorList, workingObject,
						predecessorDef);
			} else { // have a token.
				resolverCallback.cbAddTokenizedPredecessors(context, predecessorList, workingObject,
						predecessorDef, tokenId);
			}
		}
	}

	/**
	 * Here the link is the base-point and the successor is determined (resolved) from this.
	 * 
	 * @param context
	 * @param successorList
	 * @param workingObject
	 * @param workingObjectDef
	 * @param resolverCallback
	 */
	public static void getLinkSuccessorTasks(PmContext context,
			List successorList, PmLink workingObject,
			IpmCompiledLink workingObjectDef, IpmInstLinkResolverCallback resolverCallback) {
		IpmInstCtrlId workingId = (IpmInstCtrlId) workingObject.getId();
		PmTask successorDef = workingObjectDef.getToTask(context);
		if (workingId.isVirtual()) {
			resolverCallback.cbAddUnresolvedControl(successorList,
					workingObject, successorDef, 4096);
		} else if (successorDef.isPathStarter()) {
			// case: a link to a path starter - add the entered successors.
			resolverCallback.cbAddListofEnteredSuccessors(context, successorList,
					workingObject, successorDef);
		} else {
			long outputTokenId = resolverCallback.getOutputTokenId(context,
					workingObject, false);
			if (outputTokenId == -1) {
				resolverCallback.cbAddUnresolvedControl(successorList,
						workingObject, successorDef, 4096);
			} else {
				resolverCallback.cbAddTokenizedSuccessorInstance(context, successorList,
						workingObject, successorDef, outputTokenId);
			}
		}
	}



	/**
	 * Convenience method to test a details flag
	 * @param controlData
	 * @param flag
	 * @return true if the flag is set else false
	 */
	private static boolean hasDetailFlag(IpmControlData controlData, int flag) {
		// True when any bit of flag is set in the details, not only when all of them are.
		int details = controlData.getDetails();
		if ((details & flag) != 0) {
			return true;
		} else {
			return false;
		}
	}
}
