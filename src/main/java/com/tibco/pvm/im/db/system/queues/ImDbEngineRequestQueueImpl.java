/*
 * Stores one engine's pending requests as rows of PE_RQ_ENGINE and hands them out in small
 * batches. Callers add requests with submit. bulkPeekAndLock selects up to five rows of status 0
 * for an engine, ordered by priority and then id, locks them, and marks them ACQUIRED_CODE.
 * dispose marks a processed row DONE_CODE. release puts an owner module's rows back to status 0,
 * and cleanup deletes status-2 rows in capped batches. The SQL for each database dialect is built
 * once in the constructor into a five-slot array that every method reads.
 */
package com.tibco.pvm.im.db.system.queues;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.im.db.system.recovery.ImDbRecoverable;
import com.tibco.pvm.im.util.id.ImIdGenLong;
import com.tibco.pvm.infra.services.settings.IpmMaintenanceSettings;
import com.tibco.pvm.infra.system.main.IpmRecoveryContext;
import com.tibco.pvm.infra.system.settings.IpmSettingsManager;
import com.tibco.pvm.infra.system.util.IpmInitializeAware;
import com.tibco.pvm.infra.util.block.IpmDbBlockRunnerManager;
import com.tibco.pvm.infra.util.db.block.IpmDbBlock;
import com.tibco.pvm.infra.util.db.block.IpmDbBlockRunner;
import com.tibco.pvm.infra.util.db.block.IpmDbBlockUtil;
import com.tibco.pvm.util.PmDbType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class ImDbEngineRequestQueueImpl implements ImDbEngineRequestQueue, ImDbRecoverable, IpmInitializeAware {
	
	/**
	 * The row cap for each peek; it is formatted into the peek SQL, so changing it only affects
	 * queues built afterwards.
	 */
	private final static int BATCH_SIZE = 5;
	/**
	 * Status values come from ImDbRequestStatus, while the SQL text below compares STATUS with the
	 * literals 0 and 2.
	 */
	private final static short READY_CODE = ImDbRequestStatus.READY.toCode();
	private final static short ACQUIRED_CODE = ImDbRequestStatus.ACQUIRED.toCode();
	private final static short DONE_CODE = ImDbRequestStatus.DONE.toCode();
	
	/**
	 * Slots in the queries array, not request statuses: 0 peek, 1 insert, 2 set status by id, 3
	 * cleanup, 4 release.
	 */
	private final static int STATUS_CODE_0 = 0;
	private final static int STATUS_CODE_1 = 1;
	private final static int STATUS_CODE_2 = 2;
	private final static int STATUS_CODE_3 = 3;
	private final static int STATUS_CODE_4 = 4;
	
	/**
	 * The atomic runner from the manager; every IpmDbBlock built here runs through it.
	 */
	private final IpmDbBlockRunner runner;
	private final ImIdGenLong idGenerator;
	private final int selectBatchSize = BATCH_SIZE;
	/**
	 * Read from maintenance settings. cleanupBatchSize is baked into the cleanup SQL and
	 * cleanupBatchCount is passed to bulkDelete.
	 */
	private final int cleanupBatchSize;
	private final int cleanupBatchCount;
	
	private String[] queries;
	/**
	 * Set only by initialize; the runner-based methods pass whatever it holds, so they depend on
	 * initialize having run first.
	 */
	private PmContext context;
	
	public ImDbEngineRequestQueueImpl(IpmMaintenanceSettings settings, ImIdGenLong idGen, IpmDbBlockRunnerManager runnerManager) {
		this.idGenerator = idGen;
		this.runner = runnerManager.getAtomicRunner();
		this.cleanupBatchSize = settings.getIntValue("pvm.maintenance.engineRQCleanup.batchSize");
		this.cleanupBatchCount = settings.getIntValue("pvm.maintenance.engineRQCleanup.batchCount");
		// Must come after the cleanupBatchSize assignment, because buildQueries formats that field
		// into the cleanup SQL.
		this.queries = buildQueries(runner.getDbType());
	}
	
	@Override
	public Priority getInitializationPriority() {
		return Priority.NORMAL;
	}
	
	@Override
	public void initialize(PmContext context, IpmSettingsManager settingsManager) {
		this.context = context;
		Logger logger = context.getSysContext().getLogger();
		logger.trace(String.format("PVM: EngineRequestQueue - [BatchSize: %s, CleanupBatchSize: %s, CleanupBatchCount: %s]", BATCH_SIZE, cleanupBatchSize, cleanupBatchCount));
	}
	
	@Override
	public List<ImDbRequestItem> bulkPeekAndLock(int engineId) {
		IpmDbBlock<List<ImDbRequestItem>> runnable = new IpmDbBlock<List<ImDbRequestItem>>() {
			@Override
			public List<ImDbRequestItem> run(Connection conn, PmContext context) throws SQLException {
				return selectAndLockRequests(conn, engineId);
			}
		};
		return runner.run(context, runnable);
	}
	
	/**
	 * Reads the peeked rows into items and queues one status update per row, then sends them as
	 * one batch. For example, 3 ready rows give 3 items and 3 batched updates, and at most
	 * selectBatchSize (5) rows ever come back.
	 */
	private List<ImDbRequestItem> selectAndLockRequests(Connection conn, int engineId) throws SQLException {
		PreparedStatement queryPeek = null;
		PreparedStatement queryLock = null;
		ResultSet rs = null;
		List<ImDbRequestItem> items = new ArrayList<ImDbRequestItem>(selectBatchSize);
		try {
			queryPeek = conn.prepareStatement(this.queries[STATUS_CODE_0]);
			queryPeek.setInt(1, engineId);
			rs = queryPeek.executeQuery();
			// With no matching rows the lock statement is never prepared and an empty list is
			// returned.
			if (rs.next()) {
				queryLock = conn.prepareStatement(this.queries[STATUS_CODE_2]);
				do {
					long requestId = rs.getLong(1);
					short requestType = rs.getShort(2);
					long ownerModuleId = rs.getLong(3);
					long datum1 = rs.getLong(4);
					long datum2 = rs.getLong(5);
					long datum3 = rs.getLong(6);
					ImDbRequestItem rqItem = new ImDbRequestItem(requestId, requestType, ownerModuleId, datum1, datum2, datum3);
					items.add(rqItem);
					// Marks each peeked row acquired so the next peek, which filters on STATUS =
					// 0, skips it.
					queryLock.setShort(1, ACQUIRED_CODE);
					queryLock.setLong(2, requestId);
					queryLock.addBatch();
				} while (rs.next());
				
				queryLock.executeBatch();
				queryLock.close();
			}
		} finally {
			// Close errors are swallowed so that an SQLException from the body is the one that
			// propagates.
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
				}
			}
			if (queryPeek != null) {
				try {
					queryPeek.close();
				} catch (Exception e) {
				}
			}
			if (queryLock != null) {
				try {
					queryLock.close();
				} catch (Exception e) {
				}
			}
		}
		return items;
	}
	
	@Override
	public void dispose(Connection connection, long requestId) throws SQLException {
		PreparedStatement queryDispose = null;
		try {
			queryDispose = connection.prepareStatement(this.queries[STATUS_CODE_2]);
			queryDispose.setShort(1, DONE_CODE);
			queryDispose.setLong(2, requestId);
			queryDispose.executeUpdate();
		} finally {
			if (queryDispose != null) {
				try {
					queryDispose.close();
				} catch (Exception e) {
				}
			}
		}
	}
	
	@Override
	public void submit(int engineId, short requestType, long ownerModuleId, long datum1, long datum2, long datum3, short priority) {
		IpmDbBlock<Void> runnable = new IpmDbBlock<Void>() {
			@Override
			public Void run(Connection conn, PmContext context) throws SQLException {
				submit(conn, engineId, requestType, ownerModuleId, datum1, datum2, datum3, priority);
				return null;
			}
		};
		runner.run(context, runnable);
	}
	
	@Override
	public void submit(Connection conn, int engineId, ImDbRequestItem requestItem, short status) throws SQLException {
		PreparedStatement querySubmit = null;
		try {
			querySubmit = conn.prepareStatement(this.queries[STATUS_CODE_1]);
			// Row ids come from the injected generator, not from the database.
			long id = this.idGenerator.nextId();
			querySubmit.setLong(1, id);
			querySubmit.setShort(2, status);
			querySubmit.setShort(3, requestItem.getPriority());
			querySubmit.setShort(4, requestItem.getRequestType());
			querySubmit.setLong(5, requestItem.getOwnerModuleId());
			querySubmit.setLong(6, requestItem.getDatum1());
			querySubmit.setLong(7, requestItem.getDatum2());
			querySubmit.setLong(8, requestItem.getDatum3());
			querySubmit.setInt(9, engineId);
			querySubmit.executeUpdate();
		} finally {
			if (querySubmit != null) {
				try {
					querySubmit.close();
				} catch (Exception e) {
				}
			}
		}
	}
	
	@Override
	public void submit(Connection conn, int engineId, short requestType, long ownerModuleId, long datum1, long datum2, long datum3, short priority) throws SQLException {
		PreparedStatement querySubmit = null;
		try {
			querySubmit = conn.prepareStatement(this.queries[STATUS_CODE_1]);
			long id = this.idGenerator.nextId();
			querySubmit.setLong(1, id);
			querySubmit.setShort(2, ImDbRequestStatus.READY.toCode());
			querySubmit.setShort(3, priority);
			querySubmit.setShort(4, requestType);
			querySubmit.setLong(5, ownerModuleId);
			querySubmit.setLong(6, datum1);
			querySubmit.setLong(7, datum2);
			querySubmit.setLong(8, datum3);
			querySubmit.setInt(9, engineId);
			querySubmit.executeUpdate();
		} finally {
			if (querySubmit != null) {
				try {
					querySubmit.close();
				} catch (Exception e) {
				}
			}
		}
	}
	
	@Override
	public void release(Connection connection, int engineId, long ownerModuleId) throws SQLException {
		PreparedStatement queryRelease = null;
		try {
			queryRelease = connection.prepareStatement(this.queries[STATUS_CODE_4]);
			queryRelease.setLong(1, ownerModuleId);
			queryRelease.setInt(2, engineId);
			queryRelease.executeUpdate();
		} finally {
			if (queryRelease != null) {
				try {
					queryRelease.close();
				} catch (Exception e) {
				}
			}
		}
	}
	
	@Override
	public void release(int engineId, long ownerModuleId) {
		IpmDbBlock<Void> runnable = new IpmDbBlock<Void>() {
			@Override
			public Void run(Connection conn, PmContext context) throws SQLException {
				release(conn, engineId, ownerModuleId);
				return null;
			}
		};
		runner.run(context, runnable);
	}
	
	@Override
	public int cleanup() {
		IpmDbBlock<Integer> runnable = new IpmDbBlock<Integer>() {
			@Override
			public Integer run(Connection conn, PmContext context) throws SQLException {
				PreparedStatement queryCleanup = null;
				try {
					queryCleanup = conn.prepareStatement(ImDbEngineRequestQueueImpl.this.queries[STATUS_CODE_3]);
					return queryCleanup.executeUpdate();
				} finally {
					if (queryCleanup != null) {
						try {
							queryCleanup.close();
						} catch (Exception e) {
						}
					}
				}
			}
		};
		return IpmDbBlockUtil.bulkDelete(runner, runnable, cleanupBatchCount, cleanupBatchSize);
	}
	
	@Override
	public void recover(Connection connection, IpmRecoveryContext recoveryContext) throws SQLException {
	}
	
	/**
	 * The insert, the status update and the release SQL are shared by all dialects. Only peek and
	 * cleanup differ, and an unsupported type throws IllegalStateException, which fails
	 * construction.
	 */
	private String[] buildQueries(PmDbType dbType) {
		String[] queries = new String[5];
		
		// update request status
		queries[STATUS_CODE_2] = "update PE_RQ_ENGINE set STATUS = ? where ID = ?";
		// submit request
		queries[STATUS_CODE_1] = "insert into PE_RQ_ENGINE (ID, STATUS, PRIORITY, REQUEST_TYPE, OWNER_MODULE_ID, DATUM1, DATUM2, DATUM3, ENGINE_ID) values (?,?,?,?,?,?,?,?,?)";
		// release, reset STATUS to 0
		queries[STATUS_CODE_4] = "update PE_RQ_ENGINE set STATUS = 0 where OWNER_MODULE_ID = ? and ENGINE_ID = ?";
		switch (dbType) {
			// Oracle orders in an inner query, caps with ROWNUM in the next query and locks only
			// the selected ids, since ROWNUM is assigned before ordering.
			case ORACLE:
				// peek and lock
				queries[STATUS_CODE_0] = String.format("select ID, REQUEST_TYPE, OWNER_MODULE_ID, DATUM1, DATUM2, DATUM3 from PE_RQ_ENGINE where ID IN ( select ID from ( select ID from PE_RQ_ENGINE where ENGINE_ID = ? and STATUS = 0 order by PRIORITY desc, ID )  where ROWNUM <= %d) for update OF STATUS", selectBatchSize);
				// cleanup
				queries[STATUS_CODE_3] = String.format("delete PE_RQ_ENGINE where STATUS = 2 and rownum <= %d", cleanupBatchSize);
				break;
			// MariaDB and MySQL share LIMIT syntax for both the peek and the capped delete.
			case MARIADB:
			case MYSQL:
				// peek and lock
				queries[STATUS_CODE_0] = String.format("select ID, REQUEST_TYPE, OWNER_MODULE_ID, DATUM1, DATUM2, DATUM3 from PE_RQ_ENGINE where ENGINE_ID = ? and STATUS = 0 order by PRIORITY desc, ID limit %d for update", selectBatchSize);
				// cleanup
				queries[STATUS_CODE_3] = String.format("delete from PE_RQ_ENGINE where STATUS = 2 limit %d", cleanupBatchSize);
				break;
			// HSQLDB cleanup has no row cap, so one statement removes every status-2 row.
			case HSQLDB:
				// peek and lock
				queries[STATUS_CODE_0] = String.format("select ID, REQUEST_TYPE, OWNER_MODULE_ID, DATUM1, DATUM2, DATUM3 from PE_RQ_ENGINE where ENGINE_ID = ? and STATUS = 0 order by PRIORITY desc, ID limit %d for update", selectBatchSize);
				// cleanup
				queries[STATUS_CODE_3] = "delete from PE_RQ_ENGINE where STATUS = 2";
				break;
			// The PostgreSQL delete is capped through a LIMIT subquery on ids.
			case POSTGRESQL:
				// peek and lock
				queries[STATUS_CODE_0] = String.format("select ID, REQUEST_TYPE, OWNER_MODULE_ID, DATUM1, DATUM2, DATUM3 from PE_RQ_ENGINE where ENGINE_ID = ? and STATUS = 0 order by PRIORITY desc, ID limit %d for update", selectBatchSize);
				// cleanup
				queries[STATUS_CODE_3] = String.format("delete from PE_RQ_ENGINE where ID in (select ID from PE_RQ_ENGINE where STATUS = 2 limit %d)", cleanupBatchSize);
				break;
			// READPAST skips rows other transactions have locked, and UPDLOCK holds the selected
			// ones.
			case SQLSERVER:
				// peek and lock
				queries[STATUS_CODE_0] = String.format("select TOP %d ID, REQUEST_TYPE, OWNER_MODULE_ID, DATUM1, DATUM2, DATUM3 from PE_RQ_ENGINE with (UPDLOCK, READPAST) where ENGINE_ID = ? and STATUS = 0 order by PRIORITY desc, ID", selectBatchSize);
				// cleanup
				queries[STATUS_CODE_3] = String.format("delete TOP(%d) PE_RQ_ENGINE where STATUS = 2", cleanupBatchSize);
				break;
			// DB2 caps the delete by deleting from a fullselect with FETCH FIRST.
			case DB2:
				// peek and lock
				queries[STATUS_CODE_0] = String.format("select ID, REQUEST_TYPE, OWNER_MODULE_ID, DATUM1, DATUM2, DATUM3 from PE_RQ_ENGINE WHERE ENGINE_ID = ? and STATUS = 0 order by PRIORITY desc, ID fetch first %d rows only for update", selectBatchSize);
				// cleanup
				queries[STATUS_CODE_3] = String.format("delete from (select * from PE_RQ_ENGINE where STATUS = 2 fetch first %d rows only)", cleanupBatchSize);
				break;
			default:
				throw new IllegalStateException("Unsupported DbType: " + dbType);
		}
		return queries;
	}
}
