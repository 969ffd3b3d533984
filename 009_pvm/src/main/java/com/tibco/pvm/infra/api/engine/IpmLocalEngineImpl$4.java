package com.tibco.pvm.infra.api.engine;

import com.tibco.pvm.api.engine.PmLocalEngine;
import com.tibco.pvm.api.session.PmContext;

/**
 * Command that calls the engine's method b with the captured context; the two states go to
 * CmdRunnable.
 */
class IpmLocalEngineImpl$4 extends IpmLocalEngineImpl.CmdRunnable {
    final IpmLocalEngineImpl engine;
    private final PmContext context;
    
    IpmLocalEngineImpl$4(final IpmLocalEngineImpl engine, final PmLocalEngine.State ss, final PmLocalEngine.State ps, final PmContext context) {
        this.engine = engine;
        this.context = context;
        engine.super(ss, ps);
    }
    
    @Override
    public void a() {
        // Context is fixed at construction and cannot be replaced later.
        engine.b(this.context);
    }
}
