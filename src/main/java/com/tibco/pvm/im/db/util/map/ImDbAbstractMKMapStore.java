/*
 * Loads and writes a two-level map (primary key to secondary key to value) against one database
 * table, and keeps that table's version number. Each public operation wraps its work in an
 * anonymous IpmDbBlock handed to the manager's block runner, whose run delegates to execute and
 * returns the version as a Long. Subclasses supply the SQL through setQueries, which must happen
 * before any operation, since getQuery indexes that array directly by the numeric op code.
 * updateStore runs inserts, updates and deletes in that order and bumps the version once if
 * anything changed.
 */
package com.tibco.pvm.im.db.util.map;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.im.db.util.ImDbManager;
import com.tibco.pvm.im.db.util.ImDbMultiKeyMapper;
import com.tibco.pvm.im.db.util.ImDbStoreUtil;
import com.tibco.pvm.im.shared.util.map.ImMKMapStore;
import com.tibco.pvm.im.shared.util.map.ImMultiKeyMap;
import com.tibco.pvm.infra.util.db.block.IpmDbBlock;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class ImDbAbstractMKMapStore<KP, KS, V> implements ImDbMultiKeyMapper<KP, KS, V>, ImMKMapStore<KP, KS, V> {
  private final ImDbManager dbManager;
  private final String tableName;
  /**
   * Null until a subclass calls setQueries, so getQuery cannot be used before then.
   */
  private String[] queries;

  protected ImDbAbstractMKMapStore(ImDbManager dbManager, String tableName) {
    this.dbManager = dbManager;
    this.tableName = tableName;
  }

  @Override
  public String getQuery(int dbOp) {
    return queries[dbOp];
  }

  protected void setQueries(String[] queries) {
    this.queries = queries;
  }

  @Override
  public long populateMap(final Map<KP, Map<KS, V>> map) {
    IpmDbBlock runnable = new IpmDbBlock() {
      public Long execute(Connection conn, PmContext context) throws SQLException {
        // The version is read before the rows are loaded, and that value is returned as the
        // version the caller's map was filled at.
        long version = dbManager.getTableVersion(conn, tableName, true);
        ImDbStoreUtil.populateMultiKeyMap(conn, ImDbAbstractMKMapStore.this, map);
        return version;
      }

      @Override
      public Object run(Connection connection, PmContext context) throws SQLException {
        return execute(connection, context);
      }
    };
    // The runner's Object result is cast back to the Long that execute produced.
    return (Long) dbManager.getBlockRunner().run(runnable);

  }

  @Override
  public long updateStore(final Map<KP, Map<KS, V>> map, final List<ImMultiKeyMap.Key<KP, KS>> insertList, final List<ImMultiKeyMap.Key<KP, KS>> updateList, final List<ImMultiKeyMap.Key<KP, KS>> deleteList) {
    IpmDbBlock runnable = new IpmDbBlock() {
      public Long execute(Connection conn, PmContext context) throws SQLException {
        // Op codes used here are 1 for insert, 4 for update, 2 for a single-entry delete and 3 for
        // a whole-primary-key delete.
        long version = dbManager.getTableVersion(conn, tableName, true);
        boolean updated = false;

        if (insertList.isEmpty() == false) {
          ImDbStoreUtil.batchExec(conn, 1, ImDbAbstractMKMapStore.this, map, insertList);
          updated = true;
        }
        if (updateList.isEmpty() == false) {
          ImDbStoreUtil.batchExec(conn, 4, ImDbAbstractMKMapStore.this, map, updateList);
          updated = true;
        }
        if (deleteList.isEmpty() == false) {
          // split into two lists - one for single key removal, one for removal of a whole primary key
          List<ImMultiKeyMap.Key<KP, KS>> singleDelete = new ArrayList<>();
          List<ImMultiKeyMap.Key<KP, KS>> multiDelete = new ArrayList<>();

          for (ImMultiKeyMap.Key<KP, KS> key : deleteList) {
            // A key with no secondary part stands for every entry under its primary key, so it
            // goes to the whole-key batch.
            if (key.secondary == null) {
              multiDelete.add(key);
            } else {
              singleDelete.add(key);
            }
          }

          if (singleDelete.isEmpty() == false) {
            ImDbStoreUtil.batchExec(conn, 2, ImDbAbstractMKMapStore.this, map, singleDelete);
          }
          if (multiDelete.isEmpty() == false) {
            ImDbStoreUtil.batchExec(conn, 3, ImDbAbstractMKMapStore.this, map, multiDelete);
          }
          updated = true;
        }
        // There is one increment per call however many batches ran: version 7 with both inserts
        // and deletes becomes 8. With all three lists empty, 7 is returned and no version is
        // written.
        if (updated) {
          version++;
          dbManager.updateTableVersion(conn, tableName, version);
        }
        return version;
      }

      @Override
      public Object run(Connection connection, PmContext context) throws SQLException {
        return execute(connection, context);
      }
    };
    return (Long) dbManager.getBlockRunner().run(runnable);
  }
}
