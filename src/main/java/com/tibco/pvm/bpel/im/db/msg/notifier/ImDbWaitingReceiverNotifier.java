/*
 * Handles a queued database request by looking up a task in memory, using the request's first two
 * data values as the key. If the task is found, a model event carrying the third value is
 * scheduled on it. The connection argument is never used.
 */
package com.tibco.pvm.bpel.im.db.msg.notifier;

import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.event.PmModelEventFactory;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.im.db.system.queues.ImDbRequestHandler;
import com.tibco.pvm.im.db.system.queues.ImDbRequestItem;

import java.sql.Connection;
import java.sql.SQLException;

public class ImDbWaitingReceiverNotifier implements ImDbRequestHandler {
  public void handleRequest(PmContext context,
                            Connection conn,
                            ImDbRequestItem reqItem) throws SQLException {
    // Locate the task in memory and notify it;
    // the event data is in datum3
    PmTask task = context.getObjectFinder().findTask(PmExecMode.IN_MEMORY,
                                     reqItem.getDatum1(),
                                     reqItem.getDatum2());
    // A null result means the task is not loaded in this engine's memory. The request then
    // finishes normally with no event and no error.
    if(task!=null) {
      task.scheduleModelEvent(context,
                              PmModelEventFactory.newEvent(20,
                                                           task,
                                                           reqItem.getDatum3()));
    }
  }
}
