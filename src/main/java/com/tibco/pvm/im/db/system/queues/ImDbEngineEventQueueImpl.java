/*
 * Stores engine events as rows of the PE_EQ_ENGINE table and uses the STATUS column as the item
 * lifecycle. submit inserts a row. bulkPeekAndLock selects an engine's STATUS 0 rows with a row
 * lock and marks them STATUS 1. updateStatus can set any status, and disposeItem sets STATUS 2.
 * cleanup deletes STATUS 2 rows in limited batches. The SQL for each operation is built once in
 * the constructor for the runner's database type and stored in queries, indexed by the QUERY_
 * constants.
 */
package com.tibco.pvm.im.db.system.queues;

import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.im.db.api.resource.ImEventQueueDO;
import com.tibco.pvm.im.util.id.ImIdGenLong;
import com.tibco.pvm.infra.services.settings.IpmMaintenanceSettings;
import com.tibco.pvm.infra.system.settings.IpmSettingsManager;
import com.tibco.pvm.infra.system.util.IpmInitializeAware;
import com.tibco.pvm.infra.util.block.IpmDbBlockRunnerManager;
import com.tibco.pvm.infra.util.db.block.IpmDbBlock;
import com.tibco.pvm.infra.util.db.block.IpmDbBlockRunner;
import com.tibco.pvm.infra.util.db.block.IpmDbBlockUtil;
import com.tibco.pvm.util.PmDbType;
import com.tibco.pvm.util.db.PmDbLobUtil;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class  ImDbEngineEventQueueImpl implements ImDbEngineEventQueue
                                                          , IpmInitializeAware {
   private static final int DEFAULT_BATCH_SIZE = 25;
   /**
    * Row limit written into every peek query. Field initializers run before the constructor body,
    * so this value (25) is already set when getQueries formats the SQL.
    */
   private int batchSize = DEFAULT_BATCH_SIZE;

   /**
    * Indexes into the six-slot queries array that getQueries fills.
    */
   private static final int QUERY_PEEK = 0;
   private static final int QUERY_SUBMIT = 1;
   private static final int QUERY_LOCK = 2;
   private static final int QUERY_DISPOSE = 3;
   private static final int QUERY_RELEASE = 4;
   private static final int QUERY_CLEANUP = 5;

   private final IpmDbBlockRunner runner;
   private final ImIdGenLong idGen;
   private String[] queries;
   private final int cleanupBatchSize;
   private final int cleanupBatchCount;

   public ImDbEngineEventQueueImpl(IpmMaintenanceSettings settings, ImIdGenLong idGen,
         IpmDbBlockRunnerManager runnerManager) {
      this.idGen = idGen;
      this.runner = runnerManager.getAtomicRunner();
      this.cleanupBatchSize = settings.getIntValue("pvm.maintenance.engineEQCleanup.batchSize");
      this.cleanupBatchCount = settings.getIntValue("pvm.maintenance.groupRQCleanup.batchCount");
      // Must stay after the two cleanup settings are read, because getQueries formats
      // cleanupBatchSize into the delete SQL. An unsupported database type throws
      // IllegalStateException here, so construction fails.
      this.queries = getQueries(runner.getDbType());
   }

   @Override   
   public Priority getInitializationPriority() {
      return Priority.NORMAL;
   }

   @Override   
   public void initialize(PmContext context, IpmSettingsManager settingsManager) {
      Logger logger = context.getSysContext().getLogger();
      // Only logs the effective sizes at trace level; the queries were already built in the
      // constructor.
      logger.trace(String.format("PVM: EngineEventQueue - [BatchSize: %s, CleanupBatchSize: %s, CleanupBatchCount: %s]", batchSize, cleanupBatchSize, cleanupBatchCount));
   }

   @Override   
   public List<ImEventQueueDO> bulkPeekAndLock(Connection conn, PmContext context, int ownerId, int count) throws SQLException {
      PreparedStatement queryPeek = null;
      PreparedStatement queryLock = null;
      ResultSet rs = null;
      // count only sizes the list. The number of rows returned is capped by batchSize, which
      // getQueries fixed in the peek SQL.
      List<ImEventQueueDO> items = new ArrayList<>(count);
      try {
         queryPeek = conn.prepareStatement(queries[QUERY_PEEK]);
         queryPeek.setInt(1, ownerId);
         rs = queryPeek.executeQuery();
         // When no rows match, the lock statement is never prepared and an empty list is returned.
         if (rs.next()) {
            queryLock = conn.prepareStatement(queries[QUERY_LOCK]);
            do {
               long id = rs.getLong(1);
               long resourceId = rs.getLong(2);
               int engineId = rs.getInt(3);
               short priority = rs.getShort(4);
               long objectId = rs.getLong(5);
               short objectSpace = rs.getShort(6);
               int messageCode = rs.getInt(7);
               String message = rs.getString(8);
               short eventCode = rs.getShort(9);
               // The blob is turned back into an object and cast, so a stored object that is not
               // Serializable fails here with ClassCastException.
               Serializable eventData = (Serializable) PmDbLobUtil.getBlobAsObject(context, rs.getBlob(10));
               // The constructor takes eventCode before messageCode, which is the reverse of the
               // column order in the result set.
               ImEventQueueDO rqItem = new ImEventQueueDO(id, resourceId, engineId, priority, objectId, objectSpace, eventCode, messageCode, message, eventData);
               items.add(rqItem);

               // Mark as assigned
               queryLock.setInt(1, ownerId);
               // Sets STATUS 1 and the owner id on each read row, so later peeks, which only
               // select STATUS 0, skip it even after the row locks are released.
               queryLock.setLong(2, id);              // itemId
               queryLock.addBatch();
            } while (rs.next());
            // All lock updates go out as one batch. They run on the caller's connection and are
            // not committed here.
            queryLock.executeBatch();
            queryLock.close();
         }

      }
      finally {
         if (rs != null) {
            try { rs.close(); } catch (Exception e) {}
         }
         if (queryPeek != null) {
            try {queryPeek.close();} catch (Exception e) {}
         }
         if (queryLock != null) {
            try {queryLock.close();} catch (Exception e) {}
         }
      }

      return items;
   }

   @Override         
   public void disposeItem(final long itemId) throws SQLException {
      // Unlike updateStatus, this runs on a connection and context supplied by the atomic runner,
      // not by the caller.
      IpmDbBlock runnable = new IpmDbBlock<Void>() {
         @Override
         public Void run(Connection conn, PmContext context) throws SQLException {
            PreparedStatement queryDispose = null;
            try {
               queryDispose = conn.prepareStatement(queries[QUERY_DISPOSE]);
               queryDispose.setLong(1, itemId); // itemId
               // Only sets STATUS 2. The row stays in the table until cleanup deletes it.
               queryDispose.executeUpdate();
            }
            finally {
               if (queryDispose != null) {
                  try {queryDispose.close();} catch (Exception e) {}
               }
            }
            return null;
         }

      };

      runner.run(runnable);
   }

   @Override
   public void submit(final long resourceId, final int engineId, final long targetId, final short targetSpaceId
                     , final int eventCode, final String className, final int methodCode, final Object args) {
      IpmDbBlock runnable = new IpmDbBlock<Void>() {
         @Override
         public Void run(Connection conn, PmContext context) throws SQLException {
            PreparedStatement querySubmit = null;
            try {
               querySubmit = conn.prepareStatement(queries[QUERY_SUBMIT]);
               // The id is taken inside the block, so each time the block runs it inserts a row
               // with a fresh id.
               long id = idGen.nextId(); // itemId
               // Placeholders follow the INSERT column list. resourceId becomes TGT_OBJECT_ID,
               // targetId becomes SRC_OBJECT_ID, eventCode becomes MESSAGE_CODE, className becomes
               // MESSAGE and methodCode becomes EVENT_CODE, matching how bulkPeekAndLock reads
               // them back.
               querySubmit.setLong(1, id);
               querySubmit.setShort(2, PmObjectSpace.RESOURCE.toCode());
               querySubmit.setLong(3, resourceId);
               querySubmit.setInt(4, engineId);
               // Every submitted item gets the same priority, so peeks then order these items by
               // ID.
               querySubmit.setShort(5, (short) 100); // priority
               querySubmit.setShort(6, ImDbRequestStatus.READY.toCode()); // status
               querySubmit.setLong(7, targetId);
               querySubmit.setShort(8, targetSpaceId);
               querySubmit.setInt(9, eventCode);
               querySubmit.setString(10, className);
               querySubmit.setInt(11, methodCode);
               // args is serialized into a blob, and the database type is passed so the blob is
               // bound the way that database needs.
               PmDbLobUtil.setBlob(querySubmit, 12, PmDbLobUtil.createBlob(context, args), runner.getDbType());
               querySubmit.executeUpdate();
            }
            finally {
               if (querySubmit != null) {
                  try {querySubmit.close();} catch (Exception e) {}
               }
            }
            return null;
         }

      };

      runner.run(runnable);
   }

   @Override
   public void updateStatus(Connection conn, long id, short status) throws SQLException {
      PreparedStatement queryRelease = null;
      try {
         // Shares the caller's connection and transaction, so an engine can change a locked item's
         // status inside the same transaction that claimed it.
         queryRelease = conn.prepareStatement(queries[QUERY_RELEASE]);
         queryRelease.setShort(1, status); // status
         queryRelease.setLong(2, id); 
         queryRelease.executeUpdate();
      }
      finally {
         if (queryRelease != null) {
            try {queryRelease.close();} catch (Exception e) {}
         }
      }
      
   }

   @Override
   public int cleanup() {
      IpmDbBlock runnable = new IpmDbBlock<Integer>() {
         @Override
         public Integer run(Connection conn, PmContext context) throws SQLException {
            PreparedStatement queryCleanup = null;
            try {
               queryCleanup = conn.prepareStatement(queries[QUERY_CLEANUP]);
               // Returns the number of rows this single delete removed. That count is the value
               // the block hands back to bulkDelete.
               return queryCleanup.executeUpdate();
            }
            finally {
               if (queryCleanup != null) {
                  try {queryCleanup.close();} catch (Exception e) {}
               }
            }
         }

      };
      // IpmDbBlockUtil.bulkDelete receives the block together with cleanupBatchCount and
      // cleanupBatchSize, and its int result is what cleanup returns.
      return IpmDbBlockUtil.bulkDelete(runner, runnable, cleanupBatchCount, cleanupBatchSize);
   }

   protected String[] getQueries(PmDbType dbType) {
      String[] queries = new String[6];
      // These four statements are the same on every database. Only the peek and cleanup SQL need
      // database-specific row limits and locking.
      queries[QUERY_LOCK] = "update PE_EQ_ENGINE set STATUS = 1, ENGINE_ID = ? where ID = ?";
      queries[QUERY_DISPOSE] = "update PE_EQ_ENGINE set STATUS = 2 where ID = ?";
      queries[QUERY_RELEASE] = "update PE_EQ_ENGINE set STATUS = ? where ID = ?";
      queries[QUERY_SUBMIT] = "INSERT into PE_EQ_ENGINE (ID,TGT_OBJECT_SPACE, TGT_OBJECT_ID, ENGINE_ID, PRIORITY, STATUS, SRC_OBJECT_ID, SRC_OBJECT_SPACE, MESSAGE_CODE,  MESSAGE, EVENT_CODE, EVENT_DATA) values (?,?,?,?,?,?,?,?,?,?,?,?)";
      switch (dbType) {
         case MYSQL:
         case MARIADB:
            // ORDER BY PRIORITY desc then ID returns higher priorities first and older ids first
            // within a priority. With the default size the SQL ends "limit 25 for update".
            queries[QUERY_PEEK] = String.format("select ID, TGT_OBJECT_ID, ENGINE_ID, PRIORITY, SRC_OBJECT_ID, SRC_OBJECT_SPACE, MESSAGE_CODE, MESSAGE, EVENT_CODE, EVENT_DATA FROM PE_EQ_ENGINE where ENGINE_ID = ? and STATUS = 0 order by PRIORITY desc, ID limit %d for update", batchSize);
            queries[QUERY_CLEANUP] = String.format("delete from PE_EQ_ENGINE where STATUS = 2 limit %d", cleanupBatchSize);
            break;

         case SQLSERVER:
            // UPDLOCK locks the selected rows for the transaction, and READPAST skips rows already
            // locked by another transaction, so concurrent peeks do not block on each other.
            queries[QUERY_PEEK] = String.format("select TOP %d ID, TGT_OBJECT_ID, ENGINE_ID, PRIORITY, SRC_OBJECT_ID, SRC_OBJECT_SPACE, MESSAGE_CODE, MESSAGE, EVENT_CODE, EVENT_DATA FROM PE_EQ_ENGINE with (UPDLOCK, READPAST) where ENGINE_ID = ? and STATUS = 0  order by PRIORITY desc, ID", batchSize);
            queries[QUERY_CLEANUP] = String.format("delete TOP(%d) PE_EQ_ENGINE where STATUS = 2", cleanupBatchSize);
            break;

         case ORACLE:
            // ROWNUM is assigned before ORDER BY, so the ordering is done in the inner subquery
            // and the row limit in the outer one. The lock is applied by the outermost select.
            queries[QUERY_PEEK] = String.format("select ID, TGT_OBJECT_ID, ENGINE_ID, PRIORITY, SRC_OBJECT_ID, SRC_OBJECT_SPACE, MESSAGE_CODE, MESSAGE, EVENT_CODE, EVENT_DATA FROM PE_EQ_ENGINE where ID in ( select ID FROM ( select ID FROM PE_EQ_ENGINE where ENGINE_ID = ? and STATUS = 0  order by PRIORITY desc, ID )  where ROWNUM <= %d) for update of STATUS", batchSize);
            queries[QUERY_CLEANUP] = String.format("delete PE_EQ_ENGINE where STATUS = 2 and rownum <= %d", cleanupBatchSize);
            break;

         case HSQLDB:
            queries[QUERY_PEEK] = String.format("select ID, TGT_OBJECT_ID, ENGINE_ID, PRIORITY, SRC_OBJECT_ID, SRC_OBJECT_SPACE, MESSAGE_CODE, MESSAGE, EVENT_CODE, EVENT_DATA FROM PE_EQ_ENGINE where ENGINE_ID = ? and STATUS = 0  order by PRIORITY desc, ID limit %d for update", batchSize);
            // This is the only cleanup query with no row limit; it removes every STATUS 2 row in
            // one statement.
            queries[QUERY_CLEANUP] = "delete from PE_EQ_ENGINE where STATUS = 2";
            break;
         case POSTGRESQL:
            queries[QUERY_PEEK] = String.format("select ID, TGT_OBJECT_ID, ENGINE_ID, PRIORITY, SRC_OBJECT_ID, SRC_OBJECT_SPACE, MESSAGE_CODE, MESSAGE, EVENT_CODE, EVENT_DATA FROM PE_EQ_ENGINE where ENGINE_ID = ? and STATUS = 0 order by PRIORITY desc, ID limit %d for update", batchSize);
            // The delete is restricted through an ID subquery, so the row limit is applied in a
            // select rather than on the delete itself.
            queries[QUERY_CLEANUP] = String.format("delete from PE_EQ_ENGINE where ID in (select ID from PE_EQ_ENGINE where STATUS = 2 limit %d)", cleanupBatchSize);
            break;
         case DB2:
            queries[QUERY_PEEK] = String.format("select ID, TGT_OBJECT_ID, ENGINE_ID, PRIORITY, SRC_OBJECT_ID, SRC_OBJECT_SPACE, MESSAGE_CODE, MESSAGE, EVENT_CODE, EVENT_DATA FROM PE_EQ_ENGINE where ENGINE_ID = ? and STATUS = 0  order by PRIORITY desc, ID fetch first %d rows only for update", batchSize);
            // Deletes from a fullselect limited by "fetch first n rows only".
            queries[QUERY_CLEANUP] = String.format("delete from (select * FROM PE_EQ_ENGINE where STATUS = 2 fetch first %d rows only)", cleanupBatchSize);
            break;

         default:
            // Any database type not listed, including one added to PmDbType later, stops
            // construction here.
            throw new IllegalStateException("Unsupported DbType: " + dbType);
      }
      return queries;
   }

}
