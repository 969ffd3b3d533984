/*
 * Filter of resource criteria with final fields, built through its nested Builder. Each criterion
 * left unset stays null, so readers can tell which ones were given. Traits carry a match mode,
 * EXACT or BITMASK, chosen by whichever traits method the builder called last.
 */
package com.tibco.pvm.api.resource;

import com.tibco.pvm.api.PmModule;

public class PmResourceFilter {

    private final Integer type;
    private final Integer details;
    private final Integer traits;
    private final MatchType traitsMatch;
    private final PmModule owner;
    private final PmResource dependency;

    /**
     * Tells how traits are compared; the builder always sets it together with traits.
     */
    public enum MatchType {
        EXACT,
        BITMASK
    }

    /**
     * Copies the builder fields once, so later builder calls do not change a filter already built.
     */
    private PmResourceFilter(Builder builder) {
        this.type = builder.type;
        this.details = builder.details;
        this.traits = builder.traits;
        this.traitsMatch = builder.matchType;
        this.dependency = builder.dependency;
        this.owner = builder.owner;
    }

    public Integer getType() {
        return type;
    }

    public PmResource getDependency() {
        return dependency;
    }

    public PmModule getOwner() {
        return owner;
    }

    public Integer getDetails() {
        return details;
    }

    public MatchType getTraitsMatch() {
        return traitsMatch;
    }

    public Integer getTraits() {
        return traits;
    }

    public static class Builder {

        PmModule owner;
        Integer type;
        Integer details;
        Integer traits;
        /**
         * Stays null until a traits method is called; each such method sets it together with
         * traits.
         */
        MatchType matchType;
        PmResource dependency;

        public Builder byType(int type) {
            this.type = type;
            return this;
        }

        public Builder byOwner(PmModule owner) {
            this.owner = owner;
            return this;
        }

        public Builder byDetails(int bitmask) {
            this.details = bitmask;
            return this;
        }

        /**
         * Matches traits by bitmask.
         *
         * @param bitmask traits bitmask
         * @return this builder
         */
        public Builder byTraitsBitMask(int bitmask) {
            this.traits = bitmask;
            this.matchType = MatchType.BITMASK;
            return this;
        }

        /**
         * Matches traits exactly.
         *
         * @param traits traits value
         * @return this builder
         */
        public Builder byTraitsExact(Integer traits) {
            // A null argument clears traits but still sets the mode to EXACT, so getTraits returns
            // null while getTraitsMatch returns EXACT.
            this.traits = traits;
            this.matchType = MatchType.EXACT;
            return this;
        }

        public Builder byDependency(PmResource resource) {
            this.dependency = resource;
            return this;
        }

        /**
         * May be called more than once; each call makes a new filter from the builder's current
         * fields.
         */
        public PmResourceFilter build() {
            return new PmResourceFilter(this);
        }

    }

}
