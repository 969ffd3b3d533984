/*
 * Static factories that build the spec objects passed to the state and version helpers; each
 * returns a private holder with final fields that only stores its arguments. Version specs come in
 * two forms: a system form with null attribute name and type and the indexed flag forced true, and
 * an attribute form whose arguments are checked before anything is built. State and tag specs keep
 * the caller's varargs array as given, so later writes to that array show through the getters.
 */
package com.tibco.pvm.api.helpers.specs;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.expr.core.datatype.JavaDataTypes;
import com.tibco.pvm.dataexch.pvm.PvmDataType;

public class PmHelperSpecs {

    /**
     * Private constructor, so the class is used only through its static factories.
     */
    private PmHelperSpecs() {}

    /**
     * No checks here: a null operation or an empty states array is stored as is and left to
     * whatever reads the spec.
     */
    public static PmStateSpec newStateSpec(PmStateSpec.OP operation, short... states) {
        return new StateSpecImpl(operation, states);
    }

    public static PmTagSpec newTagSpec(PmTagSpec.OP operation, short... tags) {
        return new TagSpecImpl(operation, tags);
    }

    public static PmVersionSpec newSystemVersionSpec(String versionRange) {
        // Only the range is required for the system form; the name and type stay null, and the
        // getters return null for them.
        if (null == versionRange) {
            throw new NullPointerException("Parameter 'versionRange' cannot be null");
        }
        // The indexed flag is passed as true for every system-form spec.
        return new VersionSpecImpl(null, null, true, versionRange);
    }

    /**
     * Checks run in order (name, type, type support, then range), so the first failure decides the
     * exception; for example, a null name together with a null range reports the name.
     */
    public static PmVersionSpec newVersionSpec(String attributeName, DataType attributeType, boolean isIndexed, String versionRange) {
        if (null == attributeName) {
            throw new NullPointerException("Parameter 'attributeName' cannot be null");
        } else if (null == attributeType) {
            throw new NullPointerException("Parameter 'attributeType' cannot be null");
        } else if (!(PvmDataType.VERSION == attributeType || JavaDataTypes.INTEGER == attributeType)) {
            throw new IllegalArgumentException(String.format("Version Type '%s' not supported", attributeType));
        } else if (null == versionRange) {
            throw new NullPointerException("Parameter 'versionRange' cannot be null");
        }

        return new VersionSpecImpl(attributeName, attributeType, isIndexed, versionRange);
    }

    // --- state spec

    private static class StateSpecImpl implements PmStateSpec {

        /**
         * This is the caller's array itself, not a copy, and getStates hands out that same array.
         */
        final short[] states;
        final OP operator;

        private StateSpecImpl(final OP operator, final short... states) {
            this.operator = operator;
            this.states = states;
        }

        @Override
        public OP getOperator() {
            return operator;
        }

        @Override
        public short[] getStates() {
            return states;
        }

    } // StateSpecImpl

    // --- tag spec

    private static class TagSpecImpl implements PmTagSpec {

        /**
         * This is the caller's array itself, not a copy, and getTags hands out that same array.
         */
        final short[] tags;
        final OP operator;

        private TagSpecImpl(final OP operator, final short... tags) {
            this.operator = operator;
            this.tags = tags;
        }

        @Override
        public OP getOperator() {
            return operator;
        }

        @Override
        public short[] getTags() {
            return tags;
        }

    } // TagSpecImpl

    // --- version spec

    private static class VersionSpecImpl implements PmVersionSpec {

        /**
         * Null for specs made by newSystemVersionSpec.
         */
        private final String attributeName;
        private final DataType attributeType;
        private final String versionRange;
        /**
         * Always true for the system form; for the attribute form it is whatever the caller
         * passed.
         */
        private final boolean attributeIndexed;

        VersionSpecImpl(String attributeName, DataType dataType, boolean isIndexed, String versionRange) {
            this.attributeName = attributeName;
            this.attributeType = dataType;
            this.versionRange = versionRange;
            this.attributeIndexed = isIndexed;
        }

        @Override
        public String getAttributeName() {
            return attributeName;
        }

        @Override
        public DataType getAttributeType() {
            return attributeType;
        }

        @Override
        public boolean isAttributeIndexed() {
            return attributeIndexed;
        }

        @Override
        public String getVersionRange() {
            return versionRange;
        }

    } // VersionSpecImpl

} // PmHelperSpecs
