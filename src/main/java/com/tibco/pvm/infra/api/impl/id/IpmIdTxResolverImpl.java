/*
 * Resolves ids by the same forwarding, but each call first checks whether the captured context
 * already has a transaction in progress. If so it calls straight through; otherwise it wraps the
 * work in txRunner.run so the callback executes inside a transaction block. The runner, callback
 * and definition cache are injected by setters. Initialize must follow setDefCache, since the
 * indicator resolver is built from the cache present at that moment.
 */
package com.tibco.pvm.infra.api.impl.id;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.api.id.IpmCtrlId;
import com.tibco.pvm.infra.api.util.IpmIdResolver;
import com.tibco.pvm.infra.support.cache.IpmDefCache;
import com.tibco.pvm.infra.system.main.IpmSystemSettings;
import com.tibco.pvm.infra.system.settings.IpmSettingsManager;
import com.tibco.pvm.infra.system.util.IpmInitializeAware;
import com.tibco.pvm.infra.util.IpmIdResolverCallback;
import com.tibco.pvm.infra.util.block.IpmRunnable;
import com.tibco.pvm.infra.util.block.IpmTxBlockRunner;

public class IpmIdTxResolverImpl implements IpmIdResolver, IpmInitializeAware {
	private final String uriPrefix;
	private IpmDefCache defCache;
	private IpmIdResolverCallback resolverCallback;
	private IpmIdIndicatorResolver indicatorResolver;
	private IpmTxBlockRunner txRunner;
	private PmContext context;

	public IpmIdTxResolverImpl(IpmSystemSettings settings) {
		uriPrefix = settings.getObjectIdUriPrefix();
	}

	@Override
	public long lookupZerothPrimaryId(final IpmCtrlId virtualId, final long parentId) {		
		// Inside an open transaction the callback gets the stored context; outside one, the
		// runner's block supplies its own ctxt, and that is what the callback receives instead.
		if(context.isTransactionInProgress()) {
			return resolverCallback.lookupZerothPrimaryId(context, virtualId, parentId);
		} else {
			return txRunner.run(context, new IpmRunnable<Long>() {				
				@Override
				public Long run(PmContext ctxt) {
					return lookupPrimaryIdInTx(ctxt);
				}
				
				private Long lookupPrimaryIdInTx(PmContext ctxt) {
					return resolverCallback.lookupZerothPrimaryId(ctxt, virtualId, parentId);
				}
			});
		}
	}

	@Override
	public String getUriPrefix() {
		return uriPrefix;
	}

	@Override
	public void updateParentIndicator(final IpmCtrlId id) {		
		if(context.isTransactionInProgress()) {
			indicatorResolver.updateParentIndicator(resolverCallback, id);
		} else {
			// updateParentIndicator returns nothing, so the block yields null and the runner's
			// result is ignored.
			txRunner.run(context, new IpmRunnable<Object>() {	
				
				@Override
				public Object run(PmContext ctxt) {							
					indicatorResolver.updateParentIndicator(resolverCallback, id);
					return null;
				}
				
			});
		}
	}

	public void setDefCache(IpmDefCache defCache) {
		this.defCache = defCache;
	}

	public void setIdResolverCallback(IpmIdResolverCallback resolverCallback) {
		this.resolverCallback = resolverCallback;
	}

	public void setTxRunner(IpmTxBlockRunner txRunner) {
		this.txRunner = txRunner;
	}

	@Override
	public Priority getInitializationPriority() {
		return Priority.NORMAL;
	}

	@Override
	public void initialize(PmContext context, IpmSettingsManager settingsManager) {
		this.context = context;
		indicatorResolver = new IpmIdIndicatorResolver(context, defCache);
	}
}
