/*
 * Finds the parent indicator of an instance control id: the closest instantiated ancestor of its
 * task or link. It matches definition-cache parent links against real task instances through an
 * IpmIdResolverCallback. updateParentIndicator builds an ancestor branch with
 * collectAncestorBranch, then walks back down it, turning cached ids into real instance ids. The
 * result goes into the id's package fields, and _m_indicatorIsParent records whether the direct
 * parent itself was reached.
 */
package com.tibco.pvm.infra.api.impl.id;

import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.api.id.IpmCtrlId;
import com.tibco.pvm.infra.support.cache.IpmDefCache;
import com.tibco.pvm.infra.support.objdata.IpmControlData;
import com.tibco.pvm.infra.util.IpmIdResolverCallback;

import java.util.ArrayList;
import java.util.List;

public class IpmIdIndicatorResolver {

  private final IpmDefCache defCache;
  private final PmContext context;

  public IpmIdIndicatorResolver(PmContext context, IpmDefCache defCache) {
    this.defCache = defCache;
    this.context = context;
  }

  /**
   * A parent indicator of -1 means unset, so it starts at the root instance's primary id for the
   * owner. Once the indicator is the direct parent, the method returns without further lookups.
   */
  public void updateParentIndicator(IpmIdResolverCallback resolverCallback, IpmCtrlId id) {
    IpmIdInstCtrlImpl ipmId = (IpmIdInstCtrlImpl)id;
    if (ipmId._m_parentIndicatorId == -1) {
      ipmId._m_parentIndicatorId = resolverCallback.lookupRootInstancesPrimaryId(ipmId.getOwnerId());
      ipmId._m_indicatorIsParent = false;
    }
    if (ipmId._m_indicatorIsParent) {
      return; // already resolved
    }

    long processDefId = ipmId.defInfo.getProcessDefId();
    long ownerId = ipmId._m_ownerId;
    IdHolder unresolvedsCachedParent = loadParentHolder(
        ipmId.defInfo.getObjectSpace(), processDefId, ipmId.defInfo.getObjectDefId());
    List<IdHolder> ancestorBranch = new ArrayList<>();

    //Collect the ancestors of the unresolved up to the parent indicator
    //and get the index of the closest resolved ancestor.
    int firstRealAncestorIndex =
        collectAncestorBranch(resolverCallback, ipmId, unresolvedsCachedParent, ancestorBranch);

    IdHolder parentCandidate = ancestorBranch.get(firstRealAncestorIndex);
    long closestRealAncestorId = parentCandidate.id;
    int closestRealIndex = firstRealAncestorIndex;

    //Resolve as much of the path as possible, walking from the closest
    //resolved ancestor down towards the unresolved.
    for (int iii = firstRealAncestorIndex - 1; iii >= 0; --iii) {
      IdHolder nextDescendent = ancestorBranch.get(iii);
      // A child can only be looked up under a real parent. After one lookup returns -1, every
      // lower entry stays a cache id, and closestRealIndex stays at the last success. For example,
      // the branch [c0, c1, real R] resolves c1 under R, then c0 under c1's real id; if both
      // succeed, index 0 is real and the indicator is the direct parent.
      if (parentCandidate.idIsReal) {
        long primaryId = resolverCallback.lookupZerothTaskPrimaryId(context,
            ownerId, parentCandidate.id, nextDescendent.id);
        if (primaryId != -1) {
          nextDescendent.id = primaryId;
          nextDescendent.idIsReal = true;
        }
      }
      if (nextDescendent.idIsReal) {
        closestRealAncestorId = nextDescendent.id;
        closestRealIndex = iii;
      }
      parentCandidate = nextDescendent;
    }

    ipmId._m_parentIndicatorId = closestRealAncestorId;
    ipmId._m_indicatorIsParent = closestRealIndex == 0;

  }

  /**
   * Fills ancestorBranch with cached parent ids, from the unresolved's direct parent at index 0
   * upward, and returns the index of the nearest real ancestor. If the indicator's cache id
   * appears on that walk, its real id is appended as the last entry. Otherwise the indicator's
   * real ancestors are walked upward until one's cache id matches an entry, which is switched to
   * the real id.
   */
  private int collectAncestorBranch(
          IpmIdResolverCallback resolverCallback, IpmIdInstCtrlImpl ipmId,
          IdHolder unresolvedsParentCacheId, List<IdHolder> ancestorBranch) {
    final long parentIndicatorId = ipmId._m_parentIndicatorId;
    final long parentIndicatorCacheId = resolverCallback.lookupTaskInstancesCachedId(
        ipmId._m_ownerId, parentIndicatorId);
    boolean foundParentIndicator = false;
    //First walk the cached parents of the unresolved.
    //If we find the parent indicator among them then we have our answer
    for (IdHolder curCachedParent = unresolvedsParentCacheId; curCachedParent.id != -1;
            curCachedParent = loadParentHolder(PmObjectSpace.TASK,
                ipmId.defInfo.getProcessDefId(), curCachedParent.id)) {
      // Every step after the first is looked up in the TASK space, whatever space the unresolved
      // id has. The walk ends when the parent id is -1.
      if (curCachedParent.id == parentIndicatorCacheId) {
        ancestorBranch.add(new IdHolder(parentIndicatorId, true));
        foundParentIndicator = true;
        break;
      }
      ancestorBranch.add(curCachedParent);
    }

    if (!foundParentIndicator) {
      //Second find the closest resolved ancestor in the branch we're resolving
      long processInstanceId = ipmId._m_ownerId;
      long curReal = resolverCallback.lookupTaskInstancesParentId(processInstanceId, parentIndicatorId);
      boolean found = false;
      do {
        long realsCacheId = resolverCallback.lookupTaskInstancesCachedId(ipmId._m_ownerId, curReal);
        int firstRealAncestorIndex = 0;
        for (IdHolder next : ancestorBranch) {
          if (next.id == realsCacheId) {
            //Replace the cached id with the real id we found
            //and consider it resolved
            next.id = curReal;
            next.idIsReal = true;
            ancestorBranch.set(firstRealAncestorIndex, next);
            found = true;
            break;
          }
          ++firstRealAncestorIndex;
        }
        if (found) {
          return firstRealAncestorIndex;
        }
        //find the next ancestor
        curReal = resolverCallback.lookupTaskInstancesParentId(processInstanceId, curReal);
      } while (curReal != -1);
      // Reached when no real ancestor of the indicator maps to any cached entry in the branch.
      throw new AssertionError("should never happen: root task of parent indicator and unresolved don't match");
    } else {
      return ancestorBranch.size() - 1;
    }
  }

  /**
   * Returns the cache-level parent of childId, marked not real. LINK ids use the link table and
   * every other space uses the task table; an unknown child raises IllegalStateException.
   */
  private IdHolder loadParentHolder(PmObjectSpace objectSpace, long processDefId, long childId) {
    IpmControlData controlData;
    if (objectSpace == PmObjectSpace.LINK) {
      controlData = defCache.getLink(processDefId, childId);
    } else {
      controlData = defCache.getTask(processDefId, childId);
    }
    if (controlData == null) {
      throw new IllegalStateException(String.format("Bad Child Id: ObjSp(%1s) ProcDefId(%2d) ChildId(%3d)",
          objectSpace.toString(), processDefId, childId));
    }
    return new IdHolder(controlData.getParentId(), false);
  }

  private static class IdHolder {
    long id;
    boolean idIsReal;

    private IdHolder(long id, boolean idIsReal) {
      this.id = id;
      this.idIsReal = idIsReal;
    }
  }
}
