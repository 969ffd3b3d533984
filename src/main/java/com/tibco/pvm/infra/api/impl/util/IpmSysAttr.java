/*
 * Fixed table of system property names, each starting with "__", each carrying a short details
 * value and a flag for whether it is an attribute. Name lookups scan every constant in turn. Names
 * without the "__" prefix are turned away before the scan. Unknown names give null from
 * findProperty, false from isSysAttrName and 0 from getDetails(String).
 */
package com.tibco.pvm.infra.api.impl.util;

public enum IpmSysAttr { 

	COMPLETION_DATE("__CompletionDate", (short) 1, false), 
	COUNTER("__Counter", (short) 1, false), 
	CREATION_DATE("__CreationDate", (short) 3, false), 
	ID("__Id", (short) -32765, false), 
	LIFECYCLE_STATUS("__LifeCycleStatus", (short) -32765, false), 
	NAME("__Name", (short) -32767, false), 
	OBJECT_TYPE("__ObjectType", (short) 3, false), 
	OBJECT_SPACE("__ObjectSpace", (short) 3, false), 
	IS_PATH_STARTER("__IsPathStarter", (short) 1, false), 
	IS_PATH_STOPPER("__IsPathStopper", (short) 3, false), 
	PRIORITY("__Priority", (short) 1, false), 
	START_DATE("__StartDate", (short) 1, false), 
	STATE("__State", (short) -32767, false), 
	VERSION("__Version", (short) 3, false),
	TOKEN_BLOCKER("__TokenBlocker", (short) 1, true);
		
	private IpmSysAttr(String propName, short details, boolean isAttr) {
		m_propName = propName;
		m_details = Short.valueOf(details);
		m_isAttr = isAttr;
	}
		
	public String getAttrName() {
		return m_propName;
	}

	public Short getDetails() {
		return m_details;
	}
	
	public boolean isAttribute() {
		return m_isAttr;
	}
	

    public static Short getDetails(String name) {
		IpmSysAttr found = findProperty(name);
		return found != null ? found.m_details : defaultDetails;
	}
	
    /**
     * A null name throws NullPointerException at startsWith; "__Name" returns NAME, while "Name"
     * returns null without scanning.
     */
    public static IpmSysAttr findProperty(String name) {
		IpmSysAttr found = null;

		if(!name.startsWith("__")) return found;
		
		for(IpmSysAttr prop : values()) {
			if(prop.m_propName.equals(name)) {
				found = prop;
				break;
			}
		}
		
		return found;
    }
	
    public static boolean isSysAttrName(String name) {
		if(findProperty(name) != null) return true;
		else return false;
	}

    private final String m_propName;
	private final Short m_details;	
	private final boolean m_isAttr;
	private static final Short defaultDetails = 0;	
}
