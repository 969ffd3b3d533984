package com.tibco.pvm.api.token;

import com.tibco.pvm.api.PmControl;
import com.tibco.pvm.api.obj.PmObjectSpace;

public interface PmToken
{
    public long getId();
    
    /**
     * Get the parent token, null if not known or the state is ended.
     */
    public PmToken getParentToken();
    
    /**
     * Get the path started by this token, or null if no path has started.
     */
    public PmControl getPathStarter();
    
    /**
     * Get the incoming path index.
     */
    public int getPathIndex();

    /**
     * Get the loop index.
     */
    public int getLoopIndex();
    
    /**
     * Get the data associated with this token.
     */
    public Integer getData();
    
    /**
     * True if this token's path starter, or an ancestor token's starter, is the given object.
     */
    public boolean isStarterDerivedFrom(PmObjectSpace objectSpace, long primaryId);
}
