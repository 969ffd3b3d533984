/*
 * Stores process-instance checkpoints and duplicate-key (dupkey) reservations in the
 * PE_PROCESS_CHECKPOINT and PE_PROCESS_DUPKEY tables, and restarts checkpointed processes through
 * the database request queue. Public service calls wrap their JDBC work in IpmDbBlock instances
 * run by the transactional runner txRunner. Their SQL starts from the queries array, which is
 * built once per database type in the constructor and indexed by the QUERY_* constants. A
 * checkpoint row moves between the STATUS_ACTIVE, STATUS_RETAINED and STATUS_FINISHED codes as
 * processes are checkpointed, finalized and restarted. Manual restarts (restartCheckpoint) and
 * engine-failure recovery (recover) only queue request items; handleRequest later consumes each
 * item by deserializing the stored process and binding its row to the local engine.
 */
package com.tibco.pvm.im.db.checkpoint;

import com.tibco.pvm.api.PmApplication;
import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.PmGroup;
import com.tibco.pvm.api.PmId;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmProcess;
import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.engine.PmEngine;
import com.tibco.pvm.api.engine.util.PmEngineException;
import com.tibco.pvm.api.event.PmModelEvent;
import com.tibco.pvm.api.event.PmModelEventFactory;
import com.tibco.pvm.api.exceptions.PmModelException;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.resource.PmResource;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.PmPriority;
import com.tibco.pvm.im.api.util.ImCheckpointable;
import com.tibco.pvm.im.db.system.queues.ImDbRequestHandler;
import com.tibco.pvm.im.db.system.queues.ImDbRequestItem;
import com.tibco.pvm.im.db.system.queues.ImDbRequestQueueScheduler;
import com.tibco.pvm.im.db.system.recovery.ImDbRecoverable;
import com.tibco.pvm.im.db.util.jdbc.ImDbJdbcQueryUtil;
import com.tibco.pvm.infra.api.id.IpmWuId;
import com.tibco.pvm.infra.api.util.IpmIdUtil;
import com.tibco.pvm.infra.system.main.IpmRecoveryContext;
import com.tibco.pvm.infra.system.service.util.IpmSystemServiceAbstract;
import com.tibco.pvm.infra.system.settings.IpmSettingsManager;
import com.tibco.pvm.infra.system.util.IpmInitializeAware;
import com.tibco.pvm.infra.util.block.IpmDbBlockRunnerManager;
import com.tibco.pvm.infra.util.db.block.IpmDbBlock;
import com.tibco.pvm.infra.util.db.block.IpmDbBlockRunner;
import com.tibco.pvm.services.checkpoint.PmCheckpointMetadata;
import com.tibco.pvm.services.checkpoint.PmCheckpointService;
import com.tibco.pvm.services.checkpoint.PmCheckpointType;
import com.tibco.pvm.services.checkpoint.PmDuplicateKeyException;
import com.tibco.pvm.util.PmDbType;
import com.tibco.pvm.util.db.PmDbLobUtil;
import com.tibco.pvm.util.exception.PmRuntimeException;
import com.tibco.pvm.util.support.PmJavaUtil;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * DISTRIBUTED CHECKPOINT SERVICE INTERNAL IMPLEMENTATION
 *
 */
