package com.tibco.pvm.api.event;

import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.PmWorkUnit;

/**
 * Event listener for sync or async callbacks.
 *
 */
public interface PmEventListener {
    
    /**
     * Invoked when a model event occurs, which is to say for the lifecycle of a 
     * work unit or the stepping through tasks in a work unit... 
     * etc.
     * @param wu source work unit
     * @param evt event generated 
     */
    void onModelEvent(PmWorkUnit wu, PmModelEvent evt);

    /**
     * Invoked when a lifecycle event occurs, which is to say when an instance starts, 
     * cancels, completes, etc.  
     * @param pi source process instance 
     * @param evt lifecycle event
     */
    void onLifecycleEvent(PmProcessInstance pi, PmLifeCycleEvent evt);
}
