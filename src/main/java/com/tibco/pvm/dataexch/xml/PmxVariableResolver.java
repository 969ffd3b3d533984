package com.tibco.pvm.dataexch.xml;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * Interface for servers for returning a list of variable names.
 *
 */
public interface PmxVariableResolver {
	/**
	 * Return a list of variables that have been serviced.
	 * @return a list of variable names together with the name space
	 */
	public List<String> getResolvedVariables();	
	
	/**
	 * Checks if a particular variable name is serviced
	 * 
	 * @param varName QName of the variable to be checked
	 * @return True if the variable is serviced, false otherwise
	 */
	public boolean containsVariable(QName varName);
}
