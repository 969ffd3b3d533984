/*
 * Getters for a signal definition; the parameters map is read through a PmContext, while name,
 * timeout and ids are not.
 */
package com.tibco.pvm.ext.signal.util;

import com.tibco.pvm.api.session.PmContext;

import java.util.Map;

public interface PmExtSignalDefinition {

    Map getSignalParameters(PmContext pmCtx);

    String getSignalName();

    long getSignalTimeout();

    long getSignalAppId();

    long getId();

    String getComponentVersion();
}
