/*
 * Creates and caches one behavior instance per system and class name, and gives each instance the
 * context and init object registered for its system. On a cache miss, getBehavior loads the class,
 * initializes the instance if its system already has an init object, and records it.
 * setBehaviorInitObject stores a system's init object and initializes every behavior already
 * cached for that system, which covers behaviors created before registration. All three maps are
 * read and written only while holding one lock.
 */
package com.tibco.pvm.infra.util;

import com.tibco.pvm.api.behavior.PmBaseBehavior;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.util.exception.IpmGenericFault;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This stores a cache of all behaviors for a system.
 * For each behavior, is will provide an initialized
 * implementation of the behavior.
 */
public class IpmBehaviorCache {

    /**
     * Keyed by the system name, a colon, and then the class name.
     */
    private final Map<String,PmBaseBehavior> behaviorsByName;
    private final Map<String,InitContainer> initContainers;
    /**
     * Each system's behaviors in creation order, kept so setBehaviorInitObject can reach them.
     */
    private final Map<String,List<PmBaseBehavior>> behaviorsBySystem;
    private final Object lock = new Object();

    /**
     * Package-private, so instances can only be created from this package.
     */
    IpmBehaviorCache() {
        behaviorsByName = new HashMap<String,PmBaseBehavior>();
        initContainers = new HashMap<String,InitContainer>();
        behaviorsBySystem = new HashMap<String,List<PmBaseBehavior>>();
    }

    /**
     * Behaviors are keyed by system and class name, so each system gets its own instance of a
     * class, initialized with that system's init object.
     */
    public PmBaseBehavior getBehavior(String systemName, String className) {
        // Lookup and creation share the lock, so two concurrent callers asking for the same key
        // get the same instance.
        synchronized(lock) {
            PmBaseBehavior behavior = behaviorsByName.get(systemName + ":" + className);
            if(behavior==null) {
                behavior = createBehavior(systemName,className);
            }
            return behavior;
        }
    }

    private PmBaseBehavior createBehavior(String systemName, String className) {
        // A null or blank class name yields null and nothing is cached, so every such call returns
        // null again.
        if(className==null || className.trim().length()==0) {
            return null;
        }else{
            PmBaseBehavior behavior;
            try {
                Class objClass = IpmClassFinder.findClass(className);
                // newInstance needs an accessible no-argument constructor. Any failure to find or
                // construct the class is rethrown with the class name in the message.
                behavior = (PmBaseBehavior)objClass.newInstance();
            } catch (Exception ex) {
                throw new IpmGenericFault("Error Loading Behavior: " + className, ex);
            }
            // Initialization runs before the instance is stored. If it throws, nothing is cached
            // and the next request tries again. It runs while the lock is held.
            initializeBehavior(systemName,behavior);

            behaviorsByName.put(systemName + ":" + className,behavior);
            List behaviors = behaviorsBySystem.get(systemName);
            if(behaviors==null) {
                behaviors = new ArrayList<PmBaseBehavior>();
                behaviorsBySystem.put(systemName,behaviors);
            }
            behaviors.add(behavior);
            return behavior;
        }
    }

    private void initializeBehavior(String objectSystemName, PmBaseBehavior behavior) {
        InitContainer container = initContainers.get(objectSystemName);
        // If no init object is registered for the system yet, the behavior stays uninitialized
        // until setBehaviorInitObject is called for that system.
        if(container!=null) {
            behavior.initialize(container.context,container.initObject);
        }
    }

    /**
     * Synchronized on lock, like getBehavior, so this does not race with behavior creation.
     */
    public void setBehaviorInitObject(PmContext context, String objectSystem, Object initObject) {
        synchronized(lock) {
            // A later call for the same system replaces the earlier entry and initializes every
            // cached behavior of that system again.
            initContainers.put(objectSystem,new InitContainer(context,initObject));
            List behaviors = behaviorsBySystem.get(objectSystem);
            if(behaviors!=null) {
                Iterator itor = behaviors.iterator();
                while(itor.hasNext()) {
                    PmBaseBehavior behavior = (PmBaseBehavior)itor.next();
                    behavior.initialize(context,initObject);
                }
            }
        }
    }

    private static class InitContainer {
        final PmContext context;
        final Object initObject;
        InitContainer(PmContext context, Object initObject) {
            this.context = context;
            this.initObject = initObject;
        }
    }
}
