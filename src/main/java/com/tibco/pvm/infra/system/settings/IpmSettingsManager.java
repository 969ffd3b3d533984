/*
 * Keeps settings groups in a map by id, each id registered once, and hands them back cast to a
 * settings type the caller chooses, alongside a fixed system settings object.
 */
package com.tibco.pvm.infra.system.settings;

import com.tibco.pvm.infra.system.main.IpmSystemSettings;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class IpmSettingsManager {

    private final Map<String, IpmSettings> settingsById;
    private final IpmSystemSettings systemSettings;

    public IpmSettingsManager(IpmSystemSettings systemSettings) {
        this.settingsById = new HashMap<String, IpmSettings>();
        this.systemSettings = systemSettings;
    }

    @SuppressWarnings("unchecked")
    public <T extends IpmSettings> T getSettings(String settingsId, Class<T> clazz) {

        if (settingsId == null) {
            throw new NullPointerException("Parameter 'settingsId' cannot be null");
        }

        if (settingsId.trim().isEmpty()) {
            throw  new IllegalArgumentException("Parameter 'settingsId' cannot be empty");
        }

        if (clazz == null) {
            throw new IllegalArgumentException("Parameter 'settingsClass' cannot be null");
        }

        IpmSettings settings = settingsById.get(settingsId);

        // An id that was never registered passes this check, and the method returns null; a
        // registered group of another class is rejected, so the unchecked cast below never
        // mismatches.
        if (settings != null && !(clazz.isInstance(settings))) {
            throw new IllegalStateException("Settings is not of the specified type");
        }

        return (T)settings;
    }

    public IpmSystemSettings getSystemSettings() {
        return systemSettings;
    }

    public Collection<IpmSettings> getAllSettings() {
        return settingsById.values();
    }

    public void registerSettings(IpmSettings settings) {

        // Duplicate ids throw instead of replacing, so the group registered first stays in place;
        // a null argument fails here with a NullPointerException.
        if (settingsById.containsKey(settings.getSettingsId())) {
            throw new IllegalArgumentException("Settings already defined for Id: " + settings.getSettingsId());
        }

        settingsById.put(settings.getSettingsId(), settings);
    }
}
