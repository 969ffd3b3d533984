package com.tibco.pvm.infra.api.impl.util.director;

import com.tibco.pvm.api.PmControl;
import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.event.PmEventListener;
import com.tibco.pvm.api.event.PmModelEvent;
import com.tibco.pvm.api.event.PmObjectEvent;
import com.tibco.pvm.api.exceptions.PmModelException;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.token.PmToken;
import com.tibco.pvm.api.token.PmTokenBlocker;
import com.tibco.pvm.infra.api.event.IpmLifeCycleEvent;
import com.tibco.pvm.infra.api.id.IpmInstCtrlId;
import com.tibco.pvm.infra.api.id.IpmWuId;
import com.tibco.pvm.infra.api.mi.IpmToken;
import com.tibco.pvm.infra.api.mi.IpmTokenUser;
import com.tibco.pvm.infra.api.util.IpmObjectExt;
import com.tibco.pvm.infra.support.cache.IpmDefCache;
import com.tibco.pvm.infra.support.compiled.IpmCompiledControl;

import org.slf4j.Logger;

/**
 * Event director that determines the actual target of a model event before
 * invoking or scheduling it.
 */
public class IpmEventDirectorImpl extends IpmEventDirectorBase 
{	
	/**
	 * Resolves the real target first, so rerouting to a path starter or tokenized instance happens
	 * before the source check, monitoring and handling.
	 */
	@Override
	public Object invokeModelEvent(PmContext context, PmWorkUnit target,
			PmModelEvent event) {
		// determine if the target is the proper target or if it requires re-routing
		PmWorkUnit realTarget = getActualTarget(context, target, event);
		((IpmObjectExt)realTarget).ensureReal(context);
		
		// A source outside the PROCESS space must not be virtual; a null source skips this check.
		PmWorkUnit workUnit = (PmWorkUnit)event.getSource();
		if ( workUnit != null ) {
			IpmWuId workUnitId = (IpmWuId)workUnit.getId();
			if ( workUnitId.getObjectSpace() != PmObjectSpace.PROCESS ) {
				if ( ((IpmInstCtrlId)(workUnit.getId())).isVirtual() ) {
				    // a virtual source is rejected
				    throw new PmModelException(102452, null, null, workUnit);
				}
			}
		}
		
		// test to see if we are monitored
		if ( monitor() ) {
			monitorEntry(realTarget, (PmObjectEvent)event);
		}
		// Monitoring wraps the handling call on both sides, and both calls cast the event to
		// PmObjectEvent.
		Object returnObj = handleModelEvent(context, realTarget, event);
		// test to see if we are monitored
		if ( monitor() ) {
			monitorReturn(context, realTarget, (PmObjectEvent)event, returnObj);
		}
		return returnObj;
	}
	
	/**
	 * A null handler result counts as false.
	 */
	@Override
	public boolean invokeLifeCycleEvent(PmContext context,
			PmProcessInstance process, IpmLifeCycleEvent event) {
		Boolean result = (Boolean)handleEvent(context, process, event);
		if ( result == null ) {
			return false;
		}
		return result.booleanValue();
	}

	/**
	 * Applies the same target resolution and virtual-source check as invokeModelEvent, then hands
	 * the real target to the scheduler instead of handling it now.
	 */
	@Override
	public void scheduleModelEvent(PmContext context, PmWorkUnit target,
			PmModelEvent event, short priority, Boolean paused) {
		
		
		// determine if the target is the proper target or if it requires re-routing
		PmWorkUnit realTarget = getActualTarget(context, target, event);
		((IpmObjectExt)realTarget).ensureReal(context);
		
		// The guard keeps the debug message from being built when tracing is off.
		if (LOG.isTraceEnabled()){
			LOG.trace(generateDebugMessage(context, realTarget, event, "SCHEDULING") + " Priority: " + priority);
		}
		
		PmWorkUnit workUnit= (PmWorkUnit)event.getSource();
		if ( workUnit != null ) {
			IpmWuId workUnitId = (IpmWuId)workUnit.getId();
			if ( workUnitId.getObjectSpace() != PmObjectSpace.PROCESS ) {
				if (((IpmInstCtrlId)(workUnit.getId())).isVirtual()) {
				    // a virtual source is rejected
				    throw new PmModelException(102452, null, null, workUnit);
				}
			}
		}
		// The fifth argument is passed as 0.
		m_eventScheduler.scheduleModelEvent(context, realTarget, event, priority, 0, paused);
	}

