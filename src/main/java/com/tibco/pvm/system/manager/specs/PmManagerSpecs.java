package com.tibco.pvm.system.manager.specs;

import com.tibco.pvm.api.PmModule;

/**
 * This class provides static utility methods for creating instances of
 * <code>PmDeploymentSpec</code>.
 */
public class PmManagerSpecs {

    private PmManagerSpecs() {
        /** private constructor prevent initialization */
    }

    /**
     * Creates a new <code>PmDeploymentSpec</code> instance for the provided
     * module
     * 
     * @param module the module, must not be null
     * @return the deployment spec
     */
    @SuppressWarnings("deprecation")
    public static PmDeploymentSpec newDeploymentSpec(PmModule module) {
        // The null check happens here, before any object is built, so a null module fails fast at
        // creation rather than later when the deployment manager calls getModule().
        if (module == null) {
            throw new NullPointerException("Module cannot be null");
        }
        // The spec holds the same module reference it was given and does nothing else. This is why
        // a spec is interchangeable with the PmModule overload of deployModule.
        return new PmDeploymentSpecImpl(module);
    }

    @SuppressWarnings("deprecation")
    private static class PmDeploymentSpecImpl implements PmDeploymentSpec {
        private final PmModule module;

        private PmDeploymentSpecImpl(PmModule module) {
            this.module = module;
        }

        @Override
        public PmModule getModule() {
            return module;
        }

    }
}
