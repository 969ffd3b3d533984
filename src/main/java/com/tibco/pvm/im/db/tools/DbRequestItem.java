/*
 * Immutable request record holding a request type, an owning module and three numeric data values.
 * One constructor takes an id and leaves priority at -1. The other takes a priority and leaves id
 * at -1. So -1 from either getter means the value was not supplied.
 */
package com.tibco.pvm.im.db.tools;

public class DbRequestItem {

    private final long id;
    private final short priority;
    private final short requestType;
    private final long ownerModuleId;
    /**
     * Carried as given; nothing here interprets the three datum values.
     */
    private final long datum1;
    private final long datum2;
    private final long datum3;
	
	public DbRequestItem(long id, short requestType, long ownerModuleId, long datum1, long datum2, long datum3) {
		this.id = id;
		this.requestType = requestType;
		this.ownerModuleId = ownerModuleId;
		this.datum1 = datum1;
		this.datum2 = datum2;
		this.datum3 = datum3;
		this.priority = -1;
	}

    public DbRequestItem(short requestType, long ownerModuleId, long datum1, long datum2, long datum3, short priority) {
        this.id = -1;
        this.requestType = requestType;
        this.ownerModuleId = ownerModuleId;
        this.datum1 = datum1;
        this.datum2 = datum2;
        this.datum3 = datum3;
        this.priority = priority;
    }

	public long getId() {
		return this.id;
	}

    public short getPriority() {
        return this.priority;
    }

	public short getRequestType() {
		return requestType;
	}

	public long getOwnerModuleId() {
		return ownerModuleId;
	}

	public long getDatum1() {
		return datum1;
	}

	public long getDatum2() {
		return datum2;
	}

	public long getDatum3() {
		return datum3;
	}
}
