/*
 * Indexes values in the DATE column, which enables gregorian conversion in toDbValue.
 */
package com.tibco.pvm.infra.dataexch.xml.genxdm.serializers.persist;

public class IpmDsxDateSerializer<N, A> extends IpmDsxDataSerializer<N, A> {

    public IpmDsxDateSerializer() {
        super(DbField.DATE);
    }

}
