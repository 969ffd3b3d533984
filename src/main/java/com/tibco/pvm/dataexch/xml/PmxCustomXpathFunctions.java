package com.tibco.pvm.dataexch.xml;

public interface PmxCustomXpathFunctions {
	/**
	 * Each constant carries the name of the XPath function that reads that kind of property,
	 * available through getValue().
	 */
	public enum PropertyType { 
		MODULE("getModuleProperty"), ENVIRONMENT("getEnvironmentProperty"), SYSTEM("getSystemProperty"); 

		private String val;
		
		private PropertyType(String val) { 
			this.val = val;
		}

		public String getValue() {
			return val;
		}
	}

	/**
	 * Returns the value of a property for the given key.
	 */
    public String getProperty(String predicate, String key);
    
	/**
	 * Get the original message type from which the expression was converted 
	 */
	public PmxDataMessageTypes getOutputType();
	
	/**
	 * Reports whether the named milestone has completed, for use by XPath expressions.
	 */
	public boolean isMilestoneCompleted(String milestone);

	public long getMilestoneCompetionTime(String milestone);

	public boolean isConstraintViolated(String constraint);

	public boolean restartedFromCheckpoint();
}
