/*
 * Keeps one JDBC transaction per thread in a ThreadLocal, used both by the instance transaction
 * calls and by static helpers that act on whatever transaction the calling thread has bound.
 * Starting a transaction only binds a Transaction; the first getConnection takes a connection from
 * the DataSource and turns auto-commit off. Commit or rollback restores auto-commit, closes the
 * connection and unbinds the thread, so a new transaction can then start. Objects joined to a
 * transaction are committed before the connection commits and rolled back after it rolls back.
 * suspendTx and resumeTx move a bound transaction off a thread and back onto the calling thread.
 */
package com.tibco.pvm.infra.util.db.tx;

import com.tibco.pvm.api.transaction.exceptions.PmTransactionException;
import com.tibco.pvm.infra.util.db.IpmDbUtil;
import com.tibco.pvm.infra.util.tx.IpmTxManager;
import com.tibco.pvm.util.PmDbType;
import com.tibco.pvm.util.db.PmDbUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;

import javax.sql.DataSource;

public class IpmDbTxManager implements IpmTxManager {

    /**
     * Set by Transaction.bind and cleared by release or suspendTx, so each thread sees only its
     * own transaction.
     */
    private static final ThreadLocal<Transaction> currentTransaction = new ThreadLocal<Transaction>();

    private static final int DEFAULT_RETRY_COUNT = 2;
    private static final int DEFAULT_RETRY_DELAY = 500;

    private final PmDbType dbType;
    private final DataSource dataSource;

    /**
     * Passed with the delay to IpmDbUtil.checkDataSource by isStorageAvailable; the defaults are 2
     * and 500.
     */
    private int retryCount = DEFAULT_RETRY_COUNT;
    private int retryDelayMillis = DEFAULT_RETRY_DELAY;

    public IpmDbTxManager(DataSource dataSource) {
        this.dataSource = dataSource;
        // The database type is resolved once here and reused by every storage check.
        this.dbType = PmDbUtil.getDbType(this.dataSource);
    }

    public boolean isTransactionInProgress() {
        Transaction currentTx = currentTransaction.get();
        if (currentTx != null) {
            return true;
        }
        return false;
    }

    public int getTransactionTimeout() {
        return -1;
    }

    /**
     * Refuses to nest: a thread that already has a transaction bound gets error 109001. No
     * connection is opened here; one is taken on the first getConnection.
     */
    public void startTransaction()
            throws PmTransactionException {

        Transaction currentTx = currentTransaction.get();
        if (currentTx != null) {
            throw new PmTransactionException(109001, null, null);
        }

        try {
            Transaction newTx = new Transaction(this.dataSource, false, false);
            newTx.bind();
        } catch (SQLException e) {
            throw new PmTransactionException(109010, null, e);
        }
    }

    public void commitTransaction()
            throws PmTransactionException {

        final Transaction currentTx = currentTransaction.get();
        if (currentTx == null) {
            throw new PmTransactionException(109002, null, null);
        }

        // Commit also releases the connection and unbinds the thread, so a second commit on the
        // same thread fails with 109002.
        try {
            currentTx.commit();
        } catch (SQLException e) {
            throw new PmTransactionException(109011, null, e);
        }
    }

    public void rollbackTransaction()
            throws PmTransactionException {

        final Transaction currentTx = currentTransaction.get();
        if (currentTx == null) {
            throw new PmTransactionException(109002, null, null);
        }

        // Rollback releases and unbinds just as commit does, so the thread is left without a
        // transaction.
        try {
            currentTx.rollback();
        } catch (SQLException e) {
            throw new PmTransactionException(109012, null, e);
        }
    }

    /**
     * Rollback-only marking is not tracked: any bound transaction reports false, and a thread
     * without one gets 109002.
     */
    public boolean isTransactionMarkedForRollback()
            throws PmTransactionException {

        Transaction currentTx = currentTransaction.get();
        if (currentTx != null) {
            return false;
        }
        throw new PmTransactionException(109002, null, null);
    }

