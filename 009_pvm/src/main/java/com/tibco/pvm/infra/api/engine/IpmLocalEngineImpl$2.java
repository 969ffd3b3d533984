package com.tibco.pvm.infra.api.engine;

import com.tibco.pvm.api.engine.PmLocalEngine;
import com.tibco.pvm.api.session.PmContext;

/**
 * Command that stops the engine with its stored context, then clears the engine's flag v.
 */
class IpmLocalEngineImpl$2 extends IpmLocalEngineImpl.CmdRunnable {
    final IpmLocalEngineImpl engine;
    private final PmContext context;
    
    IpmLocalEngineImpl$2(final IpmLocalEngineImpl engine, final PmLocalEngine.State ss, final PmLocalEngine.State ps, final PmContext context) {
        this.engine = engine;
        this.context = context;
        engine.super(ss, ps);
    }
    
    @Override
    public void a() {
        engine._stop(this.context);
        // Cleared only after _stop returns; if _stop throws, v keeps its value.
        engine.v = false;
    }
}
