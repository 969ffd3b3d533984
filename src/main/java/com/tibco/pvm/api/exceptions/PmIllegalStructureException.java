package com.tibco.pvm.api.exceptions;

import com.tibco.pvm.api.PmObject;

/**
 * Exception which signals that there is an illegal structure within the model.
 * 
 * <p>
 * <b>Error Code:</b> <tt>102601</tt>
 * <br/><b>Parameters:</b> CharSequence targetId</p>
 */
public class PmIllegalStructureException extends PmModelException {
    private static final long serialVersionUID = 1;

    /**
     * The errCode should come from the nested ErrorCode constants (1026xx). The class-level
     * javadoc lists only the first of them, and all of them take the target id as ARG0.
     */
    public PmIllegalStructureException(int errCode, Object[] msgArgs, Throwable cause, PmObject source) {
      super(errCode, msgArgs, cause, source);
    }

    /**
     * These constants live in the 1026xx range, apart from the PmModelException codes that this
     * class inherits through its superclass.
     */
    public interface ErrorCode {

      /**
       To set/add this link, the link constraint that the DirectSuccessor link and the links that it links to
       must be sibling links needs to be respected.
        ARG0: CharSequence targetId
       */
      static final int DIRECT_SUCCESSOR_MUST_BE_SIBLING = 102601;

      /**
        Setting this link would violate the constraint that there can only be one DirectSuccessorLink per task.
        To set another DirectSuccessor link, the previous one must be removed.
        ARG0: CharSequence targetId
        */
      static final int DIRECT_SUCCESSOR_ALREADY_DEFINED = 102602;

      /**
        Setting this link would violate the constraint that there can only be one DirectPredecessorLink per task.
        ARG0: CharSequence targetId
        */
      static final int DIRECT_PREDECESSOR_ALREADY_DEFINED = 102603;

      /**
        Links of type FromToList can never be initiated from or end at a task that is
        a direct child of a process definition which is type Root or Extender!
       ARG0: CharSequence targetId
       */
      static final int FROM_TO_TASK_CANNOT_BE_ROOT_OR_EXTENDER = 102604;

      /**
         Tasks under a process definition which is type Root or Extender must be of type Base, everything else is illegal.
         ARG0: CharSequence targetId      
       */
      static final int ROOT_AND_EXTENDER_TASKS_MUST_BE_BASE_TASK = 102605;

      /**
         Process path start and stop characteristics are illegal for tasks under process definitions of type Root or Extender.
         ARG0: CharSequence targetId            
       */
       static final int ROOT_AND_EXTENDER_TASKS_CANNOT_BE_PATH_STARTER_STOPPER = 102606;

      /**
        In a given DirectSuccessor link sequence, only the task at the beginning of the sequence may be marked with
        pathStarter == true.
        ARG0: CharSequence targetId                  
      */
       static final int ONLY_FIRST_TASK_IN_DIRECT_SEQUENCE_MAY_BE_PATH_STARTER = 102607;

      /**
         In a given DirectSuccessor link sequence, only the last task in the sequence may be marked pathStopper == true.
        ARG0: CharSequence targetId                  
       */
      static final int ONLY_LAST_TASK_IN_DIRECT_SEQUENCE_MAY_BE_PATH_STOPPER = 102608;

      /**
         Only links between sibling tasks may be marked pathStarter or pathStopper!
        ARG0: CharSequence targetId                  
       */
      static final int NON_SIBLING_LINKS_MAY_NOT_BE_PATH_STARTER_STOPPER = 102609;
    }
  }
