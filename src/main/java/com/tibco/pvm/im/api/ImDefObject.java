/*
 * Base for definition-model objects: it holds a name, an id, a set of detail bit flags, optional
 * traits, an object type and a map of defined attributes. Attribute reads and writes go to the
 * subclass's property table from getProperties or to the attribute map. Values stored in the map
 * first pass through _getSetValue, which applies a serializer from the subclass's registry when
 * one exists for the data type. Most mutators call the subclass's validateIsEditable first. Custom
 * serialization writes the object type only as its id and resolves it again from the session
 * catalog on read.
 */
package com.tibco.pvm.im.api;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.pvm.api.PmId;
import com.tibco.pvm.api.PmModelObject;
import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.data.serializer.inmem.PmMemSerializer;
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
import com.tibco.pvm.api.util.internal.PmContextHolder;
import com.tibco.pvm.im.shared.attr.ImAttribute;
import com.tibco.pvm.im.shared.attr.ImCompoundAttr;
import com.tibco.pvm.infra.api.impl.util.IpmSysAttr;
import com.tibco.pvm.infra.api.impl.util.attr.IpmPropAttrImpl;
import com.tibco.pvm.infra.api.util.IpmObjectExt;
import com.tibco.pvm.infra.api.util.attr.IpmAttribute;
import com.tibco.pvm.infra.api.util.attr.IpmProperty;
import com.tibco.pvm.infra.support.objdata.IpmObjectData;
import com.tibco.pvm.infra.util.IpmSerializerHolder;
import com.tibco.pvm.infra.util.IpmSerializerRegistry;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public abstract class ImDefObject implements PmModelObject, IpmObjectExt, IpmObjectData, Serializable {
    private static final long serialVersionUID = 1L;
    private String m_name;
    protected PmId m_id;
    /**
     * Bit flags read by hasDetail and changed by setDetail; subclasses decide which bit means
     * what.
     */
    protected int m_details;
    /**
     * Null until setTraits is called.
     */
    private Integer m_traits;
    /**
     * Not serialized directly; readObject restores it only when the input stream is a
     * PmContextHolder, and leaves it null otherwise.
     */
    private transient PmObjectType m_objectType;
    /**
     * Keyed by attribute name; holds attributes defined through the define methods, including
     * "__"-prefixed system ones, but not the entries of the property table.
     */
    protected Map<String, IpmAttribute> m_attrMap;
    
    /**
     * Built-in properties; isAttributeDefined, setAttributeValue and updateAttributeValue check
     * this table, and _getAttribute checks it only for "__" names.
     */
    protected abstract Map<String, IpmProperty> getProperties();
    
    protected ImDefObject(PmObjectType objectType, PmId id, String name) {
        m_name = name;
        m_objectType = objectType;
        m_id = id;
        m_attrMap = new HashMap<String, IpmAttribute>();
    }
    
    protected abstract void validateIsEditable(PmContext context);
    
    public String getName(PmContext context) {
        return m_name;
    }
    
    /**
     * Null and empty names are rejected before the editability check runs.
     */
    public void setName(PmContext context, String name) {
        if (name == null) {
            throw new NullPointerException("Name cannot be null");
        }
        if (name.length() == 0) {
            throw new IllegalArgumentException("Name cannot be an empty string");
        }
        validateIsEditable(context);
        m_name = name;
    }
    
    @Override
    public PmId getId() {
        return m_id;
    }
    
    /**
     * The prefix is ignored; the same id as getId is returned.
     */
    public PmId getPmId(String uriPrefix) {
    	return m_id;
    }

    public PmObjectType getObjectType(PmContext context) {
        return m_objectType;
    }
    
    public int getDetails() {
        return m_details;
    }
    
    /**
     * True when any of the given bits is set: with m_details 6 (0b110) and detail 3 (0b011), 6 & 3
     * = 2, so the result is true.
     */
    public boolean hasDetail(int detail) {
        if ((m_details & detail) != 0) {
            return true;
        }
        return false;
    }
    
    public int getDetails(PmContext context) {
        return m_details;
    }
    
    public boolean hasDetail(PmContext context, int detail) {
        if ((m_details & detail) != 0) {
            return true;
        }
        return false;
    }
    
    /**
     * Editability is checked before the null check, so a non-editable object fails there even for
     * a null definition. The "__" prefix is reserved for system attributes.
     */
    public void defineAttribute(PmContext context, PmAttribute attrDef) {
        validateIsEditable(context);
        if (attrDef == null) {
            throw new NullPointerException("Attribute definition cannot be null");
        }
        if (attrDef.getName().startsWith("__")) {
            throw new IllegalArgumentException("Attribute name cannot start with system attribute prefix: '__' ");
        }
        _defineAttributeUncheckedName(context,attrDef);
    }

    /**
     * A null name passes the prefix check; the factory decides what happens to it.
     */
    public void defineAttribute(PmContext context, String name, DataType dataType, Object defaultValue, Short details) {
        validateIsEditable(context);

        if (name != null && name.startsWith("__")) {
            throw new IllegalArgumentException("Attribute name cannot start with system attribute prefix: '__' ");
        }
        PmAttribute attrDef = PmAttributeFactory.newAttributeDef(name,dataType,defaultValue,details,null);
        
        _defineAttributeUncheckedName(context,attrDef);
    }
    
    /**
     * There is no editability check here. Names must carry the "__" prefix, the reverse of the
     * rule in defineAttribute.
     */
    public void defineSysAttribute(PmContext context, String name, DataType dataType, Object defaultValue, Short details) {

        if (name != null && !name.startsWith("__")) {
            throw new IllegalArgumentException("Attribute name is not a valid system attribute name");
        }
        PmAttribute attrDef = PmAttributeFactory.newAttributeDef(name,dataType,defaultValue,details,null);
        
        _defineAttributeUncheckedName(context,attrDef);
    }
    
    /**
     * A name already present in the property table or the map is rejected with code 102102.
     * Compound definitions are wrapped as ImCompoundAttr and all others as ImAttribute.
     */
    protected void _defineAttributeUncheckedName(PmContext context, PmAttribute attrDef) {
        
        if (isAttributeDefined(context, attrDef.getName())) {
            throw new PmModelException(102102, new Object[] { attrDef.getName() }, null, this);
        }
        IpmAttribute newAttr;
        if (attrDef instanceof PmCompoundAttr) {
            newAttr = new ImCompoundAttr(context,this,(PmCompoundAttr)attrDef);
        } else {
            newAttr = new ImAttribute(context,this,attrDef);
        }
        // The default value goes through the same serializer conversion as later writes, so stored
        // values have one form.
        newAttr.setAttributeValue(_getSetValue(context,newAttr,newAttr.getValue()));
        m_attrMap.put(newAttr.getName(), newAttr);

    }
    
    public void ensureReal(PmContext context) {
    }
    
    /**
     * Clearing uses the complement mask: m_details 0b1010 with setDetail(0b0010, false) gives
     * 0b1000.
     */
    public void setDetail(int bits, boolean setting) {
        if (setting) {
            m_details |= bits;
        } else {
            m_details &= ~bits;
        }
    }

    public boolean isAttributeDefined(PmContext context, String name) {
        if (name == null) {
            throw new NullPointerException("Name cannot be null");
        }
        if (!getProperties().containsKey(name) && !m_attrMap.containsKey(name)) {
            return false;
        }
        return true;
    }
    
    public PmAttribute getAttribute(PmContext context, String name) {
        if (name == null) {
            throw new NullPointerException("Name cannot be null");
        }
        return _getAttribute(context,name);
    }

    public Object getAttributeValue(PmContext context, String name) throws PmModelException {
        if (name == null) {
            throw new NullPointerException("Name cannot be null");
        }
        PmAttribute attr = _getAttribute(context,name);
        if (attr == null) {
            throw new PmAttributeNotFoundException(new String[] { name }, this);
        }
        return attr.getValue();
    }

    /**
     * Only "__" names consult the property table, and a property is wrapped in a new
     * IpmPropAttrImpl with its current value on each call. Other names, and "__" names missing
     * from the table, come from the map.
     */
    protected PmAttribute _getAttribute(PmContext context, String attrName) {
        PmAttribute attr;
        if (attrName.startsWith("__")) {
            IpmProperty prop = getProperties().get(attrName);
            if (prop != null) {
                attr = new IpmPropAttrImpl(prop, prop.getPropertyValue(context,this));
            } else {
                attr = m_attrMap == null ? null : m_attrMap.get(attrName);
            }
        } else {
            attr = m_attrMap == null ? null : m_attrMap.get(attrName);
        }
        
        return attr;
    }

    /**
     * Property attributes come first, then map attributes. If the filter asks for neither, attrs
     * stays null and is returned, or handed to the filter, as null.
     */
    public List<PmAttribute> getAttributes(PmContext context, PmAttrFilter filter) {
        List<PmAttribute> attrs = null;
        
        PmAttrFilterInfo filterInfo = PmAttrFilterUtil.getFilterInfo(filter);
        
        // We are assuming there is at least one filter param. Otherwise it is not really a filter.
        if (filterInfo.addProperties()) {
            attrs = getPropertyAttributes(context);
        } 
        
        if (filterInfo.addModelAttrs())  {
            if (attrs == null) {
                attrs = new ArrayList<PmAttribute>(m_attrMap.values());
            } else {
                attrs.addAll(m_attrMap.values());
            }
        }
        
        if (filterInfo.applyFilter()) {
            attrs = filter.filter(attrs);
        }

        return attrs;
    }
    
    private List<PmAttribute> getPropertyAttributes(PmContext context) {
        Collection<IpmProperty> properties = getProperties().values();
        List<PmAttribute> attrs = new ArrayList<PmAttribute>(properties.size());
        for (IpmProperty prop : properties) {
            // Each copy holds the property value read at call time.
            PmAttribute attrCopy = new IpmPropAttrImpl(prop, prop.getPropertyValue(context,this));
            attrs.add(attrCopy);
        }
        return attrs;
    }
    
    public Integer getTraits(PmContext context) {
        return m_traits;
    }
    
    public void delete(PmContext context) {
        throw new UnsupportedOperationException();
    }

    public void removeAttribute(PmContext context, String name) {
        validateIsEditable(context);
        if (name == null) {
            throw new NullPointerException("Name cannot be null");
        }
        // System attribute names fail with code 102107; removing a name that is not in the map
        // does nothing.
        if (IpmSysAttr.isSysAttrName(name)) {
            throw new PmModelException(102107,
                    new Object[] { name },
                    null,
                    this
            );
        }
        m_attrMap.remove(name);
    }
    
    /**
     * Only map attributes can take traits; a property name is reported as not found.
     */
    public void setAttributeTraits(PmContext context, String name, Short traits) throws PmAttributeNotFoundException {
        validateIsEditable(context);
        if (name == null) {
            throw new NullPointerException("Name cannot be null");
        }
        IpmAttribute attr = m_attrMap.get(name);
        if (attr == null) {
            throw new PmAttributeNotFoundException(new Object[] { name }, this);
        }
        attr.setTraits(traits);
    }

    protected abstract IpmSerializerRegistry getSerializerRegistry(PmContext context);
    
    /**
     * The property table wins over the map. Property values go to the property as given, while map
     * values are converted by _getSetValue; an unknown name fails with 102103 wrapping a not-found
     * cause.
     */
    public void setAttributeValue(PmContext context, String name, Object value) throws PmModelException {
        validateIsEditable(context);
        IpmProperty property = getProperties().get(name);
        if(property != null) {
            property.setPropertyValue(context, this, value);
        } else {
            IpmAttribute attr = m_attrMap.get(name);
            if (attr == null) {
                Exception cause = new PmAttributeNotFoundException(new Object[] { name }, this);
                throw new PmModelException(102103, null, cause, this);
            }
            attr.setAttributeValue(_getSetValue(context,attr,value));   
        }
    }
    
    /**
     * Same routing as setAttributeValue, but it returns a new wrapper of the property with the
     * value as passed, or the map attribute itself after the update.
     */
    public PmAttribute updateAttributeValue(PmContext context, String name, Object value) throws PmModelException {
        validateIsEditable(context);
        IpmProperty property = getProperties().get(name);
        if(property != null) {
            property.setPropertyValue(context, this, value);
            return new IpmPropAttrImpl(property, value);
        } else {
            IpmAttribute attr = m_attrMap.get(name);
            if (attr == null) {
                Exception cause = new PmAttributeNotFoundException(new Object[] { name }, this);
                throw new PmModelException(102103, null, cause, this);
            }
            attr.setAttributeValue(_getSetValue(context,attr,value));    
            return attr;
        }
    }
    
    protected Object _getSetValue(PmContext context, PmAttribute attr, Object value) {
        Object finalValue;
        try {
            DataType dataType = attr.getDataType();
                IpmSerializerRegistry regi = getSerializerRegistry(context);
            // The serializer lookup uses the attribute's data type; with no holder, the value is
            // stored unchanged.
            IpmSerializerHolder holder = regi.getSerializer(dataType, false);
            if(holder != null) {
                PmMemSerializer serializer =
                            (PmMemSerializer) holder.getSerializer();
                finalValue = serializer.setValue(context, this, dataType, value);
            } else {
                finalValue = value;
            }
            
        } catch (Exception ex) {
            String className = value == null ? "" : value.getClass().getName();
            throw new PmModelException(102103, new Object[]{ attr.getName(), className, value }, ex, this);
        }
        return finalValue;
    }
    
    /**
     * Entries are applied in the map's iteration order, and entries set before a failure stay set.
     * A 102103 model exception is rethrown as is; anything else is wrapped in a new 102103
     * exception.
     */
    public void setAttributeValues(PmContext context, Map<String,Object> attrValues) throws PmModelException {
        validateIsEditable(context);
        if (attrValues == null) {
            throw new NullPointerException("Attribute value map cannot be null");
        }
        try {
            Set<Entry<String,Object>> set = attrValues.entrySet();
            for (Entry<String,Object> entry : set) {
                setAttributeValue(context, entry.getKey(), entry.getValue());
            }
        } catch (Exception cause) {
            if (cause instanceof PmModelException) {
                if (((PmModelException)cause).getErrorCode() == 102103) {
                    throw (PmModelException) cause;
                }
            }
            throw new PmModelException(102103, null, cause, this);
        }
    }
    
    /**
     * Only map attributes are handled here, not properties. IGNORE_FAILURE goes on past failures;
     * other strategies stop at the first one. Any failure ends in PmBulkSetException holding each
     * failed name and its cause.
     */
    public void setAttributeValues(PmContext context, Map<String,Object> attrValues, PmAttributed.SettingStrategy strategy) throws PmBulkSetException {
        validateIsEditable(context);
        Map<String, Exception> failures = null;
        Map<String, Object> rollbackMap = null;
        if (strategy == PmAttributed.SettingStrategy.FIRST_FAILURE_ROLLBACK) {
            rollbackMap = new HashMap<String, Object>();
        }
        
        Set<Entry<String,Object>> set = attrValues.entrySet();
        for (Entry<String,Object> entry : set) {
            String name = entry.getKey();
            try {
                IpmAttribute attr = m_attrMap.get(name);
                if (attr == null) {
                    Exception cause = new PmAttributeNotFoundException(new Object[] { name }, this);
                    throw new PmModelException(102103, null, cause, this);
                }
                if (rollbackMap != null) {
                    // The old value is recorded before the set, so the entry that fails is also
                    // put back.
                    rollbackMap.put(name,attr.getValue());
                }
                attr.setAttributeValue(_getSetValue(context,attr,entry.getValue()));    
            } catch (Exception cause) {
                if (failures == null) {
                    failures = new HashMap<String,Exception>();
                }
                failures.put(name,cause);
                
                if (strategy == PmAttributed.SettingStrategy.IGNORE_FAILURE) {
                    continue;
                }
                break;
            }
        }
        if (failures != null) {
            if (rollbackMap != null) {
                // rollback
                Set<Entry<String,Object>> rollbackSet = rollbackMap.entrySet();
                for (Entry<String,Object> rollbackEntry : rollbackSet) {
                    IpmAttribute attr = m_attrMap.get(rollbackEntry.getKey());
                    // Restored values were already in stored form, so they bypass _getSetValue.
                    attr.setAttributeValue(rollbackEntry.getValue());    
                }
            }
            
            throw new PmBulkSetException(failures,this);
        }
    }

    public void setTraits(PmContext context, Integer traits) {
        validateIsEditable(context);
        m_traits = traits;
    }
    
    /**
     * Any PmObject with an equal id counts as equal, whatever its class; hashCode also uses only
     * the id, so the two agree.
     */
    @Override
    public boolean equals(Object obj) {
        boolean theSame = false;
        if (obj instanceof PmObject) {
        	PmId thatId = ((PmObject)obj).getId();
        	PmId thisId = this.m_id;
            theSame = thisId.equals(thatId);
        }
        return theSame;
    }

    @Override
    public int hashCode() {
        return m_id.hashCode();
    }
    
    @Override
    public String toString() {
        return m_id.toString();
    }
    
    // from interface IpmObjectData
    
    public long getPrimaryId() {
        return m_id.getPrimaryId();
    }
    
    public String getName() {
        return m_name;
    }
    
    public Integer getTraits() {
        return m_traits;
    }
    
    public int getObjectTypeId() {
        return m_objectType.getId();
    }
    
    public PmObjectSpace getObjectSpace() {
        return m_id.getObjectSpace();
    }
    
    /**
     * No separate raw path exists; the result is the same as getAttributeValue, including the
     * current value for properties.
     */
    public Object getAttributeRawValue(PmContext context, String name) throws PmModelException {
        return getAttributeValue(context,name);
    }
    
    /**
     * The write order here must match the read order in readObject; the object type is written as
     * its int id.
     */
    private void writeObject(ObjectOutputStream out) throws IOException, ClassNotFoundException{
        out.writeUTF(m_name);
        out.writeInt(m_objectType.getId());
        out.writeObject(m_id);
        out.writeInt(m_details);
        out.writeObject(m_traits);
        out.writeObject(m_attrMap);
    }
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException{
        m_name = in.readUTF();
        int objectTypeId = in.readInt();
        m_id = (PmId)in.readObject();
        m_details = in.readInt();
        m_traits = (Integer)in.readObject();
        m_attrMap = (Map<String,IpmAttribute>) in.readObject();
        // The object type can be resolved only when the stream supplies a context.
        if (in instanceof PmContextHolder){
            PmContext context = ((PmContextHolder)in).getContext();
            PmObjectSystemCatalog objSys = context.getSession().getObjectSystemCatalog();
            m_objectType = (PmObjectType) objSys.getType(objectTypeId);
        }
    }
}
