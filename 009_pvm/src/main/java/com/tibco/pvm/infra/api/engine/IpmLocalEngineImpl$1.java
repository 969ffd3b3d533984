package com.tibco.pvm.infra.api.engine;

import com.tibco.pvm.api.engine.PmLocalEngine;
import com.tibco.pvm.api.session.PmContext;

/**
 * Command that hands its stored context to an engine helper through the synthetic accessor; the
 * two states go to the CmdRunnable constructor.
 */
class IpmLocalEngineImpl$1 extends IpmLocalEngineImpl.CmdRunnable {
    final IpmLocalEngineImpl engine;
    private final PmContext context;
    
    IpmLocalEngineImpl$1(final IpmLocalEngineImpl engine, final PmLocalEngine.State ss, final PmLocalEngine.State ps, final PmContext context) {
        this.engine = engine;
        this.context = context;
        engine.super(ss, ps);
    }
    
    @Override
    public void a() {
        // Static access method reaches a private member of the outer engine.
        IpmLocalEngineImpl.access$400(engine, this.context);
    }
}
