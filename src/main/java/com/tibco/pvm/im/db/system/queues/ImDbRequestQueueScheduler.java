package com.tibco.pvm.im.db.system.queues;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * Global request scheduler for individual DB request queues
 */
public class ImDbRequestQueueScheduler
{
    private final ImDbEngineRequestQueue engineRequestQueue;
    private final ImDbGroupRequestQueue groupRequestQueue;

    /**
     * Parameter order is group queue first, then engine queue.
     */
    public ImDbRequestQueueScheduler(ImDbGroupRequestQueue groupRQ, ImDbEngineRequestQueue engineRQ)
    {
        this.groupRequestQueue = groupRQ;
        this.engineRequestQueue = engineRQ;
    }

    /**
     * The new item has id -1. The id is only assigned when a queue inserts it.
     */
    public ImDbRequestItem newRequestItem(short requestType, long moduleId,
                                          long datum1, long datum2, long datum3,
                                          short priority)
    {
        return new ImDbRequestItem(requestType, moduleId, datum1, datum2, datum3, priority);
    }

    /**
     * Queue requests in the main group request queue
     */
    public void queueGroupRequests(Connection connection, List<ImDbRequestItem> requestItems) throws SQLException
    {
        // Runs on the caller's connection, so the inserts go with the caller's other statements on
        // it.
        groupRequestQueue.submit(connection, requestItems);
    }

    /**
     * Queue request to the engine request queue
     */
    public void queueEngineRequest(
            int engineId, short requestType,
            long ownerEngineId, long datum1, long datum2, long datum3,
            short priority)
    {
        engineRequestQueue.submit(
                engineId, requestType, ownerEngineId, datum1, datum2, datum3, priority);
    }

    /**
     * Queue requests in the engine request queue
     */
    public void queueEngineRequest(Connection connection, int engineId, ImDbRequestItem requestItem) throws SQLException
    {
        // Submitted with READY status on the caller's connection.
        engineRequestQueue.submit(connection, engineId, requestItem, ImDbRequestStatus.READY.toCode());
    }

    /**
     * Queue requests in the engine request queue in standby status
     */
    public void queueStandbyEngineRequest(Connection connection, int engineId, ImDbRequestItem requestItem) throws SQLException
    {
        // Differs from the previous method only in the status passed: STANDBY instead of READY.
        engineRequestQueue.submit(connection, engineId, requestItem, ImDbRequestStatus.STANDBY.toCode());
    }

    /**
     * Release any stand-by requests in the engine request queue
     */
    public void releaseEngineRequests(Connection connection, int engineId, long ownerModuleId) throws SQLException
    {
        // Uses the caller's connection. The overload below is given no connection.
        engineRequestQueue.release(connection, engineId, ownerModuleId);
    }

    /**
     * Release any stand-by requests in the engine request queue
     */
    public void releaseEngineRequests(int engineId, long ownerModuleId)
    {
        engineRequestQueue.release(engineId, ownerModuleId);
    }
}