    public Object suspendTx() {
        // Unbinds and keeps the connection open for resumeTx. The returned handle, or null when
        // none was bound, is what resumeTx accepts.
        final Transaction currentTx = currentTransaction.get();
        if (currentTx != null) {
            // Only the thread binding is dropped; the open connection and joined objects stay with
            // the returned handle until it is resumed and committed or rolled back.
            currentTransaction.remove();
        }

        return currentTx;
    }

    /**
     * Binds a handle from suspendTx to the calling thread, which need not be the thread that
     * suspended it. A null handle matches suspendTx with nothing bound and is ignored; resuming
     * while a transaction is bound, or with an object of another type, throws
     * IllegalArgumentException.
     */
    public void resumeTx(Object transaction) {
        if (transaction == null) {
            return;
        }

        if (isTransactionInProgress()) {
            throw new IllegalArgumentException("Existing transaction in progress");
        }

        if (transaction instanceof Transaction) {
            ((Transaction) transaction).bind();
        } else {
            throw new IllegalArgumentException(
                    "Unknown transaction object: " + transaction.getClass().getName());
        }
    }

    @Override
    public void startInternalTransaction()
            throws PmTransactionException {

        Transaction currentTx = currentTransaction.get();
        if (currentTx != null) {
            throw new PmTransactionException(109001, null, null);
        }

        try {
            // Same as startTransaction except that the transaction is flagged internal, which
            // isInternal then reports on this thread.
            Transaction newTx = new Transaction(this.dataSource, true, false);
            newTx.bind();
        } catch (SQLException e) {
            throw new PmTransactionException(109010, null, e);
        }
    }

    @Override
    public boolean isStorageAvailable() {
        return IpmDbUtil.checkDataSource(this.dataSource, this.dbType, this.retryCount,
                this.retryDelayMillis);
    }

    public static boolean isTxInProgress() {

        Transaction currentTx = currentTransaction.get();
        if (currentTx != null) {
            return true;
        }
        return false;
    }

    /**
     * Unlike startTransaction this does not fail when a transaction is bound: it leaves the
     * existing one in place, whose internal and runner flags stay as they were. Only a newly
     * created transaction gets inRunner true and the given internal flag.
     */
    public static void startRunnerTx(DataSource dataSource, boolean internal)
            throws SQLException {

        Transaction currentTx = currentTransaction.get();
        if (currentTx == null) {
            Transaction newTx = new Transaction(dataSource, internal, true);
            newTx.bind();
        }
    }

    /**
     * Does nothing when the thread has no transaction, so callers need not check first; rollbackTx
     * below behaves the same way.
     */
    public static void commitTx()
            throws SQLException {

        Transaction currentTx = currentTransaction.get();
        if (currentTransaction.get() != null) {
            currentTx.commit();
        }
    }

    public static void rollbackTx()
            throws SQLException {

        Transaction currentTx = currentTransaction.get();
        if (currentTransaction.get() != null) {
            currentTx.rollback();
        }
    }

    /**
     * Returns false when no transaction is bound, or when the object was already joined, since
     * joined objects are kept in a set: joining A twice gives true then false, and A is committed
     * or rolled back once.
     */
    public static boolean joinTransaction(IpmDbTxObject txObject) {
        Transaction currentTx = currentTransaction.get();
        if (currentTx == null) {
            return false;
        }

        return currentTx.join(txObject);
    }

    public static boolean isInternal() {
        Transaction currentTx = currentTransaction.get();
        if (currentTx == null) {
            return false;
        }
        return currentTx.isInternal();
    }

    public static boolean isInRunner() {
        Transaction currentTx = currentTransaction.get();
        if (currentTx == null) {
            return false;
        }
        return currentTx.isInRunner();
    }

    /**
     * Returns null rather than throwing when no transaction is bound. The connection belongs to
     * the transaction, which closes it on commit or rollback, so every caller in the same
     * transaction gets the same connection.
     */
    public static Connection getConnection()
            throws SQLException {

        Transaction currentTx = currentTransaction.get();
        if (currentTx == null) {
            return null;
        }
        return currentTx.getConnection();
    }

