package com.tibco.pvm.infra.util;

import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.api.id.IpmInstCtrlId;
import com.tibco.pvm.infra.support.cache.IpmDefCache;
import com.tibco.pvm.infra.support.objdata.IpmControlData;

import java.util.ArrayList;
import java.util.List;

/**
 * This class resolves unresolved control objects. The generic strategy
 * is this:
 *
 * 1) Find parent real control object by looking up its unresolved parent in cache, and 
 *    walking upwards to find its parent.
 * 2) Now that we know our parent, find or create ourself.
 *
 * Special case, if the parent indicator is already the actual parent, we do not need to
 * walk upwards to find our parent, we just start there.
 */
public class IpmIdControlResolverImpl implements IpmIdObjectResolver {
	/**
	 * Must be set through setDefCache before any virtual id with an indirect parent indicator is
	 * resolved, since lookupCachedParent reads it unguarded.
	 */
	private IpmDefCache defCache;
	
	@Override
	public <VO, RO> VO lookupObjectData(
			IpmIdObjectResolverCallback<VO, RO> reifier,
			IpmInstCtrlId unresolvedId,
			Object passthru) {
		
		// Virtual ids yield the virtual object data; real ids are looked up and cast to VO, which
		// is unchecked at runtime, so callers must use an RO that is also a VO.
		VO resolvedVirtualObject = unresolvedId.isVirtual() ? 
				reifier.lookupVirtual(unresolvedId) : 
				(VO) reifier.lookupReal(unresolvedId, passthru);
		return resolvedVirtualObject;
	}
	
	@Override
	public <VO, RO> RO buildoutIdObject(
			PmContext context,
			IpmIdObjectResolverCallback<VO, RO> reifer,
			IpmInstCtrlId unresolvedId,
			Object passthru) {
		
		// get parent id
        RO resolvedRealObject;
		// The ancestors must exist before the zeroth object, because findOrCreateZeroth is handed
		// the parent indicator that buildoutUnresolvedsAncestors just rewrote on the id.
		if(unresolvedId.isVirtual()) {
			
			buildoutUnresolvedsAncestors(context, reifer, unresolvedId, passthru);
			resolvedRealObject = reifer.findOrCreateZeroth(context, unresolvedId.getParentIndicatorId(), unresolvedId, passthru);
		} 
		else {
			resolvedRealObject = reifer.lookupReal(unresolvedId, passthru);
		}
		
		return resolvedRealObject;
	}
	
	/**
	 * Wrapper class around a long, so that we can alter the value of the long via this
	 * out parameter
	 *
	 */
	private static class IdHolder {
		/**
		 * Mutable holder so the loop in buildoutUnresolvedsAncestors can swap a cached definition
		 * id for a real instance id in the list entry.
		 */
		IdHolder(long cacheId, boolean isReal) {
			this.cacheId = cacheId;
			this.isReal = isReal;
		}
		long cacheId;
		boolean isReal;
		
	}
	
