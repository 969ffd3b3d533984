/*
 * Keeps the serializers used for data values in three maps: serializer instances in holders keyed
 * by id, data type ids mapped to one of those holders, and type system names mapped to a default
 * holder. Registration builds or reuses a holder by serializer class name and links it to a data
 * type id or a system name. Lookup by data type tries the type's own mapping and falls back on its
 * type system default. The maps are updated on initialize and whenever the group lock is gained,
 * and saved on unlock only by instances built with the persistent constructor.
 */
package com.tibco.pvm.im.system.registry;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.pvm.api.data.serializer.PmSerializer;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.im.shared.util.map.ImSingleKeyMap;
import com.tibco.pvm.im.util.id.ImIdGenInt;
import com.tibco.pvm.im.util.id.ImIdGenIntSimple;
import com.tibco.pvm.infra.system.group.IpmGroupLockListener;
import com.tibco.pvm.infra.system.settings.IpmSettingsManager;
import com.tibco.pvm.infra.system.util.IpmInitializeAware;
import com.tibco.pvm.infra.system.util.IpmStartupRunner;
import com.tibco.pvm.infra.util.IpmClassFinder;
import com.tibco.pvm.infra.util.IpmSerializerHolder;
import com.tibco.pvm.infra.util.IpmSerializerRegistry;
import com.tibco.pvm.infra.util.exception.IpmGenericFault;

import java.util.Iterator;