public class ImDbDistributedCheckpointServiceImpl extends IpmSystemServiceAbstract
		implements ImDbRequestHandler, ImDbRecoverable, IpmInitializeAware, PmCheckpointService {

	/**
	 * PE_PROCESS_CHECKPOINT: status constants
	 */
	private static final short STATUS_ACTIVE = 1;
	/**
	 * Status codes written to the STATUS column; STATUS_ACTIVE is also formatted directly into
	 * several queries in buildQueries, so rows inserted or rebound by those queries get code 1
	 * without a bound parameter.
	 */
	private static final short STATUS_RETAINED = 5;
	private static final short STATUS_FINISHED = 10;

	/**
	 * SQL IDs
	 */
	private static final int QUERY_INSERT_DUPKEY = 0;
	/**
	 * Each QUERY_* value is an index into the queries array; buildQueries allocates 25 slots, so a
	 * new constant needs a larger array and SQL for every database type that reaches it.
	 */
	private static final int QUERY_UPDATE_DUPKEY_TIMEOUT = 1;
	private static final int QUERY_DELETE_DUPKEY_BY_PROCESS = 2;
	private static final int QUERY_DELETE_EXPIRED_DUPKEYS = 3;
	private static final int QUERY_SELECT_PROCESS_BY_DUPKEY = 4;
	private static final int QUERY_INSERT_CHECKPOINT = 5;
	private static final int QUERY_UPDATE_CHECKPOINT_DATA = 6;
	private static final int QUERY_SELECT_CHECKPOINT_DATA = 7;
	private static final int QUERY_SELECT_RECOVERABLE = 8;
	private static final int QUERY_UPDATE_CHECKPOINT_ENGINE = 9;
	private static final int QUERY_DELETE_CHECKPOINT = 10;
	private static final int QUERY_UPDATE_CHECKPOINT_STATUS = 11;
	private static final int QUERY_CHECK_OWNER_MODULE_CHECKPOINT = 12;
	private static final int QUERY_SELECT_CHECKPOINTS = 13;
	private static final int QUERY_SELECT_CHECKPOINTS_BY_TYPE = 14;
	private static final int QUERY_SELECT_CHECKPOINT_DETAILS = 15;
	private static final int QUERY_BIND_CHECKPOINT_TO_ENGINE = 16;
	private static final int QUERY_SELECT_RESOURCE_ENGINE = 17;
	private static final int QUERY_LOCK_MUTEX = 18;
	private static final int QUERY_DELETE_DUPKEY_BY_MODULE = 19;
	private static final int QUERY_DELETE_CHECKPOINT_BY_MODULE = 20;
	private static final int QUERY_SELECT_ACTIVE_ENGINE = 21;
	private static final int QUERY_COUNT_DUPKEYS = 22;
	private static final int QUERY_COUNT_EXPIRED_DUPKEYS = 23;
	/**
	 * Highest index in use; it must stay below the array size set in buildQueries.
	 */
	private static final int QUERY_LOCK_DUPKEY_TABLE = 24;


	/**
	 * Internal attributes
	 */
	private final IpmDbBlockRunner txRunner;
	/**
	 * Per-database SQL built once in the constructor; dialect-specific entries come from the
	 * second switch in buildQueries, and the whole array then passes through
	 * ImDbJdbcQueryUtil.fixQueries.
	 */
	final String[] queries;
	/**
	 * Creates request items and queues them to a group, a specific engine or a standby engine
	 * queue; restartCheckpoint and recover both depend on it.
	 */
	ImDbRequestQueueScheduler requestScheduler;
	/**
	 * Set only by initialize and read by recover to find a resource's owner module, so recover
	 * expects initialize to have run first.
	 */
	private PmContext serviceContext;

	// Constructor
	// ----------------------------------------------------------------------------------------------------------------

	public ImDbDistributedCheckpointServiceImpl(IpmDbBlockRunnerManager runnerManager, ImDbRequestQueueScheduler rqScheduler) {
		super("Checkpoint", "");
		txRunner = runnerManager.getTxRunner(false);
		requestScheduler = rqScheduler;
		// The runner's database type fixes the SQL dialect for the lifetime of this service; an
		// unsupported type makes buildQueries throw IllegalStateException and the constructor
		// fail.
		queries = buildQueries(txRunner.getDbType());
	}

	@Override
	public Priority getInitializationPriority() {
		return IpmInitializeAware.Priority.NORMAL;
	}

	@Override
	public void initialize(PmContext context, IpmSettingsManager settingsManager) {
		settingsManager.getSystemSettings();
		// Kept for recover, which receives no PmContext of its own.
		serviceContext = context;
	}

	// Checkpointing
	// ----------------------------------------------------------------------------------------------------------------

	@SuppressWarnings("unchecked")
	@Override
	public void checkpoint(PmContext context, PmApplication application, PmProcessInstance process, String dupKey, PmTask restartTask) {
		// Validate process instance
		if ( !( process instanceof ImCheckpointable ) ) {
			// Only instances implementing ImCheckpointable can be serialized and flagged, so
			// anything else is rejected before any database work.
			throw new IllegalStateException("Process Instance does not support checkpointing");
		}
		// An inline subprocess is checkpointed through its top-level master instance, so the
		// stored blob always holds the whole inline tree and the row is keyed by the master's
		// process id.
		ImCheckpointable checkpointable = (ImCheckpointable) findMasterInstance(context, process);
		final int engineId = context.getLocalEngine().getId();
		// The restart position is stored as the task's owner process id plus its primary id, for
		// example owner 42 and task 7 give RESTART_PROC_ID 42 and RESTART_TASK_ID 7; both are -1
		// when no restart task is given, which recoverProcessInstance treats as no task to resume.
		final long restartProcId = restartTask == null ? -1 : restartTask.getId().getOwnerId();
		final int restartTaskId = restartTask == null ? -1 : (int) restartTask.getId().getPrimaryId();

		// Update checkpoint data (if already checkpointed)
		if ( checkpointable.hasBeenCheckpointed() ) {
			IpmDbBlock runnable = new IpmDbBlock<Void>() {
				@Override
				public Void run(Connection conn, PmContext context) throws SQLException {
					updateCheckpointData(conn, context, checkpointable, engineId, restartProcId, restartTaskId);
					return null;
				}
			};
			// Runs in its own transaction through the runner; SQL failures surface as whatever the
			// runner throws.
			txRunner.run(context, runnable);
		}
		// [INSERT CHECKPOINT]
		else {
			// Validate
			if ( dupKey != null && dupKey.trim().isEmpty() ) {
				// Null means no dupkey reservation at all, while an empty or whitespace-only
				// string such as "  " is rejected.
				throw new IllegalArgumentException("'dupKey' cannot be empty String");
			}

			// Collect data prior to persisting
			IpmWuId wuId = (IpmWuId) process.getId();
			// The owner id of the work-unit id is used as the owner module id and the object
			// definition id scopes dupkey uniqueness together with it.
			final long ownerModuleId = wuId.getOwnerId();
			final long definitionId = wuId.getObjectDefId();
			PmResource resource = process.getDependentResource(context);
			// Stays -1 when there is no dependent resource or getResourceId does not accept it; a
			// value other than -1 later routes restart requests to the resource's engine.
			final long resourceId = resource == null ? -1 : getResourceId(resource);
			final long applicationId = application != null ? application.getId().getPrimaryId() : -1;
			boolean manualRecovery = process.getOwnerModule(context).getLocalSettings(context).isCheckpointRecoveryManual();
			// The owner module's local settings decide the type; only AUTO rows are picked up by
			// engine-failure recovery, and restartCheckpoint refuses active AUTO rows.
			final PmCheckpointType type = manualRecovery ? PmCheckpointType.MANUAL : PmCheckpointType.AUTO;

			// Insert Dupkey + Checkpoint
			IpmDbBlock<Integer> runnable = new IpmDbBlock<Integer>() {
				@Override
				public Integer run(Connection conn, PmContext context) throws SQLException {
					return insertCheckpoint(conn, context, checkpointable, engineId, restartProcId, restartTaskId, applicationId, ownerModuleId, definitionId, dupKey, resourceId, type);
				}
			};
			// 0 means the checkpoint (and dupkey, if any) were inserted; 1 means the dupkey was
			// already reserved and nothing was written.
			int result = (Integer) txRunner.run(context, runnable);

			// Dupkey already taken -> report the URI of the owning process
			if (result == 1) {
				// Runs as a separate transaction after the insert transaction has finished, so the
				// owner row can have changed or vanished in between.
				IpmDbBlock getOwnerURIBlock = new IpmDbBlock<String>() {
					@Override
					public String run(Connection conn, PmContext context) throws SQLException {
						return findDupKeyOwnerUri(conn, context, dupKey);
					}
				};
				String ownerURI = (String) txRunner.run(context, getOwnerURIBlock);
				// ownerURI is null when findDupKeyOwnerUri finds no row for the key.
				throw new PmDuplicateKeyException(ownerURI, dupKey);
			}
		}

		// Reached only after the update or insert succeeded; on any exception the instance stays
		// unflagged, so the next call takes the insert path again.
		checkpointable.checkpointed();
	}

	private static long getResourceId(PmResource resource) {
		// A resource is accepted only when the bit with value 4 of its details is set; then its
		// primary id is returned, otherwise -1.
		boolean isNode =  ( resource.getDetails() & 4 ) > 0;
		if ( isNode ) {
			return resource.getId().getPrimaryId();
		}
		return -1;
	}

	// Insert Checkpoint
	// ----------------------------------------------------------------------------------------------------------------

	int insertCheckpoint(Connection conn,
						 PmContext context,
						 ImCheckpointable checkpointable,
						 int engineId,
						 long restartProcId,
						 int restartTaskId,
						 long applicationId,
						 long ownerModuleId,
						 long definitionId,
						 String dupKey,
						 long resourceId,
						 PmCheckpointType type) throws SQLException {

		PreparedStatement queryInsChkpnt = null;
		PreparedStatement queryInsDupkey = null;
		try {
			// Returns 0 after inserting, or 1 on a dupkey conflict before anything is written; it
			// runs inside the caller's transaction, so the lock, count and inserts commit or roll
			// back together.
			long processId = checkpointable.getProcessId();
			String processURI = checkpointable.getId().getURI();

			// Insert Dupkey
			if ( dupKey != null ) {
				PmDbType dbType = txRunner.getDbType();

				// Lock dupkey table for transaction (so we can count before insert)
				lockDupKeyTable(conn, context);

				// Count dupkeys, if > 0 insert will fail => return 1
				long countDupKeys = countDupKeys(conn, definitionId, ownerModuleId, dupKey);
				// The count only includes keys that never expire or whose expiration time is still
				// in the future, scoped to the same definition and module, so an expired but not
				// yet deleted key does not block a new one.
				if (countDupKeys > 0) {
					return 1;
				}

				// Insert dupkey
				queryInsDupkey = conn.prepareStatement(queries[QUERY_INSERT_DUPKEY]);
				queryInsDupkey.setLong(1, processId);
				queryInsDupkey.setLong(2, definitionId);
				queryInsDupkey.setLong(3, ownerModuleId);
				queryInsDupkey.setString(4, dupKey);
				// New reservations start with EXPIRES false; processFinalized later sets EXPIRES
				// and an expiration time when a dupkey timeout is configured.
				queryInsDupkey.setBoolean(5, false);
				// add additional parameters for MS-SqlServer since queryInsDupkey is multi query with second query being condition
				if (dbType == PmDbType.SQLSERVER) {
					queryInsDupkey.setLong(6, definitionId);
					queryInsDupkey.setLong(7, ownerModuleId);
					queryInsDupkey.setString(8, dupKey);
				}

				// Execute dupkey insert
				int count =  queryInsDupkey.executeUpdate();
				// An update count of 0 is reported as a conflict; this covers the SQL Server NOT
				// EXISTS guard and MySQL/MariaDB INSERT IGNORE, which skips a duplicate row
				// instead of raising an error.
				if (count == 0) {
					// nothing was inserted => dupkey exists => return 1
					return 1;
				}
			}

			// Insert checkpoint data
			queryInsChkpnt = conn.prepareStatement(queries[QUERY_INSERT_CHECKPOINT]);
			// Eleven placeholders in total: STATUS is fixed to STATUS_ACTIVE inside the SQL, so
			// TYPE is parameter 9, RESOURCE_ID 10 and the blob 11.
			queryInsChkpnt.setLong(1, processId);
			queryInsChkpnt.setString(2, processURI);
			queryInsChkpnt.setInt(3, engineId);
			queryInsChkpnt.setLong(4, applicationId);
			queryInsChkpnt.setLong(5, ownerModuleId);
			queryInsChkpnt.setLong(6, definitionId);
			queryInsChkpnt.setLong(7, restartProcId);
			queryInsChkpnt.setInt(8, restartTaskId);
			queryInsChkpnt.setShort(9, type.toCode());
			queryInsChkpnt.setLong(10, resourceId);
			// The entire checkpointable instance is serialized into the blob;
			// recoverProcessInstance deserializes it back into a PmProcessInstance.
			Blob checkpointData = PmDbLobUtil.createBlob(context, checkpointable);
			PmDbLobUtil.setBlob(queryInsChkpnt, 11, checkpointData, txRunner.getDbType());
			queryInsChkpnt.executeUpdate();
		}
		finally {
			// Close failures are swallowed so they cannot replace an exception already thrown from
			// the try block.
			if(queryInsDupkey != null) try { queryInsDupkey.close(); } catch (Throwable ignored) { }
			if(queryInsChkpnt != null) try { queryInsChkpnt.close(); } catch (Throwable ignored) { }
		}
		return 0;
	}

	long countDupKeys(Connection conn, long definitionId, long ownerModuleId, String dupKey) throws SQLException {

		PreparedStatement query = null;
		ResultSet rs = null;

		try {
			PmDbType dbType = txRunner.getDbType(); //we have this select in insert statement
			// SQL Server is answered with 0 without querying because its insert statement already
			// carries the existence check.
			if (dbType == PmDbType.SQLSERVER) {
				return 0;
			}
			query = conn.prepareStatement(queries[QUERY_COUNT_DUPKEYS]);
			query.setLong(1, definitionId);
			query.setLong(2, ownerModuleId);
			query.setString(3, dupKey);
			rs = query.executeQuery();

			// A count query yields one row, so the else branch only guards against an empty
			// result.
			if (rs.next()) {
				return rs.getLong(1);
			} else {
				return 0;
			}
		}
		finally {
			if(rs != null) try { rs.close(); } catch (Throwable ignored) { }
			if(query != null) try { query.close(); } catch (Throwable ignored) { }
		}
	}

	/**
	 * Counts dupkeys with EXPIRES true whose expiration time has passed, that is the rows
	 * deleteExpiredDupkeys would remove.
	 */
	public long getExpiredDupKeyCnt() {
		IpmDbBlock<Long> runnable = new IpmDbBlock<Long>() {
			@Override
			public Long run(Connection conn, PmContext context) throws SQLException {

				PreparedStatement query = null;
				ResultSet rs = null;
				try
				{
					// Taken first so the count matches the table state other dupkey writers see
					// within this transaction.
					lockDupKeyTable(conn, context);

					query = conn.prepareStatement(queries[QUERY_COUNT_EXPIRED_DUPKEYS]);
					query.setBoolean(1, true);
					rs = query.executeQuery();

					if (rs.next()) {
						return rs.getLong(1);
					} else {
						return 0L;
					}
				}
				finally
				{
					if(rs != null) try { rs.close(); } catch (Throwable ignored) { }
					if(query != null) try { query.close(); } catch (Throwable ignored) { }
				}
			}
		};
		// Runs without a PmContext, so the block and lock call receive null.
		return (Long) txRunner.run(null, runnable);
	}

	void lockDupKeyTable(Connection conn, PmContext context) throws SQLException {

		PreparedStatement queryLockTable = null;
		try
		{
			// SQL Server, MariaDB and MySQL return without locking; their dupkey statements rely
			// on TABLOCKX hints or INSERT IGNORE instead.
			PmDbType dbType = txRunner.getDbType();
			if (dbType == PmDbType.SQLSERVER || dbType == PmDbType.MARIADB || dbType == PmDbType.MYSQL ) //no explicit table lock for these databases
				return;

			queryLockTable = conn.prepareStatement(queries[QUERY_LOCK_DUPKEY_TABLE]);
			// For the remaining databases LOCK TABLE holds the dupkey table until the surrounding
			// transaction ends, which is why every dupkey writer calls this inside its own
			// transaction block.
			queryLockTable.executeUpdate();
		}
		finally
		{
			if(queryLockTable != null) try { queryLockTable.close(); } catch (Throwable ignored) { }
		}
	}

	String findDupKeyOwnerUri(Connection conn, PmContext context, String dupKey) throws SQLException {

		String uri = null;
		PreparedStatement queryGetDupkey = null;
		ResultSet rs = null;
		try {
			// Matches on the key text alone, across definitions and modules, and only the first
			// returned row is used.
			queryGetDupkey = conn.prepareStatement(queries[QUERY_SELECT_PROCESS_BY_DUPKEY]);
			queryGetDupkey.setString(1, dupKey);
			rs = queryGetDupkey.executeQuery();
			if (!rs.next()) {
				return null;
			}

			long ownerProcessId = rs.getLong(1);

			// A process still in memory supplies its own URI; otherwise one is encoded from the
			// finder's URI prefix and the stored process id.
			PmProcess process = context.getObjectFinder().findProcess(PmExecMode.IN_MEMORY, ownerProcessId);
			if (process != null) {
				uri = process.getId().getURI();
			} else {
				String uriPrefix = context.getObjectFinder().getUriPrefix();
				uri = IpmIdUtil.encodeURI(uriPrefix, PmObjectSpace.PROCESS, false, false, -1, ownerProcessId);
			}

			return uri;
		}
		finally {
			if (rs != null) try { rs.close(); } catch (Throwable ignored) { }
			if(queryGetDupkey != null) try { queryGetDupkey.close(); } catch (Throwable ignored) { }
		}
	}

	// Update Checkpoint
	// ----------------------------------------------------------------------------------------------------------------

	void updateCheckpointData(Connection conn, PmContext context, ImCheckpointable checkpointable, int engineId, long restartProcId, int restartTaskId) throws SQLException {
		PreparedStatement query = null;
		try {
			// Parameters are engine id, restart process id, restart task id, blob, then process
			// id, so the row is also rebound to the engine doing the checkpoint; status is left
			// unchanged.
			query = conn.prepareStatement(queries[QUERY_UPDATE_CHECKPOINT_DATA]);
			query.setInt(1, engineId);
			query.setLong(2, restartProcId);
			query.setInt(3, restartTaskId);
			Blob checkpointData = PmDbLobUtil.createBlob(context, checkpointable);
			PmDbLobUtil.setBlob(query, 4, checkpointData, txRunner.getDbType());
			query.setLong(5, checkpointable.getProcessId());
			query.executeUpdate();
		}
		finally {
			if(query != null) try { query.close(); } catch (Throwable ignored) { }
		}
	}

	// Process Finalized
	// ----------------------------------------------------------------------------------------------------------------

	@SuppressWarnings("unchecked")
	@Override
	public void processFinalized(PmContext context, PmProcessInstance process) {
		// The update below only matches a row when this id is the checkpointed master's id;
		// otherwise it changes nothing.
		final long processId = process.getId().getPrimaryId();
		IpmDbBlock runnable = new IpmDbBlock<Void>() {
			@Override
			public Void run(Connection conn, PmContext context) throws SQLException {
				PreparedStatement queryUpdDupkey = null;
				try {
					// RETAINED is chosen only when the lifecycle status equals 700 and the owner
					// module is set to retain checkpoints; every other case becomes FINISHED.
					final short status = process.getLifeCycleStatus() == 700
							&& process.getOwnerModule(context).getLocalSettings(context).retainCheckpoints()
							? STATUS_RETAINED : STATUS_FINISHED;
					updateCheckpointStatus(conn, processId, status);

					if (status == STATUS_RETAINED) {
						((ImCheckpointable) process).retain();
					}

					// If status is finished, adjust/delete assoc. dupkeys
					if ( status == STATUS_FINISHED ) {
						Integer dupKeyTimeout = process.getOwnerModule(context).getLocalSettings(context).getDupKeyTimeout();
						// A positive timeout keeps the key reserved for that many minutes, for
						// example 30 makes it expire 30 minutes after finalization, until
						// deleteExpiredDupkeys removes it; a null, zero or negative timeout
						// deletes the keys at once.
						if ( dupKeyTimeout != null && dupKeyTimeout > 0 ) {
							lockDupKeyTable(conn, context);

							queryUpdDupkey = conn.prepareStatement(queries[QUERY_UPDATE_DUPKEY_TIMEOUT]);
							queryUpdDupkey.setInt(1, dupKeyTimeout);
							queryUpdDupkey.setLong(2, processId);
							queryUpdDupkey.executeUpdate();
						}
						else {
							deleteDupKeys(conn, context, processId);
						}
					}
				}
				finally {
					if (queryUpdDupkey != null) {
						try {
							queryUpdDupkey.close();
						} catch (Throwable ignored) {
						}
					}
				}
				return null;
			}
        };
        txRunner.run(context, runnable);
    }

	// Checkpoint Listing
	// ----------------------------------------------------------------------------------------------------------------

	@Override
	public List<PmCheckpointMetadata> listActiveCheckpoints(PmContext context, PmCheckpointType type, PmApplication application, PmModule ownerModule) {
		// A null application or module means no filter on that column; a null type lists both
		// types.
		return queryCheckpoints(context, type, STATUS_ACTIVE,
				application == null ? null : application.getId(),
				ownerModule == null ? null : ownerModule.getId()
		);
	}

	@Override
	public List<PmCheckpointMetadata> listRetainedCheckpoints(PmContext context, PmCheckpointType type, PmApplication application, PmModule ownerModule) {
		return queryCheckpoints(context, type, STATUS_RETAINED,
				application == null ? null : application.getId(),
				ownerModule == null ? null : ownerModule.getId()
		);
	}

	@SuppressWarnings("unchecked")
	private List<PmCheckpointMetadata> queryCheckpoints(PmContext context, final PmCheckpointType type, final short status, final PmId appId, final PmId moduleId) {
		IpmDbBlock runnable = new IpmDbBlock<List<PmCheckpointMetadata>>() {
			@Override
			public List<PmCheckpointMetadata> run(Connection conn, PmContext context) throws SQLException {

				PreparedStatement query = null;
				ResultSet rs = null;
				try {
					// Filters are appended in a fixed order and bound in the same order: status
					// first, then type, application and module.
					String queryStr = type == null ? queries[QUERY_SELECT_CHECKPOINTS] : queries[QUERY_SELECT_CHECKPOINTS_BY_TYPE];
					if (appId != null) {
						queryStr += " and chkpt.APPLICATION_ID = ?";
					}
					if (moduleId != null) {
						queryStr += " and chkpt.OWNER_MODULE_ID = ?";
					}

					query = conn.prepareStatement(queryStr);
					query.setShort(1, status);
					// For example type AUTO and a module but no application bind status at 1, type
					// at 2 and module id at 3.
					int idx = 2;
					if ( type != null ) query.setShort(idx++, type.toCode());
					if (appId != null) query.setLong(idx++, appId.getPrimaryId());
					if (moduleId != null) query.setLong(idx, moduleId.getPrimaryId());

					rs = query.executeQuery();

					// Only the first four columns are read; the dupkey column is null for
					// checkpoints without a dupkey because of the left outer join.
					if (rs.next()) {
						List metadatas = new ArrayList();
						do {
							String processURI = rs.getString(1);
							long moduleId = rs.getLong(2);
							long defId = rs.getLong(3);
							String dupKey = rs.getString(4);

							metadatas.add(new PmCheckpointMetadata(context, processURI, moduleId, defId, dupKey));
						} while (rs.next());

						return metadatas;
					}
					// The empty result is the shared immutable empty list, so callers must not add
					// to it.
					return Collections.emptyList();
				}
				finally {
					if (rs != null) try { rs.close(); } catch (Throwable ignored) { }
					if(query != null) try { query.close(); } catch (Throwable ignored) { }
				}
			}
		};
		return (List<PmCheckpointMetadata>) txRunner.run(context, runnable);
	}

	// Recover
	// ----------------------------------------------------------------------------------------------------------------

	@Override
	public void restartCheckpoint(PmContext context, final String processIdUri) {
		// Resolve process id from its URI
		String uriPrefix = context.getObjectFinder().getUriPrefix();
		// The process primary id is parsed from the URI with the finder's prefix; no object lookup
		// is needed.
		final long processId = IpmIdUtil.getProcessPrimaryId(uriPrefix, processIdUri);

		// default restart priority
		final short priority = PmPriority.NORMAL.toCode();

		IpmDbBlock<Void> runnable = new IpmDbBlock<Void>() {
			@Override
			public Void run(Connection conn, PmContext context) throws SQLException {

				//first lock the checkpoint mutex so it doesn't conflict with manual recovery
				PreparedStatement query = null;
				ResultSet rs = null;
				try {
					// Locks the PE_LOCKS row named MUTEX_MANUAL_CHECKPOINT until this transaction
					// ends, so concurrent manual restarts run one at a time; the result set itself
					// is not used.
					query = conn.prepareStatement(queries[QUERY_LOCK_MUTEX]);
					rs = query.executeQuery();
				} finally {
					if (rs != null) try {
						rs.close();
					} catch (Throwable ignored) {
					}
					if (query != null) try {
						query.close();
					} catch (Throwable ignored) {
					}
				}

				// Load checkpoint details
				CheckpointDetails details = loadCheckpointDetails(conn, processId);

				if (details != null) {

					// Active AUTO checkpoints belong to engine-failure recovery and are refused
					// here.
					if (details.status == STATUS_ACTIVE && details.checkpointType == PmCheckpointType.AUTO) {
						// Active Automatic Checkpoints cannot be recovered manually
						throw new PmRuntimeException("Active automatic checkpoints cannot be recovered manually");
					}

					// Restarting unbinds the row by writing engine -1, so a second restart of the
					// same checkpoint before its request is handled finds -1 here and returns
					// without queueing again.
					if (details.engineId == -1) {
						// Not bound to an engine -> nothing to restart
						return null;
					}

					// Unbind checkpoint from its engine & queue restart recovery request
					PreparedStatement queryBindToEngine = null;
					PreparedStatement queryResource = null;
					try {

						ImDbRequestItem rqItem;
						// A retained checkpoint is set back to STATUS_ACTIVE and unbound in one
						// statement, then a request item of type 130 carrying module, process and
						// resource ids is created.
						if (details.status == STATUS_RETAINED) {
							queryBindToEngine = conn.prepareStatement(queries[QUERY_BIND_CHECKPOINT_TO_ENGINE]);
							queryBindToEngine.setLong(1, -1);
							queryBindToEngine.setLong(2, processId);
							queryBindToEngine.executeUpdate();
							rqItem = requestScheduler.newRequestItem(
									(short) 130,
									details.ownerModuleId,
									details.processId,
									details.resourceId,
									-1,
									priority);
						} else {
							// A manual active checkpoint may only move when the engine it is bound
							// to is not marked active; it is then unbound with its status left
							// ACTIVE.
							if (details.status == STATUS_ACTIVE && details.checkpointType == PmCheckpointType.MANUAL) {
								if (isCheckpointActive(conn, details.engineId)) {
									throw new PmRuntimeException("Checkpoint is currently active and cannot be restarted");
								}

								queryBindToEngine = conn.prepareStatement(queries[QUERY_UPDATE_CHECKPOINT_ENGINE]);
								queryBindToEngine.setLong(1, -1);
								queryBindToEngine.setLong(2, processId);
								queryBindToEngine.executeUpdate();

								rqItem = requestScheduler.newRequestItem(
										(short) 130,
										details.ownerModuleId,
										details.processId,
										details.resourceId,
										-1,
										priority);
							} else {
								// Any other combination, such as a FINISHED row, is rejected.
								throw new IllegalStateException("Invalid checkpoint");
							}
						}

						//a resource-bound checkpoint in a non-singleton group is queued to the resource's engine
						if (details.resourceId != -1 && context.getGroup().getType() != PmGroup.Type.SINGLETON) {
							//first check the validity of the resource and if the resource is attached to some engine
							queryResource = conn.prepareStatement(queries[QUERY_SELECT_RESOURCE_ENGINE]);
							queryResource.setLong(1, details.resourceId);
							// rs now holds the resource result set; the mutex result set was
							// already closed above.
							rs = queryResource.executeQuery();

							// -2 is the local marker for no PE_RESOURCE row, while -1 read from
							// the column means the resource exists but has no engine.
							int resourceEngineId = -2;
							if (rs.next()) {
								resourceEngineId = rs.getInt(1);
							}

							if (resourceEngineId == -2) {
								throw new PmRuntimeException("Checkpoint Recover Error, associated resource no longer exists");
							}

							if (resourceEngineId == -1) {
								throw new PmRuntimeException("Checkpoint Recover Error, associated resource not bound to an engine");
							}

							requestScheduler.queueEngineRequest(conn, resourceEngineId, rqItem);
						} else {
							requestScheduler.queueGroupRequests(conn, Arrays.asList(rqItem));
						}
					}
					finally {
						if(queryBindToEngine != null) try { queryBindToEngine.close();} catch (Throwable ignored) { }
						if (rs != null) try {rs.close(); } catch (Throwable ignored) { }
						if(queryResource != null) try { queryResource.close();} catch (Throwable ignored) { }
					}
				}
				return null;
			}
        };
        try {
            // The runner can report failures from the block as PmEngineException; when the cause
            // is a PmRuntimeException it is rethrown unwrapped so callers see the original
            // message.
            txRunner.run(context, runnable);
        } catch (PmEngineException ex) {
            // Rethrow if PmRuntimeException was cause
            if (ex.getCause() instanceof PmRuntimeException) {
                throw (PmRuntimeException) ex.getCause();
            }
            throw ex;
        }
    }

	private boolean isCheckpointActive(Connection con, long engineId) throws SQLException {
		PreparedStatement query = null;
		ResultSet rs = null;
		try {
			query = con.prepareStatement(queries[QUERY_SELECT_ACTIVE_ENGINE]);
			query.setLong(1, engineId);
			rs = query.executeQuery();
			// True when PE_ENGINE has a row with this id flagged active, false when the engine is
			// unknown or inactive.
			return rs.next();
		}
		finally {
			if (rs != null) try { rs.close(); } catch (Throwable ignored) {  }
			if(query != null) try { query.close(); } catch (Throwable ignored) {  }
		}
	}

	CheckpointDetails loadCheckpointDetails(Connection conn, long processId) throws SQLException {
		PreparedStatement query = null;
		ResultSet rs = null;
		try {
			query = conn.prepareStatement(queries[QUERY_SELECT_CHECKPOINT_DETAILS]);
			query.setLong(1, processId);
			rs = query.executeQuery();

			// Returns null when no checkpoint row exists for the process id; the stored TYPE code
			// is mapped back through PmCheckpointType.fromCode.
			if (rs.next()) {
				long ownerModuleId = rs.getLong(1);
				long resourceId = rs.getLong(2);
				int engineId = rs.getInt(3);
				short status = rs.getShort(4);
				short type = rs.getShort(5);
				PmCheckpointType chkptType = PmCheckpointType.fromCode(type);
				return new CheckpointDetails(ownerModuleId, processId, resourceId, engineId, status, chkptType);
			}
			return null;
		}
		finally {
			if (rs != null) try { rs.close(); } catch (Throwable ignored) { }
			if(query != null) try { query.close(); } catch (Throwable ignored) { }
		}
	}

	// Remove Checkpoints
	// ----------------------------------------------------------------------------------------------------------------

	@Override
	public void removeCheckpoint(PmContext context, String processIdUri) {
		// Rejects a null or empty URI before any lookup; the finder's result is cast to a process
		// instance and its primary id keys the delete.
		PmJavaUtil.nonEmptyParam(processIdUri, "processIdUri");
		final PmProcessInstance process = (PmProcessInstance)context.getObjectFinder().findObject(processIdUri);
		IpmDbBlock runnable = new IpmDbBlock<Void>() {
			@Override
			public Void run(Connection conn, PmContext context) throws SQLException {
				deleteCheckpoint(conn, context, process);
				return null;
			}
        };
        txRunner.run(context, runnable);
    }

	@Override
	public void removeCheckpoint(PmContext context, PmProcessInstance process) {
		// Same delete path as the URI variant, minus the lookup.
		PmJavaUtil.nonNullParam(process, "process");
		final PmProcessInstance _process = process;
		IpmDbBlock runnable = new IpmDbBlock<Void>() {
			@Override
			public Void run(Connection conn, PmContext context) throws SQLException {
				deleteCheckpoint(conn, context, _process);
				return null;
			}
		};
		txRunner.run(context, runnable);
	}

	@Override
	public void removeCheckpoints(PmContext context, PmModule ownerModule) {
		PmJavaUtil.nonNullParam(ownerModule, "ownerModule");
		// Checkpoints of a deployed module cannot be removed in bulk; the call fails before
		// touching the database.
		if (ownerModule.isDeployed(context)) {
			throw new PmModelException(102802, null, null, null);
		}
		final long moduleId = ownerModule.getId().getPrimaryId();
		IpmDbBlock runnable = new IpmDbBlock<Void>() {
			@Override
			public Void run(Connection conn, PmContext context) throws SQLException {
				// Removes every checkpoint and dupkey row of the module regardless of status or
				// dupkey timeout.
				deleteModuleCheckpoints(conn, moduleId);
				return null;
			}
		};
		txRunner.run(context, runnable);
	}

	@Override
	public void deleteExpiredDupkeys(PmContext context) {
		IpmDbBlock runnable = new IpmDbBlock<Void>() {
			@Override
			public Void run(Connection conn, PmContext context) throws SQLException {
				PreparedStatement query = null;

				try{
					// Locks, then deletes rows with EXPIRES true whose expiration time has passed;
					// unexpired and non-expiring keys stay.
					lockDupKeyTable(conn, context);
					query = conn.prepareStatement(queries[QUERY_DELETE_EXPIRED_DUPKEYS]);
					query.executeUpdate();
				}
				finally{
					if(query != null) try { query.close(); } catch (Throwable ignored) { }
				}
				return null;
			}
		};
		txRunner.run(context, runnable);
	}

	// To External
	// ----------------------------------------------------------------------------------------------------------------

	@Override
	public boolean hasBeenCheckpointed(PmProcessInstance process) {
		// Any instance that is not ImCheckpointable is reported as never checkpointed.
		if ( process instanceof ImCheckpointable) {
			return ((ImCheckpointable)process).hasBeenCheckpointed();
		}
		return false;
	}

	@Override
	public boolean restartedFromCheckpoint(PmProcessInstance process) {
		// Any instance that is not ImCheckpointable is reported as not restarted from a
		// checkpoint.
		if ( process instanceof ImCheckpointable) {
			return ((ImCheckpointable)process).restartedFromCheckpoint();
		}
		return false;
	}

	// Delete queries
	// ----------------------------------------------------------------------------------------------------------------

	void deleteModuleCheckpoints(Connection connection, long ownerModuleId) throws SQLException {
		PreparedStatement queryDelChkpnt = null;
		PreparedStatement queryDelDupkey = null;
		try {
			// Checkpoint rows go first, then dupkeys, inside the caller's transaction; no dupkey
			// table lock is taken on this path.
			queryDelChkpnt = connection.prepareStatement(queries[QUERY_DELETE_CHECKPOINT_BY_MODULE]);
			queryDelChkpnt.setLong(1, ownerModuleId);
			queryDelChkpnt.executeUpdate();

			queryDelDupkey = connection.prepareStatement(queries[QUERY_DELETE_DUPKEY_BY_MODULE]);
			queryDelDupkey.setLong(1, ownerModuleId);
			queryDelDupkey.executeUpdate();
		}
		finally {
			if(queryDelChkpnt != null) try { queryDelChkpnt.close(); } catch (Throwable ignored) { }
			if(queryDelDupkey != null) try { queryDelDupkey.close(); } catch (Throwable ignored) { }
		}
	}

	void deleteCheckpoint(Connection connection, PmContext context, PmProcessInstance process) throws SQLException {
		PreparedStatement queryDelChkpnt = null;

		try {
			// The instance's primary id is used both as the checkpoint row key and as the dupkey
			// owner.
			final long checkpointId = process.getId().getPrimaryId();
			queryDelChkpnt = connection.prepareStatement(queries[QUERY_DELETE_CHECKPOINT]);
			queryDelChkpnt.setLong(1, checkpointId);
			queryDelChkpnt.executeUpdate();

			Integer dupKeyTimeout = process.getOwnerModule(context).getLocalSettings(context).getDupKeyTimeout();
			// If manually deleted and dupkey timeout is not set, delete the row
			if (dupKeyTimeout == null || dupKeyTimeout.intValue() == 0 ) {
				deleteDupKeys(connection, context, checkpointId);
			}
		}
		finally {
			if(queryDelChkpnt != null) try { queryDelChkpnt.close(); } catch (Throwable ignored) { }
		}
	}

	void deleteDupKeys(Connection connection, PmContext context, long checkpointId) throws SQLException {
		PreparedStatement queryDelDupkey = null;
		try {

			// Lock first so the delete does not interleave with another transaction's
			// count-then-insert on the same table.
			lockDupKeyTable(connection, context);

			queryDelDupkey = connection.prepareStatement(queries[QUERY_DELETE_DUPKEY_BY_PROCESS]);
			queryDelDupkey.setLong(1, checkpointId);
			queryDelDupkey.executeUpdate();
		}
		finally {
			if(queryDelDupkey != null) try { queryDelDupkey.close(); } catch (Throwable ignored) { }
		}
	}

	// Recovery from Engine Failure
	// ################################################################################################################

	// Recover
	// ----------------------------------------------------------------------------------------------------------------

	/**
	 * Called upon receiving the restart request
	 */
	private PmProcessInstance recoverProcessInstance(PmContext context, Connection connection, int engineId, long processId) throws SQLException {
		// Restores a checkpointed process from its blob inside the request handler's transaction
		// and returns null when no checkpoint row exists.
		PreparedStatement queryGetData = null;
		PreparedStatement queryBind = null;
		ResultSet rs = null;
		try {
			// Load checkpoint data
			queryGetData = connection.prepareStatement(queries[QUERY_SELECT_CHECKPOINT_DATA]);
			queryGetData.setLong(1, processId);
			rs = queryGetData.executeQuery();

			PmProcessInstance process = null;
			PmTask restartTask = null;

			if (rs.next()) {
				// Get process instance from BLOB column
				Blob defBlob = rs.getBlob(1);
				final long restartProcId = rs.getLong(2);
				final int restartTaskId = rs.getInt(3);
				// The blob is deserialized into the full master instance, including inline
				// subprocesses.
				process = (PmProcessInstance) PmDbLobUtil.getBlobAsObject(context, defBlob);

				// Locate the restart task within the restored process tree
				if ( restartProcId != -1 ) {
					PmProcessInstance restartProc = findProcessInstanceById(context, process, restartProcId);
					restartTask = restartProc.getTask(context, restartTaskId);
				}
			}

			if (process != null ) {
				// Refresh engine binding
				queryBind = connection.prepareStatement(queries[QUERY_UPDATE_CHECKPOINT_ENGINE]);
				queryBind.setLong(1, engineId);
				queryBind.setLong(2, processId);
				queryBind.executeUpdate();

				// Continue execution from the restart task
				if ( restartTask != null ) {
					// The restart task gets a model event with code 40 scheduled at EXCEPTIONAL
					// priority; without a restart task the process is only restored and returned.
					PmModelEvent recoverEvent = PmModelEventFactory.newEvent(
							40,
							null, null);
					restartTask.scheduleModelEvent(context, recoverEvent, PmPriority.EXCEPTIONAL);
				}
			}
			return process;
		}
		finally {
			if(rs != null) try { rs.close(); } catch (Throwable ignored) { }
			if(queryGetData != null) try { queryGetData.close(); } catch (Throwable ignored) { }
			if(queryBind != null) try { queryBind.close();} catch (Throwable ignored) { }
		}
	}

	public List<CheckpointInfo> extractCheckpoints(Connection connection, int engineId) throws SQLException {
		PreparedStatement queryGetRecoverable = null;
		PreparedStatement queryBindToEngine = null;
		ResultSet rs = null;
		try {
			// Selects only active AUTO rows bound to the given engine, so manual and retained
			// checkpoints are not recovered automatically.
			queryGetRecoverable = connection.prepareStatement(queries[QUERY_SELECT_RECOVERABLE]);
			queryGetRecoverable.setInt(1, engineId);
			rs = queryGetRecoverable.executeQuery();

			if(rs.next()) {
				List ids = new ArrayList();
				do {
					final long processId = rs.getLong(1);
					final long ownerModuleId = rs.getLong(2);
					final long resourceId = rs.getLong(3);

					// Unbind checkpoint from the engine
					queryBindToEngine = connection.prepareStatement(queries[QUERY_UPDATE_CHECKPOINT_ENGINE]);
					queryBindToEngine.setLong(1, -1);
					queryBindToEngine.setLong(2, processId);
					queryBindToEngine.executeUpdate();
					// Each per-row statement is closed in the loop; the finally block closes the
					// last one again, with errors ignored.
					queryBindToEngine.close();

					ids.add(new CheckpointInfo(ownerModuleId, processId, resourceId));

				} while(rs.next());
				return ids;
			}
			// Returns the shared immutable empty list when the engine held no recoverable
			// checkpoints.
			return Collections.emptyList();
		}
		finally {
			if(rs != null) try { rs.close(); } catch (Throwable ignored) { }
			if(queryGetRecoverable != null) try { queryGetRecoverable.close();} catch (Throwable ignored) { }
			if(queryBindToEngine != null) try { queryBindToEngine.close(); } catch (Throwable ignored) { }
		}
	}

	void updateCheckpointStatus(Connection conn, long processId, short status) throws SQLException {
		PreparedStatement query = null;
		try {
			// Sets the status code on the row keyed by process id; a missing row simply affects no
			// rows.
			query = conn.prepareStatement(queries[QUERY_UPDATE_CHECKPOINT_STATUS]);
			query.setShort(1, status);
			query.setLong(2, processId);
			query.executeUpdate();
		}
		finally {
			if(query != null) try { query.close(); } catch (Exception ignored) { }
		}
	}

	@Override
	public void recover(final Connection connection, IpmRecoveryContext recoveryContext) throws SQLException {
		// The engine here is the one being recovered from, not the local engine.
		final int engineId = recoveryContext.getEngine().getId();
		List<CheckpointInfo> checkpointInfos = extractCheckpoints(connection, engineId);

		// Resource-less checkpoints are collected and posted to the group in one call at the end.
		List<ImDbRequestItem> rqGroupItems = new ArrayList();
		final short priority = PmPriority.NORMAL.toCode();

		// For each recoverable checkpoint
		Map<Long,PmEngine> resourceAllocation = recoveryContext.getResourceReallocationById();
		Map<Long,Integer> toNotify = new HashMap();
		for(CheckpointInfo info : checkpointInfos) {
			final long resourceId = info.resourceId;

			// Create recovery request item
			ImDbRequestItem rqItem = requestScheduler.newRequestItem(
					(short) 130,
					info.ownerModuleId,
					info.processId,
					resourceId,
					-1,
					priority);

			// A resource id of -1 means no dependent resource.
			if ( info.resourceId == -1 ) {
				rqGroupItems.add(rqItem);
			}
			else {
				// Count per resource + queue restart request on the reallocated engine
				PmEngine engine = resourceAllocation.get(resourceId);
				// Counts checkpoints per resource, for example three checkpoints on resource 5
				// leave toNotify holding 5 mapped to 3.
				Integer count = toNotify.get(resourceId);
				if ( count == null ) {
                    toNotify.put(resourceId, 1);
                }
				else {
					toNotify.put(resourceId, count + 1);
				}
				requestScheduler.queueStandbyEngineRequest(connection, engine.getId(), rqItem);
			}
		}

		// Send 'checkpoint locally recover' notifications for each resource
		for(Map.Entry<Long,Integer> entry : toNotify.entrySet()) {
			long resourceId = entry.getKey();
			int count = entry.getValue();
			// The resource comes from the recovery context's resource map and its owner is
			// resolved with the service context set in initialize.
			PmModule ownerModule = ((PmResource) recoveryContext.getResourceMap().get(resourceId)).getOwner(serviceContext);
			long ownerModuleId = ownerModule == null ? -1 : ownerModule.getId().getPrimaryId();

			// One type 121 item per resource carries the owner module id (-1 when the resource has
			// no owner), the resource id and the checkpoint count, such as 3 for resource 5.
			ImDbRequestItem rqItem = requestScheduler.newRequestItem(
					(short) 121,
					ownerModuleId,
					resourceId,
					count,
					-1,
					priority);
			requestScheduler.queueStandbyEngineRequest(connection, resourceAllocation.get(resourceId).getId(), rqItem);
		}

		// Post resource-less group request items
		requestScheduler.queueGroupRequests(connection, rqGroupItems);
	}

    // Helper methods
    // ----------------------------------------------------------------------------------------------------------------

    private static PmProcessInstance findProcessInstanceById(PmContext context, PmProcessInstance process, long processId) {
        // Depth-first search through inline subprocesses only, returning the first match or null
        // when the id is not in the tree.
        if ( process.getId().getPrimaryId() == processId ) {
            return process;
        }

        List subProcs = process.getSubProcesses(context, PmProcessInstance.SubProcessType.INLINE);

        for(Iterator iterator = subProcs.iterator(); iterator.hasNext(); ) {
            PmProcessInstance subProc = (PmProcessInstance)iterator.next();
            PmProcessInstance proc = findProcessInstanceById(context, subProc, processId);
            if ( proc != null ) {
                return proc;
            }
        }

        return null;
    }

    private static PmProcessInstance findMasterInstance(PmContext context, PmProcessInstance instance) {
        PmProcessInstance master = instance;
        // Walks up the parent chain while the current instance is inline and returns the first
        // non-inline ancestor, or the instance itself when it is not inline.
        while(instance.isInline(context)) {
            instance = instance.getParentProcess(context);
            master = instance;
        }
        return master;
    }

    @Override
    public boolean isInternalService() {
        // Reported as an external service.
        return false;
    }

	@Override
	protected void _start(PmContext context) {
	}

	@Override
	protected void _stop(PmContext context) {
	}

	@Override
	protected void _suspend(PmContext context) {
	}

	@Override
	protected void _resume(PmContext context) {
	}

	// PM Engine callback(s)
	// ----------------------------------------------------------------------------------------------------------------

	@Override
	public void restartCheckpoints(PmContext context, PmApplication application) {
		// Empty
	}

	// Query Builder
	// ----------------------------------------------------------------------------------------------------------------

	private static String[] buildQueries(PmDbType dbType) {
		// Slots not assigned below stay null; each entry is passed through fixQueries at the end.
		String queries[] = new String [25];

		// Constant: Query
		queries[QUERY_CHECK_OWNER_MODULE_CHECKPOINT] = "select 1 from PE_PROCESS_CHECKPOINT where OWNER_MODULE_ID = ?";

		// Insert: Query
		switch (dbType) {
			// The insert dialect is chosen here, separately from the second switch; its default
			// branch covers every other database type.
			case SQLSERVER:
				// TABLOCKX takes an exclusive table lock on SQL Server, and the NOT EXISTS guard
				// turns a conflict into an update count of 0 instead of an error.
				queries[QUERY_INSERT_DUPKEY] = "insert into PE_PROCESS_DUPKEY WITH (TABLOCKX) (PROCESS_ID, DEFINITION_ID, OWNER_MODULE_ID, DUP_KEY, EXPIRES) " +
						"SELECT ?,?,?,?,? " +
						"WHERE NOT EXISTS " +
						"(SELECT PROCESS_ID " +
						"FROM PE_PROCESS_DUPKEY " +
						"WHERE DEFINITION_ID = ? and OWNER_MODULE_ID = ? and DUP_KEY = ? " +
						"AND (EXPIRATION_TIME is NULL or EXPIRATION_TIME > GETDATE()))";
				break;

			case MYSQL:
			case MARIADB:
				// INSERT IGNORE skips a duplicate row rather than failing, which insertCheckpoint
				// reads as an update count of 0.
				queries[QUERY_INSERT_DUPKEY] = "insert ignore into PE_PROCESS_DUPKEY (PROCESS_ID, DEFINITION_ID, OWNER_MODULE_ID, DUP_KEY, EXPIRES)" +
						" values (?,?,?,?,?)";
				break;

			default:
				queries[QUERY_INSERT_DUPKEY] = "insert into PE_PROCESS_DUPKEY (PROCESS_ID, DEFINITION_ID, OWNER_MODULE_ID, DUP_KEY, EXPIRES)" +
						" values (?,?,?,?,?)";
				break;
		}

		queries[QUERY_SELECT_PROCESS_BY_DUPKEY] = "select PROCESS_ID from PE_PROCESS_DUPKEY where DUP_KEY = ?";

		// Insert + Update: Query
		queries[QUERY_INSERT_CHECKPOINT] = String.format(
				"insert into PE_PROCESS_CHECKPOINT (" +
						"PROCESS_ID, PROCESS_URI, ENGINE_ID, APPLICATION_ID, OWNER_MODULE_ID, DEFINITION_ID, RESTART_PROC_ID, RESTART_TASK_ID, STATUS, TYPE, RESOURCE_ID, CHKPT_DATA" +
						") values (?,?,?,?,?,?,?,?,%s,?,?,?)", STATUS_ACTIVE);
		queries[QUERY_UPDATE_CHECKPOINT_DATA] = "update PE_PROCESS_CHECKPOINT set ENGINE_ID = ?, RESTART_PROC_ID = ?, RESTART_TASK_ID = ?, CHKPT_DATA = ? where PROCESS_ID = ?";

		// Delete: Queries
		queries[QUERY_DELETE_DUPKEY_BY_PROCESS] = "delete from PE_PROCESS_DUPKEY where PROCESS_ID = ?";
		queries[QUERY_DELETE_DUPKEY_BY_MODULE] = "delete from PE_PROCESS_DUPKEY where OWNER_MODULE_ID = ?";

		queries[QUERY_SELECT_CHECKPOINT_DATA] = "select CHKPT_DATA, RESTART_PROC_ID, RESTART_TASK_ID from PE_PROCESS_CHECKPOINT where PROCESS_ID = ?";
		// Restricts engine-failure recovery to active AUTO rows by formatting both codes into the
		// SQL.
		queries[QUERY_SELECT_RECOVERABLE] = String.format(
				"select PROCESS_ID, OWNER_MODULE_ID, RESOURCE_ID from PE_PROCESS_CHECKPOINT where ENGINE_ID = ? and STATUS = %s and TYPE = %s",
				STATUS_ACTIVE, PmCheckpointType.AUTO.toCode()
		);
		queries[QUERY_UPDATE_CHECKPOINT_ENGINE] = "update PE_PROCESS_CHECKPOINT set ENGINE_ID = ? where PROCESS_ID = ?";

		// Unbinding and reactivating in one statement is what lets a retained checkpoint be
		// restarted.
		queries[QUERY_BIND_CHECKPOINT_TO_ENGINE] = String.format(
				"update PE_PROCESS_CHECKPOINT set ENGINE_ID = ?, STATUS = %s  where PROCESS_ID = ?", STATUS_ACTIVE
		);
		queries[QUERY_DELETE_CHECKPOINT] = "delete from PE_PROCESS_CHECKPOINT where PROCESS_ID = ?";
		queries[QUERY_DELETE_CHECKPOINT_BY_MODULE] = "delete from PE_PROCESS_CHECKPOINT where OWNER_MODULE_ID = ?";
		queries[QUERY_UPDATE_CHECKPOINT_STATUS] = "update PE_PROCESS_CHECKPOINT set STATUS = ? where PROCESS_ID = ?";

		// The last three columns are selected but queryCheckpoints only reads the first four.
		queries[QUERY_SELECT_CHECKPOINTS] = "select chkpt.PROCESS_URI, chkpt.OWNER_MODULE_ID, chkpt.DEFINITION_ID, " +
				"dupkey.DUP_KEY, chkpt.PROCESS_ID, chkpt.APPLICATION_ID, chkpt.TYPE " +
				"from PE_PROCESS_CHECKPOINT chkpt LEFT OUTER JOIN PE_PROCESS_DUPKEY dupkey " +
				"ON dupkey.PROCESS_ID = chkpt.PROCESS_ID where chkpt.STATUS = ?";

		queries[QUERY_SELECT_CHECKPOINTS_BY_TYPE] = queries[QUERY_SELECT_CHECKPOINTS] + " and chkpt.TYPE = ?";

		queries[QUERY_SELECT_CHECKPOINT_DETAILS] = "select OWNER_MODULE_ID, RESOURCE_ID, ENGINE_ID, STATUS, TYPE from PE_PROCESS_CHECKPOINT where PROCESS_ID = ?";

		queries[QUERY_SELECT_RESOURCE_ENGINE] = "select ENGINE_ID from PE_RESOURCE where ID = ?";

		// Relies on a PE_LOCKS row with this name; with no such row the select locks nothing.
		queries[QUERY_LOCK_MUTEX] = "select LOCK_NAME from PE_LOCKS where LOCK_NAME = 'MUTEX_MANUAL_CHECKPOINT' for update";

		// Default exclusive table lock used by Oracle, DB2 and PostgreSQL; MySQL/MariaDB and
		// HSQLDB override it below.
		queries[QUERY_LOCK_DUPKEY_TABLE] = "LOCK TABLE PE_PROCESS_DUPKEY IN EXCLUSIVE MODE";

		// DB specific queries
		switch (dbType) {
			case MARIADB:
			case MYSQL:
				// The bound minutes are added to the current time, for example 30 gives an
				// expiration 30 minutes from now; the other dialects express the same interval
				// with their own syntax.
				queries[QUERY_UPDATE_DUPKEY_TIMEOUT] =  "update PE_PROCESS_DUPKEY set EXPIRES = @TRUE@, EXPIRATION_TIME = DATE_ADD(CURRENT_TIMESTAMP(),INTERVAL ? MINUTE) where PROCESS_ID = ?";
				queries[QUERY_DELETE_EXPIRED_DUPKEYS] = "delete from PE_PROCESS_DUPKEY where EXPIRES = @TRUE@ and EXPIRATION_TIME < CURRENT_TIMESTAMP()";
				queries[QUERY_COUNT_DUPKEYS] = "select count(PROCESS_ID) from PE_PROCESS_DUPKEY where DEFINITION_ID = ? and OWNER_MODULE_ID = ? and DUP_KEY = ? and (EXPIRATION_TIME is NULL or EXPIRATION_TIME > CURRENT_TIMESTAMP())";
				queries[QUERY_COUNT_EXPIRED_DUPKEYS] = "select count(PROCESS_ID) from PE_PROCESS_DUPKEY where EXPIRES = ? and EXPIRATION_TIME < CURRENT_TIMESTAMP()";
				queries[QUERY_SELECT_ACTIVE_ENGINE] = "select ID, NAME, HOSTNAME, ALIAS from PE_ENGINE where ID = ? and ACTIVE = @TRUE@";
				queries[QUERY_LOCK_DUPKEY_TABLE] = "LOCK TABLE PE_PROCESS_DUPKEY WRITE";
				break;

			case SQLSERVER:
				queries[QUERY_UPDATE_DUPKEY_TIMEOUT] = "update PE_PROCESS_DUPKEY WITH (TABLOCKX) set EXPIRES = @TRUE@, EXPIRATION_TIME = DATEADD(mi, ?, GETDATE()) where PROCESS_ID = ?";
				// UPDLOCK holds the mutex row until the transaction ends, replacing the FOR UPDATE
				// form.
				queries[QUERY_LOCK_MUTEX] = "select LOCK_NAME from PE_LOCKS with (UPDLOCK) where LOCK_NAME = 'MUTEX_MANUAL_CHECKPOINT'";
				queries[QUERY_DELETE_EXPIRED_DUPKEYS] = "delete from PE_PROCESS_DUPKEY WITH (TABLOCKX) where EXPIRES = @TRUE@ and EXPIRATION_TIME < GETDATE()";
				queries[QUERY_COUNT_DUPKEYS] = "select count(PROCESS_ID) from PE_PROCESS_DUPKEY where DEFINITION_ID = ? and OWNER_MODULE_ID = ? and DUP_KEY = ? and (EXPIRATION_TIME is NULL or EXPIRATION_TIME > GETDATE())";
				queries[QUERY_COUNT_EXPIRED_DUPKEYS] = "select count(PROCESS_ID) from PE_PROCESS_DUPKEY WITH (TABLOCKX) where EXPIRES = ? and EXPIRATION_TIME < GETDATE()";
				queries[QUERY_SELECT_ACTIVE_ENGINE] = "select ID, NAME, HOSTNAME, ALIAS from PE_ENGINE where ID = ? and ACTIVE = @TRUE@";
				break;

			case ORACLE:
				queries[QUERY_COUNT_DUPKEYS] = "select count(PROCESS_ID) from PE_PROCESS_DUPKEY where DEFINITION_ID = ? and OWNER_MODULE_ID = ? and DUP_KEY = ? and (EXPIRATION_TIME is NULL or EXPIRATION_TIME > SYSTIMESTAMP)";
				queries[QUERY_COUNT_EXPIRED_DUPKEYS] = "select count(PROCESS_ID) from PE_PROCESS_DUPKEY where EXPIRES = ? and EXPIRATION_TIME < SYSTIMESTAMP";
				queries[QUERY_UPDATE_DUPKEY_TIMEOUT] = "update PE_PROCESS_DUPKEY set EXPIRES = @TRUE@, EXPIRATION_TIME = SYSTIMESTAMP + ? * interval '1' minute where PROCESS_ID = ?";
				queries[QUERY_DELETE_EXPIRED_DUPKEYS] = "delete from PE_PROCESS_DUPKEY where EXPIRES = @TRUE@ and EXPIRATION_TIME < SYSTIMESTAMP";
				queries[QUERY_SELECT_ACTIVE_ENGINE] = "select ID, NAME, HOSTNAME, ALIAS from PE_ENGINE where ID = ? and ACTIVE = @TRUE@";
				break;

			case DB2:
				queries[QUERY_COUNT_DUPKEYS] = "select count(PROCESS_ID) from PE_PROCESS_DUPKEY where DEFINITION_ID = ? and OWNER_MODULE_ID = ? and DUP_KEY = ? and (EXPIRATION_TIME is NULL or EXPIRATION_TIME > CURRENT TIMESTAMP)";
				queries[QUERY_COUNT_EXPIRED_DUPKEYS] = "select count(PROCESS_ID) from PE_PROCESS_DUPKEY where EXPIRES = ? and EXPIRATION_TIME < CURRENT TIMESTAMP";
				queries[QUERY_UPDATE_DUPKEY_TIMEOUT] = "update PE_PROCESS_DUPKEY set EXPIRES = @TRUE@, EXPIRATION_TIME = CURRENT TIMESTAMP + ? MINUTE where PROCESS_ID = ?";
				// Appends an isolation clause to the shared FOR UPDATE mutex query.
				queries[QUERY_LOCK_MUTEX] += " with RS"; //read stability for DB2
				queries[QUERY_DELETE_EXPIRED_DUPKEYS] = "delete from PE_PROCESS_DUPKEY where EXPIRES = @TRUE@ and EXPIRATION_TIME < CURRENT TIMESTAMP";
				queries[QUERY_SELECT_ACTIVE_ENGINE] = "select ID, NAME, HOSTNAME, ALIAS from PE_ENGINE where ID = ? and ACTIVE = @TRUE@";
				break;

			case HSQLDB:
				queries[QUERY_COUNT_DUPKEYS] = "select count(PROCESS_ID) from PE_PROCESS_DUPKEY where DEFINITION_ID = ? and OWNER_MODULE_ID = ? and DUP_KEY = ? and (EXPIRATION_TIME is NULL or EXPIRATION_TIME > CURRENT_TIMESTAMP)";
				queries[QUERY_COUNT_EXPIRED_DUPKEYS] = "select count(PROCESS_ID) from PE_PROCESS_DUPKEY where EXPIRES = ? and EXPIRATION_TIME < CURRENT_TIMESTAMP";
				queries[QUERY_UPDATE_DUPKEY_TIMEOUT] = "update PE_PROCESS_DUPKEY set EXPIRES = @TRUE@, EXPIRATION_TIME = DATEADD('mi', ?, CURRENT_TIMESTAMP) where PROCESS_ID = ?";
				queries[QUERY_DELETE_EXPIRED_DUPKEYS] = "delete from PE_PROCESS_DUPKEY where EXPIRES = @TRUE@ and EXPIRATION_TIME < CURRENT_TIMESTAMP";
				queries[QUERY_SELECT_ACTIVE_ENGINE] = "select ID, NAME, HOSTNAME, ALIAS from PE_ENGINE where ID = ? and ACTIVE = @TRUE@";
				queries[QUERY_LOCK_DUPKEY_TABLE] = "LOCK TABLE PE_PROCESS_DUPKEY WRITE";
				break;

			case POSTGRESQL:
				queries[QUERY_COUNT_DUPKEYS] = "select count(PROCESS_ID) from PE_PROCESS_DUPKEY where DEFINITION_ID = ? and OWNER_MODULE_ID = ? and DUP_KEY = ? and (EXPIRATION_TIME is NULL or EXPIRATION_TIME > CURRENT_TIMESTAMP)";
				queries[QUERY_COUNT_EXPIRED_DUPKEYS] = "select count(PROCESS_ID) from PE_PROCESS_DUPKEY where EXPIRES = ? and EXPIRATION_TIME < CURRENT_TIMESTAMP";
				queries[QUERY_UPDATE_DUPKEY_TIMEOUT] = "update PE_PROCESS_DUPKEY set EXPIRES = @TRUE@ " +
						",EXPIRATION_TIME = CURRENT_TIMESTAMP + ? * interval '1 minute' where PROCESS_ID = ?";
				queries[QUERY_DELETE_EXPIRED_DUPKEYS] = "delete from PE_PROCESS_DUPKEY where EXPIRES = @TRUE@ and EXPIRATION_TIME < CURRENT_TIMESTAMP";
				queries[QUERY_SELECT_ACTIVE_ENGINE] = "select ID, NAME, HOSTNAME, ALIAS from PE_ENGINE where ID = ? and ACTIVE = @TRUE@";
				break;

			default: throw new IllegalStateException("Unsupported DbType: " + dbType);
		}

		// The returned array, not the local one, is what the service keeps.
		queries = ImDbJdbcQueryUtil.fixQueries(dbType, queries);
		return queries;
	}

	@Override
	public void handleRequest(PmContext context, Connection connection, ImDbRequestItem requestItem) throws SQLException {
		// Refresh bind to engine id + restore process to start recovery
		final int engineId = context.getLocalEngine().getId();
		// getDatum1 is read as the process id to restore, and the local engine becomes the row's
		// new owner.
		recoverProcessInstance(context, connection, engineId, requestItem.getDatum1());
	}

	// Helper Classes
	// ----------------------------------------------------------------------------------------------------------------


	private static class CheckpointInfo {
		/**
		 * Identifiers of a recoverable checkpoint row; resourceId is -1 when no resource is
		 * attached.
		 */
		final long ownerModuleId;
		final long processId;
		final long resourceId;

		CheckpointInfo(long ownerModuleId, long processId, long resourceId) {
			this.ownerModuleId = ownerModuleId;
			this.processId = processId;
			this.resourceId = resourceId;
		}
	}

	private static class CheckpointDetails extends CheckpointInfo {
		/**
		 * Adds the fields restartCheckpoint uses to decide whether and how a checkpoint may be
		 * restarted.
		 */
		final int engineId;
		final short status;
		final PmCheckpointType checkpointType;

		CheckpointDetails(long ownerModuleId, long processId, long resourceId, int engineId, short status, PmCheckpointType type) {
			super(ownerModuleId, processId, resourceId);
			this.engineId = engineId;
			this.status = status;
			this.checkpointType = type;
		}
	}
}
