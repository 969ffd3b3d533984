package com.tibco.pvm.util;

/**
 * 
 * Interface PmCodeTranslator.
 * 
 * <P> Provides translation services for all code enumerations.</P>
 * 
 */
public interface PmCodeTranslator {

	/**
	 * Enumeration which defines the types of codes used in the PVM.
	 */
    public static enum Type {
    	/**
    	 * Order matters if callers rely on ordinal values.
    	 */
    	LIFECYCLE_EVENT,
    	LIFECYCLE_STATUS,
        STATE,
        MODEL_EVENT
    };
    
    /**
     * Returns the type of data this translator object is initialized for.
     * 
     * @return the enumerated type for this translator.
     */
    public Type getType();
    
    /**
     * Translate a code to a String. This method is deprecated - use the type safe method {@link #fromCode(int)} instead.
     * 
     * @param code an int representing the code to be translated.
     * @return a string containing the code value that has been translated   
     */
    @Deprecated
    public String translate(int code);

    
    /**
     * Translate a code to a String.
     * 
     * @param code an int representing the code to be translated.
     * @return a string containing the code value that has been translated   
     */
   public String fromCode(int code);
    
    /**
     * Translate a String to a code.
     * 
     * @param name String containing a valid code name.
     * @return Integer representing the value of the String name supplied.
     */
    public Integer toCode(String name);

}
