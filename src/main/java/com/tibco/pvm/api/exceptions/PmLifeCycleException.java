package com.tibco.pvm.api.exceptions;

import com.tibco.pvm.api.PmObject;

/**
 * <p>
 * <b>Error Code:</b> <tt>102501</tt>
 * <br/><b>Parameters:</b> CharSequence action</p>
 */
public class PmLifeCycleException extends PmModelException {
  private static final long serialVersionUID = 1;

  /**
     Generic life cycle exception constructor 
   */
  public PmLifeCycleException(int errorCode, Object[] msgArgs, Throwable cause, PmObject source) {
    // Pass the action as ARG0 for ACTION_NOT_ALLOWED and INLINE_ACTION_NOT_ALLOWED; the
    // final-status codes document no arguments.
    super(errorCode, msgArgs, cause, source);
  }

  /**
   * The codes 102507 to 102509 are left unassigned. BULK_LIFECYCLE_EXCEPTION is used by
   * PmBulkLifeCycleException.
   */
  public interface ErrorCode {
      /**
       * Action is not allowed
       * ARG0: the action type
       */
      static final int ACTION_NOT_ALLOWED = 102501;

      /**
       * Cannot cancel task on final status.
       */
      static final int CANNOT_CANCEL_ON_FINAL_STATUS = 102502;

      /**
       * Lifecycle action rejected by external agent
       */
      static final int LIFECYCLE_ACTION_REJECTED = 102503;

      /**
       * Cannot fail task on final status.
       */
      static final int CANNOT_FAIL_ON_FINAL_STATUS = 102504;
      
      /**
       * Cannot complete task on final status.
       */
      static final int CANNOT_COMPLETE_ON_FINAL_STATUS = 102505;

      /**
       * Action is not allowed on inline subprocesses
       * ARG0: the action type
       */
      static final int INLINE_ACTION_NOT_ALLOWED = 102506;

      /**
       * Bulk lifecycle exception wrapping several <code>PmLifeCycleException</code>s.
      */
      static final int BULK_LIFECYCLE_EXCEPTION = 102510;      
  }
}
