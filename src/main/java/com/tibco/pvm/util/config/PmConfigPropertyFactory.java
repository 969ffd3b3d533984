/*
 * Builds PmConfigProperty instances from strings. The minimum is parsed first and the value is
 * then parsed against it, so integer, long and periodic interval values never start below the
 * minimum. Three implementations share one base class: a mutable property, a setting that starts
 * from a default property and records whether it was overridden, and a read-only variant whose
 * setters throw UnsupportedOperationException. setValueAsString reuses parseValue, so string
 * updates follow the same parsing and clamping rules as construction.
 */
package com.tibco.pvm.util.config;

import com.tibco.pvm.infra.util.prop.IpmPropertyUtil;

public class PmConfigPropertyFactory {

    /**
     * Literal text that newSetting treats as no override, just like a real null.
     */
    private static final String NULL_STRING = "null";

    private PmConfigPropertyFactory() {
    }

    public static PmConfigProperty newROProperty(String name, PmConfigProperty.Type type, String value, String minValue) {
        // A minimum that is given but unusable throws here rather than being ignored; see
        // parseMinValue.
        Object mVal = minValue == null ? null : parseMinValue(type, minValue);
        Object val = parseValue(type, value, mVal);
        return new PmROConfigPropertyImpl(name, type, val, mVal);
    }

    public static PmConfigProperty newProperty(String name, PmConfigProperty.Type type, String value, String minValue) {
        Object mVal = minValue == null ? null : parseMinValue(type, minValue);
        Object val = parseValue(type, value, mVal);
        return new PmConfigPropertyImpl(name, type, val, mVal);
    }

    public static PmConfigProperty newProperty(String name, PmConfigProperty.Type type, String value) {
        return newProperty(name, type, value, null);
    }

    /**
     * Copies the name, type, current value and minimum into a new mutable property; later setValue
     * calls on base do not change the copy.
     */
    public static PmConfigProperty newProperty(PmConfigProperty base) {
        return new PmConfigPropertyImpl(base);
    }

    public static PmConfigProperty newROProperty(String name, PmConfigProperty.Type type, String value) {
        return newROProperty(name, type, value, null);
    }

    /**
     * Reuses the base's type and minimum, so the new value is parsed and clamped the same way,
     * e.g. minimum 10 with "4" gives 10.
     */
    public static PmConfigProperty newROProperty(PmConfigProperty base, String value) {
        Object val = parseValue(base.getType(), value, base.getMinValue());
        return new PmROConfigPropertyImpl(base, val);
    }

    public static PmConfigProperty newSetting(PmConfigProperty defaultProperty, String value) {
        return new PmConfigPropertySetting(defaultProperty, value);
    }

    /**
     * Boolean and string types ignore minValue. An unparsable integer, long or interval becomes
     * the minimum, which is null when none is set. For booleans, null or blank text gives null and
     * any text that is not one of the true words gives false.
     */
    static Object parseValue(PmConfigProperty.Type type, String strValue, Object minValue) {
        Object value;
        switch (type) {
            case BOOLEAN:
                value = IpmPropertyUtil.getBoolean(strValue);
                break;
            case STRING:
                value = strValue;
                break;
            case INTEGER:
                // The casts require minValue to be of the class that parseMinValue produces for
                // this type.
                value = IpmPropertyUtil.getIntegerMin(strValue, (Integer) minValue);
                break;
            case LONG:
                value = IpmPropertyUtil.getLongMin(strValue, (Long) minValue);
                break;
            case INTERVAL:
                value = IpmPropertyUtil.getIntervalMin(strValue, (PmInterval) minValue);
                break;
            default:
                throw new IllegalArgumentException("Unsupported Property Type: " + type);
        }
        return value;
    }

    /**
     * Unlike parseValue, this method is strict. Bad integer or long text throws
     * NumberFormatException. An unreadable interval, or any minimum at all for BOOLEAN or STRING,
     * reaches the null check below and throws IllegalArgumentException.
     */
    private static Object parseMinValue(PmConfigProperty.Type type, String minValue) {
        Object value;
        switch (type) {
            case BOOLEAN:
                value = null;
                break;
            case STRING:
                value = null;
                break;
            case INTEGER:
                value = Integer.valueOf(minValue);
                break;
            case LONG:
                value = Long.valueOf(minValue);
                break;
            case INTERVAL:
                value = IpmPropertyUtil.getInterval(minValue);
                break;
            default:
                throw new IllegalArgumentException("Unsupported Property Type: " + type);
        }

        if (value == null) {
            throw new IllegalArgumentException("Unable to determine value: " + minValue);
        }

        return value;

    }

    private static class PmConfigPropertyImpl implements PmConfigProperty {

        private final String name;
        private final Type type;
        private final Object minValue;
        private Object value;

