/*
 * Loads and writes a flat key-to-value map against one table and keeps that table's version
 * number. populateMap and updateStore each wrap their work in an anonymous IpmDbBlock that the
 * manager's block runner runs with the manager's context; run delegates to execute, which returns
 * the version. setQueries must be called before use, as getQuery indexes its array by op code.
 */
package com.tibco.pvm.im.db.util.map;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.im.db.util.ImDbManager;
import com.tibco.pvm.im.db.util.ImDbMapper;
import com.tibco.pvm.im.db.util.ImDbStoreUtil;
import com.tibco.pvm.im.shared.util.map.ImSKMapStore;
import com.tibco.pvm.infra.util.db.block.IpmDbBlock;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public abstract class ImDbAbstractSKMapStore<K, V> implements ImDbMapper<K, V>, ImSKMapStore<K, V> {
  private final ImDbManager dbManager;
  private final String tableName;
  private String[] queries;

  protected ImDbAbstractSKMapStore(ImDbManager dbManager, String tableName) {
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
  public long populateMap(final Map<K, V> map) {
    IpmDbBlock runnable = new IpmDbBlock() {
      public Long execute(Connection conn, PmContext context) throws SQLException {
        // The version is read before the load, so the returned number matches the map contents
        // just filled.
        long version = dbManager.getTableVersion(conn, tableName, true);
        ImDbStoreUtil.populateMap(conn, ImDbAbstractSKMapStore.this, map);
        return version;
      }

      @Override
      public Object run(Connection connection, PmContext context) throws SQLException {
        return execute(connection, context);
      }
    };
    return (Long) dbManager.getBlockRunner().run(dbManager.getContext(), runnable);
  }

  @Override
  public long updateStore(final Map<K, V> map, final List<K> insertList, final List<K> updateList, final List<K> deleteList) {
    IpmDbBlock runnable = new IpmDbBlock() {
      public Long execute(Connection conn, PmContext context) throws SQLException {
        // Op codes used here are 1 for insert, 3 for update and 2 for delete. Unlike the two-level
        // store, deletes are not split by key shape.
        long version = dbManager.getTableVersion(conn, tableName, true);
        boolean updated = false;

        if (insertList.isEmpty() == false) {
          ImDbStoreUtil.batchExec(conn, 1, ImDbAbstractSKMapStore.this, map, insertList);
          updated = true;
        }
        if (updateList.isEmpty() == false) {
          ImDbStoreUtil.batchExec(conn, 3, ImDbAbstractSKMapStore.this, map, updateList);
          updated = true;
        }
        if (deleteList.isEmpty() == false) {
          ImDbStoreUtil.batchExec(conn, 2, ImDbAbstractSKMapStore.this, map, deleteList);
          updated = true;
        }
        // The version goes up by exactly one per call that touched any list, e.g. 12 becomes 13.
        // Otherwise the value read is returned unchanged and nothing is written.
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
    return (Long) dbManager.getBlockRunner().run(dbManager.getContext(), runnable);
  }
}
