/*
 * Holds the instance-level attribute values of one work unit, layered over the attribute
 * definitions of the unit's prototype and the system properties of its object space. Reads check
 * system properties for names starting with "__", then the local map, then the prototype. On the
 * first update, a write copies the prototype definition into the local map, converts the value
 * through the serializer registered for its data type, and can record the old value with the
 * attribute tracker. The local map is created lazily. Paging swaps non-resident entries for a
 * shared placeholder and back again, and serialization writes only the map, rebinding the owner
 * from the stream on read.
 */
package com.tibco.pvm.im.rt.xm.util;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.pvm.api.data.serializer.inmem.PmMemSerializer;
import com.tibco.pvm.api.data.serializer.inmem.PmMemTransfer;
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
import com.tibco.pvm.api.util.internal.PmContextHolder;
import com.tibco.pvm.im.api.util.ImPagedOutAttr;
import com.tibco.pvm.im.rt.xm.ImxInstWorkUnit;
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
import com.tibco.pvm.util.support.Coalesceable;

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

public class ImxAttrHolder implements PmAttributed, Serializable
{

  private static final long serialVersionUID = 1L;

  /**
   * Owning work unit. It is passed into every created attribute and exception, and it is rebound
   * in readObject because only the map is written.
   */
  private ImxInstWorkUnit m_object;

  /**
   * Local values keyed by attribute name. The map is null until first needed, and it may hold the
   * ImPagedOutAttr placeholder for paged-out entries.
   */
  protected Map<String, IpmAttribute> m_attrMap;

  public ImxAttrHolder(ImxInstWorkUnit wu)
  {
    m_object = wu;
  }

  @Override
  public void defineAttribute(PmContext context, PmAttribute attrDef)
  {
    if (attrDef == null)
    {
      throw new NullPointerException("Attribute definition cannot be null");
    }

    // The "__" prefix is reserved for system properties, so user definitions may not claim it.
    if (attrDef.getName().startsWith("__"))
    {
      throw new IllegalArgumentException("Attribute name cannot start with system attribute prefix: '__' ");
    }

    _defineAttributeUncheckedName(context, attrDef);
  }

  @Override
  public void defineAttribute(PmContext context, String name, DataType type, Object defaultValue, Short details)
  {
    // A null name skips the prefix test here and goes on to the factory; otherwise the check
    // matches the other overload.
    if (name != null && name.startsWith("__"))
    {
      throw new IllegalArgumentException("Attribute name cannot start with system attribute prefix: '__' ");
    }

    PmAttribute attrDef = PmAttributeFactory.newAttributeDef(name, type, defaultValue,
        details, null);
    _defineAttributeUncheckedName(context, attrDef);
  }

  /**
   * Shared tail of both defineAttribute overloads, which have already vetted the name.
   * isAttributeDefined also consults system properties and the prototype, so a name the prototype
   * already defines is rejected as a duplicate rather than shadowed.
   */
  protected void _defineAttributeUncheckedName(PmContext context, PmAttribute attrDef)
  {
    if (isAttributeDefined(context, attrDef.getName()))
    {
      throw new PmModelException(102102,
          new Object[] { attrDef.getName() }, null, m_object);
    }

    // Compound definitions get a compound instance attribute and all others get a simple one; both
    // are bound to the owning work unit.
    IpmAttribute attr = (attrDef instanceof PmCompoundAttr) ?
        new ImCompoundAttr(context, m_object, (PmCompoundAttr)attrDef) :
        new ImAttribute(context, m_object, attrDef);

    // The attribute's initial value goes through the data type's serializer, the same conversion
    // that a later set applies.
    attr.setAttributeValue(_getSetValue(context, attr, attr.getValue()));

    // The map is created lazily, so it stays null for units that never define or update an
    // attribute.
    if (m_attrMap == null)
    {
      m_attrMap = new HashMap<String, IpmAttribute>();
    }

    m_attrMap.put(attrDef.getName(), attr);
  }

