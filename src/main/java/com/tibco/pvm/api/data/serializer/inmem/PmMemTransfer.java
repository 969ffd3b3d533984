/*
 * A transfer that holds its value in memory as a Serializable, which is read back through the
 * session context.
 */
package com.tibco.pvm.api.data.serializer.inmem;

import com.tibco.pvm.api.data.serializer.PmTransfer;
import com.tibco.pvm.api.session.PmContext;

import java.io.Serializable;

/**
 * Transfer holding a serializable value in memory.
 */
public interface PmMemTransfer extends PmTransfer {
    public void setSerializable(Serializable serializable);
    public Serializable getSerializable(PmContext context);

}
