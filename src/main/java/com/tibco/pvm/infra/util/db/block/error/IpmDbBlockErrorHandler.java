/*
 * Contract a database block runner consults when a block fails: whether to try reconnecting, and
 * whether to rerun the block after a given error.
 */
package com.tibco.pvm.infra.util.db.block.error;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.util.db.IpmDbException;
import com.tibco.pvm.infra.util.db.block.IpmDbBlockRunner;

public interface IpmDbBlockErrorHandler {

    public boolean attemptReconnect();

    public boolean handleError(PmContext ctx, boolean connectionOK, boolean reconnected,
                               IpmDbBlockRunner.TxState txState, IpmDbException ex);

}