        PmConfigPropertyImpl(PmConfigProperty base) {
            this.name = base.getName();
            this.type = base.getType();
            this.value = base.getValue();
            this.minValue = base.getMinValue();
        }

        PmConfigPropertyImpl(String name, Type type, Object value, Object minValue) {
            this.name = name;
            this.type = type;
            this.value = value;
            this.minValue = minValue;
        }

        @Override
        public String getName() {
            return this.name;
        }

        @Override
        public Type getType() {
            return this.type;
        }

        @Override
        public Object getValue() {
            return this.value;
        }

        @Override
        public void setValue(Object value) {
            // Null resets the value to the minimum, which is itself null when no minimum exists.
            if (value == null) {
                this.value = this.minValue;
                return;
            }

            switch (type) {
                case BOOLEAN:
                    // A non-Boolean value is ignored and the current value is kept, whereas the
                    // STRING case throws.
                    if (value instanceof Boolean) {
                        this.value = value;
                    }
                    break;
                case STRING:
                    if (value instanceof String) {
                        this.value = value;
                    } else {
                        throw new IllegalArgumentException("Value is not a String: " + value);
                    }
                    break;
                case INTEGER:
                    try {
                        // A non-Number fails the cast and the value falls back to the minimum. A
                        // Number is truncated before clamping, e.g. 3.9 with minimum 2 stores 3.
                        this.value = IpmPropertyUtil.getIntegerMin((Number) value, (Integer) this.minValue);
                    } catch (Exception e) {
                        this.value = this.minValue;
                    }
                    break;
                case LONG:
                    try {
                        this.value = IpmPropertyUtil.getLongMin((Number) value, (Long) this.minValue);
                    } catch (Exception e) {
                        this.value = this.minValue;
                    }
                    break;
                case INTERVAL:
                    try {
                        // A non-PmInterval value likewise falls back to the minimum, and periodic
                        // values are raised to a periodic minimum.
                        this.value = IpmPropertyUtil.getIntervalMin((PmInterval) value, (PmInterval) this.minValue);
                    } catch (Exception e) {
                        this.value = this.minValue;
                    }
                    break;
            }
        }

        @Override
        public void setValueAsString(String value) {
            this.value = parseValue(type, value, this.minValue);
        }

        @Override
        public Object getMinValue() {
            return this.minValue;
        }

        @Override
        public String toString() {
            String format;
            if (minValue == null) {
                // The value is quoted only for STRING properties that have no minimum; with a
                // minimum, every type uses the unquoted four-field format.
                if (type == PmConfigProperty.Type.STRING) {
                    format = "[name: '%s', type: %s, value: '%s']";
                } else {
                    format = "[name: '%s', type: %s, value: %s]";
                }
            } else {
                format = "[name: '%s', type: %s, value: %s, minValue: %s]";
            }
            return String.format(format, name, type, value, minValue);
        }

    }

    private static class PmConfigPropertySetting extends PmConfigPropertyImpl {

        /**
         * Stays true until either setter runs. The field initializer runs before the constructor
         * body, so a value passed to the constructor clears this flag.
         */
        private boolean isDefault = true;

        PmConfigPropertySetting(PmConfigProperty property, String value) {
            // Starts from the default property's current value and minimum. A null or literal
            // "null" value keeps that default and the DEFAULT marker in toString.
            super(property.getName(), property.getType(), property.getValue(), property.getMinValue());
            if (value != null && !NULL_STRING.equals(value)) {
                setValueAsString(value);
            }
        }

        @Override
        public void setValue(Object value) {
            this.isDefault = false;
            super.setValue(value);
        }

        @Override
        public void setValueAsString(String value) {
            this.isDefault = false;
            super.setValueAsString(value);
        }

        @Override
        public String toString() {
            String format;
            if (this.isDefault) {
                if (getType() == Type.STRING) {
                    format = "[name: '%s', type: %s, value: '%s' - DEFAULT]";
                } else {
                    format = "[name: '%s', type: %s, value: %s - DEFAULT]";
                }
            } else {
                if (getType() == Type.STRING) {
                    format = "[name: '%s', type: %s, value: '%s']";
                } else {
                    format = "[name: '%s', type: %s, value: %s]";
                }
            }
            // Leaves out the minimum, unlike the base class's format.
            return String.format(format, getName(), getType(), getValue());
        }
    }

    /**
     * Values are fixed at construction; the factory parses and clamps them before this constructor
     * runs.
     */
    private static class PmROConfigPropertyImpl extends PmConfigPropertyImpl {

        PmROConfigPropertyImpl(PmConfigProperty base, Object value) {
            super(base.getName(), base.getType(), value, base.getMinValue());
        }

        PmROConfigPropertyImpl(String name, Type type, Object value, Object minValue) {
            super(name, type, value, minValue);
        }

        @Override
        public void setValue(Object value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setValueAsString(String value) {
            throw new UnsupportedOperationException();
        }
    }

}