    /** inner classes **/

    private static class Transaction {

        private final DataSource dataSource;
        private final boolean internal;
        private final boolean inRunner;

        /**
         * Opened lazily by getConnection and closed by release; null means nothing asked for a
         * connection, so commit and rollback skip the database.
         */
        private Connection connection;
        /**
         * Auto-commit setting the connection had when taken from the DataSource, restored in
         * release before close.
         */
        private boolean previousAutoCommit;

        /**
         * Created on the first join; null means nothing joined, which commit and rollback check.
         */
        private HashSet<IpmDbTxObject> txObjects;

        /**
         * Set by release, so a finished transaction that never opened a connection refuses to open
         * one.
         */
        boolean closed = false;

        protected Transaction(DataSource dataSource, boolean internal, boolean inRunner)
                throws SQLException {

            this.dataSource = dataSource;
            this.internal = internal;
            this.inRunner = inRunner;
        }

        private Connection getConnection()
                throws SQLException {

            // The first call opens the connection and switches auto-commit off, so statements stay
            // inside this transaction until commit or rollback.
            if (this.connection == null) {
                if (closed) {
                    throw new RuntimeException("Connection closed");
                }

                this.connection = dataSource.getConnection();
                this.previousAutoCommit = this.connection.getAutoCommit();
                this.connection.setAutoCommit(false);
            }
            return this.connection;
        }

        private boolean isInternal() {
            return this.internal;
        }

        private boolean isInRunner() {
            return this.inRunner;
        }

        private void bind() {
            currentTransaction.set(this);
        }

        /**
         * Failures while restoring auto-commit or closing are swallowed, so the transaction is
         * still marked closed and removed from the thread.
         */
        private void release() {
            if (this.connection != null) {
                try {
                    this.connection.setAutoCommit(previousAutoCommit);
                } catch (Throwable e) {
                    // ignored
                }

                try {
                    this.connection.close();
                } catch (Throwable e) {
                    // ignored
                }
            }

            closed = true;
            currentTransaction.remove();
        }

        /**
         * Joined objects commit first, then the connection, and release follows only after both
         * succeed; with A and B joined, they commit in set order, not join order, before the
         * database commit.
         */
        private void commit()
                throws SQLException {

            if (this.txObjects != null) {
                Iterator<IpmDbTxObject> iterator = this.txObjects.iterator();
                while (iterator.hasNext()) {
                    IpmDbTxObject txObject = iterator.next();
                    txObject.commit();
                }
                this.txObjects.clear();
            }

            if (this.connection != null) {
                this.connection.commit();
            }
            this.release();
        }

        /**
         * The connection is rolled back first. Whether or not that succeeds, the transaction is
         * released and each joined object is rolled back with its own failures ignored; a
         * connection failure is then rethrown.
         */
        private void rollback()
                throws SQLException {

            try {
                if (this.connection != null) {
                    this.connection.rollback();
                }
            } catch (Throwable e) {
                this.release();
                if (this.txObjects != null) {
                    Iterator<IpmDbTxObject> iterator = this.txObjects.iterator();
                    while (iterator.hasNext()) {
                        IpmDbTxObject txObject = iterator.next();
                        try {
                            txObject.rollback();
                        } catch (Throwable ex) {
                            // ignored
                        }
                    }
                    this.txObjects.clear();
                }
                throw e;
            }

            this.release();

            if (this.txObjects != null) {
                Iterator<IpmDbTxObject> iterator = this.txObjects.iterator();
                while (iterator.hasNext()) {
                    IpmDbTxObject txObject = iterator.next();
                    try {
                        txObject.rollback();
                    } catch (Throwable e) {
                        // ignored
                    }
                }
                this.txObjects.clear();
            }
        }

        /**
         * The set is made on first use; add returns false for an object already present.
         */
        private boolean join(IpmDbTxObject txObject) {
            if (this.txObjects == null) {
                this.txObjects = new HashSet<IpmDbTxObject>();
            }

            return this.txObjects.add(txObject);
        }
    }
}
