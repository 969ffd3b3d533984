package com.tibco.pvm.util.config;

/**
 * Represents a PVM Property Instance.  This includes the original name and type, an optional
 * minimum value and whatever the current value is.
 */
public interface PmConfigProperty {

    /**
     * This is the property name as it was created; implementations never change it.
     */
    public String getName();

    public Type getType();

    public Object getValue();

    /**
     * This is null when no minimum applies. BOOLEAN and STRING never carry one.
     */
    public Object getMinValue();

    public void setValue(Object value);

    public void setValueAsString(String value);

    public enum Type {
        STRING,
        INTEGER,
        LONG,
        BOOLEAN,
        INTERVAL
    }

}
