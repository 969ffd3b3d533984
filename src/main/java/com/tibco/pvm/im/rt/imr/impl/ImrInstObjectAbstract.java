/*
 * Implements a runtime model object created from a compiled object, whose id, object type id,
 * detail bits, name and traits the constructor copies. Each instance keeps its own attribute map
 * of values that override the compiled definitions. Reads look up a name among the subclass's "__"
 * properties, then the instance map, then the cache hook. Writes copy a cached definition into the
 * map, optionally validate, and convert the value through any serializer the subclass's registry
 * holds for its data type. Bulk writes can record prior values with the attribute tracker.
 * Serialization uses a fixed field order, and coalesceAttrs re-binds the stored attributes to this
 * object.
 */
package com.tibco.pvm.im.rt.imr.impl;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.pvm.api.PmId;
import com.tibco.pvm.api.PmModelObject;
import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.data.serializer.inmem.PmMemSerializer;
import com.tibco.pvm.api.data.serializer.inmem.PmMemTransfer;
import com.tibco.pvm.api.data.serializer.util.exceptions.PmValueValidationException;
import com.tibco.pvm.api.exceptions.PmAttributeNotFoundException;
import com.tibco.pvm.api.exceptions.PmBulkSetException;
import com.tibco.pvm.api.exceptions.PmModelException;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.obj.PmObjectType;
import com.tibco.pvm.api.obj.sys.PmObjectSystemCatalog;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.attr.PmAttrFilter;
import com.tibco.pvm.api.util.attr.PmAttrFilterInfo;
import com.tibco.pvm.api.util.attr.PmAttrFilterUtil;
import com.tibco.pvm.api.util.attr.PmAttribute;
import com.tibco.pvm.api.util.attr.PmAttributeFactory;
import com.tibco.pvm.api.util.attr.PmAttributed;
import com.tibco.pvm.api.util.attr.PmCompoundAttr;
import com.tibco.pvm.api.util.attr.filters.PmFilterNonPropertyAttrs;
import com.tibco.pvm.im.shared.attr.ImAttrUtil;
import com.tibco.pvm.im.shared.attr.ImAttribute;
import com.tibco.pvm.im.shared.attr.ImAttributeTracker;
import com.tibco.pvm.im.shared.attr.ImCompoundAttr;
import com.tibco.pvm.infra.api.impl.util.IpmSysAttr;
import com.tibco.pvm.infra.api.impl.util.attr.IpmAttrTracker;
import com.tibco.pvm.infra.api.impl.util.attr.IpmPropAttrImpl;
import com.tibco.pvm.infra.api.util.IpmObjectExt;
import com.tibco.pvm.infra.api.util.attr.IpmAttribute;
import com.tibco.pvm.infra.api.util.attr.IpmProperty;
import com.tibco.pvm.infra.support.compiled.IpmCompiledObject;
import com.tibco.pvm.infra.util.IpmSerializerHolder;
import com.tibco.pvm.infra.util.IpmSerializerRegistry;
import com.tibco.pvm.util.support.Coalesceable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ImrInstObjectAbstract<CO extends IpmCompiledObject> 
            implements PmModelObject, IpmObjectExt, Serializable
{
    private static final long serialVersionUID = 1L;
    protected PmId             m_id;
    /**
     * Bit set of detail flags taken from the compiled object; hasDetail tests it against a mask.
     */
    protected int         m_details;
    private String        m_propName;
    private Integer       m_propTraits;
    private int           m_objectTypeId;
    /**
     * Transient cache of the resolved type, rebuilt by getObjectType from m_objectTypeId, which is
     * what gets serialized.
     */
    private transient PmObjectType objectType;

    
	/**
	 * Created lazily, so null means this instance holds no attributes of its own. Keys are
	 * attribute names.
	 */
	protected Map<String, IpmAttribute> m_attrMap; // Model Attributes;
    protected transient CO m_compiledObject; // the compiled object that created this instance.
    
    
    /**
     * Supplies the "__" prefixed system properties. Reads, listings and writes consult these
     * before the attribute map.
     */
    protected abstract  Map<String, IpmProperty> getProperties();
    
    protected ImrInstObjectAbstract( 
    		CO              compiledObject,
            PmId       id)
    {
        m_id = id;
        m_compiledObject = compiledObject;
        m_objectTypeId = compiledObject.getObjectTypeId();
        m_details = compiledObject.getDetails();
        m_propName = compiledObject.getName();
        m_propTraits = compiledObject.getTraits();
     }
    
    public String getName(PmContext context) 
    {
        return m_propName;
    }
    
    public void setName(PmContext context, String name) 
    {
        if (name == null)
            throw new NullPointerException("Name cannot be null");
        if (name.isEmpty())
            throw new IllegalArgumentException("Name cannot be an empty string");
        m_propName = name;
    }
    
    @Override
    public PmId getId() 
    {
        return m_id; 
    }

    @Override
    public PmObjectSpace getObjectSpace() 
    {
        return m_id.getObjectSpace();
    }
    
    public PmObjectType  getObjectType(PmContext context)
    {
        // The first call resolves the type through the given context's session catalog. Later
        // calls return the cached type whatever context they pass.
        if (objectType == null) {
            PmObjectSystemCatalog objSys = context.getSession().getObjectSystemCatalog();
            objectType = (PmObjectType)objSys.getType(m_objectTypeId);
        }
        return objectType;
    }

    public int  getDetails() 
    { 
        return m_details; 
    }
    
    public boolean  hasDetail(int detail)
    { 
        // True when any bit of the mask is set, not all of them. For example, details 0b0101 with
        // detail 0b0110 share bit 0b0100, so the result is true.
        if ((m_details & detail)!= 0) return true;
        return false;
    }
    
     
    @Override
    public int getDetails(PmContext context) 
    { 
        return m_details; 
    }
    
    @Override
    public boolean  hasDetail(PmContext context, int detail)
    { 
        if ((m_details & detail)!= 0) return true;
        return false;
    }
    
    /**
     * Unlike setName, this accepts null and stores it as is.
     */
    public void setTraits(PmContext context, Integer traits) 
    {
        m_propTraits = traits;
    }
    
    public Integer getTraits(PmContext context)
    {
        return m_propTraits;
    }

    /**
     * When this returns false, applyAttributeValue skips validateSet entirely, so only serializer
     * conversion can reject a value.
     */
    protected abstract boolean validateSetters();
    protected abstract void validateSet(PmContext context, PmObject     owner, DataType type, Object value) throws PmValueValidationException;

    public boolean isAttributeDefined(PmContext context, String name) 
    {
        if (name == null) {
            throw new NullPointerException("Name cannot be null");
        }
        // Properties and cache attributes count as defined here, not only entries in the attribute
        // map.
        if (_getAttribute(context, name) != null) {
            return true;
        }
        return false;
    }
    
    public PmAttribute getAttribute(PmContext context, String name)
    {
        if (name == null) {
            throw new NullPointerException("Name cannot be null");
        }
        return _getAttribute(context, name);
    }
    
    public Object getAttributeValue(PmContext context, String name) throws PmModelException
    {
        if (name == null) {
            throw new NullPointerException("Name cannot be null");
        }
        PmAttribute attr = _getAttribute(context, name);
        if (attr == null) {
            // The exception carries the name and this object's "PmObject[id]" text.
            throw new PmAttributeNotFoundException(new String[] {name, this.toString()}, this);
        }
        return attr.getValue();
    }
    
    public Object getAttributeRawValue(PmContext context, String attrName) throws PmModelException
    {
   	 	try {
   	 		//might be null but possible
   	 		IpmAttribute attr = (m_attrMap == null) ? null : m_attrMap.get(attrName);
   	 		
   	 		if (attr != null) {
   	   	 		DataType dataType = attr.getDataType();
   	   	 		// The attribute is cast to PmMemTransfer here and below, so every value in
   	   	 		// m_attrMap must implement it.
   	   	 		IpmSerializerHolder holder = getSerializerRegistry(context).getSerializer(dataType, false);
   	   	 		if (holder != null) {
   	   	 			@SuppressWarnings("unchecked")
   	        		PmMemSerializer serializer = 
   	        			(PmMemSerializer)holder.getSerializer();
   	   	 			serializer.serialize(context, this, (PmMemTransfer)attr, attr.getValue());
   	   	 		}
   	   	 		// need to clear out the serializable object after we use it
   	   	 		Object rawValue = ((PmMemTransfer)attr).getSerializable(context);
   	   	 		((PmMemTransfer)attr).setSerializable(null);
   	   	 		return rawValue;
   	 		}
   	 		else{
   	 			return getAttributeValue(context, attrName);
   	 		}
   	 	} catch (Exception ex) {
    	    throw new PmModelException(102109, new Object[]{attrName}, ex, this);   	 		
   	 	}
    }

    
    protected PmAttribute _getCacheAttr(String attrName) throws PmAttributeNotFoundException
    {
        // Always null in this class, so lookups and updates find only properties and map entries
        // unless a subclass overrides this hook.
        return null;
    }
    
    protected PmAttribute _getAttribute(PmContext context, String attrName)
    {
        PmAttribute attr = null;
        // A "__" name is first matched against the properties. Each hit wraps the property's
        // current value in a new IpmPropAttrImpl, so the result is a snapshot, not a live view.
        if (attrName.startsWith("__")) {
            IpmProperty prop = getProperties().get(attrName);
            if (prop != null) {
               attr = new IpmPropAttrImpl(prop, prop.getPropertyValue(context, this));
                return attr;
            }
        }
        if (m_attrMap == null) {
            attr = null;
        } else {
            attr = m_attrMap.get(attrName);
        }

        if (attr == null) {
            // Names not found in the map fall back to the cache hook.
            attr = _getCacheAttr(attrName);
        }
        return attr;
    }
    
    
    public List<PmAttribute> getAttributes(PmContext context, PmAttrFilter filter) 
    {
        ArrayList<PmAttribute> attrs = null;

        /*
         * first get the read-only property attrs
         */
        
        PmAttrFilterInfo filterInfo = PmAttrFilterUtil.getFilterInfo(filter);
        if (filterInfo.addProperties()) {
            attrs = copyPropertyAttrs(context);
        }

        if (filterInfo.addModelAttrs()) {
            // Definitions come from the compiled object with property attributes filtered out.
            // Each is replaced by this instance's map entry of the same name when one exists. For
            // example, with definitions a and b and a map holding only b, the result is a's
            // definition followed by the instance b. Map entries with no matching definition are
            // not listed.
            List<PmAttribute> defAttrs = m_compiledObject.getAttributes(context, PmFilterNonPropertyAttrs.INSTANCE);
            if (attrs == null) {
                attrs = new ArrayList<PmAttribute>(defAttrs.size());
            } else {
                attrs.ensureCapacity(attrs.size()+defAttrs.size());
            }

            if (m_attrMap != null) {
                for (PmAttribute defAttr : defAttrs) {
                    PmAttribute attr = m_attrMap.get(defAttr.getName());
                    if (attr == null) {
                        attrs.add(defAttr);
                    } else {
                        attrs.add(attr);
                    }
                }
            } else {
                attrs.addAll(defAttrs);
            }
        }
        if (filterInfo.applyFilter()) {
            // The filter runs once over the combined list of properties and model attributes.
            return filter.filter(attrs);
        } else {
            return attrs;
        }
    }
    
    private ArrayList<PmAttribute> copyPropertyAttrs(PmContext context)
    {
        Collection<IpmProperty> properties = getProperties().values();
        ArrayList<PmAttribute> attrs = new ArrayList<PmAttribute>(properties.size());
        for (IpmProperty prop : properties) {
            // Each property value is read now, so the list is not updated by later property
            // changes.
            PmAttribute attrCopy = new IpmPropAttrImpl(prop, prop.getPropertyValue(context, this));
            attrs.add(attrCopy);
        }
        return attrs;
    }
    
    
    public void   delete(PmContext context) 
    {
        // Instances cannot be deleted through this method: it always throws error 102399.
        throw new PmModelException(102399,
                                   null,
                                   null,
                                   this);
    }
    
    public void   defineAttribute(PmContext context, PmAttribute attrDef)
    {
        if (attrDef == null)
            throw new NullPointerException("Attribute definition cannot be null");
        // A definition whose name starts with "__" would clash with the property namespace checked
        // first by _getAttribute.
        if (attrDef.getName().startsWith("__"))
            throw new IllegalArgumentException("Attribute name cannot start with system attribute prefix: '__' ");
        _defineAttributeUncheckedName(context, attrDef);
    }
    
    public void   defineAttribute(PmContext context, String name, DataType type, Object defaultValue, Short details)
    {
    	if (name != null && name.startsWith("__"))
            throw new IllegalArgumentException("Attribute name cannot start with system attribute prefix: '__' ");
    	
    	PmAttribute attrDef = PmAttributeFactory.newAttributeDef(name, type, defaultValue, details, null);
        _defineAttributeUncheckedName(context, attrDef);
    }

    @Override
    public void defineSysAttribute(PmContext context, String name, DataType type, Object defaultValue, Short details)
    {
    	// The mirror image of defineAttribute: only "__" names are accepted here.
    	if (name != null && ! name.startsWith("__"))
            throw new IllegalArgumentException("Attribute name is not a valid system attribute name");
    	
    	PmAttribute attrDef = PmAttributeFactory.newAttributeDef(name, type, defaultValue, details, null);
        _defineAttributeUncheckedName(context, attrDef);
    }
    
    /*
     * define the attr without checking for proscribed sys attrs (for use by internal code)
     */
    protected void   _defineAttributeUncheckedName(PmContext context, PmAttribute attrDef)
    {
        // Any name already visible through a property, the map or the cache hook is rejected with
        // error 102102 carrying that name.
        if (isAttributeDefined(context, attrDef.getName())) {
            throw new PmModelException(102102,
                                       new Object[] { attrDef.getName() },
                                       null,
                                       this);
        
        }
        IpmAttribute newAttr;
        // Compound definitions get a compound runtime attribute; every other definition becomes a
        // plain ImAttribute.
        if (attrDef instanceof PmCompoundAttr) {
            newAttr = new ImCompoundAttr(context, this, (PmCompoundAttr)attrDef);
        } else {
            newAttr = new ImAttribute(context, this, attrDef);
        }
        // The default value goes through the same serializer conversion as later writes, so stored
        // values are always in converted form.
        newAttr.setAttributeValue(_getSetValue(context, newAttr, newAttr.getValue()));

        if (m_attrMap == null) {
            m_attrMap = new HashMap<String, IpmAttribute>();
        }
        m_attrMap.put(attrDef.getName(), newAttr);        
    }
    
    
    public void removeAttribute(PmContext context, String attrName)
    {
        if (attrName == null) {
            throw new NullPointerException("Name cannot be null");
        }
        // System attribute names cannot be removed and raise error 102107.
        if (IpmSysAttr.isSysAttrName(attrName)) {
            throw new PmModelException(102107,
                                       new Object[] { attrName },
                                       null,
                                       this);
        }

        if (m_attrMap != null) {
            // Only the instance entry is dropped. A definition of the same name on the compiled
            // object still appears in getAttributes, and an unknown name is a no-op.
            m_attrMap.remove(attrName); // if it's not in the map it's a model attr
        }
   }
    
    public void setAttributeTraits(PmContext context, String attrName, Short traits)
                                   throws PmAttributeNotFoundException
    {
        if (attrName == null) {
            throw new NullPointerException("Name cannot be null");
        }
        // Goes through the copy-on-write lookup, so changing traits of a cache attribute first
        // gives this instance its own copy.
        IpmAttribute attr = _getAttrForUpdate(context, attrName);

        if (attr == null) {
            throw new PmAttributeNotFoundException(new String[] {attrName}, this);
        }
        attr.setTraits(traits);
    }
    
    protected abstract IpmSerializerRegistry getSerializerRegistry(PmContext context);
    
    protected Object _getSetValue(PmContext context, PmAttribute attr, Object value)
    {
    	try {
    		DataType dataType = attr.getDataType();
	    	IpmSerializerRegistry serializerRegistry = getSerializerRegistry(context);
	    	// With no serializer registered for the type, the value is stored unchanged.
	    	IpmSerializerHolder holder = serializerRegistry.getSerializer(dataType, false);
	    	Object finalValue;
	    	if (holder != null) {
	   	    	@SuppressWarnings("unchecked")
	    	    PmMemSerializer serializer = (PmMemSerializer) holder.getSerializer();    	
	    		finalValue = serializer.setValue(context, this, dataType, value);
	    	} else {
	    		finalValue = value;
	    	}
	    	return  finalValue;
	    } catch(Exception ex) {
	    	// Conversion failures become error 102103 with the attribute name, the value's class
	    	// name ("" for null) and the value. Bulk setting unwraps this code to its cause.
	    	String className = (value == null) ? "" : value.getClass().getName();
	        throw new PmModelException(102103, 
	        		new Object[]{attr.getName(), className, value}, ex, this);
	    }
    }
    
    
    
    public void setAttributeValue(PmContext context, String attrName, Object value) throws PmAttributeNotFoundException
    {
        if (attrName == null) {
            throw new NullPointerException("Name cannot be null");
        }

		// Prior values are recorded only while the tracker is already tracking EXTERNAL changes.
		// This method never starts tracking itself.
		boolean tracking = ImAttributeTracker.isTracking(IpmAttrTracker.Type.EXTERNAL);
		applyAttributeValue(context, attrName, value, tracking, IpmAttrTracker.Type.EXTERNAL);
    }
    
    public PmAttribute updateAttributeValue(PmContext context, String attrName, Object value) throws PmAttributeNotFoundException
    {
        if (attrName == null) {
            throw new NullPointerException("Name cannot be null");
        }

		boolean tracking = ImAttributeTracker.isTracking(IpmAttrTracker.Type.EXTERNAL);
		// Same path as setAttributeValue, but it returns the attribute or property wrapper that
		// received the value.
		return applyAttributeValue(context, attrName, value, tracking, IpmAttrTracker.Type.EXTERNAL);
    }
    
    public void setAttributeValues(PmContext context, Map<String, Object> attrValues) throws PmModelException
    {
        if (attrValues == null) {
            throw new NullPointerException("Attribute value map cannot be null");
        }

		for (Map.Entry<String, Object> entry : attrValues.entrySet()) {
        
			// No tracking and no failure collection here, so the first failing entry throws and
			// leaves the entries already applied in place.
			applyAttributeValue(context, entry.getKey(), entry.getValue(), false, IpmAttrTracker.Type.INTERNAL);
		}
    }

    public void setAttributeValues(PmContext context,
                                   Map<String, Object> attrValues,
                                   PmAttributed.SettingStrategy settingStrategy)
        throws PmBulkSetException
    {
        // Tracking of prior values is started only for FIRST_FAILURE_ROLLBACK. Every strategy
        // except IGNORE_FAILURE stops at the first failure.
        boolean doRollback = settingStrategy == PmAttributed.SettingStrategy.FIRST_FAILURE_ROLLBACK;
        boolean breakOnFirst = settingStrategy != PmAttributed.SettingStrategy.IGNORE_FAILURE;
        
        if (doRollback) {
    		ImAttributeTracker._startTracking(IpmAttrTracker.Type.INTERNAL);
        }
        
        Map<String, Exception> failures = null;
        for (Map.Entry<String, Object> entry : attrValues.entrySet()) {
            String name = entry.getKey();
            try {
				// For example, with a and c valid and b failing, IGNORE_FAILURE applies a and c
				// and reports only b. The other strategies skip every entry after b in the map's
				// iteration order.
				applyAttributeValue(context, name, entry.getValue(), doRollback, IpmAttrTracker.Type.INTERNAL);
            } catch (PmModelException ex) {
                if (failures == null) {
                    failures = new HashMap<String, Exception>();
                }
                Exception cause = ex;
                // For conversion errors the underlying cause is reported instead of the wrapper,
                // falling back to the wrapper when it has no cause.
                if (ex.getErrorCode() == 102103) {
                    cause = (Exception)(ex.getCause() != null ? ex.getCause() : ex);
                }
                failures.put(name, cause);
                if (breakOnFirst) {
                    break;
                }
            }
        }

        if (doRollback) {
    		// The tracker is stopped with a flag telling it whether any entry failed. It holds the
    		// prior values that applyAttributeValue recorded.
    		ImAttributeTracker._stopTracking(context, IpmAttrTracker.Type.INTERNAL, failures != null);
        }

        if (failures != null) {
            throw new PmBulkSetException(failures, this);
        }
    }

    protected IpmAttribute _getAttrForUpdate(PmContext context, String attrName)
    {
        IpmAttribute attr = null;
        if (m_attrMap == null) {
            // Creates the map even when no attribute is found, so after a failed lookup the map is
            // non-null but may be empty.
            m_attrMap = new HashMap<String, IpmAttribute>();
        } else {
            attr = m_attrMap.get(attrName);
        }
        if (attr == null) {
           // Copy on write: a cached definition is wrapped in a new runtime attribute and stored
           // in the map. Writes then change only this instance, never the shared cache object.
           PmAttribute cacheAttr = _getCacheAttr(attrName);
           if (cacheAttr != null) {
              if (cacheAttr instanceof PmCompoundAttr) {
                  attr = new ImCompoundAttr(context, this, (PmCompoundAttr)cacheAttr);
              } else {
                  attr = new ImAttribute(context, this, cacheAttr);
              }
              m_attrMap.put(attrName, attr);
           }
        }
        return attr;
    }
    
    private PmAttribute applyAttributeValue(PmContext context, String attrName, Object value, boolean tracking, IpmAttrTracker.Type type) {

		if (tracking) {
			// The current value is read before any change. For an unknown name this throws
			// not-found from outside the try, so nothing is modified.
			Object attrValue = getAttributeValue(context, attrName); // this
																		// will
																		// check
																		// for
																		// cached
																		// attrs
			ImAttributeTracker.trackAttr(context, type, this, attrName, attrValue);
		}
		
    	try {
            IpmAttribute attr;
    		if (attrName.startsWith("__")) {
    			IpmProperty property = getProperties().get(attrName);
    			// Properties take the raw value directly: no validation and no serializer
    			// conversion apply to them.
    			if (property != null) {
    				property.setPropertyValue(context, this, value);
    				return new IpmPropAttrImpl(property, value);
    			}
    		}
    		attr = _getAttrForUpdate(context, attrName);
        

	        if (attr == null) {
	            throw new PmAttributeNotFoundException(new String[] { attrName }, this);
	        }
	        // Validation runs on the raw value before conversion, against the attribute's declared
	        // data type.
	        if (validateSetters()) {
	            validateSet(context, this, attr.getDataType(), value);
	        }

	        attr.setAttributeValue(_getSetValue(context, attr, value));
	        return attr;
        } catch (Exception cause) {
            // Not-found is rethrown unchanged so callers can tell a missing name from a rejected
            // value. Everything else becomes error 102103.
            if (cause instanceof PmAttributeNotFoundException) {
                throw (PmAttributeNotFoundException)cause;
            } else {
            	String className = (value == null) ? "" : value.getClass().getName();
                throw new PmModelException(102103, 
                		new Object[]{attrName, className, value}, cause, this);
            }
        }
    }
    
    @Override
    public boolean equals(Object obj)
    {
        boolean theSame = false;
        // Equality depends only on the id, so any PmObject with an equal id matches, whatever its
        // class. hashCode uses the same id to stay consistent.
        if (obj instanceof PmObject) {
            PmId thatId = ((PmObject)obj).getId();
            theSame = m_id.equals(thatId);
        }
        return theSame;
    }
    
    @Override
    public int hashCode()
    {
        return m_id.hashCode();
    }
    
    @Override
    public String toString()
    {
        return String.format("PmObject[%s]", m_id);
    }
    
    
    /**
     * Custom serialized form: name as UTF, object type id, id, detail bits, the attribute map, then
     * the traits. The order here must match readObject field for field. writeUTF throws a
     * NullPointerException when the name is null.
     */
    private void writeObject(ObjectOutputStream out) throws IOException,
                                                            ClassNotFoundException
    {
        out.writeUTF(m_propName); 
        out.writeInt(m_objectTypeId);
        out.writeObject(m_id);
        out.writeInt(m_details);
        out.writeObject(m_attrMap);
        out.writeObject(m_propTraits);
    }

    /**
     * Fields are read back in exactly the order writeObject wrote them (name, type id, id,
     * details, attribute map, traits); changing one method without the other corrupts every stream
     * already written. The transient type and compiled object come back null, so getObjectType
     * reloads the type from the catalog on first use.
     */
    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in) throws IOException, 
                                                         ClassNotFoundException
    {       
        m_propName = in.readUTF();
        m_objectTypeId = in.readInt();
        m_id = (PmId)in.readObject();
        m_details = in.readInt();
        m_attrMap = (Map<String, IpmAttribute>)in.readObject();
        m_propTraits = (Integer)in.readObject();
    }

	/**
	 * Sets each stored attribute's owner to this object and calls its coalesce step, then passes
	 * the whole map to ImAttrUtil.deserializeAttrs with this object's serializer registry.
	 */
	protected void coalesceAttrs(PmContext context) {
		if (m_attrMap != null) {
		   for (IpmAttribute attribute : m_attrMap.values()) {
			   attribute.setOwner(this);
			   ((Coalesceable) attribute).coalesce(context);
		   }
		}
	
		ImAttrUtil.deserializeAttrs(context, this, getSerializerRegistry(context), m_attrMap);
	}
}
