/*
 * Holds one immutable queue request made of its type, owning module and three numeric data values.
 * One constructor is used for rows read from the queue and the other for new items to submit.
 */
package com.tibco.pvm.im.db.system.queues;

/**
 * An individual request item
 */
public class ImDbRequestItem
{
    private final long id;
    private final short priority;
    private final short requestType;
    private final long ownerModuleId;
    private final long datum1;
    private final long datum2;
    private final long datum3;

    public ImDbRequestItem(long id, short requestType,
                           long moduleId, long datum1, long datum2, long datum3)

    {
        this.id = id;
        this.requestType = requestType;
        this.ownerModuleId = moduleId;
        this.datum1 = datum1;
        this.datum2 = datum2;
        this.datum3 = datum3;
        // Rows read by the peek carry no priority, so the value is -1.
        this.priority = -1;
    }

    public ImDbRequestItem(short requestType,
                           long moduleId, long datum1, long datum2, long datum3, short priority)
    {
        // Items built for submission have no id yet. The queue assigns its own id at insert time
        // and never reads this value.
        this.id = -1;
        this.requestType = requestType;
        this.ownerModuleId = moduleId;
        this.datum1 = datum1;
        this.datum2 = datum2;
        this.datum3 = datum3;
        this.priority = priority;
    }

    public long getId()
    {
        return id;
    }

    public short getPriority()
    {
        return priority;
    }

    public short getRequestType()
    {
        return requestType;
    }

    public long getOwnerModuleId()
    {
        return ownerModuleId;
    }

    public long getDatum1()
    {
        return datum1;
    }

    public long getDatum2()
    {
        return datum2;
    }

    public long getDatum3()
    {
        return datum3;
    }
}
