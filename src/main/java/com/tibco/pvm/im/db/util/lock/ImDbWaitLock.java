/*
 * Keeps a queue of waiters in PE_WAIT_LOCK, each row naming an attribute, an engine and object
 * space, and the process and task that wait. The constructor uses the runner only to learn the
 * database type and build the SQL, and every method runs on a connection the caller passes in, so
 * commit and rollback stay with the caller. Rows are ordered by TIME_STAMP: next gives the oldest
 * waiter for an attribute and findWLkByEngine lists an engine's waiters oldest first. add and
 * delete enqueue and dequeue entries keyed by attribute, process and task.
 */
package com.tibco.pvm.im.db.util.lock;

import com.tibco.pvm.infra.util.block.IpmDbBlockRunnerManager;
import com.tibco.pvm.infra.util.db.block.IpmDbBlockRunner;
import com.tibco.pvm.util.PmDbType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ImDbWaitLock {
  /**
   * Positions of each statement in the queries array built by buildQueries.
   */
  private static final int INSERT_QUERY_INDEX = 0;
  private static final int DELETE_QUERY_INDEX = 1;
  private static final int SELECT_BY_ENGINE_QUERY_INDEX = 2;
  private static final int SELECT_NEXT_QUERY_INDEX = 3;
  private static final int UNUSED_QUERY_INDEX = 4;

  private final IpmDbBlockRunner runner;
  final String[] queries;

  public ImDbWaitLock(final IpmDbBlockRunnerManager runnerManager) {
    this.runner = runnerManager.getTxRunner(false);
    this.queries = buildQueries(runner.getDbType());
  }

  /**
   * Returns the oldest waiter for the attribute, or null when none waits; the select leaves out
   * ATTR_ID, so the argument fills that field and the remaining columns sit one index lower.
   */
  public ImDbWaitLockDO next(final Connection conn, final long attributeId) throws SQLException {
    PreparedStatement query = null;
    ResultSet rs = null;
    ImDbWaitLockDO waitListItem = null;
    try {
      query = conn.prepareStatement(queries[SELECT_NEXT_QUERY_INDEX]);
      query.setLong(1, attributeId);
      rs = query.executeQuery();
      if(rs.next()) {
        waitListItem = new ImDbWaitLockDO(
                        rs.getShort(1),
                        rs.getInt(2),
                        attributeId,
                        rs.getLong(3),
                        rs.getInt(4));
      }
    } finally {
      if (rs != null) {
        try {
          rs.close();
        } catch (final Exception ignore) {
        }
      }
      if (query != null) {
        try {
          query.close();
        } catch (final Exception ignore) {
        }
      }
    }
    return waitListItem;
  }

  public boolean add(final Connection conn, final short objectSpace, final int engineId,
          final long attributeId, final long processId, final int taskId) throws SQLException {
    PreparedStatement query = null;
    try {
      query = conn.prepareStatement(queries[INSERT_QUERY_INDEX]);
      query.setShort(1, objectSpace);
      query.setInt(2, engineId);
      query.setLong(3, attributeId);
      query.setLong(4, processId);
      query.setInt(5, taskId);
      // Returns true when the insert wrote at least one row.
      final int cnt = query.executeUpdate();
      return cnt > 0;
    } finally {
      if (query != null) {
        try {
          query.close();
        } catch (final Exception ignore) {
        }
      }
    }
  }

  /**
   * Removes every row matching the attribute, process and task, and returns true if any existed,
   * so deleting the same waiter twice gives false the second time.
   */
  public boolean delete(final Connection conn, final long attributeId, final long processId, final int taskId) throws SQLException {
    PreparedStatement query = null;
    try {
      query = conn.prepareStatement(queries[DELETE_QUERY_INDEX]);
      query.setLong(1, attributeId);
      query.setLong(2, processId);
      query.setInt(3, taskId);
      final int cnt = query.executeUpdate();
      return cnt > 0;
    } finally {
      if (query != null) {
        try {
          query.close();
        } catch (final Exception ignore) {
        }
      }
    }
  }

  /**
   * Returns all waiters recorded for the engine, oldest first, or an empty list when there are
   * none; the five columns map in order onto the constructor.
   */
  public List<ImDbWaitLockDO> findWLkByEngine(final Connection conn, final long engineId) throws SQLException {
    PreparedStatement query = null;
    ResultSet rs = null;
    final List<ImDbWaitLockDO> waitLocks = new ArrayList<>();
    try {
      query = conn.prepareStatement(queries[SELECT_BY_ENGINE_QUERY_INDEX]);
      query.setLong(1, engineId);
      rs = query.executeQuery();
      while(rs.next()) {
        waitLocks.add(new ImDbWaitLockDO(
                        rs.getShort(1),
                        rs.getInt(2),
                        rs.getLong(3),
                        rs.getLong(4),
                        rs.getInt(5)));
      }
      return waitLocks;
    } finally {
      if (rs != null) {
        try {
          rs.close();
        } catch (final Exception ignore) {
        }
      }
      if (query != null) {
        try {
          query.close();
        } catch (final Exception ignore) {
        }
      }
    }
  }

  /**
   * Only the next-waiter query differs by database, each form cutting the oldest-first result to a
   * single row.
   */
  private static String[] buildQueries(final PmDbType dbType) {
    final String[] queries = new String[4];
    queries[INSERT_QUERY_INDEX] = "insert into PE_WAIT_LOCK (OBJECT_SPACE, ENGINE_ID, ATTR_ID, PROCESS_ID, TASK_ID) values (?,?,?,?,?)";
    queries[DELETE_QUERY_INDEX] = "delete from PE_WAIT_LOCK where ATTR_ID = ? and PROCESS_ID = ? and TASK_ID = ?";
    queries[SELECT_BY_ENGINE_QUERY_INDEX] = "select OBJECT_SPACE, ENGINE_ID, ATTR_ID, PROCESS_ID, TASK_ID from PE_WAIT_LOCK where ENGINE_ID = ? order by TIME_STAMP";

    switch (dbType) {
      case MYSQL:
      case MARIADB:
        queries[SELECT_NEXT_QUERY_INDEX] = "select OBJECT_SPACE, ENGINE_ID, PROCESS_ID, TASK_ID from PE_WAIT_LOCK WHERE ATTR_ID = ? order by TIME_STAMP LIMIT 1";
        break;
      case SQLSERVER:
        queries[SELECT_NEXT_QUERY_INDEX] = "select TOP 1 OBJECT_SPACE, ENGINE_ID, PROCESS_ID, TASK_ID from PE_WAIT_LOCK WHERE ATTR_ID = ? order by TIME_STAMP";
        break;
      case ORACLE:
        // ROWNUM is assigned before ORDER BY within one query level, so the ordering sits in a
        // subquery and the outer filter keeps its first row.
        queries[SELECT_NEXT_QUERY_INDEX] = "SELECT OBJECT_SPACE, ENGINE_ID, PROCESS_ID, TASK_ID FROM (SELECT * FROM PE_WAIT_LOCK where ATTR_ID = ? ORDER BY TIME_STAMP) WHERE ROWNUM = 1";
        break;
      case HSQLDB:
        queries[SELECT_NEXT_QUERY_INDEX] = "select OBJECT_SPACE, ENGINE_ID, PROCESS_ID, TASK_ID from PE_WAIT_LOCK WHERE ATTR_ID = ? order by TIME_STAMP LIMIT 1";
        break;
      case POSTGRESQL:
        queries[SELECT_NEXT_QUERY_INDEX] = "select OBJECT_SPACE, ENGINE_ID, PROCESS_ID, TASK_ID from PE_WAIT_LOCK WHERE ATTR_ID = ? order by TIME_STAMP LIMIT 1";
        break;
      case DB2:
        queries[SELECT_NEXT_QUERY_INDEX] = "select OBJECT_SPACE, ENGINE_ID, PROCESS_ID, TASK_ID from PE_WAIT_LOCK where ATTR_ID = ? order by TIME_STAMP FETCH FIRST 1 ROW ONLY";
        break;
      default:
        // Unsupported databases fail in the constructor.
        throw new IllegalStateException(new StringBuilder().append("Unsupported DbType: ").append(dbType).toString());
    }

    return queries;
  }
}
