/*
 * Keeps one work unit's attribute values on top of the definitions in that unit's prototype. The
 * map holds only attributes that were defined or written on this instance, and reads fall back to
 * the prototype. Names starting with "__" are first looked up among the system properties of the
 * unit's object space. Writes go through applyAttributeValue: it may record the previous value
 * with the tracker, sends system properties to their setter, and otherwise copies the prototype
 * attribute into the map on first write before converting the value with a serializer chosen by
 * data type. pageOutAttrs and pageInAttrs swap map entries with a shared placeholder and back.
 * Custom serialization writes only the map and restores the owning work unit from the
 * deserialization context.
 */
package com.tibco.pvm.im.api.util;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.data.serializer.inmem.PmMemSerializer;
import com.tibco.pvm.api.exceptions.PmAttributeNotFoundException;
import com.tibco.pvm.api.exceptions.PmBulkSetException;
import com.tibco.pvm.api.exceptions.PmModelException;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.attr.PmAttrFilter;
import com.tibco.pvm.api.util.attr.PmAttrFilterInfo;
import com.tibco.pvm.api.util.attr.PmAttrFilterUtil;
import com.tibco.pvm.api.util.attr.PmAttribute;
import com.tibco.pvm.api.util.attr.PmAttributeFactory;
import com.tibco.pvm.api.util.attr.PmAttributed;
import com.tibco.pvm.api.util.attr.PmCompoundAttr;
import com.tibco.pvm.api.util.attr.filters.PmFilterNonPropertyAttrs;
import com.tibco.pvm.im.shared.attr.ImAttribute;
import com.tibco.pvm.im.shared.attr.ImAttributeTracker;
import com.tibco.pvm.im.shared.attr.ImCompoundAttr;
import com.tibco.pvm.infra.api.impl.session.IpmAccessorHelper;
import com.tibco.pvm.infra.api.impl.util.IpmSysAttr;
import com.tibco.pvm.infra.api.impl.util.attr.IpmAttrTracker;
import com.tibco.pvm.infra.api.impl.util.attr.IpmPropAttrImpl;
import com.tibco.pvm.infra.api.impl.util.sysattr.IpmSysProps;
import com.tibco.pvm.infra.api.util.attr.IpmAttribute;
import com.tibco.pvm.infra.api.util.attr.IpmProperty;
import com.tibco.pvm.infra.system.util.IpmBeanAccessor;
import com.tibco.pvm.infra.util.IpmSerializerHolder;
import com.tibco.pvm.infra.util.IpmSerializerRegistry;
import com.tibco.pvm.infra.util.s11n.IpmProcessDsCtx;
import com.tibco.pvm.util.s11n.PmObjectInputStream;
import com.tibco.pvm.util.s11n.PmSerializationUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ImAttrHolder implements PmAttributed, Serializable
{
    private static final long serialVersionUID = 1L;
    /**
     * Instance-level attributes keyed by name, created lazily on first define or update, so it
     * stays null while everything is read from the prototype. Entries may be ImPagedOutAttr
     * placeholders between pageOutAttrs and pageInAttrs.
     */
    protected Map<String, IpmAttribute> m_attrMap;
    /**
     * Owning work unit: the source of the prototype and object space, and passed to each new
     * attribute and exception; readObject restores it from the stream context rather than from the
     * stream data.
     */
    private PmWorkUnit m_object;

    public ImAttrHolder(PmWorkUnit workUnit)
    {
        m_object = workUnit;
    }

    /**
     * The public define methods reject the "__" prefix; only _defineAttributeUncheckedName,
     * reachable from subclasses, can add such names.
     */
    @Override
    public void defineAttribute(PmContext context, PmAttribute attrDef)
    {
        if (attrDef == null)
        {
            throw new NullPointerException("Attribute definition cannot be null"); //$NON-NLS-1$
        }
        if (attrDef.getName().startsWith("__"))
        {
            throw new IllegalArgumentException(
                    "Attribute name cannot start with system attribute prefix: '__' "); //$NON-NLS-1$
        }
        _defineAttributeUncheckedName(context, attrDef);
    }

    /**
     * A null name passes the prefix check and reaches the factory unchanged.
     */
    @Override
    public void defineAttribute(PmContext context, String name, DataType type, Object defaultValue, Short details)
    {
        if (name != null && name.startsWith("__")) //$NON-NLS-1$
        {
            throw new IllegalArgumentException("Attribute name cannot start with system attribute prefix: '__' ");  //$NON-NLS-1$
        }

        PmAttribute attrDef = PmAttributeFactory.newAttributeDef(name, type, defaultValue, details, null);
        _defineAttributeUncheckedName(context, attrDef);
    }

    /**
     * The duplicate check uses isAttributeDefined and so sees the instance map, the prototype and,
     * for "__" names, system properties; redefining a name the prototype already has therefore
     * throws. The map is created only after that check passes, so a rejected define leaves the
     * holder unchanged.
     */
    protected void _defineAttributeUncheckedName(PmContext context, PmAttribute attrDef)
    {
        Object o;
        if (isAttributeDefined(context, attrDef.getName()))
        {
            throw new PmModelException(102102, new Object[]
                    {
                    attrDef.getName()
                    }, null, m_object);
        }
        if (attrDef instanceof PmCompoundAttr)
        {
            o = new ImCompoundAttr(context, m_object, (PmCompoundAttr) attrDef);
        }
        else
        {
            o = new ImAttribute(context, m_object, attrDef);
        }
        ((IpmAttribute) o).setAttributeValue(_getSetValue(context, (PmAttribute) o, ((IpmAttribute) o).getValue()));

        if (m_attrMap == null)
        {
            m_attrMap = new HashMap<String, IpmAttribute>();
        }
        m_attrMap.put(attrDef.getName(), (IpmAttribute) o);
    }

    /**
     * Drops only the instance entry: a prototype attribute of the same name stays visible
     * afterwards, reverting reads to the prototype's value, and an absent name is silently
     * ignored.
     */
    @Override
    public void removeAttribute(PmContext context, String attrName)
    {
        if (attrName == null)
        {
            throw new NullPointerException("Name cannot be null"); //$NON-NLS-1$
        }
        // System names are refused even when no such entry exists in the map.
        if (IpmSysAttr.isSysAttrName(attrName))
        {
            throw new PmModelException(102107, new Object[]
                    {
                    attrName
                    }, null, m_object);

        }
        if (m_attrMap != null)
        {
            m_attrMap.remove(attrName);
        }
    }

    @Override
    public void setAttributeValue(PmContext context, String attrName, Object value) throws PmAttributeNotFoundException
    {
        if (attrName == null)
        {
            throw new NullPointerException("Name cannot be null"); //$NON-NLS-1$
        }
        // Tracking is decided once per call, before any lookup, and always uses the EXTERNAL
        // tracker type.
        final boolean tracking = ImAttributeTracker.isTracking(IpmAttrTracker.Type.EXTERNAL);
        applyAttributeValue(context, attrName, value, tracking, IpmAttrTracker.Type.EXTERNAL);
    }

    /**
     * Same path as setAttributeValue, but returns the attribute that took the value: a property
     * wrapper for system properties, otherwise the instance attribute.
     */
    @Override
    public PmAttribute updateAttributeValue(PmContext context, String attrName, Object value) throws PmModelException
    {
        if (attrName == null)
        {
            throw new NullPointerException("Name cannot be null"); //$NON-NLS-1$
        }
        final boolean tracking = ImAttributeTracker.isTracking(IpmAttrTracker.Type.EXTERNAL);
        return applyAttributeValue(context, attrName, value, tracking, IpmAttrTracker.Type.EXTERNAL);
    }

    /**
     * Picks the system property table from the owner's object space: task, process or link; any
     * other space yields null.
     */
    protected Map<String, IpmProperty> getProperties()
    {
        if (m_object.getObjectSpace() == PmObjectSpace.TASK)
        {
            return IpmSysProps.TASK.getProperties();
        }
        else if (m_object.getObjectSpace() == PmObjectSpace.PROCESS)
        {
            return IpmSysProps.PROCESS_INST.getProperties();
        }
        else if (m_object.getObjectSpace() == PmObjectSpace.LINK)
        {
            return IpmSysProps.LINK.getProperties();
        }
        return null;
    }

    protected IpmSerializerRegistry getSerializerRegistry(PmContext context)
    {
        // The serializer registry is fetched from the context's bean accessor on every call, not
        // cached.
        IpmBeanAccessor accessor = IpmAccessorHelper.getBeanAccessor(context);
        return (IpmSerializerRegistry) accessor.getBean("pvm-serializer-registry", IpmSerializerRegistry.class);  //$NON-NLS-1$
    }

    private PmAttribute applyAttributeValue(PmContext context, String attrName, Object value,
            boolean tracking, IpmAttrTracker.Type type)
    {
        // The current value is read before the try block, so with tracking on, an unknown name
        // throws PmAttributeNotFoundException from getAttributeValue before anything is changed.
        if (tracking)
        {
            Object attrValue = getAttributeValue(context, attrName);
            ImAttributeTracker.trackAttr(context, type, m_object, attrName, attrValue);
        }
        try
        {
            // 1. deal with system attributes
            if (attrName.startsWith("__"))
            {
                // A "__" name with a matching property is written through the property and
                // answered with a fresh wrapper holding the new value; a "__" name without one is
                // treated as an ordinary attribute.
                IpmProperty property = (IpmProperty) getProperties().get(attrName);
                if (property != null)
                {
                    property.setPropertyValue(context, m_object, value);
                    return new IpmPropAttrImpl(property, value);
                }
                // else - fall through and set the user attribute
            }

            // 2. get the attribute
            IpmAttribute attr = _getAttrForUpdate(context, attrName);
            if (attr == null)
            {
                throw new PmAttributeNotFoundException(new String[]
                        {
                        attrName
                        }, m_object);
            }

            // 3. update the attribute's value
            attr.setAttributeValue(_getSetValue(context, attr, value));
            return attr;
        }
        catch (Exception cause)
        {
            // Not-found is rethrown unchanged; every other failure, including the model exception
            // from _getSetValue, is wrapped again with the name, the value's class name ("" for
            // null) and the value.
            if (cause instanceof PmAttributeNotFoundException)
                throw (PmAttributeNotFoundException) cause;

            String className = value == null ? "" : value.getClass().getName(); //$NON-NLS-1$
            throw new PmModelException(102103, new Object[]
                    {
                    attrName, className, value
                    }, cause, m_object);
        }
    }

    /**
     * Copy-on-write from the prototype: the first write to a prototype attribute builds an
     * instance attribute from the prototype definition and caches it, so later reads and writes go
     * to the map. Returns null when neither source has the name; a paged-out name returns the
     * placeholder, whose setAttributeValue throws and is then wrapped by applyAttributeValue.
     */
    protected IpmAttribute _getAttrForUpdate(PmContext context, String attrName)
    {
        IpmAttribute o = null;
        // A freshly created map cannot hold the name, so the lookup is skipped.
        if (m_attrMap == null)
        {
            m_attrMap = new HashMap<String, IpmAttribute>();
        }
        else
        {
            o = m_attrMap.get(attrName);
        }
        if (o == null)
        {
            PmAttribute cacheAttr = m_object.getPrototype(context).getAttribute(context, attrName);
            if (cacheAttr != null)
            {
                if (cacheAttr instanceof PmCompoundAttr)
                {
                    o = new ImCompoundAttr(context, m_object, (PmCompoundAttr) cacheAttr);
                }
                else
                {
                    o = new ImAttribute(context, m_object, cacheAttr);
                }
                m_attrMap.put(attrName, o);
            }
        }
        return o;
    }

    /**
     * Converts a value for storage with the in-memory serializer registered for the attribute's
     * data type; with no serializer registered the value is stored as given, so null stays null.
     * Any failure, including fetching the registry, becomes a model exception naming the
     * attribute.
     */
    protected Object _getSetValue(PmContext context, PmAttribute attr, Object value)
    {
        try
        {
            DataType dataType = attr.getDataType();
            Object finalValue;
            IpmSerializerHolder holder = getSerializerRegistry(context).getSerializer(dataType, false);
            if (holder != null)
            {
                PmMemSerializer serializer = (PmMemSerializer) holder.getSerializer();
                finalValue = serializer.setValue(context, m_object, dataType, value);
            }
            else
            {
                finalValue = value;
            }
            return finalValue;
        }
        catch (Exception ex)
        {
            String className = value == null ? "" : value.getClass().getName(); //$NON-NLS-1$
            throw new PmModelException(102103, new Object[]
                    {
                    attr.getName(), className, value
                    }, ex, m_object);
        }
    }

    /**
     * True for instance entries (paged-out placeholders included), prototype attributes and, for
     * "__" names, system properties.
     */
    @Override
    public boolean isAttributeDefined(PmContext context, String name)
    {
        if (name == null)
        {
            throw new NullPointerException("Name cannot be null"); //$NON-NLS-1$
        }
        if (_getAttribute(context, name) != null)
        {
            return true;
        }
        return false;
    }

    @Override
    public PmAttribute getAttribute(PmContext context, String name)
    {
        if (name == null)
        {
            throw new NullPointerException("Name cannot be null"); //$NON-NLS-1$
        }
        return _getAttribute(context, name);
    }

    @Override
    public Object getAttributeValue(PmContext context, String name) throws PmModelException
    {
        if (name == null)
        {
            throw new NullPointerException("Name cannot be null"); //$NON-NLS-1$
        }
        PmAttribute attr = _getAttribute(context, name);
        if (attr == null)
        {
            throw new PmAttributeNotFoundException(new String[]
                    {
                    name
                    }, m_object);
        }
        return attr.getValue();
    }

    /**
     * No separate raw path: returns exactly what getAttributeValue returns.
     */
    @Override
    public Object getAttributeRawValue(PmContext context, String name) throws PmModelException
    {
        return this.getAttributeValue(context, name);
    }

    /**
     * Lookup order for "__" names is system property, then instance map, then prototype; other
     * names skip the property step. A property hit builds a new wrapper with the current value on
     * every call, and prototype attributes are returned as they are, not copied into the map.
     */
    protected PmAttribute _getAttribute(PmContext context, String attrName)
    {
        PmAttribute attr;
        if (attrName.startsWith("__"))
        {
            IpmProperty prop = (IpmProperty) getProperties().get(attrName);
            if (prop != null)
            {
                attr = new IpmPropAttrImpl(prop, prop.getPropertyValue(context, m_object));
            }
            else
            {
                attr = (m_attrMap == null ? null : m_attrMap.get(attrName));
                if (attr == null)
                {
                    attr = m_object.getPrototype(context).getAttribute(context, attrName);
                }
            }
        }
        else
        {
            attr = (m_attrMap == null ? null : m_attrMap.get(attrName));
            if (attr == null)
            {
                attr = m_object.getPrototype(context).getAttribute(context, attrName);
            }
        }
        return attr;
    }

    /**
     * Builds the list in two optional parts, chosen by the filter info: property snapshots first,
     * then model attributes in prototype order, each replaced by its instance entry when one
     * exists. For example, with prototype attributes a and b and only b in the map, the model part
     * is [a from the prototype, b from the map]. Instance-only attributes missing from the
     * prototype are not listed.
     */
    @Override
    public List<PmAttribute> getAttributes(PmContext context, PmAttrFilter filter)
    {
        ArrayList attrs = null;

        PmAttrFilterInfo filterInfo = PmAttrFilterUtil.getFilterInfo(filter);

        if (filterInfo.addProperties())
        {
            attrs = getPropertyAttributes(context);
        }
        if (filterInfo.addModelAttrs())
        {
            List defAttrs = m_object.getPrototype(context).getAttributes(context, PmFilterNonPropertyAttrs.INSTANCE);
            if (attrs == null)
            {
                attrs = new ArrayList(defAttrs.size());
            }
            else
            {
                attrs.ensureCapacity(attrs.size() + defAttrs.size());
            }
            if (m_attrMap != null)
            {
                for (Iterator it = defAttrs.iterator(); it.hasNext();)
                {
                    PmAttribute defAttr = (PmAttribute) it.next();
                    PmAttribute attr = (PmAttribute) m_attrMap.get(defAttr.getName());
                    if (attr == null)
                    {
                        attrs.add(defAttr);
                    }
                    else
                    {
                        attrs.add(attr);
                    }
                }
            }
            else
            {
                attrs.addAll(defAttrs);
            }
        }
        // The filter runs last, over the combined list, and only when the filter info asks for it.
        if (filterInfo.applyFilter())
        {
            return filter.filter(attrs);
        }
        else
        {
            return attrs;
        }
    }

    /**
     * Each property becomes a wrapper holding its value read at this moment, so the list does not
     * follow later changes.
     */
    private ArrayList<PmAttribute> getPropertyAttributes(PmContext context)
    {
        Collection properties = getProperties().values();
        ArrayList attrs = new ArrayList(properties.size());
        for (Iterator it = properties.iterator(); it.hasNext();)
        {
            IpmProperty prop = (IpmProperty) it.next();
            PmAttribute attrCopy = new IpmPropAttrImpl(prop, prop.getPropertyValue(context, m_object));
            attrs.add(attrCopy);
        }
        return attrs;
    }

    /**
     * Changing traits is not supported by this holder.
     */
    @Override
    public void setAttributeTraits(PmContext context, String name, Short traits) throws PmAttributeNotFoundException
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Bulk setting is not supported in either form.
     */
    @Override
    public void setAttributeValues(PmContext context, Map<String, Object> attrValues) throws PmModelException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setAttributeValues(PmContext context, Map<String, Object> attrValues,
            SettingStrategy strategy) throws PmBulkSetException
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Clears instance values only, so later reads fall back to the prototype; system properties
     * are not touched.
     */
    public void reset()
    {
        if (m_attrMap != null)
        {
            m_attrMap.clear();
        }
    }

    /**
     * Collects every attribute without the 0x100 detail bit, then replaces each one in the map
     * with the placeholder while keeping its name as a key. The returned list is what pageInAttrs
     * needs to bring them back. It must be paged in before paging out again, because calling
     * getDetails on a placeholder throws.
     */
    public List<IpmAttribute> pageOutAttrs()
    {
        List<IpmAttribute> attrsToPageOut = new ArrayList<IpmAttribute>();
        for (IpmAttribute attribute : m_attrMap.values())
        {
            // attributes flagged with 0x100 in their details stay in memory
            if ((attribute.getDetails() & 0x100) == 0)
            {
                attrsToPageOut.add(attribute);
            }
        }
        for (IpmAttribute pagedOut: attrsToPageOut)
        {
            m_attrMap.put(pagedOut.getName(), ImPagedOutAttr.INSTANCE);
        }
        return attrsToPageOut;
    }

    /**
     * Puts each attribute back under its own name, overwriting the placeholder; any attribute in
     * the list is stored, whether or not it was paged out.
     */
    public void pageInAttrs(List<IpmAttribute> attrsToPageIn)
    {
        for (IpmAttribute attribute : attrsToPageIn)
        {
            m_attrMap.put(attribute.getName(), attribute);
        }
    }

    /**
     * Only the map is written; the owner is rebuilt from context on read.
     */
    private void writeObject(ObjectOutputStream out) throws IOException, ClassNotFoundException
    {
        out.writeObject(m_attrMap);
    }

    /**
     * The stream must be readable as a PmObjectInputStream whose deserialization context is an
     * IpmProcessDsCtx, whose working object becomes the owner; the owner is set before the map is
     * read.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        PmObjectInputStream ois = PmSerializationUtil.getOIS(in);
        IpmProcessDsCtx dsCtx = (IpmProcessDsCtx) ois.getDeserializationCtx();
        m_object = (PmWorkUnit) dsCtx.getWorkingObject();

        m_attrMap = (Map<String, IpmAttribute>) in.readObject();
    }
}
