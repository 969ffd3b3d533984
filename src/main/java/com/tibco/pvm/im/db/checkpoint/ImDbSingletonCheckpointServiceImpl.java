/*
 * Stores, lists, restarts and removes process checkpoints in two tables: PES_PROCESS_CHECKPOINT
 * holds the serialized process and PES_PROCESS_DUPKEY holds optional duplicate keys. Every
 * database step runs as an IpmDbBlock through one block runner. The SQL text is built once in the
 * constructor for the runner's database type and kept in the queries array, addressed by the
 * integer constants. A process is first inserted as an active checkpoint, later checkpoints only
 * rewrite its data, and processFinalized then marks it retained or discarded and either expires or
 * deletes its dup keys. Restart paths deserialize the stored blob and schedule a recovery event on
 * the saved restart task, and restartCheckpoints spreads an application's automatic checkpoints
 * over a thread pool.
 */
package com.tibco.pvm.im.db.checkpoint;

import com.tibco.pvm.api.PmApplication;
import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmProcess;
import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.engine.util.PmEngineException;
import com.tibco.pvm.api.event.PmModelEvent;
import com.tibco.pvm.api.event.PmModelEventFactory;
import com.tibco.pvm.api.exceptions.PmModelException;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.PmPriority;
import com.tibco.pvm.im.api.util.ImCheckpointable;
import com.tibco.pvm.im.db.util.jdbc.ImDbJdbcQueryUtil;
import com.tibco.pvm.im.util.id.ImIdGenLong;
import com.tibco.pvm.im.util.id.ImIdGenLongSimple;
import com.tibco.pvm.infra.api.impl.session.IpmAccessorHelper;
import com.tibco.pvm.infra.api.util.IpmIdUtil;
import com.tibco.pvm.infra.system.main.IpmSystemSettings;
import com.tibco.pvm.infra.system.service.util.IpmSystemServiceAbstract;
import com.tibco.pvm.infra.system.settings.IpmSettingsManager;
import com.tibco.pvm.infra.system.util.IpmBeanAccessor;
import com.tibco.pvm.infra.system.util.IpmInitializeAware;
import com.tibco.pvm.infra.util.IpmThreadFactoryFactory;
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
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Checkpoint Service Implementation.
 * 
 */
