/*
 * Passes tracking calls to an optional in-memory tracker and an optional persisted tracker, and
 * hands out an index attribute util that prefers the persisted one. Until initInMemory or
 * initPersisted is called, tracking calls do nothing and getIndexAttributeUtil returns null. Both
 * trackers get Type EXTERNAL. A persisted call runs directly when the context already has a
 * transaction in progress; otherwise it is wrapped in txBlockRunner.run.
 */
package com.tibco.pvm.infra.api.impl.util.attr;

import com.tibco.pvm.api.helpers.PmAttributeHelper;
import com.tibco.pvm.api.helpers.PmIndexAttributeUtil;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.util.block.IpmRunnable;
import com.tibco.pvm.infra.util.block.IpmTxBlockRunner;

public class IpmAttributeHelperImpl implements PmAttributeHelper {

	public void startTracking(PmContext ctx) {
		if (inMemoryTracker != null)
			inMemoryTracker.startTracking(IpmAttrTracker.Type.EXTERNAL);
		if (persistedTracker != null) {
			if (ctx.isTransactionInProgress())
				persistedTracker.startTracking(IpmAttrTracker.Type.EXTERNAL);
			else {
				// txBlockRunner is set only by initPersisted, alongside persistedTracker.
				txBlockRunner.run(ctx, new IpmRunnable<Object>() {
					public Object run(PmContext ctx) {
						persistedTracker
								.startTracking(IpmAttrTracker.Type.EXTERNAL);
						return null;
					}
				});
			}
		}
	}

	/**
	 * rollback is final so the anonymous runnable below can capture it; the in-memory tracker is
	 * stopped before the persisted one.
	 */
	public void stopTracking(PmContext ctx, final boolean rollback) {
		if (inMemoryTracker != null)
			inMemoryTracker.stopTracking(ctx, IpmAttrTracker.Type.EXTERNAL,
					rollback);
		if (persistedTracker != null) {
			if (ctx.isTransactionInProgress())
				persistedTracker.stopTracking(ctx,
						IpmAttrTracker.Type.EXTERNAL, rollback);
			else {
				txBlockRunner.run(ctx, new IpmRunnable<Object>() {
					public Object run(PmContext ctx) {
						persistedTracker.stopTracking(ctx,
								IpmAttrTracker.Type.EXTERNAL, rollback);
						return null;
					}
				});
			}
		}
	}

	/*
	 * Return the persisted index attribute util if there, else the in-memory one.
	 */
	public PmIndexAttributeUtil getIndexAttributeUtil() {
		// The result is null if neither init method supplied a util.
		return (persistedIndexAttrUtil != null) ? persistedIndexAttrUtil
				: inMemoryIndexAttrUtil;
	}

	/**
	 * Calling this again replaces the earlier persisted setup, and a null attrTracker turns
	 * persisted tracking off.
	 */
	public void initPersisted(IpmAttrTracker attrTracker,
			IpmTxBlockRunner txRunner, PmIndexAttributeUtil indexAttrUtil) {
		this.persistedTracker = attrTracker;
		this.txBlockRunner = txRunner;
		this.persistedIndexAttrUtil = indexAttrUtil;
	}

	public void initInMemory(IpmAttrTracker attrTracker,
			PmIndexAttributeUtil indexAttrUtil) {
		this.inMemoryTracker = attrTracker;
		this.inMemoryIndexAttrUtil = indexAttrUtil;
	}

	private PmIndexAttributeUtil persistedIndexAttrUtil;
	private PmIndexAttributeUtil inMemoryIndexAttrUtil;
	private IpmAttrTracker persistedTracker;
	private IpmAttrTracker inMemoryTracker;
	private IpmTxBlockRunner txBlockRunner;
}
