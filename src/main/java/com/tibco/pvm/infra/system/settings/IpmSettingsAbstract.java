/*
 * Holds a settings group as a map from property name to property, filled by subclasses through
 * addSetting or associateSetting and read through typed getters.
 */
package com.tibco.pvm.infra.system.settings;

import com.tibco.pvm.util.config.PmConfigProperty;
import com.tibco.pvm.util.config.PmConfigPropertyFactory;
import com.tibco.pvm.util.config.PmInterval;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public abstract class IpmSettingsAbstract implements IpmSettings {

    String settingsId;
    /**
     * Keyed by each property's own getName value; adding a second property with the same name
     * replaces the first.
     */
    Map<String, PmConfigProperty> settings;
    
    protected IpmSettingsAbstract(String settingsId) {
        this.settingsId = settingsId;
        this.settings = new HashMap<String, PmConfigProperty>();
    }

    public String getId() {
        return settingsId;
    }

    public String getSettingsId() {
        return settingsId;
    }

    public Collection<PmConfigProperty> getSettings() {
        // Returns the map's live values view, not a copy.
        return settings.values();
    }

    public PmConfigProperty getSetting(String name) {
        return settings.get(name);
    }

    
    
    
    protected PmConfigProperty addSetting(String name, PmConfigProperty.Type type, String defaultValue) {
        PmConfigProperty property = PmConfigPropertyFactory.newProperty(name, type, defaultValue, null);
        settings.put(property.getName(), property);
        return property;
    }

    protected void associateSetting(PmConfigProperty property) {
        settings.put(property.getName(), property);
    }
    
    /**
     * An unknown name gives a NullPointerException because getSetting returns null, and a value of
     * another type gives a ClassCastException; the two getters below behave the same.
     */
    public int getIntValue(String name) {
        return (Integer) getSetting(name).getValue();
    }

    public PmInterval getIntervalValue(String name) {
        return (PmInterval) getSetting(name).getValue();
    }
    
    public long getLongValue(String name) {        
        return (Long) getSetting(name).getValue();
    }
}
