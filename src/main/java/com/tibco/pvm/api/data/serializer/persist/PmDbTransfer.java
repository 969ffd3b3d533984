/*
 * An intermediate holder for database serialization, with one typed slot each for date, long,
 * double, string, indexed string and blob, plus a null flag and a reference id.
 */
package com.tibco.pvm.api.data.serializer.persist;

import com.tibco.pvm.api.data.serializer.PmTransfer;

import java.sql.Blob;
import java.util.Date;

/**
 * Holds intermediate values e.g. for DB serialization.
 *
 */
public interface PmDbTransfer extends PmTransfer {
    public void setDateValue(Date date);
    public Date getDateValue();
    public void setLongValue(Long l);
    public Long getLongValue();
    public void setDoubleValue(Double d);
    public Double getDoubleValue();
    public void setStringValue(String str);
    public String getStringValue();
    public void setIndexedStringValue(String str);
    public String getIndexedStringValue();
    public void setBlobValue(Blob blob);
    public Blob getBlobValue();
    /**
     * Null state has its own accessors, setValueNull and setIsValueNull, kept apart from the typed
     * value slots.
     */
    public boolean isValueNull();
    public void setValueNull();
    public void setIsValueNull(boolean isNull);
    public void setReferenceId(Long referenceId);
    public Long getReferenceId();
}
