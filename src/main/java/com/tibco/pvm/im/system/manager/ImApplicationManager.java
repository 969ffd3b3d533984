/*
 * Keeps applications in memory in a concurrent map keyed by a numeric id from a simple long
 * generator, and serves them by exact name, by name pattern, as a full list, or by id. Only
 * createApplication is synchronized, so its duplicate-name check and insertion happen as one step;
 * lookups and deletes read or change the map without that lock. Name lookups scan every stored
 * application, while the finder methods go straight to the map by primary id.
 */
package com.tibco.pvm.im.system.manager;

import com.tibco.pvm.api.PmApplication;
import com.tibco.pvm.api.PmId;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.exceptions.PmModelException;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.internal.PmRegExUtil;
import com.tibco.pvm.im.api.ImApplication;
import com.tibco.pvm.im.system.registry.ImSerializerRegistry;
import com.tibco.pvm.im.util.id.ImIdGenLong;
import com.tibco.pvm.im.util.id.ImIdGenLongSimple;
import com.tibco.pvm.infra.api.impl.finder.IpmObjFinder;
import com.tibco.pvm.system.manager.PmApplicationManager;
import com.tibco.pvm.util.support.PmJavaUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class ImApplicationManager implements IpmObjFinder<PmApplication, PmId>, PmApplicationManager {
    private final ImSerializerRegistry serializerRegistry;

    /**
     * deleteApplication and the finder methods look entries up by a primary id, so they find an
     * application only when that id equals the key it was stored under here.
     */
    private final Map<Long, PmApplication> applications = new ConcurrentHashMap<Long, PmApplication>();
    /**
     * Seeded with 0; each successful createApplication draws exactly one id.
     */
    private final ImIdGenLong idGen = new ImIdGenLongSimple(0);

    public ImApplicationManager(ImSerializerRegistry serializerRegistry) {
        this.serializerRegistry = serializerRegistry;
    }

    @Override
    public PmApplication getApplication(PmContext context, String name) {
    	if (name == null) {
    		throw new NullPointerException("Name cannot be null");
    	}
        // Linear scan with exact equals; the first match wins and null means no match, since names
        // stay unique only through createApplication's check.
        for (PmApplication app : applications.values()) {
        	if (app.getName(context).equals(name)) {
        		return app;
        	}
        }
        return null;
    }

    @Override
    public List<PmApplication> getApplications(PmContext context) {
        // A new list is built on each call, so callers can change it without affecting the stored
        // applications.
        List<PmApplication> appList = new ArrayList<PmApplication>();
        for (PmApplication application : applications.values()) {
            appList.add(application);
        }
        return appList;
    }

    @Override
    public List<PmApplication> findApplicationsByName(PmContext context, String applicationNamePattern) {
    	if (applicationNamePattern == null) {
    		throw new NullPointerException("Name pattern cannot be null");
    	}
        Pattern regex = PmRegExUtil.createJavaPattern(applicationNamePattern);
        List<PmApplication> applicationList = new ArrayList<PmApplication>();
        for (PmApplication application : applications.values()) {
        	boolean matches;
        	// When the utility yields no pattern, the name must equal the pattern text exactly, so
        	// a plain name matches only itself.
        	if (regex == null) {
        		matches = application.getName(context).equals(applicationNamePattern);
        	} else {
        		matches = regex.matcher(application.getName(context)).matches();
        	}
        	if (matches) {
        		applicationList.add(application);
        	}
        }
        return applicationList;
    }

    @Override
    public synchronized PmApplication createApplication(PmContext context, String applicationName, PmModule referenceModule) {
        PmJavaUtil.nonEmptyParam(applicationName, "applicationName");
        // The check and the put run under the manager's lock, so two callers creating the same
        // name at once cannot both pass this check.
        PmApplication app = getApplication(context, applicationName);
        if (app != null) {
            // 102003: application already exists
            throw new PmModelException(102003, new Object[] { applicationName }, null, null);
        } else {
        	// The id is drawn only after the duplicate check passes, so a rejected name consumes
        	// no id.
        	long id = idGen.nextId();
        	app = new ImApplication(context, id, applicationName, serializerRegistry, referenceModule);
        	applications.put(id, app);
        	return app;
        }
    }

    @Override
    public void deleteApplication(PmContext context, PmApplication application) {
    	if (application == null) {
    		throw new NullPointerException("Application cannot be null");
    	}
    	long id = application.getId().getPrimaryId();
    	// Removing an id that is not present leaves the map unchanged and raises no error.
    	applications.remove(id);
    }

	@Override
	public PmApplication findObject(PmId pmId) {
		return this.applications.get(pmId.getPrimaryId());
	}

	@Override
	public PmApplication findObject(PmContext pmc, long ownerId, long id) {
		// ownerId is ignored; only the id selects the application.
		return this.applications.get(id);
	}

}
