/*
 * Supplies id resolution to instance ids by forwarding calls: primary-id lookups go to the
 * injected callback with the context captured at initialization, and parent-indicator updates go
 * to an indicator resolver built in initialize. Setters must run before initialize, because
 * initialize hands the current definition cache to that indicator resolver and a later setDefCache
 * does not reach it.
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

public class IpmIdResolverImpl implements IpmIdResolver, IpmInitializeAware {
	private final String uriPrefix;
	private IpmDefCache defCache;
	private IpmIdResolverCallback resolverCallback;
	private IpmIdIndicatorResolver indicatorResolver;
	private PmContext context;

	/**
	 * The URI prefix is read from system settings once, here, and getUriPrefix returns that same
	 * value afterwards.
	 */
	public IpmIdResolverImpl(IpmSystemSettings settings) {
		uriPrefix = settings.getObjectIdUriPrefix();
	}

	@Override
	public long lookupZerothPrimaryId(IpmCtrlId virtualId, long parentId) {
		return resolverCallback.lookupZerothPrimaryId(context, virtualId, parentId);
	}

	@Override
	public String getUriPrefix() {
		return uriPrefix;
	}

	@Override
	public void updateParentIndicator(IpmCtrlId id) {
		indicatorResolver.updateParentIndicator(resolverCallback, id);
	}

	public void setDefCache(IpmDefCache defCache) {
		this.defCache = defCache;
	}

	public void setIdResolverCallback(IpmIdResolverCallback resolverCallback) {
		this.resolverCallback = resolverCallback;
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