	/**
	 * Determine the true target of this event. This may reroute to a path
	 * starter or to a tokenized instance of the target.
	 * @param context runtime context data
	 * @param target tentative target
	 * @param event event to invoke
	 * @return true target
	 */
	protected PmWorkUnit getActualTarget(
			PmContext context,
			PmWorkUnit target,
			PmModelEvent event)
	{
		Object outTarget = target;
		// Only event code 1 is rerouted; every other code goes to the given target unchanged.
		if ( event.getEventCode() == 1 ) {

			PmWorkUnit src = (PmWorkUnit) event.getSource();
			// Details are read before the null-source check, so they come from the tentative
			// target.
			int tgtDetails = ((IpmObjectExt)outTarget).getDetails(context);

			// Event code 1 needs a source, because it supplies the token and the entry point.
			if(src == null) { //Sanity check
				// Source cannot be null for this event
				throw new PmModelException(102459, null, null, (PmObject)outTarget);
			}
			// A PROCESS-space source may not target a link or a task that has a parent.
			if ( src.getObjectSpace() == PmObjectSpace.PROCESS ) {
			   PmObjectSpace targetSpace = ((PmWorkUnit)outTarget).getObjectSpace();
			   if(targetSpace == PmObjectSpace.LINK ||
			      ((targetSpace == PmObjectSpace.TASK) && 
					(((PmTask)outTarget).getParent(context) != null))){
				   throw new PmModelException(102460, null, null, (PmObject)outTarget);
			   }
			}
			IpmToken outToken = null;
			if(src instanceof IpmTokenUser) {
				outToken = ((IpmTokenUser)src).getOutputToken(context);
			}
			// Bit 0x100 forces routing to a path starter, even without a token or a shared parent
			// scope.
			if ( (tgtDetails & 0x100) != 0 ) {
				// Always route to a path starter
				outTarget = routeToPathStarter(context, (PmControl)src, (PmControl)outTarget, tgtDetails, outToken);
			}
			else if (outToken != null &&
					isSameParentScope(src, (PmWorkUnit)outTarget)) {
				// Route to any prior tokenized instance
				//  or create a new instance instance...
				outTarget = routeToTokenizedInstance(context, (PmControl)src, (PmControl)outTarget,
						tgtDetails, outToken);
			}
			
		}
		return (PmWorkUnit)outTarget;
	}

