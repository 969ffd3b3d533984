/*
 * Builds an IpmFault from a plain message and cause with error code 0; since the message is stored
 * at construction, the component ID and the null bundle matter only if that message is null.
 */
package com.tibco.pvm.infra.util.exception;

import java.util.ResourceBundle;

public class IpmGenericFault extends IpmFault
{
    // Constants -----------------------------------------------------------

    private static final long serialVersionUID = 1L;

    // Constructors --------------------------------------------------------

    public IpmGenericFault(String pi_msg, Throwable cause)
    {
        super(0, pi_msg, cause);
    }

    // IpmFault overrides --------------------------------------------------

    @Override
    protected String getComponentID()
    {
        return "PVM-INT";
    }

    @Override
    protected ResourceBundle getResourceBundle()
    {
        return null;
    }
}
