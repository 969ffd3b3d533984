package com.tibco.pvm.api.token;

import com.tibco.pvm.api.PmControl;
import com.tibco.pvm.api.session.PmContext;

import java.util.List;

/**
 * Defines an interface which supports determining if a given token is
 * "blocked" by a set of path starters.
 * 
 * Tokens are "blocked" by these path starters if they are derived from
 * another token started by one of the named path starters.  Any token
 * derived from a blocked token is considered blocked as well.
 */
public interface PmTokenBlocker
{
    /**
     * Determines if the given token is blocked.
     * 
     * @param token the token to check
     * @return <code>true</code> if the token is blocked, <code>false</code> if not
     */
    public boolean isTokenBlocked(PmToken token);
    
    /**
     * Returns a collection of all {@link PmControl}s which are known to have been
     * used while computing token blocking.  This provides callers with a convenient
     * way to re-access these controls without having to re-derive them.
     * 
     * @param context the context
     * @return a list of all controls used in computing token blocking.
     */
    public List<PmControl> getBlockedPathStarters(PmContext context);
}
