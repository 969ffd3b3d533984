/*
 * Opens a PmSession for an application URI and module URI.
 */
package com.tibco.pvm.api.session;

public interface PmSessionFactory
{
    public PmSession newSession(String appUri, String moduleUri);
}