  @Override
  public void removeAttribute(PmContext context, String attrName)
  {
    if (attrName == null)
    {
      throw new NullPointerException("Name cannot be null");
    }

    // System attribute names are refused before anything is removed.
    if (IpmSysAttr.isSysAttrName(attrName))
    {
      throw new PmModelException(102107,
          new Object[] { attrName }, null, m_object);
    }
    // Only the local entry is dropped. A definition on the prototype is still found by
    // _getAttribute, so the name can stay defined with its prototype value afterwards.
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
      throw new NullPointerException("Name cannot be null");
    }

    // Old values are recorded only while tracking of external changes is on; both set and update
    // pass the EXTERNAL type.
    boolean tracking = ImAttributeTracker.isTracking(IpmAttrTracker.Type.EXTERNAL);

    applyAttributeValue(context, attrName, value, tracking, IpmAttrTracker.Type.EXTERNAL);
  }


  @Override
  public PmAttribute updateAttributeValue(PmContext context, String attrName, Object value)
      throws PmModelException
  {
    if (attrName == null)
    {
      throw new NullPointerException("Name cannot be null");
    }

    boolean tracking = ImAttributeTracker.isTracking(IpmAttrTracker.Type.EXTERNAL);

    // Follows the same path as setAttributeValue, but returns the attribute that now holds the
    // value.
    return applyAttributeValue(context, attrName, value, tracking, IpmAttrTracker.Type.EXTERNAL);
  }

  /**
   * Chooses the system property table for the owner's object space: task, process instance or
   * link. Any other space yields null.
   */
  protected Map<String, IpmProperty> getProperties()
  {
    Map<String, IpmProperty> sysAttrs = null;

    if (m_object.getObjectSpace() == PmObjectSpace.TASK)
    {
      sysAttrs = IpmSysProps.TASK.getProperties();
    }
    else if (m_object.getObjectSpace() == PmObjectSpace.PROCESS)
    {
      sysAttrs = IpmSysProps.PROCESS_INST.getProperties();
    }
    else if (m_object.getObjectSpace() == PmObjectSpace.LINK)
    {
      sysAttrs = IpmSysProps.LINK.getProperties();
    }
    return sysAttrs;
  }

  /**
   * Resolves the serializer registry bean from the context on each call; it is not cached.
   */
  protected IpmSerializerRegistry getSerializerRegistry(PmContext context)
  {
    IpmBeanAccessor accessor = IpmAccessorHelper.getBeanAccessor(context);
    return (IpmSerializerRegistry)accessor.getBean("pvm-serializer-registry",
        IpmSerializerRegistry.class);
  }

  /**
   * Sets one attribute and returns whatever now carries the value. When tracking is on, the
   * current value is read first, so a missing name throws PmAttributeNotFoundException from
   * getAttributeValue before anything changes. A "__" name that matches a system property writes
   * through to the owner and returns a wrapper, while other "__" names fall through to ordinary
   * attributes.
   */
  private PmAttribute applyAttributeValue(PmContext context, String attrName, Object value,
      boolean tracking, IpmAttrTracker.Type type)
  {
    if (tracking)
    {
      Object attrValue = getAttributeValue(context, attrName);
      // Track the previous value.
      ImAttributeTracker.trackAttr(context, type, m_object, attrName, attrValue);
    }

    try
    {
      IpmAttribute attr;
      if (attrName.startsWith("__"))
      {
        IpmProperty prop = getProperties().get(attrName);
        if (prop != null)
        {
          prop.setPropertyValue(context, m_object, value);
          return new IpmPropAttrImpl(prop, value);
        }
      }

      // If we have not hit on a property, it should be defined as a regular attribute.

      attr = _getAttrForUpdate(context, attrName);
      // Neither the local map nor the prototype knows the name, so nothing is created.
      if (attr == null)
      {
        throw new PmAttributeNotFoundException(new String[] { attrName }, m_object);
      }

      // The incoming value is converted by the type's serializer before it is stored.
      attr.setAttributeValue(_getSetValue(context, attr, value));

      return attr;
    }
    catch (Exception ex)
    {
      // Not-found errors keep their type. Any other failure becomes PmModelException 102103,
      // carrying the name, the value's class name (empty for null) and the value.
      if (ex instanceof PmAttributeNotFoundException)
      {
        throw (PmAttributeNotFoundException)ex;
      }
      else
      {
        String className = value == null ? "" : value.getClass().getName();
        throw new PmModelException(102103,
            new Object[] { attrName, className, value }, ex, m_object);
      }
    }
  }

  /**
   * Returns the instance-level attribute for the given name, lazily creating it
   * from the prototype's definition when it does not exist yet.
   */
  protected IpmAttribute _getAttrForUpdate(PmContext context, String attrName)
  {
    // When the map has just been created there is nothing to look up in it, so the prototype is
    // consulted directly.
    IpmAttribute attr = null;

    if (m_attrMap == null)
    {
      m_attrMap = new HashMap<String, IpmAttribute>();
    }
    else
    {
      attr = m_attrMap.get(attrName);
    }

    if (attr == null)
    {
      // A prototype miss leaves attr null and the map unchanged. A hit is wrapped according to
      // whether it is compound and then cached, so later updates reuse the same instance
      // attribute.
      PmAttribute cacheAttr = m_object.getPrototype(context).getAttribute(context, attrName);
      if (cacheAttr != null)
      {
        attr = cacheAttr instanceof PmCompoundAttr ?
            new ImCompoundAttr(context, m_object, (PmCompoundAttr)cacheAttr) :
            new ImAttribute(context, m_object, cacheAttr);
        m_attrMap.put(attrName, attr);
      }
    }

    return attr;
  }

  /**
   * Converts a value with the in-memory serializer registered for the attribute's data type; when
   * no serializer exists, the value is stored as given. Any failure becomes PmModelException
   * 102103 naming the attribute.
   */
  protected Object _getSetValue(PmContext context, PmAttribute attr, Object value)
  {
    try
    {
      DataType dataType = attr.getDataType();
      IpmSerializerHolder holder = getSerializerRegistry(context).getSerializer(dataType, false);
      final Object finalValue;
      if (holder != null)
      {
        @SuppressWarnings("rawtypes")
        PmMemSerializer serializer = (PmMemSerializer)(holder.getSerializer());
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
      String className = value == null ? "" : value.getClass().getName();
      throw new PmModelException(102103,
          new Object[] { attr.getName(), className, value }, ex, m_object);
    }
  }

  /**
   * True when _getAttribute finds the name in any layer: system properties, the local map or the
   * prototype.
   */
  @Override
  public boolean isAttributeDefined(PmContext context, String name)
  {
    if (name == null)
    {
      throw new NullPointerException("Name cannot be null");
    }

    PmAttribute attr = _getAttribute(context, name);

    if (attr == null)
    {
      return false;
    }

    return true;
  }

  @Override
  public PmAttribute getAttribute(PmContext context, String name)
  {
    if (name == null)
    {
      throw new NullPointerException("Name cannot be null");
    }
    return _getAttribute(context, name);
  }

  @Override
  public Object getAttributeValue(PmContext context, String name) throws PmModelException
  {
    if (name == null)
    {
      throw new NullPointerException("Name cannot be null");
    }

    // The value comes from whichever layer answered first, so a name with no local entry yields
    // the prototype attribute's value.
    PmAttribute attr = _getAttribute(context, name);
    if (attr == null)
    {
      throw new PmAttributeNotFoundException(new String[] { name }, m_object);
    }

    return attr.getValue();
  }


  /**
   * Only attributes in the local map return a serialized form. With a serializer, serialize
   * refreshes the attribute's serializable form from its current value; without one, the form the
   * attribute already holds is read. Names not in the map fall back to the plain value. Every
   * failure, including the NullPointerException that a null name raises in getAttributeValue, is
   * wrapped as PmModelException 102109.
   */
  @Override
  public Object getAttributeRawValue(PmContext context, String attrName) throws PmModelException
  {
    try
    {
      IpmAttribute attr = m_attrMap == null ? null : m_attrMap.get(attrName);
      if (attr != null)
      {
        /*
         * We need to recompute the raw value for this attribute. First find
         * the correct serializer:
         */
        DataType dataType = attr.getDataType();
        IpmSerializerHolder holder = getSerializerRegistry(context).getSerializer(dataType, false);
        if (holder != null)
        {
          @SuppressWarnings("rawtypes")
          PmMemSerializer serializer = (PmMemSerializer)(holder.getSerializer());
          // This should set attr.serializeable as a side effect:
          serializer.serialize(context, m_object, (PmMemTransfer)attr, attr.getValue());
        }
        Object rawValue = ((PmMemTransfer)attr).getSerializable(context);
        // Release the serialized form once it has been read:
        ((PmMemTransfer)attr).setSerializable(null);
        return rawValue;
      }
      return getAttributeValue(context, attrName);
    }
    catch (Exception ex)
    {
      throw new PmModelException(102109,
          new Object[] { attrName }, ex, m_object);
    }
  }

  /**
   * For "__" names the lookup order is matching system property, then local map, then prototype;
   * other names skip the property step. Returns null when no layer knows the name.
   */
  protected PmAttribute _getAttribute(PmContext context, String attrName)
  {
    PmAttribute attr;

    // System property?
    if (attrName.startsWith("__"))
    {
      IpmProperty prop = getProperties().get(attrName);
      if (prop != null)
      {
        // Creates a new wrapper around the property value as read at this moment.
        attr = new IpmPropAttrImpl(prop, prop.getPropertyValue(context, m_object));
      }
      else
      {
        attr = m_attrMap == null ? null : m_attrMap.get(attrName);
        if (attr == null)
        {
          attr = m_object.getPrototype(context).getAttribute(context, attrName);
        }
      }
    }
    else
    {
      // Regular attribute: instance value first, then the prototype's definition.
      attr = m_attrMap == null ? null : m_attrMap.get(attrName);
      if (attr == null)
      {
        attr = m_object.getPrototype(context).getAttribute(context, attrName);
      }
    }

    return attr;
  }

  /**
   * Retrieves the attributes list that satisfy the given filter.
   */
  @Override
  public List<PmAttribute> getAttributes(PmContext context, PmAttrFilter filter)
  {
    ArrayList<PmAttribute> attrs = null;

    // The filter info decides which layers contribute: system properties first, then model
    // attributes, then whether the filter itself runs over the combined list.
    PmAttrFilterInfo filterInfo = PmAttrFilterUtil.getFilterInfo(filter);
    if (filterInfo.addProperties())
    {
      attrs = getPropertyAttrs(context);
    }

    if (filterInfo.addModelAttrs())
    {
      // Order follows the prototype's non-property definitions, each replaced by its local
      // counterpart when one exists. Attributes defined only on this instance and absent from the
      // prototype are not listed.
      List<PmAttribute> defAttrs = m_object.getPrototype(context).getAttributes(context,
          PmFilterNonPropertyAttrs.INSTANCE);

      if (attrs == null)
      {
        attrs = new ArrayList<PmAttribute>(defAttrs.size());
      }
      else
      {
        // Reserves room for the model attributes after the properties already added.
        attrs.ensureCapacity(attrs.size() + defAttrs.size());
      }

      if (m_attrMap != null)
      {
        // Prefer instance-level attributes over the prototype's definitions:
        for (PmAttribute defAttr : defAttrs)
        {
          PmAttribute attr = m_attrMap.get(defAttr.getName());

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
   * Builds one wrapper per system property of this object space, each holding the value read at
   * call time.
   */
  private ArrayList<PmAttribute> getPropertyAttrs(PmContext context)
  {
    Collection<IpmProperty> properties = getProperties().values();
    ArrayList<PmAttribute> attrs = new ArrayList<PmAttribute>(properties.size());
    for (IpmProperty prop : properties)
    {
      PmAttribute attrCopy = new IpmPropAttrImpl(prop, prop.getPropertyValue(context, m_object));
      attrs.add(attrCopy);
    }
    return attrs;
  }

  @Override
  public void setAttributeTraits(PmContext context, String name, Short traits) throws PmAttributeNotFoundException
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setAttributeValues(PmContext context, Map<String, Object> attrValues) throws PmModelException
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setAttributeValues(PmContext context, Map<String, Object> attrValues, SettingStrategy strategy)
      throws PmBulkSetException
  {
    throw new UnsupportedOperationException();
  }

  /**
   * Clears the local values but keeps the map object, so later reads fall back to the prototype
   * and system properties.
   */
  public void reset()
  {
    if (m_attrMap != null)
    {
      m_attrMap.clear();
    }
  }

  /**
   * Returns the live map itself, which is null before any define or update; changes made through
   * it affect this holder.
   */
  public Map<String, IpmAttribute> getAttrMap()
  {
    return m_attrMap;
  }

  /**
   * Replaces each local attribute that is not flagged resident with the shared ImPagedOutAttr
   * placeholder and returns the replaced attributes, which the caller must keep in order to
   * restore them with pageInAttrs. Returns null for a null or empty map. For example, details of
   * 0x105 keep an attribute, while details of 0x005 page it out.
   */
  public List<IpmAttribute> pageOutAttrs()
  {
    if (m_attrMap != null && !m_attrMap.isEmpty())
    {
      List<IpmAttribute> attrsToPageOut = new ArrayList<IpmAttribute>();
      for (IpmAttribute attribute : m_attrMap.values())
      {
        // Attributes whose details carry the 0x100 flag stay resident.
        if ((attribute.getDetails() & 0x100) == 0)
        {
          attrsToPageOut.add(attribute);
        }
      }
      // Replacement happens after the scan, so the values view is not changed while it is being
      // iterated.
      for (IpmAttribute pagedOut : attrsToPageOut)
      {
        m_attrMap.put(pagedOut.getName(), ImPagedOutAttr.INSTANCE);
      }
      return attrsToPageOut;
    }
    return null;
  }

  /**
   * Puts each attribute back under its own name, overwriting the placeholder; a null list changes
   * nothing. The map must already exist, as it does after a non-null pageOutAttrs result.
   */
  public void pageInAttrs(List<IpmAttribute> attrsToPageIn)
  {
    if (attrsToPageIn != null)
    {
      for (IpmAttribute attribute : attrsToPageIn)
      {
        m_attrMap.put(attribute.getName(), attribute);
      }
    }
    return;
  }


  /**
   * Only the map is written; the reading side supplies the owning work unit again.
   */
  private void writeObject(ObjectOutputStream out) throws IOException, ClassNotFoundException
  {
    out.writeObject(m_attrMap);
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    // The owner comes from the deserialization context's working object when one is set, and
    // otherwise from the stream's owner object. It must be known before the loop below rebinds
    // each attribute to it.
    PmObjectInputStream ois = PmSerializationUtil.getOIS(in);
    IpmProcessDsCtx dsCtx = (IpmProcessDsCtx)ois.getDeserializationCtx();
    PmContext context = null;
    if (in instanceof PmContextHolder)
    {
      context = ((PmContextHolder)in).getContext();
    }
    if (dsCtx != null)
    {
      m_object = (ImxInstWorkUnit)dsCtx.getWorkingObject();
    }
    else
    {
      m_object = (ImxInstWorkUnit)ois.getOwnerObject();
    }
    m_attrMap = (Map<String, IpmAttribute>)in.readObject();

    if (m_attrMap != null)
    {
      Iterator<IpmAttribute> attrIter = m_attrMap.values().iterator();
      while (attrIter.hasNext())
      {
        IpmAttribute attribute = attrIter.next();
        attribute.setOwner(m_object);
        // Coalescing needs a context, so it happens only when the stream itself carries one.
        if (context != null && attribute instanceof Coalesceable)
        {
          ((Coalesceable)attribute).coalesce(context);
        }
      }
    }
  }
}
