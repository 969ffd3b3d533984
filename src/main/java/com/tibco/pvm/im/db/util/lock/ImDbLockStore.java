/*
 * Implements named engine locks as rows of the PE_LOCKS table, where ENGINE_ID holds the id of the
 * owning engine or -1 when the lock is free. The constructor takes a runner from the manager and
 * builds two SQL strings for its database type. Each acquire or release call wraps those strings
 * in a block object that the runner executes against a connection. Acquiring reads the lock row
 * under a row lock and claims it only when it is free, and callers retry every 250 ms; releasing
 * writes -1 back. Lock rows must already exist, since neither path inserts them.
 */
package com.tibco.pvm.im.db.util.lock;

import com.tibco.pvm.api.engine.PmEngine;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.im.util.store.ImLockStore;
import com.tibco.pvm.infra.util.block.IpmDbBlockRunnerManager;
import com.tibco.pvm.infra.util.db.block.IpmDbBlock;
import com.tibco.pvm.infra.util.db.block.IpmDbBlockRunner;
import com.tibco.pvm.util.PmDbType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;

public class ImDbLockStore implements ImLockStore {
  /**
   * Pause between attempts; the timed variant also subtracts it from the remaining timeout.
   */
  private static final int RETRY_INTERVAL_MS = 250;
  private static final int MODE_NONE = 0;
  private static final int MODE_ONE  = 1;

  IpmDbBlockRunner     runner;
  private final String[] queries;

  public ImDbLockStore(final IpmDbBlockRunnerManager runnerManager) {
    this.runner  = runnerManager.getTxRunner(false);
    this.queries = buildQueries(this.runner.getDbType());
  }

  @Override
  public void acquireLock(final String lockName, final PmEngine engine) {
    // Loops until one AcquireLock block reports that it wrote this engine's id; the block throws
    // rather than returning false when the lock row does not exist.
    while(!this.runner.<Boolean>run(new AcquireLock(queries, lockName, engine))) { // NOPMD
      // keep waiting
      try {
        Thread.sleep(RETRY_INTERVAL_MS);
      } catch (InterruptedException e) {
        // Restores the interrupt flag before failing, so code further up can still see the
        // interruption.
        Thread.currentThread().interrupt();
        throw new IllegalStateException("Interrupted while waiting for lock " + lockName, e);
      }
    }
  }

  @Override
  public boolean acquireLock(final String lockName, final PmEngine engine, final long timeout) {
    boolean acquired = false;
    long waitTime = timeout;
    // With timeout 1000 the attempts run at waitTime 1000, 750, 500, 250 and 0, five in all; a
    // timeout of 0 still gives one attempt, and a negative timeout gives none and returns false.
    while (waitTime >= 0 && !acquired) {
      acquired = this.runner.run(new AcquireLock(queries, lockName, engine));
      try {
        waitTime -= RETRY_INTERVAL_MS;
        Thread.sleep(RETRY_INTERVAL_MS);
      } catch (InterruptedException e) {
        // On interruption the flag is restored and the result of the last attempt is returned
        // instead of throwing.
        Thread.currentThread().interrupt();
        return acquired;
      }
    }
    return acquired;
  }

  @Override
  public void releaseLock(final String lockName) {
    // Frees the lock whatever engine currently holds it, because the release block writes -1
    // without comparing owners.
    this.runner.run(new ReleaseLock(this.queries, lockName, ""));
  }

  /**
   * Index 0 is the update that sets the owner and index 1 the select that locks the row; only the
   * locking syntax differs by database.
   */
  private static String[] buildQueries(final PmDbType dbType) {
    final String[] queries = new String[2];

    queries[0] = "update PE_LOCKS set ENGINE_ID = ? where LOCK_NAME = ?";

    switch (dbType) {
      case DB2:
      case MYSQL:
      case POSTGRESQL:
      case HSQLDB:
      case MARIADB:
        queries[1] = "select ENGINE_ID from PE_LOCKS where LOCK_NAME = ? for update";
        break;
      case SQLSERVER:
        // SQL Server takes the update lock through the UPDLOCK table hint instead of a FOR UPDATE
        // clause.
        queries[1] = "select ENGINE_ID from PE_LOCKS with (UPDLOCK) where LOCK_NAME = ?";
        break;
      case ORACLE:
        queries[1] = "select ENGINE_ID from PE_LOCKS where LOCK_NAME = ? for update of ENGINE_ID";
        break;
      default:
        // An unsupported database fails here, at construction, before any lock call can run.
        throw new IllegalStateException(new StringBuilder().append("Unsupported DbType: ").append(dbType).toString());
    }

    return queries;
  }

