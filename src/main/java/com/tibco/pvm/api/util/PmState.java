/*
 * Lays out state codes for process, link and task instances in bands of 1000: active from 1000,
 * alert from 2000, limbo from 3000, transition from 4000 and final from 5000. UNINITIALIZED is -1,
 * outside every band. Range reserves the first 100 codes of each band, so process-model codes
 * begin 100 above each band minimum.
 */
package com.tibco.pvm.api.util;

/**
 * Enumeration of possible states of an object.
 */
public interface PmState {

	/**
	 * Codes for states of process instances, link instances, and task instances.
	 */
	public interface Code {
		// pending and normal

		public static final short UNINITIALIZED    = -1;
		/**
		 * Each code is its band minimum plus an offset, so comparing a code against the Range
		 * minimums gives its band; for example, STARTED is 1005 and belongs to the active band.
		 */
		public static final short ACTIVE           = Range.ACTIVE_MIN       ;
		public static final short ENTERED          = Range.ACTIVE_MIN + 1   ;
		public static final short EVALUATING       = Range.ACTIVE_MIN + 2   ;
		public static final short EXITING          = Range.ACTIVE_MIN + 3   ;
		public static final short STARTING         = Range.ACTIVE_MIN + 4   ;
		public static final short STARTED          = Range.ACTIVE_MIN + 5   ;

		// a problem
		public static final short ERROR            = Range.ALERT_MIN        ;
		/**
		 * JEOPARDY is 2001 and WARNING 2002, just after ERROR at 2000.
		 */
		public static final short JEOPARDY         = Range.ALERT_MIN + 1    ;
		public static final short WARNING          = Range.ALERT_MIN + 2    ;

		// something stuck or in some other not online state
		public static final short UNKNOWN          = Range.LIMBO_MIN        ;
		/**
		 * The limbo codes run from 3000 (UNKNOWN) to 3004 (SUSPENDED).
		 */
		public static final short WAITING          = Range.LIMBO_MIN + 1    ;
		public static final short SLEEPING         = Range.LIMBO_MIN + 2    ;
		public static final short NOTIFIED         = Range.LIMBO_MIN + 3    ;
		public static final short SUSPENDED        = Range.LIMBO_MIN + 4    ;

		// something moving to other state
		public static final short SUSPENDING       = Range.TRANSITION_MIN   ;
		/**
		 * The transition codes run from 4000 (SUSPENDING) to 4006 (EXCLUDING).
		 */
		public static final short RESUMING         = Range.TRANSITION_MIN + 1;
		public static final short COMPENSATING     = Range.TRANSITION_MIN + 2;
		public static final short FAULTING         = Range.TRANSITION_MIN + 3;
		public static final short CANCELLING       = Range.TRANSITION_MIN + 4;
		public static final short STOPPING         = Range.TRANSITION_MIN + 5;
		public static final short EXCLUDING        = Range.TRANSITION_MIN + 6;

		// offline state
		public static final short DONE             = Range.FINAL_MIN        ;
		/**
		 * The final codes run from 5000 (DONE) to 5006 (EXCLUDED).
		 */
		public static final short SKIPPED          = Range.FINAL_MIN + 1    ;
		public static final short CANCELLED        = Range.FINAL_MIN + 2    ;
		public static final short INSTALLED        = Range.FINAL_MIN + 3    ;
		public static final short COMPENSATED      = Range.FINAL_MIN + 4    ;
		public static final short FAULTED          = Range.FINAL_MIN + 5    ;
		public static final short EXCLUDED         = Range.FINAL_MIN + 6    ;

		/**
		 * These three are 5030 to 5032, apart from the 5000 to 5006 run but still in the final
		 * band and below FINAL_MODEL_MIN at 5100.
		 */
		public static final short DISARMED         = Range.FINAL_MIN + 30;
		public static final short TRUE             = Range.FINAL_MIN + 31;
		public static final short FALSE            = Range.FINAL_MIN + 32;
	}

	public interface Range {
		/**
		 * Offsets 0 to 99 within each band are left to the built-in codes above; model codes start
		 * at offset 100.
		 */
		public static final short RESERVED_RANGE   = 100;
		public static final short ACTIVE_MIN       = 1000;
		public static final short ALERT_MIN        = 2000;
		public static final short LIMBO_MIN        = 3000;
		public static final short TRANSITION_MIN   = 4000;
		public static final short FINAL_MIN        = 5000;

		// Range for the process model state codes
		public static final short ACTIVE_MODEL_MIN = ACTIVE_MIN     + RESERVED_RANGE;
		public static final short ALERT_MODEL_MIN  = ALERT_MIN      + RESERVED_RANGE;
		public static final short LIMBO_MODEL_MIN  = LIMBO_MIN      + RESERVED_RANGE;
		public static final short TRANSITION_MODEL_MIN = TRANSITION_MIN + RESERVED_RANGE;
		public static final short FINAL_MODEL_MIN  = FINAL_MIN      + RESERVED_RANGE;
	}
}
