/*
 * Carries the persisted data for one owned object or one attribute, as a PmDbTransfer, between
 * storage and the runtime. The typed setters each fill their own value slot and clear the
 * valueNull flag when they receive a non-null value. setValueNull empties every slot and the
 * reference id together. Data types and sub types are kept as catalog ids and are resolved into
 * DataType objects through the session's data system catalog the first time they are asked for.
 * Binary reads return null whenever valueNull is set.
 */
package com.tibco.pvm.im.db.api.data.serializer;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.pvm.api.data.serializer.persist.PmDbTransfer;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.util.db.PmDbLobUtil;

import java.sql.Blob;
import java.sql.SQLException;
import java.util.Date;

public class ImDbTransfer implements PmDbTransfer
{
	
	private static final long serialVersionUID = 1L;
	
	private String name; // name of owned object or attribute name
	private long ownerId;
	private long objectId; // for owned object, id of object
						   // for attribute, id of attribute
	private int dataTypeId; // data type as assigned by data system catalog
	private Integer subTypeId; // for attribute, sub data type of the attribute as assigned by data system catalog	
	
	private short details;
	
	private Short traits;
	
	private String stringValue;
	private Long longValue;
	private Double doubleValue;
	private Date dateValue;
	private Blob blobValue;
	
	/**
	 * Starts true and is cleared by any typed setter given a non-null value. Passing null to a
	 * setter never sets it back to true, so only setValueNull or setIsValueNull restore it.
	 */
	private boolean valueNull = true;
	
	private byte serializationDetails;
	private int serializerId = -1;
	
	private Long referenceId;
	
	// resolved lazily from the data system catalog
	private DataType subType;
	private DataType dataType;
	
	public ImDbTransfer()
	{
		// no-op
	}
	
	// this constructor is meant for object owner, not an attribute
	public ImDbTransfer(String name, long objectId)
	{
		super();
		this.name = name;
		this.objectId = objectId;
	}
	
	/**
	 * This is the attribute form: ownerId links the attribute to its owning object, and the type
	 * ids are resolved later by getDataType and getSubType.
	 */
	public ImDbTransfer(String name, long ownerId, long objectId, int dataTypeId, Integer subTypeId)
	{
		super();
		this.name = name;
		this.ownerId = ownerId;
		this.objectId = objectId;
		this.dataTypeId = dataTypeId;
		this.subTypeId = subTypeId;		
	}
	
	/**
	 * Leaves ownerId and objectId at zero; objectId can be assigned later through setObjectId.
	 */
	public ImDbTransfer(String attributeName, int dataTypeId, Integer subTypeId)
	{
		this.name = attributeName;
		this.dataTypeId = dataTypeId;
		this.subTypeId = subTypeId;
	}

	public long getDbId()
	{
		// no database id is kept for this transfer object
		return -1;
	}

	public long getPrimaryId()
	{
		// no primary id is kept for this transfer object
		return -1;
	}

	public String getName()
	{
		return name;
	}
	
	public long getObjectId()
	{
		return objectId;
	}
	
	public void setObjectId(long id)
	{
		this.objectId = id;
	}	
	
	public long getOwnerId()
	{
		return ownerId;
	}

	public short getDetails()
	{
		return details;
	}

	public void setDetails(short details)
	{
		this.details = details;
	}

	public int getDataTypeId()
	{
		return dataTypeId;
	}

	public DataType getDataType(PmContext context)
	{
		// While the cache is null, every call looks the type up in the catalog, so the context
		// must carry a session with a data system catalog.
		if (dataType == null)
		{
			dataType = (DataType)context.getSession().getDataSystemCatalog().getType(dataTypeId);
		}
		return dataType;
	}
	
	public Integer getSubTypeId()
	{
		return subTypeId;
	}	
	
    public DataType getSubType(PmContext context)
    {
		// A null subTypeId skips the lookup entirely, so null is returned without touching the
		// context.
		if (subType == null && subTypeId != null)
		{
	        subType = (DataType)context.getSession().getDataSystemCatalog().getType(subTypeId);
		}
        return subType;
    }	
	
	public Short getTraits()
	{
		return traits;
	}
	
	public void setTraits(Short traits)
	{
		this.traits = traits;
	}

	public Long getLongValue()
	{
		return longValue;
	}

	public void setLongValue(Long longValue)
	{
		// Example: setStringValue("a") followed by setLongValue(null) leaves valueNull false and
		// stringValue still "a", because each setter only touches its own slot.
		if (longValue != null)
			this.valueNull = false;
		this.longValue = longValue;
	}

	public String getStringValue()
	{
		return stringValue;
	}
	
	public void setIndexedStringValue(String stringValue)
	{
		// does nothing
	}
	
	public String getIndexedStringValue()
	{
		// indexed string values are not kept
		return null;
	}
	
	public void setStringValue(String stringValue)
	{
		if (stringValue != null)
			this.valueNull = false;
		this.stringValue = stringValue;
	}

	public Date getDateValue()
	{
		return dateValue;
	}

	public void setDateValue(Date dateValue)
	{
		if (dateValue != null)
			this.valueNull = false;
		this.dateValue = dateValue;
	}

	public Double getDoubleValue()
	{
		return doubleValue;
	}
	
	public void setDoubleValue(Double doubleValue)
	{
		if (doubleValue != null)
			this.valueNull = false;
		this.doubleValue = doubleValue;
	}
	
	public Long getReferenceId()
	{
		return referenceId;
	}
	
	public void setReferenceId(Long referenceId)
	{
		// Unlike the value setters, this leaves valueNull unchanged, although setValueNull does
		// clear the reference id.
		this.referenceId = referenceId;
	}	
	
	public boolean isValueNull()
	{
		return valueNull;
	}
	
	public void setValueNull()
	{
		this.referenceId = null;
		this.doubleValue = null;
		this.stringValue = null;
		this.longValue = null;
		this.dateValue = null;
		this.valueNull = true;
		this.blobValue = null;
	}
	
	public void setIsValueNull(boolean value)
	{
		// Sets the flag without touching any value slot, so true here makes both binary getters
		// return null while the plain getters still return the stored values.
		this.valueNull = value;
	}
	
	public Object getBinaryValueAsObject(PmContext context) throws SQLException
	{
		// The blob is only read through PmDbLobUtil when valueNull is false.
		return valueNull ? null : PmDbLobUtil.getBlobAsObject(context, blobValue);
	}
	
	public byte[] getBinaryValue() throws SQLException
	{
		return valueNull ? null : PmDbLobUtil.getBlobAsBytes(blobValue);
	}	
	
	public Blob getBlobValue()
	{
		return blobValue;
	}

	public void setBlobValue(Blob blobValue)
	{
		if (blobValue != null)
			this.valueNull = false;
		this.blobValue = blobValue;
	}

	public int getSerializerId()
	{
		return serializerId;
	}
	
	public void setSerializerId(int serializerId)
	{
		this.serializerId = serializerId;
	}	
	
	public byte getSerializationDetails()
	{
		return serializationDetails;
	}
	
	public void setSerializationDetails(byte serializationDetails)
	{
		this.serializationDetails = serializationDetails;
	}

}
