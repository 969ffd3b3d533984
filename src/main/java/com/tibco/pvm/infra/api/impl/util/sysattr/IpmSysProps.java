/*
 * Holds, for each of six kinds of model object, the map from reserved property names such as
 * "__Id" to the IpmProperty that reads or writes that attribute. Each constant's branch number
 * indexes a shared array of maps, and a static block fills those maps once when the enum is
 * loaded. getProperties then hands out the map for a constant. Each property object is created
 * once and the same instance goes into every map that needs it, so a given name maps to the same
 * object across kinds.
 */
package com.tibco.pvm.infra.api.impl.util.sysattr;

import com.tibco.pvm.infra.api.util.attr.IpmProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * Map of Property Name to {@code System Attribute IpmProperty}s
 */
public enum IpmSysProps {

    /**
     * Branch numbers run from 0 to 5 and index propertyMaps, so a new constant needs a new map in
     * that array, or getProperties throws ArrayIndexOutOfBoundsException.
     */
    MODULE(0),
    PROCESS_DEF(1),
    PROCESS_INST(2),
    TASK(3),
    LINK(4),
    APPLICATION(5);

    private final int m_objectBranch;

    /**
     * Enum constants are built before this field is assigned, so the constructor must not touch
     * it. The static block below runs after the field is set, which is why the block must stay
     * after this declaration.
     */
    private static final Map<String, IpmProperty>[] propertyMaps = new Map[] {
        new HashMap<String, IpmProperty>(),
        new HashMap<String, IpmProperty>(),
        new HashMap<String, IpmProperty>(),
        new HashMap<String, IpmProperty>(),
        new HashMap<String, IpmProperty>(),
        new HashMap<String, IpmProperty>()

    };

    IpmSysProps(int objectBranch) {
        m_objectBranch = objectBranch;
    }

    /**
     * Get all System Attr for this object branch
     */

    public Map<String, IpmProperty> getProperties() {
        // Returns the shared map itself, so a change made by one caller is seen by every later
        // caller for the same branch.
        return propertyMaps[m_objectBranch];
    }


    static {

        // Modules get the four entries common to every branch plus "__Version", which no other
        // branch has.
        Map<String, IpmProperty> properties =
            propertyMaps[MODULE.m_objectBranch];

        IpmProperty theProp = new IpmPropID();
        IpmProperty key = new IpmPropName();
        IpmProperty objectType = new IpmPropObjectType();
        IpmProperty objectSpace = new IpmPropObjectSpace();
        properties.put("__Id", theProp);
        properties.put("__Name", key);
        properties.put("__ObjectType", objectType);
        properties.put("__ObjectSpace", objectSpace);
        properties.put("__Version",
                       new IpmPropModuleVersion());

        // The start date property is created here, but it is only added from the process instance
        // map onward, so process definitions have no "__StartDate".
        properties =
        propertyMaps[PROCESS_DEF.m_objectBranch];
        IpmProperty priority = new IpmPropProcessPriority();
        IpmProperty creationDate = new IpmPropProcessCreationDate();
        IpmProperty state = new IpmPropWorkUnitState();
        IpmProperty startDate = new IpmPropWorkUnitStartDate();
        properties.put("__Id", theProp);
        properties.put("__Name", key);
        properties.put("__ObjectType", objectType);
        properties.put("__ObjectSpace", objectSpace);
        properties.put("__Priority", priority);
        properties.put("__State", state);
        properties.put("__CreationDate", creationDate);

        properties =
        propertyMaps[PROCESS_INST.m_objectBranch];

        properties.put("__Id", theProp);
        properties.put("__Name", key);
        properties.put("__ObjectType", objectType);
        properties.put("__ObjectSpace", objectSpace);
        properties.put("__Priority", priority);
        properties.put("__State", state);
        properties.put("__CreationDate", creationDate);
        properties.put("__LifeCycleStatus",
                       new IpmPropProcessLifeCycleStatus());
        properties.put("__StartDate", startDate);


        // These control properties are shared by the task and link maps, which end up with the
        // same ten entries.
        IpmProperty completionDate = new IpmPropControlCompletionDate();
        IpmProperty isPathStarter = new IpmPropControlPathStarter();
        IpmProperty isPathStopper = new IpmPropControlPathStopper();
        IpmProperty counter = new IpmPropControlCounter();
        properties =
        propertyMaps[TASK.m_objectBranch];

        properties.put("__Id", theProp);
        properties.put("__Name", key);
        properties.put("__ObjectType", objectType);
        properties.put("__ObjectSpace", objectSpace);
        properties.put("__State", state);
        properties.put("__StartDate", startDate);
        properties.put("__CompletionDate",
                       completionDate);
        properties.put("__IsPathStarter",
                       isPathStarter);
        properties.put("__IsPathStopper",
                       isPathStopper);
        properties.put("__Counter",
                       counter);

        properties =
        propertyMaps[LINK.m_objectBranch];

        properties.put("__Id", theProp);
        properties.put("__Name", key);
        properties.put("__ObjectType", objectType);
        properties.put("__ObjectSpace", objectSpace);
        properties.put("__State", state);
        properties.put("__StartDate", startDate);
        properties.put("__CompletionDate",
                       completionDate);
        properties.put("__IsPathStarter",
                       isPathStarter);
        properties.put("__IsPathStopper",
                       isPathStopper);
        properties.put("__Counter",
                       counter);

        properties =
        propertyMaps[APPLICATION.m_objectBranch];

        // Applications get only the four entries common to every branch.
        properties.put("__Id", theProp);
        properties.put("__Name", key);
        properties.put("__ObjectType", objectType);
        properties.put("__ObjectSpace", objectSpace);

    }

}
