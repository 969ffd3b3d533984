/*
 * Holds a compiled, read-only model object: the constructor copies name, type, detail bits, traits
 * and id from an IpmObjectData, and initializeAttributes later fills the attribute map. Lookups go
 * through getAttribute. It serves names starting with "__" from the subclass's getProperties and
 * all other names from the map. Mutators throw the exception built by getUnModifiableException, so
 * only setDetailBits and initializeAttributes change state after construction. Equality, hashing
 * and toString rest on m_id. Custom writeObject/readObject serialize the fields in a fixed order,
 * storing the object type as its numeric id.
 */
package com.tibco.pvm.infra.support.compiled.impl;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.pvm.api.PmId;
import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.exceptions.PmAttributeNotFoundException;
import com.tibco.pvm.api.exceptions.PmModelException;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.obj.PmObjectType;
import com.tibco.pvm.api.obj.sys.PmObjectSystemCatalog;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.attr.PmAttrFilter;
import com.tibco.pvm.api.util.attr.PmAttrFilterInfo;
import com.tibco.pvm.api.util.attr.PmAttrFilterUtil;
import com.tibco.pvm.api.util.attr.PmAttribute;
import com.tibco.pvm.api.util.attr.PmAttributed;
import com.tibco.pvm.infra.api.impl.util.attr.IpmPropAttrImpl;
import com.tibco.pvm.infra.api.util.IpmObjectExt;
import com.tibco.pvm.infra.api.util.attr.IpmProperty;
import com.tibco.pvm.infra.support.compiled.IpmCompiledObject;
import com.tibco.pvm.infra.support.objdata.IpmObjectData;
import com.tibco.pvm.infra.util.s11n.IpmDsCtx;
import com.tibco.pvm.util.s11n.PmObjectInputStream;
import com.tibco.pvm.util.s11n.PmSerializationUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class IpmCompiledObjectAbstract implements IpmObjectExt, IpmCompiledObject {

    private static final long serialVersionUID = 1L;

    private String m_name;
    protected PmId m_id;
    protected int m_details;
    private Integer m_traits;
    /**
     * Transient because writeObject stores only its numeric id, and readObject looks the type up
     * again in the session's object system catalog.
     */
    private transient PmObjectType objectType;
    /**
     * Keyed by attribute name and null until initializeAttributes runs, so getAttribute and
     * getAttributes need that call first.
     */
    private Map<String, PmAttribute> m_attrMap;

    /**
     * Supplies the system properties whose names start with "__"; getAttribute and
     * getPropertyAttributes read them and evaluate each one against this object.
     */
    protected abstract Map<String, IpmProperty> getProperties();
    
    protected IpmCompiledObjectAbstract(PmContext context, IpmObjectData objectData) {
        m_name = objectData.getName();
        objectType = objectData.getObjectType(context);
        m_details = objectData.getDetails();
        m_traits = objectData.getTraits();
        // The id is built with the object finder's URI prefix; getPmId later ignores its own
        // argument and returns this stored id.
        m_id = objectData.getPmId(context.getObjectFinder().getUriPrefix());
    }
    
    /**
     * ORs the bits in, so bits are only added, never cleared: details 0b0101 with bits 0b0010
     * become 0b0111.
     */
    public void setDetailBits(int bits) {
    	m_details |= bits;
    }
    
    public void initializeAttributes(List<PmAttribute> attrs) {
    	// Replaces any earlier map; if two attributes share a name, the later one in the list
    	// wins.
    	m_attrMap = new HashMap<String, PmAttribute>();
        for (PmAttribute attr : attrs) {
            m_attrMap.put(attr.getName(), attr);
        }
    }
    
    @Override
    public String getName(PmContext context) {
        return m_name;
    }
    
    @Override
    public String getName() {
        return m_name;
    }

    @Override
    public void setName(PmContext context, String name) {
        throw getUnModifiableException();
    }

    @Override
    public PmId getId() {
        return m_id;
    }

    @Override
	public PmId getPmId(String uriPrefix) {
		return m_id;
	}
    
    @Override
    public PmObjectSpace getObjectSpace() {
        return m_id.getObjectSpace();
    }

    @Override
    public PmObjectType getObjectType(PmContext context) {
        return objectType;
    }

    @Override
	public int getObjectTypeId() {
		return objectType.getId();
	}
    
    @Override
	public long getPrimaryId() {
		return m_id.getPrimaryId();
	}

    @Override
    public int getDetails(PmContext context) {
        return m_details;
    }

    @Override
    public boolean hasDetail(PmContext context, int detail) {
        // True when any bit of detail is set, not all of them: details 0b0110 with detail 0b0011
        // gives true through the shared bit 0b0010, and detail 0 always gives false.
        if ((m_details & detail) != 0) {
            return true;
        }
        return false;
    }

    @Override
    public int getDetails() {
        return m_details;
    }

    @Override
    public boolean hasDetail(int detail) {
        if ((m_details & detail) != 0) {
            return true;
        }
        return false;
    }

    public boolean isAttributeDefined(PmContext context, String name) {
        if (getAttribute(context, name) != null) {
            return true;
        }
        return false;
    }

    public PmAttribute getAttribute(PmContext context, String attrName) {
        if (attrName == null) throw new NullPointerException("Attribute name cannot be null");
        // Names starting with "__" are tried as properties first, and each hit builds a new
        // IpmPropAttrImpl whose value is computed now; a miss falls through to the model attribute
        // map.
        if (attrName.startsWith("__")) {
            IpmProperty prop = getProperties().get(attrName);
            if (prop != null) {
                return new IpmPropAttrImpl(prop, prop.getPropertyValue(context, this));
            }
        }
        return m_attrMap.get(attrName);
    }

    public Object getAttributeValue(PmContext context, String name)
            throws PmModelException {
        if (name == null) throw new NullPointerException("Name cannot be null");
        PmAttribute attr = getAttribute(context, name);
        if (attr == null) {
            // A missing attribute is an error here, while getAttribute just returns null.
            throw new PmAttributeNotFoundException(new Object[] {name, m_id}, this);
        }
        return attr.getValue();
    }

    public Object getAttributeRawValue(PmContext context, String name)
            throws PmModelException {
        if (name == null) throw new NullPointerException("Name cannot be null");
        PmAttribute attr = getAttribute(context, name);
        if (attr == null) {
            throw new PmAttributeNotFoundException(new Object[] {name, m_id}, this);
        }
        // Compiled definition attributes answer with their raw value for this context; every other
        // kind answers with its ordinary value.
        if (attr instanceof IpmCmpDefAttrImpl) {
            return attr.getRawValue(context);
        } else {
            return attr.getValue();
        }
    }

    @Override
    public List<PmAttribute> getAttributes(PmContext context,
            PmAttrFilter filter) {
        List<PmAttribute> attrs = null;
        // The filter info picks the sources: property attributes come first, then model attributes
        // in the map's unspecified order, and the filter itself runs only when applyFilter says
        // so.
        PmAttrFilterInfo filterInfo = PmAttrFilterUtil.getFilterInfo(filter);
        if (filterInfo.addProperties()) {
            attrs = getPropertyAttributes(context);
        }
        if (filterInfo.addModelAttrs()) {
            if (attrs == null) {
                // When properties were not requested, a new list is made so the map's values view
                // is not handed out or later changed by the filter.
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
    
    /**
     * Builds a fresh IpmPropAttrImpl per property on each call, with its value evaluated against
     * this object at that moment.
     */
    private List<PmAttribute> getPropertyAttributes(PmContext context) {
        Collection<IpmProperty> properties = getProperties().values();
        List<PmAttribute> attrs = new ArrayList<PmAttribute>(properties.size());
        for (IpmProperty prop : properties) {
            PmAttribute attrCopy = new IpmPropAttrImpl(prop, prop.getPropertyValue(context, this));
            attrs.add(attrCopy);
        }
        return attrs;
    }

    public Integer getTraits(PmContext context) {
        return m_traits;
    }
    
    @Override
    public Integer getTraits() {
        return m_traits;
    }
    
    public void defineAttribute(PmContext context, PmAttribute attrDef) {
        throw getUnModifiableException();
    }

    public void defineAttribute(PmContext context, String name, DataType type,
            Object defaultValue, Short details) {
        throw getUnModifiableException();
    }

    @Override
	public void defineSysAttribute(PmContext context, String name,
			DataType type, Object defaultValue, Short details) {
		throw getUnModifiableException();
	}
    
    public void removeAttribute(PmContext context, String name) {
        throw getUnModifiableException();        
    }

    public void setAttributeTraits(PmContext context, String name, Short traits)
            throws PmAttributeNotFoundException {
        throw getUnModifiableException();                
    }

    public void setAttributeValue(PmContext context, String name, Object value)
            throws PmModelException {
        throw getUnModifiableException();
    }

    public PmAttribute updateAttributeValue(PmContext context, String name, Object value)
            throws PmModelException {
        throw getUnModifiableException();
    }

    public void setAttributeValues(PmContext context, Map<String, Object> attrValues)
            throws PmModelException {
        throw getUnModifiableException();                
    }

    public void setAttributeValues(PmContext context,
            Map<String, Object> attrValues, PmAttributed.SettingStrategy strategy) {
        throw getUnModifiableException();                
    }

    public void setTraits(PmContext context, Integer traits) {
        throw getUnModifiableException();
    }
    
    /**
     * Returns rather than throws so each mutator can write "throw getUnModifiableException()"; the
     * message arguments carry only this object's name.
     */
    protected PmModelException getUnModifiableException() {
        return new PmModelException(100306, new Object[] {m_name}, null, this);
    }

    @Override
    public boolean equals(Object obj) {
        boolean theSame = false;
        // Any PmObject with an equal id counts as equal, whatever its class; hashCode uses the
        // same m_id, which keeps the two consistent.
        if (obj instanceof PmObject) {
        	PmId thatId = ((PmObject) obj).getId();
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

    /**
     * The field order here must match readObject exactly. The object type goes out as its int id
     * because the field itself is transient.
     */
    private void writeObject(ObjectOutputStream out) throws IOException, ClassNotFoundException {
        out.writeUTF(m_name);
        out.writeInt(objectType.getId());
        out.writeObject(m_id);
        out.writeInt(m_details);
        out.writeObject(m_traits);
        out.writeObject(m_attrMap);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // The context comes from the overridable getDeserializationCtx, so a subclass can create
        // one when the stream has none.
        PmObjectInputStream ois = PmSerializationUtil.getOIS(in);
        IpmDsCtx dsCtx = getDeserializationCtx(ois);
        m_name = in.readUTF();
        int objectTypeId = in.readInt();
        m_id = (PmId) in.readObject();
        m_details = in.readInt();
        m_traits = (Integer) in.readObject();
        // This object is the context's working object only while the attribute map is read, and it
        // is popped right after.
        dsCtx.pushWorkingObject(this);
        m_attrMap = (Map<String, PmAttribute>) in.readObject();
        dsCtx.popWorkingObject();
        // The type is resolved last, by the id read above, so it is still null while the attribute
        // map is being read.
        PmObjectSystemCatalog objSys = ois.getContext().getSession().getObjectSystemCatalog();
        objectType = (PmObjectType) objSys.getType(objectTypeId);
    }
    
    protected IpmDsCtx getDeserializationCtx(PmObjectInputStream ois) {
    	// Returns whatever the stream holds, cast to IpmDsCtx; the process subclass overrides this
    	// to create a context when none is present.
    	return ((IpmDsCtx) (ois.getDeserializationCtx()));
    }
}
