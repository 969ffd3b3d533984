/*
 * Names the typed database field a value is queried through, and whether query values must be
 * encoded for it.
 */
package com.tibco.pvm.api.data.serializer.persist;

public interface PmDbQueryable {
    public enum DbField {DATE, DOUBLE, LONG, STRING}
    public DbField getQueryField();
    public boolean isQueryFieldEncoded();
    public Object encodeQueryFieldValue(Object obj);
    public Object decodeQueryFieldValue(Object obj);
}