	/**
	 * Only ids with an object space code below PROCESS can share a parent scope; any other pair
	 * gives false.
	 */
	private boolean isSameParentScope(PmWorkUnit src, PmWorkUnit tgt) {
		short processOsCode = PmObjectSpace.PROCESS.toCode();
		short srcOsCode = src.getId().getObjectSpace().toCode();
		short tgtOsCode = tgt.getId().getObjectSpace().toCode();
		if ( (srcOsCode < processOsCode) && (tgtOsCode < processOsCode) ) {
			IpmInstCtrlId srcCtrlId = (IpmInstCtrlId)src.getId(); 
			IpmInstCtrlId tgtCtrlId = (IpmInstCtrlId)tgt.getId();
			
			// Equal actual-parent ids settle the match quickly; otherwise the parents of the
			// compiled definitions are compared.
			if ( srcCtrlId.indicatorIsActualParent() && tgtCtrlId.indicatorIsActualParent() ) {
				// Both indicate an actual direct parent; if it is the same,
				// then both nodes have the same parent
				if ( srcCtrlId.getParentIndicatorId() == tgtCtrlId.getParentIndicatorId() ) {
					return true;
				}
			}
			IpmCompiledControl srcDefControl = defCache.getControl(srcCtrlId.getDefInfo()); 
			IpmCompiledControl tgtDefControl = defCache.getControl(tgtCtrlId.getDefInfo());
			// Matching definition parents count as the same scope even when the instance parent
			// ids differ.
			if ( srcDefControl.getParentId() == tgtDefControl.getParentId() ) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Always builds a new instance on the target's actual parent; throws if the target id lacks
	 * one.
	 */
	private static PmControl routeToPathStarter(
			PmContext context, PmControl src, PmControl tgt,
			int tgtDetails, IpmToken inToken) {
		PmControl pathStarter;
		long parentId = requireParentId(tgt);
		
		/* Create a new token, unless the input token was created by the target,
		 * in which case a loop token is derived from it
		 */
		IpmToken currentToken; // token held by/after this instance
		// A token created by the target itself marks a loop, so a loop token is derived and reused
		// instead of a new initial token.
		if ( inToken == null || !inToken.wasCreatedBy(tgt) ) {
			// Create a new token
			pathStarter = ((IpmTokenUser)tgt).newInitialPathStarter(context, parentId, inToken);
			currentToken = (IpmToken)pathStarter.getToken(context);
		} else {
			// Derive a loop token from the existing one
			currentToken = inToken.newLoopToken();
			pathStarter = ((IpmTokenUser)tgt).newTokenizedInstance(context, parentId, currentToken);
		}
		IpmTokenUser startUser = ((IpmTokenUser)pathStarter);
		// The entering source is recorded on the new instance.
		startUser.updatePathStarterEnteredBy(context, src);
		
		IpmToken outToken;
		// Bit 0x200 lets the target's blocker swap the token for its parent.
		if ( (tgtDetails & 0x200) != 0 ) {
			outToken = filterBlockedToken(context, src, tgt, currentToken);
		} else {
			outToken = currentToken;
		}
		startUser.updateOutputToken(context, outToken);
		return pathStarter;
	}

	/**
	 * Reuses an instance under the source's parent that already holds this token, and creates one
	 * only when none is found.
	 */
	private static PmControl routeToTokenizedInstance(
			PmContext context, PmControl src, PmControl tgt,
			int tgtDetails, IpmToken token) {
		PmControl pathStarter;
		IpmTokenUser tgtUser = (IpmTokenUser)tgt;
		pathStarter = tgtUser.findInstanceByToken(context, src.getParent(context), token);
		if ( pathStarter == null ) {
			// Creation requires an actual parent and throws 102453 otherwise.
			long parentId = requireParentId(tgt);
			pathStarter = tgtUser.newTokenizedInstance(context, parentId, token);
		}
		IpmToken outToken;
		if ( (tgtDetails & 0x200) != 0 ) {
			outToken = filterBlockedToken(context, src, tgt, token);
		} else {
			outToken = token;
		}
			
		((IpmTokenUser)pathStarter).updateOutputToken(context, outToken);
		return pathStarter;
	}

	/**
	 * Return parent id field from id extension, otherwise throw an exception 
	 * to indicate lack of containment.
	 * @param ctrl control whose parent id is required
	 * @return parent id
	 * @throws PmModelException if the id does not indicate an actual parent
	 */
	private static long requireParentId(PmControl ctrl) {
		IpmInstCtrlId ctrlId = (IpmInstCtrlId)ctrl.getId();
		if ( ctrlId.indicatorIsActualParent() ) {
			long parentId = ctrlId.getParentIndicatorId();
			return parentId;
		} else {
			throw new PmModelException(102453, null, null, ctrl);
		}
	}
	
	/**
	 * Returns the token unchanged when it is null, when there is no blocker, or when the blocker
	 * does not block it.
	 */
	private static IpmToken filterBlockedToken(PmContext context, PmControl src, PmControl tgt, IpmToken token) {
		/*
		 * If the target's blocker blocks the token, the parent token of the
		 * path starter's token is used instead.
		 */
		IpmToken outToken = token;
		if ( token != null ) {
			PmTokenBlocker blocker = tgt.getTokenBlocker(context);

			if ( blocker != null ) {
				if ( blocker.isTokenBlocked(token) ) {
					// Make the new token the parent of this one
					PmControl pathStarter = token.getPathStarter();

					PmToken pathStarterToken = pathStarter.getToken(context);
					// The replacement is the parent of the token held by the token's path starter,
					// and it may be null.
					outToken = (IpmToken)pathStarterToken.getParentToken();
				}
			}
		}
		// The trace is only written when a substitution happened.
		if (  outToken != token) {
			Logger LOG = context.getSysContext().getLogger();
			if (LOG.isTraceEnabled()) {
				LOG.trace(String.format("filtered token [ %s to %s ] - %s to %s",
						src.getName(context), tgt.getName(context), token, outToken));
			}
		}
		return outToken;
	}

	private IpmDefCache defCache;
	public void setDefCache(IpmDefCache cache) {
		this.defCache = cache;
	}

	private PmEventListener eventListener2;
}
