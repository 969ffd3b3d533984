/*
 * Runs the block directly on the calling thread, with no transaction, lock or error handling.
 */
package com.tibco.pvm.infra.util.block;

import com.tibco.pvm.api.session.PmContext;

public class IpmNoTxBlockRunner implements IpmBlockRunner {

    @Override
    public <T> T run(PmContext context, IpmRunnable<T> block) {
        return block.run(context);
    }

}
