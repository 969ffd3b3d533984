/*
 * Holds resources in memory for a single engine configuration: each new resource gets an id from a
 * long id generator and is stored in a concurrent map by that id, and its name is mapped to the
 * id. Lookups by name, by filter or by engine scan every stored resource. Any call that names an
 * engine other than the local one throws IllegalStateException, and a null engine passes that
 * guard. The listener set through setListener is handed to each ImResource when it is built, so a
 * resource receives whatever listener is current at its creation.
 */
package com.tibco.pvm.im.system.manager;

import com.tibco.pvm.api.PmId;
import com.tibco.pvm.api.engine.PmEngine;
import com.tibco.pvm.api.resource.PmResource;
import com.tibco.pvm.api.resource.PmResourceFilter;
import com.tibco.pvm.api.resource.PmResourceListener;
import com.tibco.pvm.api.resource.PmResourceSpec;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.im.api.resource.ImResource;
import com.tibco.pvm.im.util.id.ImIdGenLong;
import com.tibco.pvm.im.util.id.ImIdGenLongSimple;
import com.tibco.pvm.infra.api.impl.finder.IpmObjFinder;
import com.tibco.pvm.system.manager.PmResourceManager;
import com.tibco.pvm.util.support.PmJavaUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ImResourceManager implements IpmObjFinder<PmResource, PmId>, PmResourceManager {

    /**
     * Primary store, keyed by primary id. ConcurrentHashMap iteration does not throw on concurrent
     * change and may or may not see entries added during the scan.
     */
    private final Map<Long, PmResource> resourcesById;
    /**
     * Written only in newResource; a repeated name replaces the earlier id here while both
     * resources stay in resourcesById.
     */
    private final Map<String, Long> idsByName;
    private final ImIdGenLong idGen;
    private PmResourceListener listener;

    public ImResourceManager() {
        resourcesById = new ConcurrentHashMap<Long, PmResource>();
        idsByName = new ConcurrentHashMap<String, Long>();
        idGen = new ImIdGenLongSimple(0L);
    }

    public PmResource newResource(PmContext context, PmResourceSpec resourceSpec) {
        // Delegates with the local engine, so the engine guard always passes.
        return newResource(context, context.getLocalEngine(), resourceSpec);
    }

    @Override
    public PmResource newResource(PmContext context, PmEngine engine, PmResourceSpec resourceSpec) {
        PmJavaUtil.nonNullParam(resourceSpec, "resourceSpec");
        int localEngineId = context.getLocalEngine().getId();
        // A null engine is accepted and the resource is still recorded with the local engine's id.
        if (engine != null && engine.getId() != localEngineId) {
            throw new IllegalStateException("Only Local Engine Supported in Single Engine Configuration");
        }
        long id = idGen.nextId();
        PmResource res = new ImResource(listener, context.getObjectFinder().getUriPrefix(), id, resourceSpec,
            localEngineId);
        resourcesById.put(id, res);
        idsByName.put(res.getName(context), id);
        return res;
    }

    @Override
    public PmResource getResource(PmContext context, PmEngine engine, String name) {
        PmJavaUtil.nonEmptyParam(name, "name");
        int localEngineId = context.getLocalEngine().getId();
        if (engine != null && engine.getId() != localEngineId) {
            throw new IllegalStateException("Only Local Engine Supported in Single Engine Configuration");
        }
        // The lookup scans every resource. A null engine passes the guard above and is taken as
        // the local engine.
        for (Map.Entry<Long, PmResource> resourceEntry : resourcesById.entrySet()) {
            if (resourceEntry.getValue().getName(context).equals(name) && resourceEntry.getValue().getEngine(context)
                .getId() == localEngineId) {
                return resourceEntry.getValue();
            }
        }
        return null;
    }

    @Override
    public List<PmResource> getResources(PmContext context, String name) {
        PmJavaUtil.nonEmptyParam(name, "name");
        List<PmResource> resources = new ArrayList<PmResource>();
        for (Map.Entry<Long, PmResource> resourceEntry : resourcesById.entrySet()) {
            if (resourceEntry.getValue().getName(context).equals(name)) {
                resources.add(resourceEntry.getValue());
            }
        }
        return resources;
    }

    @Override
    public List<PmResource> getResources(PmContext context, PmResourceFilter filter) {
        PmJavaUtil.nonNullParam(filter, "filter");
        List<PmResource> resources = new ArrayList<PmResource>();
        for (Map.Entry<Long, PmResource> resourceEntry : resourcesById.entrySet()) {
            if (matchesFilter(context, filter, resourceEntry.getValue())) {
                resources.add(resourceEntry.getValue());
            }
        }
        return resources;
    }

    // match on all except engine, given filter can have null and non-null params to filter out
    private static boolean matchesFilter(PmContext context, PmResourceFilter filter, PmResource resource) {
        if (filter.getType() != null && filter.getType() != resource.getType()) {
            return false;
        }
        if (filter.getDetails() != null && (filter.getDetails() & resource.getDetails()) != filter.getDetails()) {
            return false;
        }
        if (filter.getTraitsMatch() != null) {
            // EXACT calls equals on the filter's traits, so those traits must be non-null whenever
            // EXACT is set; a resource with null traits then fails.
            if (filter.getTraitsMatch() == PmResourceFilter.MatchType.EXACT) {
                if (!filter.getTraits().equals(resource.getTraits(context))) {
                    return false;
                }
            } else {
                if (resource.getTraits(context) == null) {
                    return false;
                }
                if ((filter.getTraits() & resource.getTraits(context)) != filter.getTraits()) {
                    return false;
                }
            }
        }
        if (filter.getDependency() != null) {
            if (resource.getDependency(context) == null) {
                return false;
            }
            // Dependencies are compared only by primary id.
            if (filter.getDependency().getId().getPrimaryId() != resource
                .getDependency(context).getId().getPrimaryId()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public List<PmResource> getResources(PmContext context, PmEngine engine, PmResourceFilter filter) {
        // Only a null or local engine gets past the guard; unlike matchesFilter, a non-null filter
        // here is matched per engine as well.
        int localEngineId = context.getLocalEngine().getId();
        if (engine != null && engine.getId() != localEngineId) {
            throw new IllegalStateException("Only Local Engine Supported in Single Engine Configuration");
        }
        // With no filter, all resources of the engine are returned. A null engine here matches
        // nothing.
        if (filter == null) {
            return resourcesForEngine(context, engine);
        }
        List<PmResource> resources = new ArrayList<PmResource>();
        for (Map.Entry<Long, PmResource> resourceEntry : resourcesById.entrySet()) {
            if (matchesEngineFilter(context, engine, filter, resourceEntry.getValue())) {
                resources.add(resourceEntry.getValue());
            }
        }
        return resources;
    }

    @Override
    public List<PmResource> getOrphanedResources(PmContext context, PmResourceFilter filter) {
        // Applies the filter to the local engine's resources, with the same null-filter behaviour
        // as getResources.
        return getResources(context, context.getLocalEngine(), filter);
    }

    // match on all includes engine
    private static boolean matchesEngineFilter(PmContext context, PmEngine engine, PmResourceFilter filter,
        PmResource resource) {
        // Same checks as matchesFilter plus an engine match. The dependency check is applied
        // through matchesFilter, and a null engine matches nothing.
        if (engine == null || resource.getEngine(context).getId() != engine.getId()) {
            return false;
        }
        if (filter.getType() != null && filter.getType() != resource.getType()) {
            return false;
        }
        if (filter.getDetails() != null && (filter.getDetails() & resource.getDetails()) != filter.getDetails()) {
            return false;
        }
        if (filter.getTraitsMatch() != null) {
            if (filter.getTraitsMatch() == PmResourceFilter.MatchType.EXACT) {
                if (!filter.getTraits().equals(resource.getTraits(context))) {
                    return false;
                }
            } else {
                if (resource.getTraits(context) == null) {
                    return false;
                }
                if ((filter.getTraits() & resource.getTraits(context)) != filter.getTraits()) {
                    return false;
                }
            }
        }
        return matchesFilter(context, filter, resource);
    }

    @Override
    public boolean deleteResource(PmContext context, PmResource resource) {
        PmJavaUtil.nonNullParam(resource, "resource");
        PmResource res = resourcesById.remove(resource.getId().getPrimaryId());
        if (res != null) {
            return true;
        }
        return false;
    }

    public PmResource getResource(PmContext context, long id) {
        // Returns null for an unknown id.
        return resourcesById.get(id);
    }

    private List<PmResource> resourcesForEngine(PmContext context, PmEngine engine) {
        List<PmResource> resources = new ArrayList<PmResource>();
        for (Map.Entry<Long, PmResource> resourceEntry : resourcesById.entrySet()) {
            // A null engine adds nothing, so the result is empty.
            if (engine != null && resourceEntry.getValue().getEngine(context).getId() == engine.getId()) {
                resources.add(resourceEntry.getValue());
            }
        }
        return resources;
    }

    @Override
    public void setListener(PmContext context, PmResourceListener listener) {
        // The context is ignored; only resources created after this call receive the new listener.
        this.listener = listener;
    }

    public PmResourceListener getListener() {
        return listener;
    }

    // IpmObjFinder methods
    @Override
    public PmResource findObject(PmId id) {
        // Looks up by primary id alone, as getResource(context, id) does.
        return resourcesById.get(id.getPrimaryId());
    }

    @Override
    public PmResource findObject(PmContext context, long ownerId, long primaryId) {
        return resourcesById.get(primaryId);
    }

}
