package com.tibco.pvm.api.helpers;

import com.tibco.pvm.api.session.PmContext;

public interface PmAttributeHelper {

    /**
     * Tracking starts per context; stopTracking with the same context ends it.
     */
    void startTracking(PmContext context);

    void stopTracking(PmContext context, boolean deleteIndexAttribute);

    /**
     * Gets the util class used to set the value of string list index attributes.
     *
     * @return util class
     */
    PmIndexAttributeUtil getIndexAttributeUtil();

}