	/**
	 * Mutates unresolvedId: after a walk its parent indicator is the real parent and the
	 * indicator-is-parent flag is true, so a second call takes the short branch.
	 */
	protected long buildoutUnresolvedsAncestors(
			PmContext context,
			IpmIdObjectResolverCallback reifier,
			IpmInstCtrlId unresolvedId,
			Object passthru) {
		
		long parentIndicatorId;
		if(unresolvedId.indicatorIsActualParent() == false) {
			long ownerId = unresolvedId.getOwnerId();	
			long processDefId = unresolvedId.getDefInfo().getProcessDefId();	
			IdHolder unresolvedsParentCacheId =
					lookupCachedParent(unresolvedId.getObjectSpace(), processDefId, unresolvedId.getDefInfo().getObjectDefId());

			// An "ancestor branch" is our first ancestor first, then it's parent next, etc
			// The ancestors that are yet to be resolved are virtual, the last ancestor is
			// real (the parent indicator).
			List<IdHolder> ancestorBranch = buildAncestorBranch(
					reifier, unresolvedId, unresolvedsParentCacheId, passthru);

			// Resolve ancestor branch, skipping the actual parent indicator (since that's given to us).
			int firstRealAncestorIndex = ancestorBranch.size() - 1;
			IdHolder parentCandidate = ancestorBranch.get(firstRealAncestorIndex);
			// Walks from the nearest real ancestor down to the first ancestor; with a branch of
			// size 1 the loop does nothing and the indicator itself is the parent.
			for(int iii = firstRealAncestorIndex - 1; iii >= 0; iii--) {
				// We're going down the branch, from the first ancestor (which is actual),
				// finding or creating each branch.
				IdHolder nextDescendent = ancestorBranch.get(iii);
				// Each created task's id becomes the parent for the next one down, so the order
				// from the end of the list towards index 0 is required.
				nextDescendent.cacheId = 
						reifier.findOrCreateZerothTask(context, ownerId, parentCandidate.cacheId, 
								nextDescendent.cacheId, processDefId, passthru);
				nextDescendent.isReal = true;
				parentCandidate = nextDescendent;
			}

			// At this point, parentCandidate has the id of our parent
			parentIndicatorId = parentCandidate.cacheId;

			// Now, change the ID passed in to an "about-to-be-resolved" because the parent indicator
			// is now the actual parent
			unresolvedId.setParentIndicatorId(parentIndicatorId);
			unresolvedId.setIndicatorIsParent(true);
		}
		else {
			parentIndicatorId = unresolvedId.getParentIndicatorId();
		}
		
		return parentIndicatorId;
	}
	
	/**
	 * Our ancestor branch is our ancestors to where we terminate with an actual ancestor
	 * cached id.
	 * 
	 * @param reifier
	 * @param unresolvedId
	 * @param unresolvedsParentCacheId
	 * @param passthru 
	 * @return the ancestors, nearest first, ending with the parent indicator
	 */
	protected List<IdHolder> buildAncestorBranch(
			IpmIdObjectResolverCallback reifier,
			IpmInstCtrlId unresolvedId,
			IdHolder unresolvedsParentCacheId,
			Object passthru
	) {
		
		List<IdHolder> ancestorBranch = new ArrayList<IdHolder>();
		long processDefId = unresolvedId.getDefInfo().getProcessDefId();
		long parentIndicatorId = unresolvedId.getParentIndicatorId();
		// The parent indicator is an instance id, so it is mapped to its cached definition id to
		// compare it with the cached parent chain.
		long parentIndicatorCacheId = reifier.lookupTaskInstancesCachedId(processDefId, parentIndicatorId, passthru);
		
		IdHolder curCachedParent = unresolvedsParentCacheId;
		boolean foundParentIndicator = false;
		// -1 marks a missing cache entry, meaning the top of the chain was reached without meeting
		// the indicator.
		while(curCachedParent.cacheId != -1) {
			if(curCachedParent.cacheId == parentIndicatorCacheId) {
				// Found it!
				ancestorBranch.add(new IdHolder(parentIndicatorId, true));
				foundParentIndicator = true;
				break;
			} else {
				ancestorBranch.add(curCachedParent);
			}
			
			// Ancestors above the first are always tasks, whatever the object space of the
			// unresolved id.
			curCachedParent =
					lookupCachedParent(PmObjectSpace.TASK, processDefId, curCachedParent.cacheId);
		}
		
		if(foundParentIndicator == false) {
			throw new IllegalStateException("Since ids are not pre-resolved, parent indicator should point to one of my ancestors," +
					"but doesn't");
		}
		
		return ancestorBranch;
	}
	
	/**
	 * Reads the task cache only for TASK; every other object space is read as a link; returns -1
	 * when the child is not cached.
	 */
	private IdHolder lookupCachedParent(PmObjectSpace objectSpace, long processDefId, long childId) {
		boolean isTask = (objectSpace == PmObjectSpace.TASK);
		IpmControlData controlData;
		if(isTask)
			controlData = defCache.getTask(processDefId, childId);
		else	
			controlData = defCache.getLink(processDefId, childId);
		
		long id = controlData == null ? -1 : controlData.getParentId();
		return new IdHolder(id, false);
	}

    public void setDefCache(IpmDefCache defCache) {
        this.defCache = defCache;
    }
}
