/*
 * Keeps XML schema records in an ImSingleKeyMap keyed by ids from a long id generator, and finds
 * them by id or by scanning every value for module, namespace and location. The map is loaded
 * through update() on initialization and again whenever the group lock is taken, and written back
 * with save() when the lock is released. Changes made between lock and unlock therefore go out in
 * that save.
 */
package com.tibco.pvm.im.system.manager;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.PmxSchema;
import com.tibco.pvm.im.shared.util.map.ImSingleKeyMap;
import com.tibco.pvm.im.util.id.ImIdGenLong;
import com.tibco.pvm.im.util.id.ImIdGenLongSimple;
import com.tibco.pvm.infra.api.impl.IpmXmlSchemaImpl;
import com.tibco.pvm.infra.system.group.IpmGroupLockListener;
import com.tibco.pvm.infra.system.settings.IpmSettingsManager;
import com.tibco.pvm.infra.system.util.IpmInitializeAware;
import com.tibco.pvm.infra.util.IpmxSchemaManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ImSchemaManager implements IpmGroupLockListener, IpmInitializeAware, IpmxSchemaManager {

    /**
     * Seed passed to the id generator.
     */
    public static final int INITIAL_SCHEMA_ID = 0;
    private final ImIdGenLong idGen;
    private final ImSingleKeyMap<Long, PmxSchema> schemaMap;

    public ImSchemaManager() {
        this.idGen = new ImIdGenLongSimple(INITIAL_SCHEMA_ID);
        this.schemaMap = new ImSingleKeyMap<Long, PmxSchema>(null);
    }

    /**
     * Supplies the id generator and map from outside instead of the defaults above.
     */
    public ImSchemaManager(ImIdGenLong idGen, ImSingleKeyMap<Long, PmxSchema> schemaMap) {
        this.idGen = idGen;
        this.schemaMap = schemaMap;
    }

    // IpmInitializeAware methods
    public Priority getInitializationPriority() {
        return Priority.NORMAL;
    }

    /**
     * The settings manager is not used; initialization only loads the map.
     */
    public void initialize(PmContext context, IpmSettingsManager settingsManager) {
        refresh();
    }

    private void refresh() {
        schemaMap.update();
    }

    /**
     * No duplicate check is made: registering the same module, namespace and location twice stores
     * two schemas with different ids.
     */
    @Override
    public PmxSchema registerSchema(PmContext context, long moduleId, String namespace, String schemaString,
        String schemaLocation) {
        long id = idGen.nextId();
        PmxSchema schema = new IpmXmlSchemaImpl(id, moduleId, namespace, schemaString, schemaLocation);
        schemaMap.put(id, schema);
        return schema;
    }

    @Override
    public List<PmxSchema> getSchemasForModule(PmContext context, long moduleId) {
        List<PmxSchema> schemas = new ArrayList<PmxSchema>();
        for (PmxSchema pmxSchema : schemaMap.values()) {
            if (pmxSchema.getModuleId() == moduleId) {
                schemas.add(pmxSchema);
            }
        }
        return schemas;
    }

    @Override
    public PmxSchema getSchema(PmContext context, long id) {
        return schemaMap.get(id);
    }

    @Override
    public PmxSchema getSchema(PmContext context, long moduleId, String namespace, String schemaLocation) {
        // A match needs an equal namespace and module id, plus either equal locations or both
        // null. A null location matches only schemas stored without a location; among duplicates
        // the first one the scan finds is returned.
        for (PmxSchema pmxSchema : schemaMap.values()) {
            if (pmxSchema.getNamespace().equals(namespace) && pmxSchema.getModuleId() == moduleId) {
                if (schemaLocation != null) {
                    if (schemaLocation.equals(pmxSchema.getSchemaLocation())) {
                        return pmxSchema;
                    }
                } else if (pmxSchema.getSchemaLocation() == null) {
                    return pmxSchema;
                }
            }
        }
        return null;
    }

    @Override
    public void deleteSchema(PmContext context, long id) {
        schemaMap.remove(id);
    }

    @Override
    public void deleteSchema(PmContext context, long moduleId, String namespace) {
        // Removes every schema with that module and namespace, whatever its location.
        Iterator<PmxSchema> valuesIt = schemaMap.values().iterator();
        while (valuesIt.hasNext()) {
            PmxSchema pmxSchema = valuesIt.next();
            if (pmxSchema.getNamespace().equals(namespace) && pmxSchema.getModuleId() == moduleId) {
                valuesIt.remove();
            }
        }
    }

    @Override
    public void deleteSchemas(PmContext context, long moduleId) {
        // Removes every schema registered for the module, across all namespaces.
        Iterator<PmxSchema> valuesIt = schemaMap.values().iterator();
        while (valuesIt.hasNext()) {
            PmxSchema pmxSchema = valuesIt.next();
            if (pmxSchema.getModuleId() == moduleId) {
                valuesIt.remove();
            }
        }
    }

    @Override
    public void groupLocked() {
        // refresh all first
        refresh();
    }

    @Override
    public void groupUnLocked() {
        // Writes the map back when the group lock is released.
        schemaMap.save();
    }

}
