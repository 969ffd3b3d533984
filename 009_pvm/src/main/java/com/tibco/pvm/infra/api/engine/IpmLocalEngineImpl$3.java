package com.tibco.pvm.infra.api.engine;

import com.tibco.pvm.api.engine.PmLocalEngine;
import com.tibco.pvm.api.session.PmContext;

/**
 * Command that suspends the engine using the context captured when it was built; states pass to
 * CmdRunnable.
 */
class IpmLocalEngineImpl$3 extends IpmLocalEngineImpl.CmdRunnable {
    final IpmLocalEngineImpl engine;
    private final PmContext context;
    
    IpmLocalEngineImpl$3(final IpmLocalEngineImpl engine, final PmLocalEngine.State ss, final PmLocalEngine.State ps, final PmContext context) {
        this.engine = engine;
        this.context = context;
        engine.super(ss, ps);
    }
    
    @Override
    public void a() {
        // Runs when the command executes, not at construction.
        engine._suspend(this.context);
    }
}