public class ImDbSingletonCheckpointServiceImpl extends IpmSystemServiceAbstract
	implements IpmInitializeAware, PmCheckpointService
{
	// checkpoint status values
	private final static short ACTIVE_STATUS = 1;
	/**
	 * Set by processFinalized when the checkpoint is kept after the process ends;
	 * restartCheckpoint turns a retained row back to ACTIVE_STATUS before loading it.
	 */
	private final static short RETAINED_STATUS = 5;
	/**
	 * Set by processFinalized for every other finished process; restartCheckpoint rejects a row in
	 * this status as an invalid checkpoint.
	 */
	private final static short DISCARDED_STATUS = 10;
	
	// dupkey queries
	private final static int DUPKEY_INSERT_QUERY = 0;
	private final static int DUPKEY_UPDATE_EXPIRY_QUERY = 1;
	private final static int DUPKEY_DELETE_BY_PROCESS_QUERY = 2;
	private final static int DUPKEY_DELETE_EXPIRED_QUERY = 3;
	private final static int DUPKEY_SELECT_PROCESS_QUERY = 4;
	
	// checkpoint queries
	private final static int CHECKPOINT_INSERT_QUERY = 5;
	private final static int CHECKPOINT_UPDATE_DATA_QUERY = 6;
	private final static int CHECKPOINT_SELECT_DATA_QUERY = 7;
	private final static int CHECKPOINT_SELECT_RECOVERABLE_QUERY = 8;
	private final static int CHECKPOINT_DELETE_QUERY = 9;
	private final static int CHECKPOINT_UPDATE_STATUS_QUERY = 10;
	private final static int CHECKPOINT_SELECT_ALL_QUERY = 11;
	private final static int CHECKPOINT_SELECT_BY_TYPE_QUERY = 12;
	private final static int CHECKPOINT_SELECT_STATUS_QUERY = 13;
	private final static int CHECKPOINT_SET_ACTIVE_QUERY = 14;
	/**
	 * Each constant is an index into queries; the values run from 0 to 20 without gaps, matching
	 * the 21-slot array in buildQueries, so a new query needs both a new index and a larger array.
	 */
	private final static int DUPKEY_DELETE_BY_APP_QUERY = 15;
	private final static int CHECKPOINT_DELETE_BY_APP_QUERY = 16;
	private final static int CHECKPOINT_SELECT_MAX_ID_QUERY = 17;
	private final static int DUPKEY_COUNT_QUERY = 18;
	private final static int DUPKEY_COUNT_EXPIRED_QUERY = 19;
	private final static int DUPKEY_LOCK_TABLE_QUERY = 20;

	/**
	 * Number of checkpoint ids each recovery worker loads in one block in restartCheckpoints; read
	 * from the system settings in initialize and used there as a divisor, so it must be positive.
	 */
	private int batchSize;
	/**
	 * Upper bound on recovery threads in restartCheckpoints, also read in initialize.
	 */
	private int poolSize;
	
	// transactional block runner
	final IpmDbBlockRunner blockRunner;
	
    // queries for the configured database type, by query index
	final String[] queries;

	/**
	 * Joins module name and version in qualifiedModuleName; splitModuleName cuts at its last
	 * occurrence.
	 */
	private static final char NAME_SEPARATOR = '_';

	/**
	 * Fails with IllegalStateException from buildQueries when the runner's database type has no
	 * query set, so an instance exists only for the databases listed there.
	 */
	public ImDbSingletonCheckpointServiceImpl( IpmDbBlockRunnerManager runnerManager) {
		super( "Checkpoint", "");
		this.blockRunner = runnerManager.getTxRunner(false);
		// The same runner's database type later picks the vendor branches in lockDupKeyTable,
		// countDupKeys, insertCheckpoint and the LOB helpers.
		this.queries = buildQueries( blockRunner.getDbType());
	}
	
	@Override
	public Priority getInitializationPriority() {
		return Priority.NORMAL;
	}

	@Override
	public void initialize(PmContext context, IpmSettingsManager settingsManager) {
		IpmSystemSettings sysSettings = settingsManager.getSystemSettings();
		// Both values are read only later, by restartCheckpoints, so initialize must run before
		// any recovery.
		poolSize = sysSettings.getCheckpointPoolSize();
		batchSize = sysSettings.getCheckpointBatchSize();
		
		IpmBeanAccessor accessor = IpmAccessorHelper.getBeanAccessor( context);
		ImIdGenLong idGen = (ImIdGenLong)accessor.getBean("pvm-imc-instProcessIdGen", ImIdGenLong.class);
		// Only the simple generator is seeded, starting one past the highest checkpointed process
		// id, so new ids cannot collide with stored checkpoint rows; with an empty table max()
		// yields NULL, getLong reads it as 0 and the generator starts at 1.
		if (idGen instanceof ImIdGenLongSimple) {
			long startingId = queryMaxProcessId( context) + 1;
			((ImIdGenLongSimple)idGen).setStartingId(startingId);
		}
	}

	/**
	 * Query max(PROCESS_ID) from the checkpoint table
	 */
	private long queryMaxProcessId(PmContext context)
	{
		// Runs in its own block through the runner and returns the first column of the single
		// max() row, or 0 when no row comes back.
		final IpmDbBlock<Long> runnable = new IpmDbBlock<Long>()
		{
			@Override
			public Long run(Connection conn, PmContext context) throws SQLException {
				PreparedStatement query = null;
				ResultSet rs = null;
				try {
					query = conn.prepareStatement( queries[CHECKPOINT_SELECT_MAX_ID_QUERY]);
					rs = query.executeQuery();
					if (rs.next() ) {
						return rs.getLong( 1);
					}
				}
				finally {
					// Close failures are swallowed so they cannot replace the result or the
					// exception already in flight; the same pattern closes statements throughout.
					if (rs != null) try {rs.close();} catch (Throwable e) {}
					if (query != null) try {query.close();} catch (Throwable e) {}
				}
				return 0L;
			}
		};
		return blockRunner.run( context, runnable);
	}

	/**
	 * Helper method to build the fully qualified module name (module name +
	 * version).
	 * 
	 * @param context
	 *            the session context
	 * @param module
	 *            the module
	 * @return the fully qualified module name
	 */
	static String qualifiedModuleName(PmContext context, final PmModule module) {

		// Example: a module named Orders with $PVM_VERSION 1.0 gives Orders_1.0; this string is
		// what OWNER_MODULE_NAME and MODULE_NAME hold and what removeCheckpoints and
		// listCheckpoints match against.
		return module.getName(context) + NAME_SEPARATOR
				+ module.getLocalSettings(context).getSetting("$PVM_VERSION");
	}

	/**
	 * Helper method to split qualified module name (module name + version)
	 * returned from database into seperate strings.
	 * 
	 * @param modName
	 *            the fully qualified module name
	 * @return the module name [0] and version [1]
	 */
	static String[] splitModuleName(String modName) {
		// lastIndexOf keeps separators inside the name, so Order_Flow_1.0 splits into Order_Flow
		// and 1.0; with no separator a one-element array comes back, and listCheckpoints, which
		// reads index 1, relies on stored names built by qualifiedModuleName, which always inserts
		// the separator.
		final int sepLoc = modName.lastIndexOf(NAME_SEPARATOR);
		return sepLoc == -1 ? new String[] { modName } : new String[] {
				modName.substring(0, sepLoc), modName.substring(sepLoc + 1) };
	}

	// ****************** PmCheckpointService interface methods ******************
	
	@Override
	public void checkpoint(final PmContext context, final PmApplication application,
			PmProcessInstance process, final String dupKey,	PmTask restartTask
	)
	{
		// The state flags and the serialized form come from ImCheckpointable, so any other
		// implementation is rejected before the database is touched.
		if ( ! (process instanceof ImCheckpointable)) {
			throw new IllegalStateException("Process Instance does not support checkpointing");
		}
		
		// get the root ancestor process (rule instances are persisted as part
		// of their root ancestor process)
		ImCheckpointable checkpointable = (ImCheckpointable)getRootProcess( context, process);
		// -1 in both restart columns means no restart task; loadCheckpointProcess tests the
		// process id against -1 and then schedules no recovery event.
		final long restartProcId = (restartTask == null ? -1 : restartTask.getId().getOwnerId());
		// The task's primary id is narrowed to int for RESTART_TASK_ID; since 0 is a valid task
		// id, -1 serves as the marker.
		final int restartTaskId = (restartTask == null ? -1 : (int)restartTask.getId().getPrimaryId());
		// Checked on the root process, so an inline subprocess that checkpoints after its root
		// already has rewrites the root's row instead of inserting a second one.
		if (checkpointable.hasBeenCheckpointed() ) {
			final ImCheckpointable checkpointable2 = checkpointable;
			// checkpoint data (restartProcessId and restartTaskId) has already been written
			// to the database, need to update the checkpoint data
			final IpmDbBlock<Void> runnable = new IpmDbBlock<Void>() {
				@Override
				public Void run(Connection conn, PmContext context) throws SQLException {
					updateCheckpointData( conn, context, checkpointable2, restartProcId, restartTaskId);
					return null;
				}
			};
			blockRunner.run( context, runnable);
		}
		else {
			// dupKey param can be null, but cannot be empty String
			if (dupKey != null && dupKey.trim().isEmpty()) {
				throw new IllegalArgumentException("'dupKey' cannot be empty String");
			}
			final ImCheckpointable checkpointable2 = checkpointable;

			// The owner module's recovery setting fixes the TYPE column: manual checkpoints are
			// skipped by restartCheckpoints and are started one by one through restartCheckpoint.
			boolean manualRecovery = process.getOwnerModule( context).getLocalSettings( context).isCheckpointRecoveryManual();

			final PmCheckpointType type = (manualRecovery ? PmCheckpointType.MANUAL : PmCheckpointType.AUTO);
			final PmApplication application2 = application;
			final PmProcessInstance process2 = process;
			final IpmDbBlock<Integer> runnable = new IpmDbBlock<Integer>() {
				@Override
				public Integer run(Connection conn, PmContext context) throws SQLException {
					return insertCheckpoint( conn, context, checkpointable2, restartProcId, restartTaskId, application2, process2, dupKey, type);
				}
			};
			// insertCheckpoint returns 1 for a duplicate, having written nothing, and 0 after both
			// inserts.
			int result = blockRunner.run( context, runnable);
			if ( result == 1) {
				// There was a dupkey exception, retrieve the process id & throw a PmDuplicateKeyException with the URI
				IpmDbBlock<String> getOwnerURIBlock = new IpmDbBlock<String>() {
					@Override
					public String run(Connection conn, PmContext context) throws SQLException {
						return findDupKeyOwnerUri( conn, context, dupKey);
					}
				};
				// The owner lookup runs as a separate block after the insert block; it searches by
				// key value alone and yields null when no row has the key, in which case the
				// exception carries a null URI.
				String ownerURI = blockRunner.run( context, getOwnerURIBlock);
				
				// Thrown before checkpointable.checkpointed() runs, so the process still counts as
				// never checkpointed and a later call tries the insert again.
				throw new PmDuplicateKeyException( ownerURI, dupKey);
			}
		}
		// the internal process sets a state variable to indicate that it has
		// been checkpointed
		checkpointable.checkpointed();
	}

	// Returns 1 if a duplicate key is detected.  in that case, nothing has been inserted into any checkpoint table
	int insertCheckpoint(final Connection conn, PmContext context, final ImCheckpointable checkpointable,
			long restartProcId, int restartTaskId, PmApplication application,
			PmProcessInstance process, final String dupKey, PmCheckpointType type)
			throws SQLException {
		// Writes the dup key row, when there is one, before the checkpoint row on the same
		// connection inside the caller's block; the checkpoint row gets STATUS from the query
		// text, so nine parameters are bound.
		PreparedStatement queryInsChkpnt = null;
		PreparedStatement queryInsDupkey = null;
		try {
			// if a dupKey was provided, try adding it first (dupKey exception
			// trumps other errors)
			final String applicationName = application.getName(context);
			// These three names plus the key form the dup key scope: the same key under another
			// application, owner module or definition is not a duplicate.
			final String definitionName = process.getDefinition(context).getName(context);
			final String ownerModuleName = qualifiedModuleName(context, process.getOwnerModule(context));
			if (dupKey != null) {
				// *** try to insert the dupkey row ***
				PmDbType dbType = blockRunner.getDbType();
				// Locking before the count ties the count to the insert on databases that lock
				// here: a second checkpoint with the same key waits for the lock instead of also
				// counting zero.
				lockDupKeyTable( conn, context);
				
				// an unexpired dupkey with the same application, owner module, definition and key
				// means a duplicate (always zero on Sql Server, whose insert checks this itself)
				long dupKeyCount = countDupKeys( conn, applicationName, ownerModuleName, definitionName, dupKey);
				if (dupKeyCount > 0) {
					return 1;
				}
				
				queryInsDupkey = conn.prepareStatement( queries[DUPKEY_INSERT_QUERY]);
				queryInsDupkey.setLong( 1, checkpointable.getProcessId());
				queryInsDupkey.setString( 2, applicationName);
				queryInsDupkey.setString( 3, ownerModuleName);
				queryInsDupkey.setString( 4, definitionName);
				queryInsDupkey.setString( 5, dupKey);
				// EXPIRES starts false; processFinalized sets it and EXPIRATION_TIME once the
				// process is discarded with a positive dupKeyTimeout.
				queryInsDupkey.setBoolean( 6, false);

				// Sql Server insert repeats the key columns in its NOT EXISTS clause
				if (dbType == PmDbType.SQLSERVER) {
					queryInsDupkey.setString( 7, applicationName);
					queryInsDupkey.setString( 8, ownerModuleName);
					queryInsDupkey.setString( 9, definitionName);
					queryInsDupkey.setString( 10, dupKey);
				}
				
				// nothing inserted means a duplicate key
				int count = queryInsDupkey.executeUpdate();
				// On MySQL and MariaDB, insert ignore reports 0 rows instead of failing when the
				// table rejects the row; on SQL Server the NOT EXISTS clause gives 0 for an
				// unexpired match.
				if (count == 0) {
					return 1;
				}
			}
			// MODULE_NAME is the process's own module, which may differ from the owner module used
			// in the dup key scope.
			final String moduleName = qualifiedModuleName(context, process.getModule(context));
			queryInsChkpnt = conn.prepareStatement( queries[CHECKPOINT_INSERT_QUERY]);
			queryInsChkpnt.setLong( 1, checkpointable.getProcessId());
			queryInsChkpnt.setString( 2, applicationName);
			queryInsChkpnt.setString( 3, ownerModuleName);
			queryInsChkpnt.setString(4, moduleName);
			queryInsChkpnt.setString( 5, definitionName);
			queryInsChkpnt.setLong( 6, restartProcId);
			queryInsChkpnt.setInt( 7, restartTaskId);
			queryInsChkpnt.setShort( 8, type.toCode());
			// Parameter 8 is the type code and parameter 9 the serialized checkpointable written
			// through PmDbLobUtil for the runner's database type; STATUS has no placeholder.
			PmDbLobUtil.setBlob( queryInsChkpnt, 9, PmDbLobUtil.createBlob(context, checkpointable), blockRunner.getDbType());
			queryInsChkpnt.executeUpdate();
		}
		finally {
			if (queryInsDupkey != null) try {queryInsDupkey.close();} catch (Throwable e) {}
			if (queryInsChkpnt != null) try {queryInsChkpnt.close();} catch (Throwable e) {}
		}
		return 0;
	}
	
	/**
	 * Counts rows with the same application, owner module, definition and key whose
	 * EXPIRATION_TIME is null or still ahead, so expired rows not yet removed by
	 * deleteExpiredDupkeys do not count; returns 0 when no row comes back.
	 */
	long countDupKeys(Connection conn, String applicationName, String ownerModuleName, String definitionName, String dupKey) throws SQLException
	{
		PreparedStatement query = null;
		ResultSet rs = null;
		try {
			PmDbType dbType = blockRunner.getDbType();
			if (dbType == PmDbType.SQLSERVER) {
				return 0;
			}
					
			query = conn.prepareStatement(queries[DUPKEY_COUNT_QUERY]);
			query.setString( 1, applicationName);
			query.setString( 2, ownerModuleName);
			query.setString( 3, definitionName);
			query.setString( 4, dupKey);
			rs = query.executeQuery();
			if ( ! rs.next()) return 0;
			return rs.getLong( 1);
		}
		finally {
			if (rs != null) try {rs.close();} catch (Throwable e) {}
			if (query != null) try {query.close();} catch (Throwable e) {}
		}
	}
	
	/**
	 * Counts rows marked to expire whose expiration time has passed, after taking the table lock
	 * where this database needs one; the block gets a null context, and nothing in it uses one.
	 */
	public long getExpiredDupKeyCnt() {
		final IpmDbBlock<Long> runnable = new IpmDbBlock<Long>() {
			@Override
			public Long run(Connection conn, PmContext context) throws SQLException {
				PreparedStatement query = null;
				ResultSet rs = null;
				try {
					lockDupKeyTable( conn, context);
					query = conn.prepareStatement(queries[DUPKEY_COUNT_EXPIRED_QUERY]);
					// Binds true to EXPIRES, so keys never given an expiry are not counted.
					query.setBoolean( 1, true);
					rs = query.executeQuery();
					if ( ! rs.next()) return 0L;
					return rs.getLong( 1);
				}
				finally {
					if (rs != null) try {rs.close();} catch (Throwable e) {}
					if (query != null) try {query.close();} catch (Throwable e) {}
				}
			}
		};
		return blockRunner.run( null, runnable);
	}
	
	// locks the dupkey table, except on Sql Server, MariaDB and MySQL
	void lockDupKeyTable( Connection conn, PmContext context) throws SQLException {
		PreparedStatement queryLockTable = null;
		try {
			// SQL Server's dup key writes carry TABLOCKX hints in their own text instead, and
			// MySQL and MariaDB take no lock here.
			PmDbType dbType = blockRunner.getDbType();
			if (dbType == PmDbType.SQLSERVER || dbType == PmDbType.MARIADB || dbType == PmDbType.MYSQL) {
				return;
			}
			// Other databases run LOCK TABLE in the EXCLUSIVE MODE or WRITE form chosen in
			// buildQueries; callers run it on the same connection just before the statement it
			// guards.
			queryLockTable = conn.prepareStatement( queries[DUPKEY_LOCK_TABLE_QUERY]);
			queryLockTable.executeUpdate();
		}
		finally {
			if (queryLockTable != null) try {queryLockTable.close();} catch (Throwable e) {}
		}
	}

	/**
	 * Resolves the process holding a dup key to a URI: the in-memory process's own URI when the
	 * finder has it, else a process URI encoded from the stored id and the finder's prefix; the
	 * lookup uses DUP_KEY alone, reads only the first row and returns null when none matches.
	 */
	String findDupKeyOwnerUri(Connection conn, PmContext context, String dupKey) throws SQLException {
		PreparedStatement queryGetDupkey = null;
		ResultSet rs = null;
		try {
			queryGetDupkey = conn.prepareStatement( queries[DUPKEY_SELECT_PROCESS_QUERY]);
			queryGetDupkey.setString( 1, dupKey);
			rs = queryGetDupkey.executeQuery();
			String uri = null;
			if (rs.next() ) {
				long ownerProcessId = rs.getLong( 1);
				PmProcess process = context.getObjectFinder().findProcess(PmExecMode.IN_MEMORY, ownerProcessId);
				if (process != null) {
					uri = process.getId().getURI();
				}
				else {
					String uriPrefix = context.getObjectFinder().getUriPrefix();
					uri = IpmIdUtil.encodeURI( uriPrefix, PmObjectSpace.PROCESS, false, false, -1, ownerProcessId);
				}
			}
			return uri;
		}
		finally {
			if (rs != null) try {rs.close();} catch (Throwable e) {}
			if (queryGetDupkey != null) try {queryGetDupkey.close();} catch (Throwable e) {}
		}
	}
	
	/**
	 * Rewrites the restart ids and serialized data of the row for the process id; STATUS and TYPE
	 * keep their values from the first insert, and nothing changes if no row matches.
	 */
	void updateCheckpointData(final Connection conn, PmContext context, final ImCheckpointable checkpointable,
			final long restartProcId, final int restartTaskId) throws SQLException {
		PreparedStatement query = null;
		try {
			query = conn.prepareStatement(queries[CHECKPOINT_UPDATE_DATA_QUERY]);
			query.setLong( 1, restartProcId);
			query.setInt( 2, restartTaskId);
			PmDbLobUtil.setBlob( query, 3, PmDbLobUtil.createBlob(context, checkpointable), blockRunner.getDbType());
			query.setLong( 4, checkpointable.getProcessId());
			query.executeUpdate();
		}
		finally {
			if (query != null) try {query.close();} catch (Throwable e) {}
		}
	}

	@Override
	public void processFinalized(PmContext context, final PmProcessInstance process)
	{
		// Used as PROCESS_ID both for the status update and for the dup key expiry or delete.
		final long processId = process.getId().getPrimaryId();
		
		final IpmDbBlock<Void> runnable = new IpmDbBlock<Void>() {
		    @Override
			public Void run(Connection conn, PmContext context) throws SQLException {
		    	PreparedStatement queryUpdDupkey = null;
		    	try {
					// Retained only when the lifecycle status equals 700 and the owner module's
					// retainCheckpoints setting is on; every other case discards, and either way
					// the row stays in the table with its new status.
					short status = (process.getLifeCycleStatus() == 700 && process.getOwnerModule(context).getLocalSettings(context).retainCheckpoints() ? RETAINED_STATUS : DISCARDED_STATUS);
					updateCheckpointStatus( conn, processId, status);
					// A retained process keeps its dup key rows untouched, so its key still blocks
					// duplicates.
					if (status == RETAINED_STATUS) {
						((ImCheckpointable)process).retain();
					}
					// dupKeyTimeout will be used as dupkey expiry time in minutes (NULL same as zero-value will
					// cause dupkey to be immediately deleted)
					if (status == DISCARDED_STATUS) {
						Integer dupKeyTimeout = process.getOwnerModule(context).getLocalSettings(context).getDupKeyTimeout();
						// Example: a timeout of 30 marks the keys to expire 30 minutes from now,
						// after which deleteExpiredDupkeys removes them; a negative value also
						// takes the delete branch.
						if (dupKeyTimeout != null && dupKeyTimeout > 0) {
							lockDupKeyTable( conn, context);
							queryUpdDupkey = conn.prepareStatement( queries[DUPKEY_UPDATE_EXPIRY_QUERY]);
							queryUpdDupkey.setInt( 1, dupKeyTimeout);
							queryUpdDupkey.setLong( 2, processId);
							queryUpdDupkey.executeUpdate();
						}
						else {
							deleteDupKeys( conn, context, processId);
						}
					}
		    	} finally {
					if (queryUpdDupkey != null) try {queryUpdDupkey.close();} catch (Throwable e) {}
		    	}
				return null;
		    }
		};
		blockRunner.run( context, runnable);
	}

	@Override
	public List<PmCheckpointMetadata> listActiveCheckpoints(PmContext context, PmCheckpointType type, PmApplication application, PmModule ownerModule)
	{
		// A null type lists both types; listCheckpoints explains how application and owner module
		// narrow the result.
		return listCheckpoints(context, type, ACTIVE_STATUS, application, ownerModule);
	}

	@Override
	public List<PmCheckpointMetadata> listRetainedCheckpoints(PmContext context, PmCheckpointType type, PmApplication application, PmModule ownerModule)
	{
		return listCheckpoints(context, type, RETAINED_STATUS, application, ownerModule);
	}
	
	/**
	 * Appends filter clauses to the base query and binds parameters in the same order: status
	 * first, then type, application and owner module when present; the owner module filter applies
	 * only together with an application, so with a null application the module argument is
	 * ignored.
	 */
	private List<PmCheckpointMetadata> listCheckpoints( final PmContext context, final PmCheckpointType type,
			final short status, final PmApplication application, final PmModule ownerModule
	) {
		final IpmDbBlock<List<PmCheckpointMetadata>> runnable = new IpmDbBlock<List<PmCheckpointMetadata>>() {
			@Override
			public List<PmCheckpointMetadata> run(Connection conn, PmContext context) throws SQLException {
				PreparedStatement query = null;
				ResultSet rs = null;
				try {
					int idx;
					// Example: type AUTO, an application and an owner module put status at 1, type
					// code at 2, application name at 3 and the qualified module name at 4; with a
					// null type the application moves to 2 and the module to 3.
					String queryStr = ( type == null ? queries[CHECKPOINT_SELECT_ALL_QUERY] : queries[CHECKPOINT_SELECT_BY_TYPE_QUERY]);
					if (application != null) {
						queryStr += " and chkpt.APPLICATION_NAME = ?";
						if (ownerModule != null) {
							queryStr += " and chkpt.OWNER_MODULE_NAME = ?";
						}
					}
					query = conn.prepareStatement( queryStr);
					query.setShort(1, status);
					idx = 2;
					if (type != null) {
						query.setShort( idx++, type.toCode());
					}
					if (application != null) {
						query.setString( idx++, application.getName(context));
						if (ownerModule != null) {
							String n = qualifiedModuleName(context, ownerModule);
							query.setString( idx, n);
						}
					}
					rs = query.executeQuery();
					// The left outer join gives a null dup key for a checkpoint without one and
					// one row per matching dup key row otherwise, so a process with two dup key
					// rows appears twice.
					if (rs.next()) {
						List<PmCheckpointMetadata> metadatas = new ArrayList<PmCheckpointMetadata>();
						do {
							Long id = rs.getLong(1);
							String uriPrefix = context.getObjectFinder().getUriPrefix();
							// The URI is encoded from the stored id rather than looked up, so it
							// is produced whether or not the process is loaded.
							String processURI = IpmIdUtil.encodeURI( uriPrefix, PmObjectSpace.PROCESS, false, false, -1, id);
							String app = rs.getString( 2);
							String[] ownerModuleParts = splitModuleName( rs.getString( 3));
							String[] moduleParts = splitModuleName( rs.getString( 4));
							String definitionName = rs.getString( 5);
							String dupKey = rs.getString( 6);
							metadatas.add( new PmCheckpointMetadata( context, processURI, app, ownerModuleParts[ 0], ownerModuleParts[ 1], moduleParts[ 0], moduleParts[ 1], definitionName, dupKey));
						} while (rs.next());
						return metadatas;
					}
					// An empty result is Collections.emptyList(), which cannot be modified, while
					// a non-empty one is a fresh ArrayList.
					return Collections.emptyList();
				}
				finally {
					if (rs != null) try {rs.close();} catch (Throwable e) {}
					if (query != null) try {query.close();} catch (Throwable e) {}
				}
			}
		};
		return blockRunner.run( context, runnable);
	}
	
	@Override
	public void restartCheckpoint(final PmContext context, String processIdUri) {
		String uriPrefix = context.getObjectFinder().getUriPrefix();
		// Only the primary id is taken from the URI; every later lookup uses it.
		final long processId = IpmIdUtil.getProcessPrimaryId( uriPrefix, processIdUri);
		final IpmDbBlock<Void> runnable = new IpmDbBlock<Void>() {
			@Override
			public Void run(Connection conn, PmContext context) throws SQLException {
				ResultSet rs = null;
				PreparedStatement query = null;
				PreparedStatement queryGetDetails = null;
				try {
					queryGetDetails = conn.prepareStatement( queries[CHECKPOINT_SELECT_STATUS_QUERY]);
					queryGetDetails.setLong( 1, processId);
					rs = queryGetDetails.executeQuery();
					// No row for the id means nothing to restart, and the method returns without
					// error.
					if (rs.next()) {
						short status = rs.getShort( 1);
						short type = rs.getShort( 2);
						// Active automatic checkpoints belong to restartCheckpoints; this method
						// accepts retained rows and active manual rows whose process is not in
						// memory, and throws for anything else, such as discarded rows.
						if (status == ACTIVE_STATUS && type == PmCheckpointType.AUTO.toCode()) {
							throw new PmRuntimeException("Active automatic checkpoints cannot be recovered manually");
						}
						if (status == RETAINED_STATUS) {
							// change status to active
							query = conn.prepareStatement( queries[CHECKPOINT_SET_ACTIVE_QUERY]);
							query.setLong( 1, processId);
							query.executeUpdate();
						}
						else if (status == ACTIVE_STATUS && type == PmCheckpointType.MANUAL.toCode()) {
							// check if the process is currently running
							if (context.getObjectFinder().findProcess( PmExecMode.IN_MEMORY, processId) != null) {
								throw new PmRuntimeException("Checkpoint is currently active and cannot be restarted");
							}
						}
						else {
							throw new IllegalStateException("Invalid checkpoint");
						}
						// load the checkpointed process
						loadCheckpointProcess( context, conn, processId);
					}
				}
				finally {
					// The statement is closed before its result set here; under JDBC closing a
					// statement also closes its result set, and the later close attempt is
					// swallowed.
					if (queryGetDetails != null) try {queryGetDetails.close();} catch (Throwable e) {}
					if (query != null) try {query.close();} catch (Throwable e) {}
					if (rs != null) try {rs.close();} catch (Throwable e) {}
				}
				return null;
			}
		};
		try {
			// A PmRuntimeException raised inside the block, such as the two rejections above,
			// reaches the caller as itself when the runner wraps it in a PmEngineException; any
			// other engine failure is rethrown unchanged.
			blockRunner.run( context, runnable);
		} catch( PmEngineException ex) {
			// unwrap runtime exceptions wrapped by engine exceptions
			if (ex.getCause() instanceof PmRuntimeException) {
				throw (PmRuntimeException)ex.getCause();
			}
			throw ex;
		}
	}
	
	@Override
	public void removeCheckpoint(PmContext context, String processIdUri) {
		// Rejects a null or empty URI before any lookup; the URI is resolved through the object
		// finder outside the block, and the found process's owner module then decides in
		// deleteCheckpoint whether dup keys go too.
		PmJavaUtil.nonEmptyParam(processIdUri, "processIdUri");
		final PmProcessInstance process = (PmProcessInstance)context.getObjectFinder().findObject( processIdUri);
		final IpmDbBlock<Void> runnable = new IpmDbBlock<Void>() {
			@Override
			public Void run(Connection conn, PmContext context) throws SQLException {
				deleteCheckpoint( conn, context, process);
				return null;
			}
		};
		blockRunner.run( context, runnable);
	}

	@Override
	public void removeCheckpoint(PmContext context, PmProcessInstance process)
	{
		// Same deletion as the URI variant, for a process already at hand.
		PmJavaUtil.nonNullParam(process, "process");
		final PmProcessInstance _process  = process;
		final IpmDbBlock<Void> runnable = new IpmDbBlock<Void>() {
			@Override
			public Void run(Connection conn, PmContext context) throws SQLException {
				deleteCheckpoint( conn, context, _process);
				return null;
			}
		};
		blockRunner.run( context, runnable);
	}
	
	@Override
	public void removeCheckpoints(PmContext context, PmModule ownerModule)
	{
		PmJavaUtil.nonNullParam(ownerModule, "ownerModule");
		
		// Deleting the rows of a deployed module is refused with PmModelException, so the module
		// must be undeployed first.
		if (ownerModule.isDeployed( context)) {
			throw new PmModelException( 102802,
					null, null, null);
		}

		// Rows are matched on APPLICATION_NAME against this setting and on OWNER_MODULE_NAME
		// against the qualified name, both computed before the block runs.
		final String appName = (String)ownerModule.getLocalSettings(context).getSetting("$PVM_APPLICATION_NAME");
		final String moduleName = qualifiedModuleName(context, ownerModule);

		final IpmDbBlock<Void> runnable = new IpmDbBlock<Void>() {
			@Override
			public Void run(final Connection conn, PmContext context) throws SQLException {
				deleteAppCheckpoints( conn, appName, moduleName);
				return null;
			}
		};
		blockRunner.run( context, runnable);
	}

	@Override
	public void deleteExpiredDupkeys(PmContext context)
	{
		// Removes rows marked to expire whose time has passed; rows never given an expiry stay
		// until deleted by process id or by application.
		final IpmDbBlock<Void> runnable = new IpmDbBlock<Void>() {
			@Override
			public Void run(Connection conn, PmContext context) throws SQLException {
				PreparedStatement query = null;
				try {
					lockDupKeyTable( conn, context);
					query = conn.prepareStatement(queries[DUPKEY_DELETE_EXPIRED_QUERY]);
					query.executeUpdate();
				}
				finally {
					if (query != null) try {query.close();} catch (Throwable e) {}
				}
				return null;
			}
		};
		blockRunner.run( context, runnable);
	}
	
	/**
	 * False for any process that is not ImCheckpointable, and for one that has not been
	 * checkpointed.
	 */
	public boolean hasBeenCheckpointed(PmProcessInstance process) {
		if (process instanceof ImCheckpointable) {
			if (((ImCheckpointable)process).hasBeenCheckpointed()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * False for any process that is not ImCheckpointable; otherwise the process's own flag
	 * decides.
	 */
	public boolean restartedFromCheckpoint(PmProcessInstance process) {
		if (process instanceof ImCheckpointable) {
			if (((ImCheckpointable)process).restartedFromCheckpoint()) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Deletes checkpoint rows and then dup key rows for one application and owner module on one
	 * connection, in any status; no table lock is taken here.
	 */
	void deleteAppCheckpoints(Connection connection, String applicationName, String ownerModuleName) throws SQLException {
		PreparedStatement queryDelChkpnt = null;
		PreparedStatement queryDelDupkey = null;
		try {
			queryDelChkpnt = connection.prepareStatement( queries[CHECKPOINT_DELETE_BY_APP_QUERY]);
			queryDelChkpnt.setString( 1, applicationName);
			queryDelChkpnt.setString( 2, ownerModuleName);
			queryDelChkpnt.executeUpdate();
			queryDelDupkey = connection.prepareStatement( queries[DUPKEY_DELETE_BY_APP_QUERY]);
			queryDelDupkey.setString( 1, applicationName);
			queryDelDupkey.setString( 2, ownerModuleName);
			queryDelDupkey.executeUpdate();
		}
		finally {
			if (queryDelChkpnt != null) try {queryDelChkpnt.close();} catch (Throwable e) {}
			if (queryDelDupkey != null) try {queryDelDupkey.close();} catch (Throwable e) {}
		}
	}
	
	/**
	 * Deletes the checkpoint row by the process's primary id; dup key rows for that id go only
	 * when the owner module's dupKeyTimeout is null or 0 and are otherwise left in the table.
	 */
	void deleteCheckpoint( Connection connection, PmContext context, PmProcessInstance process) throws SQLException {
		PreparedStatement queryDelChkpnt = null;
		try {
			long checkpointId = process.getId().getPrimaryId();
			queryDelChkpnt = connection.prepareStatement( queries[CHECKPOINT_DELETE_QUERY]);
			queryDelChkpnt.setLong( 1, checkpointId);
			queryDelChkpnt.executeUpdate();

			// without a dupKeyTimeout, the dup key(s) associated with the checkpoint
			// are deleted right away
			Integer dupKeyTimeout = process.getOwnerModule(context).getLocalSettings(context).getDupKeyTimeout();
			if (dupKeyTimeout == null || dupKeyTimeout == 0) {
				deleteDupKeys( connection, context, checkpointId);
			}
		}
		finally {
			if (queryDelChkpnt != null) try {queryDelChkpnt.close();} catch (Throwable e) {}
		}
	}
	
	/**
	 * Locks first where the database needs it, then removes every dup key row of the process id;
	 * used by deleteCheckpoint and by processFinalized when keys are not kept.
	 */
	void deleteDupKeys( Connection connection, PmContext context, long checkpointId) throws SQLException {
		PreparedStatement queryDelDupkey = null;
		try {
			lockDupKeyTable( connection, context);
			queryDelDupkey = connection.prepareStatement( queries[DUPKEY_DELETE_BY_PROCESS_QUERY]);
			queryDelDupkey.setLong( 1, checkpointId);
			queryDelDupkey.executeUpdate();
		}
		finally {
			if (queryDelDupkey != null) try {queryDelDupkey.close();} catch (Throwable e) {}
		}
	}

	/**
	 * Reads the blob and restart ids of one row, deserializes the blob into a process instance
	 * and, when a restart process id was stored, schedules a recovery model event on the saved
	 * task at EXCEPTIONAL priority; returns null with nothing scheduled when no row matches.
	 */
	PmProcessInstance loadCheckpointProcess( PmContext context, Connection connection, long processId) throws SQLException {
		PreparedStatement queryGetData = null;
		ResultSet rs = null;
		try {
			queryGetData = connection.prepareStatement( queries[CHECKPOINT_SELECT_DATA_QUERY]);
			queryGetData.setLong( 1, processId);
			rs = queryGetData.executeQuery();
			PmProcessInstance process = null;
			if (rs.next()) {
				Blob defBlob = rs.getBlob( 1);
				long restartProcId = rs.getLong( 2);
				int restartTaskId = rs.getInt( 3);
				process = (PmProcessInstance)PmDbLobUtil.getBlobAsObject( context, defBlob);
				if (restartProcId != -1) {	// restartTaskId could be zero
					// The restart process may be the root or any inline subprocess in the
					// deserialized tree, because inline processes are stored inside their root's
					// blob.
					PmProcessInstance restartProc = findProcessById( context, process, restartProcId);
					PmTask restartTask = restartProc.getTask( context, restartTaskId);
					// A missing task only skips the event; the process is still returned.
					if (restartTask != null) {
						PmModelEvent recoverEvent = PmModelEventFactory.newEvent( 40, null, null);
						restartTask.scheduleModelEvent( context, recoverEvent, PmPriority.EXCEPTIONAL);
					}
				}
			}
			return process;
		}
		finally {
			if (rs != null) try {rs.close();} catch (Throwable e) {}
			if (queryGetData != null) try {queryGetData.close();} catch (Throwable e) {}
		}
	}
	
	/**
	 * Sets STATUS of one row by process id; called only from processFinalized.
	 */
	void updateCheckpointStatus( Connection conn, final long processId, final short status) throws SQLException {
		PreparedStatement query = null;
		try {
			query = conn.prepareStatement( queries[CHECKPOINT_UPDATE_STATUS_QUERY]);
			query.setShort( 1, status);
			query.setLong( 2, processId);
			query.executeUpdate();
		}
		finally {
			if (query != null) try {query.close();} catch (Exception e) {}
		}
	}

	@Override
	public void restartCheckpoints(final PmContext context, final PmApplication application) {
		// Rejects a null application before reading any checkpoint ids.
		PmJavaUtil.nonNullParam(application, "application");

		// get list of checkpoint IDs that can be recovered
		final IpmDbBlock<List<Long>> runnable = new IpmDbBlock<List<Long>>() {
			@Override
			public List<Long> run(Connection conn, PmContext context) throws SQLException {
				PreparedStatement queryGetRecoverable = null;
				ResultSet rs = null;
				try {
					// Only ACTIVE_STATUS rows of TYPE AUTO for the application's name are
					// recovered here; manual and retained checkpoints wait for restartCheckpoint.
					queryGetRecoverable = conn.prepareStatement( queries[CHECKPOINT_SELECT_RECOVERABLE_QUERY]);
					queryGetRecoverable.setString( 1, application.getName(context));
					rs = queryGetRecoverable.executeQuery();
					if (rs.next()) {
						List<Long> ids = new ArrayList<Long>();
						do {
							ids.add( rs.getLong( 1));
						} while (rs.next());
						return ids;
					}
					return Collections.emptyList();
				}
				finally {
					if (rs != null) try {rs.close();} catch (Throwable e) {}
					if (queryGetRecoverable != null) try {queryGetRecoverable.close();} catch (Throwable e) {}
				}
			}
		};

		List<Long> list = blockRunner.run( context, runnable);
		if (list.isEmpty()) {
			return;
		}
		// create a thread pool to process the checkpoints
		int batchCount = Math.max( list.size() / batchSize, 1);
		int size = batchCount < poolSize ? batchCount : poolSize;
		// Threads come from a pool factory built for this call with the Checkpoint Recovery label.
		ThreadFactory tf = IpmThreadFactoryFactory.newPoolFactory( context, "Checkpoint Recovery", false);
		// Core and maximum size are equal and the queue is unbounded, so the pool never grows past
		// size threads and extra batches wait in the queue.
		ThreadPoolExecutor pool = new ThreadPoolExecutor( size, size,
				0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), tf);
		// At least one task is always submitted, because the list is not empty here. The last
		// sublist is shorter when the size is not a multiple of batchSize; for example, 25 ids in
		// chunks of 10 give 10, 10 and 5. The sublists are views of the same local list, which
		// nothing modifies after this point.
		for (int i = 0; ; i += batchSize) {
			pool.submit( new CheckpointWorker( context, list.subList( i, Math.min( i + batchSize, list.size()))));
			if ( i + batchSize >= list.size()) {
				break;
			}
		}
		// shutdown stops new submissions but lets queued batches finish, and the caller then
		// blocks up to ten minutes for all of them.
		pool.shutdown();
		try {
			if ( ! pool.awaitTermination( 10, TimeUnit.MINUTES)) {
				// After the timeout, running workers are interrupted and given another sixty
				// seconds; a pool still alive after that is only logged, and the method returns
				// while those threads may still run.
				pool.shutdownNow();
				if ( ! pool.awaitTermination( 60, TimeUnit.SECONDS)) {
					LOG.error("Checkpoint thread pool did not terminate");
				}
			}
		} catch (InterruptedException e) {
			// (Re-)Cancel if current thread also interrupted
			pool.shutdownNow();
			// Preserve interrupt status
			Thread.currentThread().interrupt();
		}
	}
	
	/**
	 * Loads one sublist of checkpoint ids inside a single block on one connection; the sublist is
	 * a view of the local list in restartCheckpoints.
	 */
	private class CheckpointWorker implements Runnable {
		
		PmContext context;
		List<Long> checkpoints;
		
		public CheckpointWorker(PmContext context, List<Long> checkpoints) {
			this.context = context;
			this.checkpoints = checkpoints;
		}
		
		@Override
		public void run() {
			IpmDbBlock<Void> runnable = new IpmDbBlock<Void>() {
				@Override
				public Void run(Connection conn, PmContext context) throws SQLException {
					for (Long id : checkpoints) {
						try {
							// A failure on one id is logged as a warning and the loop goes on, so
							// one bad checkpoint does not stop the rest of its batch.
							loadCheckpointProcess( context, conn, id);
						} catch ( Throwable t) {
							LOG.warn( t.getLocalizedMessage());
						}
					}
					return null;
				}
			};
			// Runs on a pool thread with the context captured from restartCheckpoints.
			blockRunner.run( context, runnable);
		}
	}
	
	/**
	 * Depth-first search through inline subprocesses only; returns null when no process in the
	 * tree has the id.
	 */
	static private PmProcessInstance findProcessById(PmContext context, PmProcessInstance process, long processId) {
		if (process.getId().getPrimaryId() == processId) {
			return process;
		}
		List<PmProcessInstance> subProcs = process.getSubProcesses( context, PmProcessInstance.SubProcessType.INLINE);
		for (PmProcessInstance subProc : subProcs) {
			PmProcessInstance proc = findProcessById( context, subProc, processId);
			if (proc != null) {
				return proc;
			}
		}
		return null;
	}
	
	/**
	 * Follows parent links while the process is inline, so the result is the nearest non-inline
	 * ancestor, or the process itself when it is not inline.
	 */
	static private PmProcessInstance getRootProcess( PmContext context, PmProcessInstance process) {
		if (process.isInline( context) ) {
			return getRootProcess( context, process.getParentProcess( context));
		}
		return process;
	}

	@Override
	public boolean isInternalService() {
		return false;
	}
	
	/**
	 * No start, stop, suspend or resume work is done: each operation opens its own database block
	 * when called.
	 */
	@Override
	protected void _start( PmContext context) {
	}

	@Override
	protected void _stop( PmContext context) {
	}

	@Override
	protected void _suspend( PmContext context) {
	}

	@Override
	protected void _resume( PmContext context) {
	}
	
	private static String[] buildQueries( PmDbType dbType) {

		// One slot per query index from 0 to 20; the four expiry and count slots are filled only
		// in the vendor branches below, each of which sets all four.
		String[] queries = new String[21];
		
		// DUPKEY queries
		queries[DUPKEY_INSERT_QUERY] =
			"insert into PES_PROCESS_DUPKEY (PROCESS_ID, APPLICATION_NAME, OWNER_MODULE_NAME, DEFINITION_NAME, DUP_KEY, EXPIRES) values (?,?,?,?,?,?)";
		queries[DUPKEY_SELECT_PROCESS_QUERY] =
			"select PROCESS_ID from PES_PROCESS_DUPKEY where DUP_KEY = ?";
		queries[DUPKEY_DELETE_BY_PROCESS_QUERY] =
			"delete from PES_PROCESS_DUPKEY where PROCESS_ID = ?";
		queries[DUPKEY_DELETE_BY_APP_QUERY] =
			"delete from PES_PROCESS_DUPKEY where APPLICATION_NAME = ? and OWNER_MODULE_NAME = ?";

		// CHECKPOINT queries
		queries[CHECKPOINT_INSERT_QUERY] = String.format(
			"insert into PES_PROCESS_CHECKPOINT (PROCESS_ID, APPLICATION_NAME, OWNER_MODULE_NAME, MODULE_NAME, DEFINITION_NAME, RESTART_PROC_ID, RESTART_TASK_ID, STATUS, TYPE, CHKPT_DATA) values (?,?,?,?,?,?,?,%s,?,?)",
			ACTIVE_STATUS
		);
		queries[CHECKPOINT_UPDATE_DATA_QUERY] =
			"update PES_PROCESS_CHECKPOINT set RESTART_PROC_ID = ?, RESTART_TASK_ID = ?, CHKPT_DATA = ? where PROCESS_ID = ?";
		queries[CHECKPOINT_SELECT_DATA_QUERY] =
			"select CHKPT_DATA, RESTART_PROC_ID, RESTART_TASK_ID from PES_PROCESS_CHECKPOINT where PROCESS_ID = ?";
		// String.format writes the short status and the type code as decimal literals into the
		// SQL, so STATUS and TYPE need no bound parameter here, as in the insert and set-active
		// queries.
		queries[CHECKPOINT_SELECT_RECOVERABLE_QUERY] = String.format(
			"select PROCESS_ID from PES_PROCESS_CHECKPOINT where APPLICATION_NAME = ? and STATUS = %s and TYPE = %s",
			ACTIVE_STATUS,
			PmCheckpointType.AUTO.toCode()
		);
		queries[CHECKPOINT_SET_ACTIVE_QUERY] = String.format(
			"update PES_PROCESS_CHECKPOINT set STATUS = %s  where PROCESS_ID = ?",
			ACTIVE_STATUS
		);
		queries[CHECKPOINT_DELETE_QUERY] =
			"delete from PES_PROCESS_CHECKPOINT where PROCESS_ID = ?";
		queries[CHECKPOINT_DELETE_BY_APP_QUERY] =
			"delete from PES_PROCESS_CHECKPOINT where APPLICATION_NAME = ? and OWNER_MODULE_NAME = ?";
		queries[CHECKPOINT_UPDATE_STATUS_QUERY] =
			"update PES_PROCESS_CHECKPOINT set STATUS = ? where PROCESS_ID = ?";
		// Ends in a where clause on status, so listCheckpoints can append further and clauses; the
		// by-type query extends it the same way.
		queries[CHECKPOINT_SELECT_ALL_QUERY] =
			"select chkpt.PROCESS_ID, chkpt.APPLICATION_NAME, chkpt.OWNER_MODULE_NAME, chkpt.MODULE_NAME, chkpt.DEFINITION_NAME, dupkey.DUP_KEY from PES_PROCESS_CHECKPOINT chkpt LEFT OUTER JOIN PES_PROCESS_DUPKEY dupkey ON dupkey.PROCESS_ID = chkpt.PROCESS_ID where chkpt.STATUS = ?";
		queries[CHECKPOINT_SELECT_BY_TYPE_QUERY] =
			queries[CHECKPOINT_SELECT_ALL_QUERY] + " and chkpt.TYPE = ?";
		queries[CHECKPOINT_SELECT_STATUS_QUERY] =
			"select STATUS, TYPE from PES_PROCESS_CHECKPOINT where PROCESS_ID = ?";
		queries[CHECKPOINT_SELECT_MAX_ID_QUERY] =
			"select max(PROCESS_ID) from PES_PROCESS_CHECKPOINT";
		// Default lock text, kept by the databases whose branch does not replace it.
		queries[DUPKEY_LOCK_TABLE_QUERY] =
			"LOCK TABLE PES_PROCESS_DUPKEY IN EXCLUSIVE MODE";

		// database-vendor-specific queries
		switch (dbType) {
			// Vendor branches override the default texts for timestamp arithmetic and locking; an
			// unlisted database type reaches the default case and so fails the constructor.
			case MYSQL:
			case MARIADB:
				queries[DUPKEY_INSERT_QUERY] =	// ignore duplicate rows
					"insert ignore into PES_PROCESS_DUPKEY (PROCESS_ID, APPLICATION_NAME, OWNER_MODULE_NAME, DEFINITION_NAME, DUP_KEY, EXPIRES) values (?,?,?,?,?,?)";
				queries[DUPKEY_UPDATE_EXPIRY_QUERY] =
					"update PES_PROCESS_DUPKEY set EXPIRES = @TRUE@, EXPIRATION_TIME = DATE_ADD(CURRENT_TIMESTAMP(),INTERVAL ? MINUTE) where PROCESS_ID = ?";
				queries[DUPKEY_DELETE_EXPIRED_QUERY] =
					"delete from PES_PROCESS_DUPKEY where EXPIRES = @TRUE@ and EXPIRATION_TIME < CURRENT_TIMESTAMP()";
				queries[DUPKEY_COUNT_QUERY] =															   
					"select count(PROCESS_ID) from PES_PROCESS_DUPKEY where APPLICATION_NAME = ? and OWNER_MODULE_NAME = ? and DEFINITION_NAME = ? and DUP_KEY = ? and (EXPIRATION_TIME is NULL or EXPIRATION_TIME > CURRENT_TIMESTAMP())";															   
				queries[DUPKEY_COUNT_EXPIRED_QUERY] =
					"select count(PROCESS_ID) from PES_PROCESS_DUPKEY where EXPIRES = ? and EXPIRATION_TIME < CURRENT_TIMESTAMP()";	
				queries[DUPKEY_LOCK_TABLE_QUERY] =
					"LOCK TABLE PES_PROCESS_DUPKEY WRITE";
				break;
			case SQLSERVER:
				queries[DUPKEY_INSERT_QUERY] =
					// For Sql Server - PROCESS_ID will always be unique since it is a new process, therefore
					//   we don't have to worry about locking the row by PROCESS_ID before the insert
					// The query inserts only if no unexpired row with the same dup key exists, under a table lock
					"insert into PES_PROCESS_DUPKEY WITH (TABLOCKX) (PROCESS_ID, APPLICATION_NAME, OWNER_MODULE_NAME, DEFINITION_NAME, DUP_KEY, EXPIRES) " +
					"SELECT ?,?,?,?,?,? " +
					"WHERE NOT EXISTS " +
					"(SELECT 1 FROM PES_PROCESS_DUPKEY " +
						"WHERE APPLICATION_NAME = ? and OWNER_MODULE_NAME = ? and DEFINITION_NAME = ? and DUP_KEY = ? " +
						"AND (EXPIRATION_TIME is NULL or EXPIRATION_TIME > GETDATE()))";
				// SQL Server's dup key deletes, updates and expiry counts hold TABLOCKX
				// themselves, since lockDupKeyTable does nothing on this database.
				queries[DUPKEY_DELETE_BY_PROCESS_QUERY] =
					"delete from PES_PROCESS_DUPKEY WITH (TABLOCKX) where PROCESS_ID = ?";
				queries[DUPKEY_UPDATE_EXPIRY_QUERY] =
					"update PES_PROCESS_DUPKEY WITH (TABLOCKX) set EXPIRES = @TRUE@, EXPIRATION_TIME = DATEADD(mi, ?, GETDATE()) where PROCESS_ID = ?";
				queries[DUPKEY_DELETE_EXPIRED_QUERY] =
					"delete from PES_PROCESS_DUPKEY WITH (TABLOCKX) where EXPIRES = @TRUE@ and EXPIRATION_TIME < GETDATE()";
				queries[DUPKEY_COUNT_EXPIRED_QUERY] =
					"select count(PROCESS_ID) from PES_PROCESS_DUPKEY WITH (TABLOCKX) where EXPIRES = ? and EXPIRATION_TIME < GETDATE()";
				queries[DUPKEY_COUNT_QUERY] =															   
					"select count(PROCESS_ID) from PES_PROCESS_DUPKEY where APPLICATION_NAME = ? and OWNER_MODULE_NAME = ? and DEFINITION_NAME = ? and DUP_KEY = ? and (EXPIRATION_TIME is NULL or EXPIRATION_TIME > GETDATE())";
				break;
			case ORACLE:
				queries[DUPKEY_UPDATE_EXPIRY_QUERY] =
					"update PES_PROCESS_DUPKEY set EXPIRES = @TRUE@, EXPIRATION_TIME = SYSTIMESTAMP + ? * interval '1' minute where PROCESS_ID = ?";
				queries[DUPKEY_DELETE_EXPIRED_QUERY] =
					"delete from PES_PROCESS_DUPKEY where EXPIRES = @TRUE@ and EXPIRATION_TIME < SYSTIMESTAMP";
				queries[DUPKEY_COUNT_QUERY] =															   
					"select count(PROCESS_ID) from PES_PROCESS_DUPKEY where APPLICATION_NAME = ? and OWNER_MODULE_NAME = ? and DEFINITION_NAME = ? and DUP_KEY = ? and (EXPIRATION_TIME is NULL or EXPIRATION_TIME > SYSTIMESTAMP)";															   
				queries[DUPKEY_COUNT_EXPIRED_QUERY] =
					"select count(PROCESS_ID) from PES_PROCESS_DUPKEY where EXPIRES = ? and EXPIRATION_TIME < SYSTIMESTAMP";
				break;
			case HSQLDB:
				queries[DUPKEY_UPDATE_EXPIRY_QUERY] =
					"update PES_PROCESS_DUPKEY set EXPIRES = @TRUE@, EXPIRATION_TIME = DATEADD('mi', ?, CURRENT_TIMESTAMP) where PROCESS_ID = ?";
				queries[DUPKEY_DELETE_EXPIRED_QUERY] =
					"delete from PES_PROCESS_DUPKEY where EXPIRES = @TRUE@ and EXPIRATION_TIME < CURRENT_TIMESTAMP";
				queries[DUPKEY_COUNT_QUERY] =															   
					"select count(PROCESS_ID) from PES_PROCESS_DUPKEY where APPLICATION_NAME = ? and OWNER_MODULE_NAME = ? and DEFINITION_NAME = ? and DUP_KEY = ? and (EXPIRATION_TIME is NULL or EXPIRATION_TIME > CURRENT_TIMESTAMP)";															   
				queries[DUPKEY_COUNT_EXPIRED_QUERY] =
					"select count(PROCESS_ID) from PES_PROCESS_DUPKEY where EXPIRES = ? and EXPIRATION_TIME < CURRENT_TIMESTAMP";
				// HSQLDB replaces the exclusive-mode default with the WRITE form of LOCK TABLE.
				queries[DUPKEY_LOCK_TABLE_QUERY] =
					"LOCK TABLE PES_PROCESS_DUPKEY WRITE";
				break;
			case POSTGRESQL:
				queries[DUPKEY_UPDATE_EXPIRY_QUERY] =
					"update PES_PROCESS_DUPKEY set EXPIRES = @TRUE@ " +
					",EXPIRATION_TIME = CURRENT_TIMESTAMP + ? * interval '1 minute' " +
					"where PROCESS_ID = ?";
				queries[DUPKEY_DELETE_EXPIRED_QUERY] =
					"delete from PES_PROCESS_DUPKEY where EXPIRES = @TRUE@ and EXPIRATION_TIME < CURRENT_TIMESTAMP";
				queries[DUPKEY_COUNT_QUERY] =															   
						"select count(PROCESS_ID) from PES_PROCESS_DUPKEY where APPLICATION_NAME = ? and OWNER_MODULE_NAME = ? and DEFINITION_NAME = ? and DUP_KEY = ? and (EXPIRATION_TIME is NULL or EXPIRATION_TIME > CURRENT_TIMESTAMP)";															   
				queries[DUPKEY_COUNT_EXPIRED_QUERY] =
					"select count(PROCESS_ID) from PES_PROCESS_DUPKEY where EXPIRES = ? and EXPIRATION_TIME < CURRENT_TIMESTAMP";	
				break;
			case DB2:
				queries[DUPKEY_UPDATE_EXPIRY_QUERY] =
					"update PES_PROCESS_DUPKEY set EXPIRES = @TRUE@, EXPIRATION_TIME = CURRENT TIMESTAMP + ? MINUTE where PROCESS_ID = ?";
				queries[DUPKEY_DELETE_EXPIRED_QUERY] =
					"delete from PES_PROCESS_DUPKEY where EXPIRES = @TRUE@ and EXPIRATION_TIME < CURRENT TIMESTAMP";
				queries[DUPKEY_COUNT_QUERY] =															   
					"select count(PROCESS_ID) from PES_PROCESS_DUPKEY where APPLICATION_NAME = ? and OWNER_MODULE_NAME = ? and DEFINITION_NAME = ? and DUP_KEY = ? and (EXPIRATION_TIME is NULL or EXPIRATION_TIME > CURRENT TIMESTAMP)";															   
				queries[DUPKEY_COUNT_EXPIRED_QUERY] =
					"select count(PROCESS_ID) from PES_PROCESS_DUPKEY where EXPIRES = ? and EXPIRATION_TIME < CURRENT TIMESTAMP";
				break;
			default:
				throw new IllegalStateException( "Unsupported DbType: " + dbType);
		}

		// The array stored in the queries field is what ImDbJdbcQueryUtil.fixQueries returns for
		// these texts and the database type, and every index read elsewhere comes from it.
		return ImDbJdbcQueryUtil.fixQueries( dbType, queries);
	}

}
