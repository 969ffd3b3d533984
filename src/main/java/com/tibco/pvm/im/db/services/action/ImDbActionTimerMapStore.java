/*
 * Maps action ids to timer specs stored in PE_ACTION_TIMER. Repeating and deadline specs share one
 * row layout told apart by the TYPE column. A repeating timer fills all six columns, while a
 * deadline keeps its due date in START_DATE with a null END_DATE and zero count and interval.
 * setQueryParams binds parameters for the statement chosen by dbOp, and addToMap turns each
 * selected row back into a spec.
 */
package com.tibco.pvm.im.db.services.action;

import com.tibco.pvm.im.db.util.ImDbManager;
import com.tibco.pvm.im.db.util.map.ImDbAbstractSKMapStore;
import com.tibco.pvm.services.action.timed.PmTimerSpec;
import com.tibco.pvm.services.action.timed.PmTimerSpecs;
import com.tibco.pvm.services.action.timed.specs.PmDeadlineTimerSpec;
import com.tibco.pvm.services.action.timed.specs.PmRepeatingTimerSpec;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Map;

public class ImDbActionTimerMapStore extends ImDbAbstractSKMapStore<String, PmTimerSpec> {

  /**
   * Stored in the TYPE column; addToMap reads any value other than 1 as a deadline.
   */
  public static final short TYPE_REPEAT = 1;
  public static final short TYPE_DEADLINE = 2;

  protected ImDbActionTimerMapStore(ImDbManager dbManager) {
    super(dbManager, "PE_ACTION_TIMER");
    initQueries();
  }

  @Override
  public void setQueryParams(PreparedStatement query, int dbOp, String actionId, PmTimerSpec timerSpec)
          throws SQLException {
    // dbOp 1 binds the six insert placeholders of queries[1] in column order. A dbOp other than 1,
    // 2 or 3 binds nothing, as the select needs no parameters.
    if(dbOp == 1) {
      query.setString(1, actionId);
      if (timerSpec.getType() == PmTimerSpec.Type.REPEATING) {
        PmRepeatingTimerSpec rtSpec = (PmRepeatingTimerSpec) timerSpec;
        query.setShort(2, TYPE_REPEAT);
        query.setTimestamp(3, new Timestamp(rtSpec.getStartDate().getTime()));
        query.setTimestamp(4, new Timestamp(rtSpec.getEndDate().getTime()));
        query.setInt(5, rtSpec.getRepeatCount());
        query.setLong(6, rtSpec.getRepeatInterval());
      } else {
        PmDeadlineTimerSpec dtSpec = (PmDeadlineTimerSpec) timerSpec;
        query.setShort(2, TYPE_DEADLINE);
        query.setTimestamp(3, new Timestamp(dtSpec.getDueDate().getTime()));
        query.setTimestamp(4, null);
        query.setInt(5, 0);
        query.setLong(6, 0L);
      }
    } else if(dbOp == 2) {
      query.setString(1, actionId);
    } else if(dbOp == 3) {
      if (timerSpec.getType() == PmTimerSpec.Type.REPEATING) {
        PmRepeatingTimerSpec rtSpec = (PmRepeatingTimerSpec) timerSpec;
        query.setShort(1, TYPE_REPEAT);
        query.setTimestamp(2, new Timestamp(rtSpec.getStartDate().getTime()));
        query.setTimestamp(3, new Timestamp(rtSpec.getEndDate().getTime()));
        query.setInt(4, rtSpec.getRepeatCount());
        query.setLong(5, rtSpec.getRepeatInterval());
      } else {
        PmDeadlineTimerSpec dtSpec = (PmDeadlineTimerSpec) timerSpec;
        query.setShort(1, TYPE_DEADLINE);
        query.setTimestamp(2, new Timestamp(dtSpec.getDueDate().getTime()));
        query.setTimestamp(3, null);
        query.setInt(4, 0);
        query.setLong(5, 0L);
      }
      query.setString(6, actionId);
    }
  }

  @Override
  public void addToMap(Map<String, PmTimerSpec> map, ResultSet rs) throws SQLException {
    String actionId = rs.getString(1);
    short type = rs.getShort(2);
    if (type == TYPE_REPEAT) {
      // Both timestamps are converted to java.sql.Date through their millisecond value.
      Date startTime = new Date(rs.getTimestamp(3).getTime());
      Date endTime = new Date(rs.getTimestamp(4).getTime());
      int repeatCount = rs.getInt(5);
      long repeatInterval = rs.getLong(6);
      // A later row with the same action id replaces the earlier map entry.
      map.put(actionId, PmTimerSpecs.newRepeatingTimerSpec(startTime, endTime, repeatCount, repeatInterval));
    } else {
      // Only START_DATE is read for a deadline; the remaining columns are ignored.
      Date dueDate = new Date(rs.getTimestamp(3).getTime());
      map.put(actionId, PmTimerSpecs.newDeadlineTimerSpec(dueDate));
    }
  }

  private void initQueries() {
    String select = "select ACTION_ID, TYPE, START_DATE, END_DATE, REPEAT_COUNT, REPEAT_INTERVAL from PE_ACTION_TIMER";
    String insert = "insert into PE_ACTION_TIMER (ACTION_ID, TYPE, START_DATE, END_DATE, REPEAT_COUNT, REPEAT_INTERVAL) " +
            "values (?,?,?,?,?,?)";
    String delete = "delete from PE_ACTION_TIMER where ACTION_ID = ?";
    String update = "update PE_ACTION_TIMER set TYPE = ?, START_DATE = ?, END_DATE = ?, REPEAT_COUNT = ?, REPEAT_INTERVAL = ?" +
            " where ACTION_ID = ?";

    // Index 0 is the select, and indexes 1 to 3 line up with the dbOp values handled in
    // setQueryParams.
    String[] queries = new String[4];
    queries[0] = select;
    queries[1] = insert;
    queries[2] = delete;
    queries[3] = update;
    setQueries(queries);
  }
}
