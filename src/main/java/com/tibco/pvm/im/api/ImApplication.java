/*
 * Keeps an application object in memory: an id built from the context's URI prefix, a fixed name,
 * a reference module, a map of named attributes, and per-name queues of tasks waiting on locks.
 * Attributes are added through _defineAttribute, which rejects duplicate names and stores the
 * default value after converting it through _getSetValue. Every setter converts new values the
 * same way, using the serializer registry for the attribute's data type. lock and unLock share
 * lockQueues under a lock on that map: the task at the head of a queue holds the lock, and
 * releasing it wakes the next task in line. The name, traits and object type accessors ignore
 * their input or return null.
 */
package com.tibco.pvm.im.api;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.pvm.api.PmApplication;
import com.tibco.pvm.api.PmId;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.data.serializer.inmem.PmMemSerializer;
import com.tibco.pvm.api.event.PmModelEventFactory;
import com.tibco.pvm.api.exceptions.PmAttributeNotFoundException;
import com.tibco.pvm.api.exceptions.PmBulkSetException;
import com.tibco.pvm.api.exceptions.PmModelException;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.obj.PmObjectType;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.attr.PmAttrFilter;
import com.tibco.pvm.api.util.attr.PmAttrFilterInfo;
import com.tibco.pvm.api.util.attr.PmAttrFilterUtil;
import com.tibco.pvm.api.util.attr.PmAttribute;
import com.tibco.pvm.api.util.attr.PmAttributeFactory;
import com.tibco.pvm.api.util.attr.PmAttributed;
import com.tibco.pvm.im.shared.attr.ImAttribute;
import com.tibco.pvm.im.system.registry.ImSerializerRegistry;
import com.tibco.pvm.infra.api.impl.id.IpmIdImpl;
import com.tibco.pvm.infra.api.util.attr.IpmAttribute;
import com.tibco.pvm.infra.util.IpmSerializerHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ImApplication implements PmApplication
{

    private final PmId id;
    private final PmModule referenceModule;
    private final String name;
    private final ImSerializerRegistry serializerRegistry;

    /**
     * Keyed by attribute name; each value is the ImAttribute built in _defineAttribute, holding
     * its value in converted form.
     */
    private final Map<String, IpmAttribute> attributes = new HashMap<String, IpmAttribute>();
    /**
     * Maps a lock name to tasks in arrival order: index 0 holds the lock and the rest wait.
     * Entries are added on first use and are never removed from the map, even when their list
     * becomes empty.
     */
    private final Map<String, ArrayList<PmTask>> lockQueues = new HashMap<String, ArrayList<PmTask>>();

    public ImApplication(PmContext context, long id, String name, ImSerializerRegistry serRegistry, PmModule refModule)
    {
        String uriPrefix = context.getObjectFinder().getUriPrefix();
        this.id = new IpmIdImpl(uriPrefix, PmObjectSpace.APPLICATION, -1L, id);
        this.name = name;
        this.serializerRegistry = serRegistry;
        this.referenceModule = refModule;
    }

    public PmObjectType getObjectType(PmContext context)
    {
        return null;
    }

    public String getName(PmContext context)
    {
        return name;
    }

    /**
     * The name is fixed at construction, and this setter changes nothing; setTraits likewise
     * ignores its value, and getTraits returns null.
     */
    public void setName(PmContext context, String name)
    {
    }

    public void setTraits(PmContext context, Integer traits)
    {
    }

    public Integer getTraits(PmContext context)
    {
        return null;
    }

    public PmModule getReferenceModule(PmContext context)
    {
        return referenceModule;
    }

    /**
     * Returns true only if the task now holds the lock. Example: A on an empty "x" gives [A] and
     * true; B then gives [A, B] and false; B again gives false without a second entry; A again
     * gives true, because the holder can take the lock again.
     */
    public boolean lock(PmContext context, String lockName, PmTask task)
    {
        synchronized (lockQueues)
        {
            ArrayList<PmTask> lockQueue;
            if (lockQueues.containsKey(lockName))
            {
                lockQueue = lockQueues.get(lockName);
            }
            else
            {
                lockQueue = new ArrayList<PmTask>();
                lockQueues.put(lockName, lockQueue);
            }
            if (lockQueue.isEmpty())
            {
                lockQueue.add(task);
                return true;
            }
            else
            {
                // Matching uses PmTask.equals, so an equal task object counts as the same holder
                // or waiter.
                if (task.equals(lockQueue.get(0)))
                    return true;
                else if (lockQueue.contains(task))
                    return false;
                else
                {
                    lockQueue.add(task);
                    return false;
                }
            }
        }
    }

    /**
     * Releases the lock or withdraws a waiter. Example: with [A, B, C], unLock by A leaves [B, C]
     * and schedules an event on B; unLock by C instead leaves [A, B] and notifies no one.
     */
    public void unLock(PmContext context, String lockName, PmTask task)
    {
        synchronized (lockQueues)
        {
            {
                ArrayList<PmTask> lockQueue;
                lockQueue = lockQueues.get(lockName);
                // A lock name that was never used, or an empty queue, makes this a no-op.
                if (lockQueue == null || lockQueue.isEmpty())
                    return;
                else
                {
                    if (task.equals(lockQueue.get(0)))
                    {
                        // Once the head is removed, the next task is at index 0, so its next lock
                        // call returns true.
                        lockQueue.remove(0);
                        if (!lockQueue.isEmpty())
                        {
                            // awaken the task
                            PmTask newTaskOwner = lockQueue.get(0);
                            newTaskOwner.scheduleModelEvent(context,
                                    PmModelEventFactory.newEvent(41, newTaskOwner, null));
                        }
                    }
                    else
                    {
                        // A task that is neither the head nor in the queue leaves the list
                        // unchanged.
                        lockQueue.remove(task);
                    }
                }
            }
        }
    }

    public PmId getId()
    {
        return id;
    }

    public PmObjectSpace getObjectSpace()
    {
        return PmObjectSpace.APPLICATION;
    }

    public boolean isAttributeDefined(PmContext context, String name)
    {
        // HashMap accepts null keys, so without this check a null name would quietly report false.
        if (name == null)
        {
            throw new NullPointerException("Name cannot be null");
        }

        return attributes.containsKey(name);
    }

    public void defineAttribute(PmContext context, PmAttribute attribute)
    {
        if (attribute == null)
        {
            throw new NullPointerException("Attribute definition cannot be null");
        }

        _defineAttribute(context, attribute);
    }
    
    /**
     * Unlike the other overload, this one does no null check of its own; it builds the definition
     * through the factory and follows the same path for duplicates and conversion.
     */
    public void defineAttribute (PmContext context, String attrName, DataType dataType, Object defaultValue, Short traits)
    {
        PmAttribute attrDef = PmAttributeFactory.newAttributeDef (attrName, dataType, defaultValue, traits, null);
        _defineAttribute (context, attrDef);
    }

    public void removeAttribute(PmContext context, String name)
    {
        if (name == null)
        {
            throw new NullPointerException("Name cannot be null");
        }

        // Removing a name that is not defined does nothing.
        attributes.remove(name);
    }

    public PmAttribute getAttribute(PmContext context, String name)
    {
        if (name == null)
        {
            throw new NullPointerException("Name cannot be null");
        }

        return _getAttribute(context, name);
    }

    public Object getAttributeValue(PmContext context, String name) throws PmModelException
    {
        if (name == null)
        {
            throw new NullPointerException("Name cannot be null");
        }

        PmAttribute attr = _getAttribute(context, name);
        // A missing attribute is reported here as PmAttributeNotFoundException itself, whereas the
        // setters wrap it in a PmModelException with code 102103.
        if (attr == null)
        {
            throw new PmAttributeNotFoundException(new String[] { name }, null);
        }

        return attr.getValue();
    }

    public Object getAttributeRawValue(PmContext context, String name) throws PmModelException
    {
        // Values are already stored converted, so the raw value and the value are the same.
        return getAttributeValue(context, name);
    }

    public void setAttributeValue(PmContext context, String name, Object value) throws PmModelException
    {
        // There is no name check here; HashMap.get(null) returns null, so a null name ends in the
        // not-found error below.
        IpmAttribute attr = attributes.get(name);
        if (attr == null)
        {
            Exception cause = new PmAttributeNotFoundException(new Object[] { name }, null);
            throw new PmModelException(102103, null, cause, null);
        }

        // If conversion fails, _getSetValue throws before anything is stored, and the old value
        // stays.
        attr.setAttributeValue(_getSetValue(context, attr, value));
    }

    public PmAttribute updateAttributeValue(PmContext context, String name, Object value) throws PmModelException
    {
        IpmAttribute attr = attributes.get(name);
        if (attr == null)
        {
            Exception cause = new PmAttributeNotFoundException(new Object[] { name }, null);
            throw new PmModelException(102103, null, cause, null);
        }

        // Same as setAttributeValue, but the updated attribute is returned to the caller.
        attr.setAttributeValue(_getSetValue(context, attr, value));
        return attr;
    }

    public void setAttributeTraits(PmContext context, String name, Short traits) throws PmAttributeNotFoundException
    {
        if (name == null)
        {
            throw new NullPointerException("Name cannot be null");
        }

        IpmAttribute attr = attributes.get(name);
        if (attr == null)
        {
            throw new PmAttributeNotFoundException(new Object[] { name }, null);
        }

        attr.setTraits(traits);
    }

    public List<PmAttribute> getAttributes(PmContext context, PmAttrFilter filter)
    {
        // The list stays null unless the filter info asks for model attributes; in that case it is
        // a new list copied from the map.
        List attrs = null;
        PmAttrFilterInfo filterInfo = PmAttrFilterUtil.getFilterInfo(filter);
        if (filterInfo.addModelAttrs())
        {
            attrs = new ArrayList<PmAttribute>(attributes.values());
        }
        if (filterInfo.applyFilter())
        {
            // The filter receives the list built above, which may still be null.
            attrs = filter.filter(attrs);
        }
        return attrs;
    }

    public void setAttributeValues(PmContext context, Map<String, Object> attrValues) throws PmModelException
    {
        if (attrValues == null)
        {
            throw new NullPointerException("Attribute value map cannot be null");
        }

        // The update is not atomic: entries already applied keep their new values when a later
        // entry fails, and map iteration order decides which entries those are.
        try
        {
            Set<Map.Entry<String, Object>> set = attrValues.entrySet();
            for (Map.Entry<String, Object> entry : set)
            {
                this.setAttributeValue(context, entry.getKey(), entry.getValue());
            }
        }
        catch (Exception cause)
        {
            // A not-found or conversion error, which already carries code 102103, is rethrown
            // unchanged; any other exception is wrapped under that same code.
            if (cause instanceof PmModelException &&
                ((PmModelException)cause).getErrorCode() == 102103)
            {
                throw (PmModelException)cause;
            }
            throw new PmModelException(102103, null, cause, null);
        }
    }

    @Deprecated
    public void setAttributeValues(PmContext context, Map<String, Object> attrValues, PmAttributed.SettingStrategy strategy) throws PmBulkSetException
    {
        // The rollback map is made only for FIRST_FAILURE_ROLLBACK; failures is created on the
        // first error, so a null failures map after the loop means every entry succeeded.
        Map<String, Object> rollbackMap = null;
        Map<String, Exception> failures = null;

        if (strategy == PmAttributed.SettingStrategy.FIRST_FAILURE_ROLLBACK)
        {
            rollbackMap = new HashMap<String, Object>();
        }

        Set<Map.Entry<String, Object>> set = attrValues.entrySet();
        for (Map.Entry<String, Object> entry : set)
        {
            String attrName = entry.getKey();
            try
            {
                IpmAttribute attr = this.attributes.get(attrName);

                if (attr == null)
                {
                    Exception cause = new PmAttributeNotFoundException(new Object[] { attrName }, null);
                    throw new PmModelException(102103, null, cause, null);
                }

                if (rollbackMap != null)
                {
                    // add original value to the rollback map
                    rollbackMap.put(attrName, attr.getValue());
                }

                attr.setAttributeValue(_getSetValue(context, attr, entry.getValue()));
            }
            catch (Exception cause)
            {
                if (failures == null)
                {
                    failures = new HashMap<String, Exception>();
                }
                failures.put(attrName, cause);
                // IGNORE_FAILURE keeps going through every entry; any other strategy stops at the
                // first failure, and only FIRST_FAILURE_ROLLBACK also restores values.
                if (strategy == PmAttributed.SettingStrategy.IGNORE_FAILURE)
                {
                    // keep on going, ignore exceptions
                }
                else
                {
                    // stop trying
                    break;
                }
            }
        }

        if (failures != null)
        {
            // roll back the values
            if (rollbackMap != null)
            {
                Set<Map.Entry<String, Object>> rollbackSet = rollbackMap.entrySet();
                // Example under FIRST_FAILURE_ROLLBACK: a is set, then b is missing; the loop
                // stops with rollback {a: old} and failures {b}, a gets its old value back, and
                // the exception lists b.
                for (Map.Entry<String, Object> entry : rollbackSet)
                {
                    IpmAttribute attr = this.attributes.get(entry.getKey());
                    // The recorded originals were already in converted form, so they are written
                    // back directly without converting again.
                    attr.setAttributeValue(entry.getValue());
                }
            }

            throw new PmBulkSetException(failures, null);
        }
    }

    protected PmAttribute _getAttribute(PmContext context, String attrName)
    {
        return ((this.attributes == null) ? null : this.attributes.get(attrName));
    }

    protected void _defineAttribute(PmContext context, PmAttribute attrDef)
    {
        // A duplicate name fails with code 102102 before anything is stored, so an existing
        // attribute is never replaced.
        if (isAttributeDefined(context, attrDef.getName()))
        {
            throw new PmModelException(102102, new Object[]{attrDef.getName()}, null, null);
        }

        IpmAttribute attr = new ImAttribute(context, this, (PmAttribute) attrDef);

        // store the default value in its converted form
        attr.setAttributeValue (_getSetValue(context, attr, attr.getValue ()));

        attributes.put(attr.getName(), attr);
    }

    /**
     * Looks up a serializer for the attribute's data type, passing false, and converts the value
     * with PmMemSerializer.setValue; if there is no serializer, the value is kept as given. Any
     * exception, including a failed cast to PmMemSerializer, becomes code 102103 with the
     * attribute name, the value's class name ("" for null) and the value.
     */
    protected Object _getSetValue(PmContext context, PmAttribute attr, Object val)
    {
        Object finalValue;
        try
        {
            DataType dataType = attr.getDataType();
            IpmSerializerHolder serializerHolder = this.serializerRegistry.getSerializer(dataType, false);
            if (serializerHolder != null)
            {
                PmMemSerializer serializer = (PmMemSerializer) serializerHolder.getSerializer();
                finalValue = serializer.setValue(context, this, dataType, val);
            }
            else
            {
                finalValue = val;
            }
        }
        catch (Exception ex)
        {
            // report the attribute and the class of the value that could not be converted
            String className = (val == null) ? "" : val.getClass().getName();
            throw new PmModelException(102103, new Object[] {attr.getName(), className, val}, ex, null);
        }
        return finalValue;
    }
}
