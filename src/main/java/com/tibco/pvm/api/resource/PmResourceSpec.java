/*
 * Resource description with final fields, assembled by the nested Builder. Type, name and owner
 * are fixed in the Builder's constructor. Details is a bit set over the PmResourceDetails flags;
 * the singleton and distributed setters keep those flags mutually exclusive, each clearing the
 * other's flags before setting its own. Traits and dependency stay null unless they are set.
 */
package com.tibco.pvm.api.resource;

import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.util.support.PmJavaUtil;

public class PmResourceSpec {

    private final int type;
    private final String name;
    private final PmModule owner;
    private final Integer traits;
    /**
     * Stays 0 (NONE) when neither setSingleton nor setDistributed is called.
     */
    private final int details;
    private final PmResource dependency;

    PmResourceSpec(Builder builder) {
        this.type = builder.type;
        this.name = builder.name;
        this.owner = builder.owner;
        this.traits = builder.traits;
        this.details = builder.details;
        this.dependency = builder.dependency;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public PmModule getOwner() {
        return owner;
    }

    public Integer getTraits() {
        return traits;
    }

    public PmResource getDependency() {
        return dependency;
    }

    public int getDetails() {
        return details;
    }

    public static class Builder {

        private final int type;
        private final String name;
        private final PmModule owner;
        private Integer traits;
        private int details;
        private PmResource dependency;

        /**
         * Owner and name are validated through PmJavaUtil before any field is assigned.
         */
        public Builder(int type, String name, PmModule owner) {

            PmJavaUtil.nonNullParam(owner, "owner");
            PmJavaUtil.nonEmptyParam(name, "name");

            this.type = type;
            this.name = name;
            this.owner = owner;
        }

        public Builder setSingleton(boolean reallocateOnFailure,
                                    boolean reallocateInstances) {
            // Clears DISTRIBUTED and both reallocation flags first, so repeated calls leave no
            // stale bits; for example, details 2 (DISTRIBUTED) followed by setSingleton(true,
            // false) gives 1|4 = 5.
            details &= ~(PmResourceDetails.DISTRIBUTED
                    | PmResourceDetails.REALLOCATE_INSTANCES
                    | PmResourceDetails.REALLOCATE_ON_FAILURE);
            details |= PmResourceDetails.SINGLETON;
            if (reallocateOnFailure) {
                details |= PmResourceDetails.REALLOCATE_ON_FAILURE;
                // REALLOCATE_INSTANCES is only added when reallocateOnFailure is true, so
                // setSingleton(false, true) yields just SINGLETON (1).
                if (reallocateInstances) {
                    details |= PmResourceDetails.REALLOCATE_INSTANCES;
                }
            }
            return this;
        }

        public Builder setDistributed() {
            // Removes the singleton flag and both reallocation flags, which only go with a
            // singleton here, so the result is always DISTRIBUTED (2).
            details &= ~(PmResourceDetails.SINGLETON
                    | PmResourceDetails.REALLOCATE_ON_FAILURE
                    | PmResourceDetails.REALLOCATE_INSTANCES);
            details |= PmResourceDetails.DISTRIBUTED;
            return this;
        }

        /**
         * Sets the resource specific traits/info
         *
         * @param traits
         * @return
         */
        public Builder setTraits(int traits) {
            // The int is boxed into the Integer field; before this call traits is null.
            this.traits = traits;
            return this;
        }

        public Builder setDependency(PmResource resource) {
            this.dependency = resource;
            return this;
        }

        public PmResourceSpec build() {
            return new PmResourceSpec(this);
        }

        /**
         * @deprecated use {@link Builder#setSingleton(boolean, boolean)} or {@link #setDistributed()}
         */
        @Deprecated
        public Builder setDistributed(boolean distributed) {
            // Passing false gives a singleton that reallocates on failure (details 5), not a plain
            // singleton (1).
            if (distributed)
                setDistributed();
            else
                setSingleton(true,false);
            return this;
        }

        /**
         * @deprecated use {@link Builder#setSingleton(boolean, boolean)}
         */
        @Deprecated
        public Builder setInstancesAreDependent(boolean isDependent) {
            // This always sets reallocateOnFailure, so true gives 1|4|8 = 13 and false gives 5.
            setSingleton(true,isDependent);
            return this;
        }
    }

}