  /**
   * Performs one acquisition attempt on the runner's connection and returns whether this engine
   * became the owner.
   */
  private static class AcquireLock implements IpmDbBlock<Boolean> {
    private final String[] queries;
    private final String   lockName;
    private final PmEngine engine;

    AcquireLock(final String[] queries, final String lockName, final PmEngine engine){
      this.queries = queries;
      this.lockName = lockName;
      this.engine = engine;
    }

    public Boolean tryAcquire(final Connection con, final PmContext context) throws SQLException {
      Logger LOG = context.getSysContext().getLogger();
      if(LOG.isTraceEnabled()) {
        LOG.trace(new StringBuilder().append("Acquire Lock name: ").append(this.lockName).append(" engine: ").append(this.engine.getName()).toString());
      }
      PreparedStatement queryPeek = null;
      PreparedStatement queryUpdate = null;
      ResultSet rs = null;
      try {
        // Selecting with a row lock first makes concurrent engines queue on the same row, so only
        // one of them can read -1 and write its id before the others see the change.
        queryPeek = con.prepareStatement(this.queries[MODE_ONE]);
        queryPeek.setString(1, this.lockName);
        rs = queryPeek.executeQuery();
        int engineId = MODE_ONE;
        if (rs.next()) {
          engineId = rs.getInt(1);
        } else
        {
          // A missing row is thrown as an error rather than reported as a busy lock.
          throw new RuntimeException(String.format("Lock[%s] not found", new Object[]{this.lockName}));
        }
        // -1 marks a lock that no engine holds
        if (engineId == -1) {
          queryUpdate = con.prepareStatement(this.queries[MODE_NONE]);
          queryUpdate.setInt(1, this.engine.getId());
          queryUpdate.setString(2, this.lockName);

          queryUpdate.executeUpdate();
          return Boolean.valueOf(true);
        }

        // Any other owner id counts as taken, this engine's own id included, so a repeated acquire
        // by the holder also gets false.
        return Boolean.valueOf(false);
      } finally {
        // Close failures are swallowed so they cannot replace the result or an SQLException
        // already in flight.
        if (rs != null) {
          try {
            rs.close();
          }
          catch (Exception ignore)
          {
          }
        }
        if (queryPeek != null) {
          try {
            queryPeek.close();
          }
          catch (Exception ignore)
          {
          }
        }

        if (queryUpdate != null)
          try {
            queryUpdate.close();
          }
          catch (Exception ignore)
          {
          } 
      }
    }

    @Override
    public Boolean run(Connection connection, PmContext context) throws SQLException {
      return tryAcquire(connection, context);
    }
  }
  /**
   * Releases a lock by writing -1 as the owner; the row is read first so an unknown lock name
   * raises an error.
   */
  private static class ReleaseLock implements IpmDbBlock<Void> {
    private final String[] queries;
    final String lockName;
    final String engineName;

    ReleaseLock(final String[] queries, final String lockName1, final String engineName1) {
      this.queries = queries;
      this.lockName = lockName1;
      this.engineName = engineName1;
    }

    public Void release(final Connection con, final PmContext context) throws SQLException {
      PreparedStatement queryPeek = null;
      PreparedStatement queryUpdate = null;
      ResultSet rs = null;
      try {
        queryPeek = con.prepareStatement(this.queries[MODE_ONE]);
        queryPeek.setString(1, this.lockName);
        rs = queryPeek.executeQuery();
        // The owner value is read but not compared; the select locks the row and proves it exists.
        if (rs.next())
          rs.getInt(1);
        else
        {
          throw new RuntimeException(String.format("Lock[%s] not found", new Object[]{this.lockName}));
        }

        queryUpdate = con.prepareStatement(this.queries[MODE_NONE]);
        queryUpdate.setInt(1, -1);
        queryUpdate.setString(2, this.lockName);
        queryUpdate.executeUpdate();

        return null;
      } finally {
        if (rs != null) {
          try {
            rs.close();
          }
          catch (Exception ignore)
          {
          }
        }
        if (queryPeek != null) {
          try {
            queryPeek.close();
          }
          catch (Exception ignore)
          {
          }
        }

        if (queryUpdate != null)
          try {
            queryUpdate.close();
          }
          catch (Exception ignore)
          {
          } 
      }
    }

    @Override
    public Void run(Connection connection, PmContext context) throws SQLException {
      return release(connection, context);
    }
  }
}
