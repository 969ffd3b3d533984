/*
 * Named bit masks for an object's details word. Each mask is a single bit from 8 to 26, so masks
 * are combined with | and tested with &. Bit 14 is not assigned. The link and process flags reuse
 * bits 8, 9, 12 and 13 that are already named above, so what a set bit means depends on which kind
 * of meta owns the word.
 */
package com.tibco.pvm.infra.api.impl.util;

public interface IpmObjectDetail 
{
    /**
     * Value 256, the lowest mask defined here; bits 0 to 7 are not named in this interface.
     */
    public final static int IS_PATH_STARTER =                       1 << 8;
    public final static int IS_PATH_BLOCKER =                       1 << 9;
    public final static int OVERRIDE_XA =                           1 << 10;
    public final static int REQUIRES_XA =                           1 << 11;
	public final static int IS_TERMINAL =                           1 << 12;
	public final static int IS_INITIAL =                            1 << 13;

	/**
	 * Bit 14 is skipped, so this is 32768; HAS_CHILD_TASKS | HAS_SUCC_LINKS gives 32768 + 131072 =
	 * 163840.
	 */
	public final static int HAS_CHILD_TASKS =                       1 << 15;
	public final static int HAS_CHILD_LINKS =                       1 << 16;
	public final static int HAS_SUCC_LINKS =                        1 << 17;
	public final static int HAS_PRED_LINKS =                        1 << 18;
	public final static int HAS_CROSSBOUNDARY_PRED =                1 << 19;
	public final static int HAS_SUCC_TASK =                         1 << 20;
	public final static int HAS_PRED_TASK =                         1 << 21;
	public final static int HAS_FROM_PATH_BLOCKER_LINK =            1 << 22;
	public final static int HAS_TO_PATH_STARTER_LINK =              1 << 23;
	public final static int CHILDREN_MUTATED =                      1 << 24;
	public final static int SIBLINGS_MUTATED =                      1 << 25;	
	public final static int EXPLICIT_TOKEN =                        1 << 26;
	// Set on link meta only. 
	// It indicates that once the to task starts, the link can be considered accomplished. 
    public final static int TO_TASK_IS_SIBLING =                    1 << 12;  
    /**
     * Same bit as IS_INITIAL (8192), just as TO_TASK_IS_SIBLING shares IS_TERMINAL's 4096, so on
     * other meta this bit reads as IS_INITIAL.
     */
    public final static int FROM_TASK_IS_SIBLING =                  1 << 13;
    // Set on process meta only. 
    public final static int PROC_INDEPENDENT =                    	1 << 8;
    /**
     * Same bit as IS_PATH_BLOCKER (512), as PROC_INDEPENDENT shares IS_PATH_STARTER's 256.
     */
    public final static int PROC_HAS_EMBEDDED_SP =                	1 << 9;
    
    

}