public class ImSerializerRegistry implements IpmGroupLockListener, IpmInitializeAware,
        IpmSerializerRegistry {

    /**
     * Supplies the id of each new holder; an id is drawn only when no holder exists yet for a
     * class name.
     */
    private final ImIdGenInt idGenerator;
    private final ImSingleKeyMap<String, IpmSerializerHolder> defaultSerializerMap;
    private final ImSingleKeyMap<Integer, IpmSerializerHolder> dataTypeSerializerMap;
    private final ImSingleKeyMap<Integer, IpmSerializerHolder> serializerMap;
    /**
     * True only for the constructor that takes its maps and id generator from the caller; it
     * decides whether groupUnLocked saves the maps.
     */
    private final boolean persistent;

    public ImSerializerRegistry() {
        this.idGenerator = new ImIdGenIntSimple(0);
        this.defaultSerializerMap = new ImSingleKeyMap<String, IpmSerializerHolder>(null);
        this.dataTypeSerializerMap = new ImSingleKeyMap<Integer, IpmSerializerHolder>(null);
        this.serializerMap = new ImSingleKeyMap<Integer, IpmSerializerHolder>(null);
        this.persistent = false;
    }

    public ImSerializerRegistry(ImIdGenInt idGen,
            ImSingleKeyMap<Integer, IpmSerializerHolder> serializerMap,
            ImSingleKeyMap<Integer, IpmSerializerHolder> dtToSerMap,
            ImSingleKeyMap<String, IpmSerializerHolder> defSerMap) {
        this.idGenerator = idGen;
        this.serializerMap = serializerMap;
        this.dataTypeSerializerMap = dtToSerMap;
        this.defaultSerializerMap = defSerMap;
        this.persistent = true;
    }

    @Override
    public Priority getInitializationPriority() {
        return Priority.NORMAL;
    }

    @Override
    public void initialize(final PmContext context,
            final IpmSettingsManager settingsManager) {
        updateMaps();
    }

    /**
     * Called from initialize and from groupLocked, so every map has its update called before it is
     * used under the lock.
     */
    private void updateMaps() {
        this.serializerMap.update();
        this.dataTypeSerializerMap.update();
        this.defaultSerializerMap.update();
    }

    @Override
    public void registerSerializer(final PmContext context,
            final DataType dataType, final String serializerClassName,
            final boolean isPersistent) {
        // Registration needs the caller to hold the group lock, unless IpmStartupRunner.IN_STARTUP
        // yields a non-null value during startup.
        if (!context.getGroup().haveLock(context)
                && IpmStartupRunner.IN_STARTUP.get() == null) {
            throw new IllegalStateException(
                    "Must have the group lock in order to register types");
        }
        // Only non-persistent registrations are stored; with isPersistent true the call checks the
        // lock and then does nothing.
        if (!isPersistent) {
            this.dataTypeSerializerMap
            .put(dataType.getId(), findOrCreateHolder(serializerClassName));
        }
    }

    @Override
    public void registerDefaultSerializer(final PmContext context,
            final String systemName, final String serializerClassName,
            final boolean isPersistent) {
        if (!context.getGroup().haveLock(context)
                && IpmStartupRunner.IN_STARTUP.get() == null) {
            throw new IllegalStateException(
                    "Must have the group lock in order to register types");
        }
        if (!isPersistent) {
            this.defaultSerializerMap
            .put(systemName, findOrCreateHolder(serializerClassName));
        }
    }

    @Override
    public IpmSerializerHolder getSerializer(final DataType dataType, final boolean isPersistent) {
        // The isPersistent flag plays no part in the lookup. Example: a type whose id has no
        // entry, but whose type system name "XML" has a default, gets the XML default holder; with
        // neither entry the result is null.
        IpmSerializerHolder holder = this.dataTypeSerializerMap.get(dataType.getId());
        if (holder == null) {
            holder = this.defaultSerializerMap.get(dataType.getTypeSystemName());
        }
        return holder;
    }

    @Override
    public PmSerializer getDefaultSerializer(final String systemName, final boolean isPersistent) {
        final IpmSerializerHolder holder = this.defaultSerializerMap.get(systemName);
        return holder == null ? null : holder.getSerializer();
    }

    @Override
    public PmSerializer getSerializer(final int serializerId) {
        final IpmSerializerHolder holder = this.serializerMap.get(serializerId);
        return holder == null ? null : holder.getSerializer();
    }

    /**
     * Reuses the holder whose serializer instance has the given class name, so data types
     * registered with the same class share one instance and one id; the scan is linear over all
     * holders. Otherwise it draws a new id, instantiates the class and stores the holder under
     * that id.
     */
    private IpmSerializerHolder findOrCreateHolder(final String serializerClassName) {
        // See if we already have one.
        IpmSerializerHolder holder = null;
        Iterator<IpmSerializerHolder> iterator = serializerMap.values().iterator();
        while (iterator.hasNext()) {
            holder = iterator.next();
            if (holder.getSerializer().getClass().getName().equals(serializerClassName)) {
                return holder;
            }
        }

        // None found, add a new entry.
        int serId = idGenerator.nextId();
        IpmSerializerHolder newHolder = createHolder(serId, serializerClassName);
        serializerMap.put(serId, newHolder);
        return newHolder;
    }

    private static IpmSerializerHolder createHolder(int id, String className) {
        try {
            // The class must have a no-argument constructor and implement PmSerializer; a missing
            // class, a failed instantiation or a failed cast all surface as an IpmGenericFault
            // that names the class.
            final Class objClass = IpmClassFinder.findClass(className);
            final PmSerializer serializer = (PmSerializer) objClass.newInstance();
            final IpmSerializerHolder serHolder = new IpmSerializerHolder(id, serializer);
            return serHolder;
        }
        catch (final Exception ex) {
            throw new IpmGenericFault("Error loading serializer class: " + className, ex);
        }
    }

    /**
     * Drops only the data type mapping; the holder stays in the id map, so getSerializer by id
     * still resolves it.
     */
    void removeDataTypeSerializer(final Integer id) {
        this.dataTypeSerializerMap.remove(id);
    }

    @Override
    public void groupLocked() {
        updateMaps();
    }

    @Override
    public void groupUnLocked() {
        // Instances from the no-argument constructor never save.
        if (!this.persistent) {
            return;
        }

        this.defaultSerializerMap.save();
        this.dataTypeSerializerMap.save();
        this.serializerMap.save();
    }
}
