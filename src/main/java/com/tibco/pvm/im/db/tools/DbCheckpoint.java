/*
 * Reads and changes process checkpoint rows in a relational database and queues restart requests
 * for them. The constructor builds one array of SQL strings, indexed by the QUERY_ constants, for
 * the configured database type and persist mode, and the methods that run SQL pick their statement
 * by index. Most read methods prepare a statement on config.getConnection() and turn the rows into
 * lists or detail objects. Removal, status change and restart are wrapped in DbBlock instances
 * handed to txRunner. A restart ends by inserting a request row, either into an engine queue with
 * ids from a locally cached batch or into the group queue with ids allocated one at a time.
 */
package com.tibco.pvm.im.db.tools;

import com.tibco.pvm.im.db.tools.exceptions.DbSystemException;
import com.tibco.pvm.im.db.tools.util.DbBlock;
import com.tibco.pvm.im.db.tools.util.DbConfig;
import com.tibco.pvm.im.db.tools.util.DbIdAllocator;
import com.tibco.pvm.im.db.tools.util.DbJdbcQueryUtil;
import com.tibco.pvm.im.db.tools.util.DbPersistMode;
import com.tibco.pvm.im.db.tools.util.DbType;
import com.tibco.pvm.im.db.tools.util.TxRunner;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance fixes its database type and persist mode at construction; the persist mode decides
 * which checkpoint table the mode-dependent queries name and which list, detail and restart
 * operations are allowed.
 */
public class DbCheckpoint {

	private static final Logger LOG = LoggerFactory
			.getLogger(DbCheckpoint.class.getName());

	/**
	 * Placeholder token put into query text and swapped by replaceTableName for
	 * PES_PROCESS_CHECKPOINT in DATASTORE mode or PE_PROCESS_CHECKPOINT in GROUP mode.
	 */
	public static final String TABLE_NAME = "@TABLE_NAME@";

	/**
	 * Codes written to and compared with the STATUS column; STATUS_ACTIVE is also concatenated as
	 * a literal into several query strings, so changing it changes the SQL built in buildQueries.
	 */
	private static final short STATUS_ACTIVE = 1;
	private static final short STATUS_RETAINED = 5;

	/**
	 * Number of engine request ids fetched per call to idAllocator; getNextId hands them out one
	 * by one before fetching again.
	 */
	private static final short ID_BATCH_SIZE = 10;

	/**
	 * Indices into the queries array; each must stay below the array length set in buildQueries,
	 * and every method that runs SQL selects its statement only through these.
	 */
	private static final int QUERY_EXPIRE_DUPKEY = 0;
	private static final int QUERY_DELETE_DUPKEY = 1;
	private static final int QUERY_DELETE_EXPIRED_DUPKEY = 2;
	private static final int QUERY_UPDATE_CHKPT_DATA = 3;
	private static final int QUERY_SELECT_CHKPT_DATA = 4;
	private static final int QUERY_SELECT_RECOVERABLE = 5;
	private static final int QUERY_BIND_TO_ENGINE = 6;
	private static final int QUERY_DELETE_CHECKPOINT = 7;
	private static final int QUERY_UPDATE_STATUS = 8;
	private static final int QUERY_HAS_CHECKPOINTS = 9;
	private static final int QUERY_LIST_ALL = 10;
	private static final int QUERY_LIST_BY_TYPE = 11;
	private static final int QUERY_GET_DETAILS = 12;
	private static final int QUERY_UPDATE_ENGINE_STATUS = 13;
	private static final int QUERY_DATASTORE_APP_NAMES = 14;
	private static final int QUERY_RESOURCE_ENGINE = 15;
	private static final int QUERY_INSERT_REQUEST = 16;
	private static final int QUERY_GROUP_APP_NAMES = 17;
	private static final int QUERY_LOCK_MANUAL_CHECKPOINT = 18;
	private static final int QUERY_INSERT_GROUP_REQUEST = 19;

	private final DbIdAllocator idAllocator;
	private final DbIdAllocator groupIdAllocator;
	/**
	 * Local id cache touched only by getNextId: nextId is the next id to hand out and
	 * pendingIdCount is how many of the current batch remain.
	 */
	private int pendingIdCount = 0;
	private int nextId = 0;
	private final DbConfig config;
	private final TxRunner txRunner;
	private final DbPersistMode persistMode;

	private final String[] queries;

	public DbCheckpoint(DbConfig dbConfig) {

		DbType dbType = dbConfig.getDbType();
		persistMode = dbConfig.getDbPersistMode();
		// Query text is fixed once here, so the persist mode and database type cannot change for
		// the life of this instance.
		queries = buildQueries(dbType, persistMode);

		txRunner = new TxRunner(dbConfig);
		// Engine-queue and group-queue requests draw ids from two separately named sequences;
		// insertRequestForEngine uses the first through getNextId, insertRequest uses the second
		// directly.
		idAllocator = new DbIdAllocator(txRunner, "PE_SEQ_ENGINE_RQ");
		groupIdAllocator = new DbIdAllocator(txRunner, "PE_SEQ_GROUP_RQ");

		config = dbConfig;
	}

	/*
	 * Allocate the next monotonically increasing request Id, using local cache
	 * in order to amortize the cost of batch id allocation.
	 */
	public long getNextId() {
		// A count of zero or less means the batch is used up, and the value allocateIds returns is
		// taken as the first of ten consecutive ids. If it returns 500, the next ten calls yield
		// 500 through 509 and the eleventh allocates a new batch.
		if (pendingIdCount <= 0) {
			nextId = (int) idAllocator.allocateIds(ID_BATCH_SIZE);
			pendingIdCount = ID_BATCH_SIZE;
		}

		int id = nextId;
		nextId++;
		pendingIdCount--;

		return id;
	}

	public List<CheckpointMetadata> listActiveCheckpoints(
			CheckpointType checkpointType) throws SQLException {

		// Only GROUP mode lists checkpoints; DATASTORE is rejected and any other mode is reported
		// as an unsupported state.
		switch (persistMode) {
		case DATASTORE:
			throw new UnsupportedOperationException(
					"Singleton or Datastore mode not supported");
		case GROUP:
			return findCheckpointsByStatus(checkpointType, STATUS_ACTIVE);
		default:
			throw new IllegalStateException("Unsupported DbPersistMode: "
					+ persistMode);
		}
	}

	public List<String> activeCheckpointsAppNamesGroup(
			CheckpointType checkpointType) throws SQLException {

		LOG.debug(new StringBuilder().append("Type: ").append(checkpointType)
				.append(" Status: ").append(STATUS_ACTIVE).toString());

		Connection conn = config.getConnection();

		// The query joins PE_PROCESS_CHECKPOINT to PE_APPLICATION and has no DISTINCT, so a name
		// appears once per matching checkpoint row; checkpointType must be non-null because toCode
		// is called on it.
		String queryStr = queries[QUERY_GROUP_APP_NAMES];
		PreparedStatement query = null;
		ResultSet rs = null;

		try {
			query = conn.prepareStatement(queryStr);
			query.setShort(1, STATUS_ACTIVE);
			query.setShort(2, checkpointType.toCode());

			rs = query.executeQuery();

			// An empty result returns Collections.emptyList(), which cannot be modified; otherwise
			// a new modifiable ArrayList is returned.
			if (rs.next()) {
				List<String> appNames = new ArrayList<String>();
				do {
					String appName = rs.getString(1);
					appNames.add(appName);
				} while (rs.next());
				return appNames;
			} else {
				return Collections.emptyList();
			}

		} finally {
			// The result set is closed before its statement, and close failures are swallowed so
			// they cannot replace an exception thrown from the try block.
			if (rs != null) {
				try {
					rs.close();
				} catch (Throwable t) {
					// ignore
				}
			}

			if (query != null) {
				try {
					query.close();
				} catch (Throwable t) {
					// ignore
				}
			}
		}
	}

	public List<String> activeCheckpointsAppNamesDatastore(
			CheckpointType checkpointType) throws SQLException {

		LOG.debug(new StringBuilder().append("Type: ").append(checkpointType)
				.append(" Status: ").append(STATUS_ACTIVE).toString());

		Connection conn = config.getConnection();

		// The DATASTORE variant reads APPLICATION_NAME straight from PES_PROCESS_CHECKPOINT
		// without a join; as in the group variant, duplicates are kept and a null type throws
		// NullPointerException.
		String queryStr = queries[QUERY_DATASTORE_APP_NAMES];
		PreparedStatement query = null;
		ResultSet rs = null;

		try {
			query = conn.prepareStatement(queryStr);
			query.setShort(1, STATUS_ACTIVE);
			query.setShort(2, checkpointType.toCode());

			rs = query.executeQuery();

			if (rs.next()) {
				List<String> appNames = new ArrayList<String>();

				do {
					String appName = rs.getString(1);
					appNames.add(appName);
				} while (rs.next());
				return appNames;
			} else {
				return Collections.emptyList();
			}

		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Throwable t) {
					// ignore
				}
			}

			if (query != null) {
				try {
					query.close();
				} catch (Throwable t) {
					// ignore
				}
			}
		}
	}

	/**
	 * Same mode rules as listActiveCheckpoints, but selects rows whose status is STATUS_RETAINED.
	 */
	public List<CheckpointMetadata> listRetainedCheckpoints(
			CheckpointType checkpointType) throws SQLException {
		switch (persistMode) {
		case DATASTORE:
			throw new UnsupportedOperationException(
					"Singleton ot Datastore mode not supported");
		case GROUP:
			return findCheckpointsByStatus(checkpointType, STATUS_RETAINED);
		default:
			throw new IllegalStateException("Unsupported DbPersistMode: "
					+ persistMode);
		}
	}

	/**
	 * Shared by the active and retained listings; a null checkpointType selects QUERY_LIST_ALL,
	 * which has only the status parameter, while a non-null type adds the TYPE filter as parameter
	 * 2.
	 */
	private List<CheckpointMetadata> findCheckpointsByStatus(
			CheckpointType checkpointType, short status) throws SQLException {

		LOG.debug(new StringBuilder().append("Type: ").append(checkpointType)
				.append(" Status: ").append(status).toString());

		Connection conn = config.getConnection();

		String queryStr;
		if (checkpointType != null) {
			queryStr = queries[QUERY_LIST_BY_TYPE];

		} else {
			queryStr = queries[QUERY_LIST_ALL];
		}

		PreparedStatement query = null;
		ResultSet rs = null;

		try {
			query = conn.prepareStatement(queryStr);
			query.setShort(1, status);
			if (checkpointType != null) {
				query.setShort(2, checkpointType.toCode());
			}
			rs = query.executeQuery();
			if (rs.next()) {
				List<CheckpointMetadata> metadatas = new ArrayList<CheckpointMetadata>();

				do {
					// Column positions follow the select list of QUERY_LIST_ALL: id, URI,
					// application, module, process name, dup key, type; note the constructor takes
					// appName before processURI.
					long processId = rs.getLong(1);

					String processURI = rs.getString(2);
					String appName = rs.getString(3);
					String moduleName = rs.getString(4);
					String processName = rs.getString(5);
					String dupKey = rs.getString(6);
					short type = rs.getShort(7);

					CheckpointType chkptType = CheckpointType.fromCode(type);

					metadatas.add(new CheckpointMetadata(processId, appName,
							moduleName, processURI, processName, dupKey,
							chkptType));

				} while (rs.next());

				return metadatas;
			} else {
				return Collections.emptyList();
			}
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Throwable t) {
					// ignore
				}
			}

			if (query != null) {
				try {
					query.close();
				} catch (Throwable t) {
					// ignore
				}
			}
		}
	}

	/**
	 * Returns null when no row has that PROCESS_ID and reads only the first row otherwise;
	 * rejected in DATASTORE mode because QUERY_GET_DETAILS names the PE_ checkpoint table
	 * directly.
	 */
	public CheckpointDetails getDetails(long processId) throws SQLException {

		if (persistMode == DbPersistMode.DATASTORE) {
			throw new UnsupportedOperationException(
					"Singleton or Datastore mode not supported");
		}
		Connection conn = config.getConnection();

		PreparedStatement query = null;
		ResultSet rs = null;

		try {
			query = conn.prepareStatement(queries[QUERY_GET_DETAILS]);
			query.setLong(1, processId);
			rs = query.executeQuery();

			if (!rs.next()) {
				return null;
			}

			long ownerModuleId = rs.getLong(1);
			long resourceId = rs.getLong(2);
			int engineId = rs.getInt(3);
			short status = rs.getShort(4);
			short type = rs.getShort(5);

			CheckpointType chkptType = CheckpointType.fromCode(type);

			return new CheckpointDetails(ownerModuleId, processId, resourceId,
					engineId, status, chkptType);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Throwable t) {
					// ignore
				}
			}

			if (query != null) {
				try {
					query.close();
				} catch (Throwable t) {
					// ignore
				}
			}
		}
	}

	/**
	 * The query selects the literal 1, so any row owned by moduleId makes the result true; a
	 * SQLException is printed and the method returns false instead of throwing.
	 */
	public boolean hasCheckpoints(long moduleId) {
		Connection conn = config.getConnection();

		PreparedStatement query = null;
		ResultSet rs = null;
		Boolean retBoolean = false;
		
		try {
			query = conn.prepareStatement(queries[QUERY_HAS_CHECKPOINTS]);
			query.setLong(1, moduleId);

			rs = query.executeQuery();

			if (rs.next()) {
				Long id = rs.getLong(1);
				if (id != null && id > 0) {
					retBoolean = true;
				}
			}

		} catch (SQLException e) {
			e.printStackTrace();
			
		} finally {

			if (query != null) {
				try {
					query.close();
				} catch (Throwable t) {
					// ignore
				}
			}

			if (rs != null) {
				try {
					rs.close();
				} catch (Throwable t) {
					// ignore
				}
			}
		}
		return retBoolean;
	}

	/**
	 * Deletes the checkpoint row and then its dup key rows inside one DbBlock run by txRunner, so
	 * both deletes use the same connection; an id with no rows affects nothing and does not fail.
	 */
	public void removeCheckpoint(final long checkpointId) {
		
		DbBlock removeCheckpoint = new DbBlock() {

			@Override
			public Object run(Connection connection) throws SQLException {
				return execute(connection);

			}

			public Void execute(Connection conn) throws SQLException {

				PreparedStatement queryDelChkpnt = null;
				PreparedStatement queryDelDupkey = null;

				try {
					queryDelChkpnt = conn
							.prepareStatement(queries[QUERY_DELETE_CHECKPOINT]);
					queryDelChkpnt.setLong(1, checkpointId);
					queryDelChkpnt.executeUpdate();

					// The dup key table is PES_ or PE_ by persist mode, matching the checkpoint
					// table chosen for the first delete.
					queryDelDupkey = conn
							.prepareStatement(queries[QUERY_DELETE_DUPKEY]);
					queryDelDupkey.setLong(1, checkpointId);
					queryDelDupkey.executeUpdate();

				} finally {
					if (queryDelChkpnt != null) {
						try {
							queryDelChkpnt.close();
						} catch (Throwable t) {
							// ignore
						}
					}

					if (queryDelDupkey != null) {
						try {
							queryDelDupkey.close();
						} catch (Throwable t) {
							// ignore
						}
					}
				}
				return null;
			}

		};
		txRunner.run(removeCheckpoint);
	}

	/*
	 * Obtain a list of all automatic checkpoint objects that need to be
	 * recovered (identified as owner module id, resource id and checkpoint id)
	 * for the given engine. Each checkpoint found is unbound from the engine
	 * (ENGINE_ID set to -1).
	 */
	public List<CheckpointInfo> extractCheckpoints(Connection connection, int engineId) {

		if (persistMode == DbPersistMode.DATASTORE) {
			throw new UnsupportedOperationException(
					"Singleton or Datastore mode not supported");
		}

		config.getConnection();

		PreparedStatement queryGetRecoverable = null;
		PreparedStatement queryBindToEngine = null;

		ResultSet rs = null;

		try {
			// The select and the unbinding updates both run on the caller's connection rather than
			// on config.getConnection().
			queryGetRecoverable = connection
					.prepareStatement(queries[QUERY_SELECT_RECOVERABLE]);
			queryGetRecoverable.setInt(1, engineId);

			rs = queryGetRecoverable.executeQuery();

			if (rs.next()) {
				List<CheckpointInfo> ids = new ArrayList<CheckpointInfo>();

				do {
					long processId = rs.getLong(1);
					long ownerModuleId = rs.getLong(2);
					long resourceId = rs.getLong(3);

					// Prepared per row and closed right after its update, while rows are still
					// being read from rs on the same connection.
					queryBindToEngine = connection
							.prepareStatement(queries[QUERY_BIND_TO_ENGINE]);
					queryBindToEngine.setLong(1, -1L);
					queryBindToEngine.setLong(2, processId);
					queryBindToEngine.executeUpdate();

					queryBindToEngine.close();

					ids.add(new CheckpointInfo(ownerModuleId, processId, resourceId));

				} while (rs.next());
				return ids;
			} else {
				return Collections.emptyList();
			}
		} catch (SQLException e) {
			// Any SQLException is printed and rethrown unchecked, so callers see
			// IllegalStateException with the SQLException as its cause.
			e.printStackTrace();
			throw new IllegalStateException("Failed to extract recoverable checkpoints", e);
		} finally {

			if (rs != null) {
				try {
					rs.close();
				} catch (Throwable t) {
					// ignore
				}
			}

			if (queryGetRecoverable != null) {
				try {
					queryGetRecoverable.close();
				} catch (Throwable t) {
					// ignore
				}
			}

			if (queryBindToEngine != null) {
				try {
					queryBindToEngine.close();
				} catch (Throwable t) {
					// ignore
				}
			}
		}
	}

	/**
	 * Writes any short status code for the row; nothing restricts it to STATUS_ACTIVE or
	 * STATUS_RETAINED, and the table follows the persist mode.
	 */
	public void updateCheckpointStatus(final long processId, final short status)
			throws SQLException {

		DbBlock updateCheckpointStatus = new DbBlock() {

			@Override
			public Object run(Connection connection) throws SQLException {
				return execute(connection);
			}

			public Void execute(Connection conn) throws SQLException {
				PreparedStatement query = null;

				try {
					query = conn.prepareStatement(queries[QUERY_UPDATE_STATUS]);
					query.setShort(1, status);
					query.setLong(2, processId);
					query.executeUpdate();

				} finally {
					if (query != null) {
						try {
							query.close();
						} catch (Exception e) {
							// ignore
						}
					}
				}

				return null;
			}
		};
		txRunner.run(updateCheckpointStatus);
	}

	/**
	 * Queues a restart of one checkpoint: under a database lock it checks the checkpoint's state,
	 * unbinds it from its engine and inserts a request with type 130 and the given priority into
	 * the engine or group queue.
	 */
	public void restartCheckpoint(final long processId, final short priority)
			throws SQLException {
	
		if (persistMode == DbPersistMode.DATASTORE) {
			throw new UnsupportedOperationException(
					"Singleton or Datastore mode not supported");
		}
		
		DbBlock restartCheckpoint = new DbBlock() {

			@Override
			public Object run(Connection connection) throws SQLException {
				return execute(connection);
			}

			public Void execute(Connection conn) throws SQLException {

				DbTableInfo tableInfo = new DbTableInfo(config); 
				
				// Lock for concurrent access
				ResultSet rs = null;
				PreparedStatement query = null;
				
				try {
					// Selecting the MUTEX_MANUAL_CHECKPOINT row with a row lock makes concurrent
					// restarts wait for each other, so two callers cannot both see the checkpoint
					// still bound and queue it twice; the lock belongs to the transaction, not to
					// the result set closed below.
					query = conn.prepareStatement(queries[QUERY_LOCK_MANUAL_CHECKPOINT]);
					rs =  query.executeQuery();

				} finally {
					if (rs != null) {
						try {
							rs.close();
						} catch (Throwable t) {
							// ignore
						}
					}
					
					if (query != null) {
						try {
							query.close();
						} catch (Throwable t) {
							// ignore
						}
					}
				}
				
				// A missing checkpoint gives null details and ends the block with no error and no
				// request.
				CheckpointDetails details = getDetails(processId);

				if (details != null) {
					// Active automatic checkpoints are the ones extractCheckpoints selects for
					// recovery; asking to restart one here raises DbSystemException.
					if (details.status == STATUS_ACTIVE
							&& details.type == CheckpointType.AUTO) {
						throw new DbSystemException(100001);
					}

					// ENGINE_ID -1 means a restart already unbound and queued it, so a second
					// request is not queued.
					if (details.engineId == -1) {
						// Restart is already in process
						return null;
					}

					PreparedStatement queryBindToEngine = null;
					PreparedStatement queryResource = null;

					try {

						final DbRequestItem rqItem;

						// Retained checkpoints are unbound and set back to STATUS_ACTIVE in one
						// update, so a later restart of the same id sees ENGINE_ID -1 and returns
						// early.
						if (details.status == STATUS_RETAINED) {
							queryBindToEngine = conn.prepareStatement(queries[QUERY_UPDATE_ENGINE_STATUS]);
							queryBindToEngine.setLong(1, -1L);
							queryBindToEngine.setLong(2, processId);
							queryBindToEngine.executeUpdate();

							rqItem = new DbRequestItem(
									(short) 130, details.ownerModuleId,
									details.processId, details.resourceId,
									-1L, priority);

						} else if (details.status == STATUS_ACTIVE
								&& details.type == CheckpointType.MANUAL) {

							// An active manual checkpoint is restarted only if DbTableInfo reports
							// a non-zero status for its current engine; a status of 0 raises
							// DbSystemException.
							if (tableInfo.engineStatus(details.engineId) == 0) {
								throw new DbSystemException(100002);
							}

							// Unlike the retained case, STATUS is left as it is; only ENGINE_ID is
							// set to -1.
							queryBindToEngine = conn
									.prepareStatement(queries[QUERY_BIND_TO_ENGINE]);
							queryBindToEngine.setLong(1, -1L);
							queryBindToEngine.setLong(2, processId);
							queryBindToEngine.executeUpdate();

							rqItem = new DbRequestItem(
									(short) 130, details.ownerModuleId,
									details.processId, details.resourceId,
									-1L, priority);

						} else {
							// Any other combination, such as a status other than active or
							// retained, is rejected.
							throw new IllegalStateException(
									"Invalid checkpoint");
						}

						// A checkpoint with a resource is queued for the engine owning that
						// resource unless the group is a singleton group; otherwise the request
						// goes to the group queue.
						if (details.resourceId != -1 && !tableInfo.isSingletonGroup()) {
							queryResource = conn
									.prepareStatement(queries[QUERY_RESOURCE_ENGINE]);
							queryResource.setLong(1, details.resourceId);
							rs = queryResource.executeQuery();

							// -2 marks that no PE_RESOURCE row was found, kept apart from a stored
							// -1 meaning the resource has no engine. Example: resourceId 42 with
							// ENGINE_ID 3 queues the request in PE_RQ_ENGINE for engine 3; a
							// stored -1 or no row raises DbSystemException instead.
							int resourceEngineId = -2;
							if (rs.next()) {
								resourceEngineId = rs.getInt(1);
							}

							if (resourceEngineId == -2) {
								throw new DbSystemException(100003);
							} else if (resourceEngineId == -1) {
								throw new DbSystemException(100004);
							} else {
								insertRequestForEngine(conn, resourceEngineId, rqItem);
							}
						} else {
							insertRequest(conn, rqItem);
						}
					} catch (SQLException e) {
						// Printed and rethrown so the failure still reaches txRunner and the
						// caller.
						e.printStackTrace();
						throw e;
					} finally {

						if (queryBindToEngine != null) {
							try {
								queryBindToEngine.close();
							} catch (Throwable t) {
								// ignore
							}
						}	
						
						if (rs != null) {
							try {
								rs.close();
							} catch (Throwable t) {
								// ignore
							}
						}						
						
						if (queryResource != null) {
							try {
								queryResource.close();
							} catch (Throwable t) {
								// ignore
							}
						}
					}
				}
				return null;
			}

		};

		txRunner.run(restartCheckpoint);

	}

	/**
	 * Queues the request for the group (PE_RQ_GROUP) with OWNER_ENGINE_ID -1, so that any engine
	 * of the group takes it. Parameters 1 to 9 follow the column list of
	 * QUERY_INSERT_GROUP_REQUEST, and STATUS is always 0.
	 */
	private void insertRequest(Connection connection, DbRequestItem requestItem)
			throws SQLException {

		PreparedStatement queryUpdateStatus = null;

		try {
			queryUpdateStatus = connection
					.prepareStatement(queries[QUERY_INSERT_GROUP_REQUEST]);

			// Group requests take one id per call from the group sequence, with no local cache,
			// unlike getNextId.
			long id = groupIdAllocator.allocateIds(1);
			queryUpdateStatus.setLong(1, id);
			queryUpdateStatus.setShort(2, (short) 0);
			queryUpdateStatus.setShort(3, requestItem.getPriority());
			queryUpdateStatus.setShort(4, requestItem.getRequestType());
			queryUpdateStatus.setLong(5, requestItem.getOwnerModuleId());
			queryUpdateStatus.setLong(6, requestItem.getDatum1());
			queryUpdateStatus.setLong(7, requestItem.getDatum2());
			queryUpdateStatus.setLong(8, requestItem.getDatum3());
			queryUpdateStatus.setInt(9, -1);

			queryUpdateStatus.executeUpdate();

		} finally {
			if (queryUpdateStatus != null) {
				try {
					queryUpdateStatus.close();
				} catch (Exception e) {
					// ignore
				}
			}
		}
	}

	/**
	 * Queues the request for one engine in PE_RQ_ENGINE; parameters follow the column list of
	 * QUERY_INSERT_REQUEST, STATUS is 0 and ENGINE_ID is the engine found from PE_RESOURCE.
	 */
	private void insertRequestForEngine(Connection connection, int engineId,
			DbRequestItem requestItem) throws SQLException {

		PreparedStatement querySubmit = null;

		try {
			querySubmit = connection
					.prepareStatement(queries[QUERY_INSERT_REQUEST]);

			// The id comes from the batched cache, so most calls need no sequence call of their
			// own.
			long id = getNextId();
			querySubmit.setLong(1, id);
			querySubmit.setShort(2, (short) 0);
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
					// Ignore
				}
			}
		}
	}

	/**
	 * Queries naming TABLE_NAME go through replaceTableName for the persist mode, the rest name
	 * their tables directly, and each dialect case below adds its own date arithmetic and lock
	 * syntax.
	 */
	private static String[] buildQueries(DbType dbType,
			DbPersistMode dbPersistMode) {
		// Holds indices 0 through 19. A new QUERY_ constant needs a larger array.
		String[] queries = new String[20];

		queries[QUERY_HAS_CHECKPOINTS] = replaceTableName("select 1 from " + TABLE_NAME
				+ " where OWNER_MODULE_ID = ?", dbPersistMode);

		// Built by prefix instead of replaceTableName because it is the dup key table, not the
		// checkpoint table, whose name depends on the mode.
		queries[QUERY_DELETE_DUPKEY] = "delete from " + (dbPersistMode == DbPersistMode.DATASTORE ? "PES" : "PE")
				+ "_PROCESS_DUPKEY where PROCESS_ID = ?";

		queries[QUERY_UPDATE_CHKPT_DATA] = "update PE_PROCESS_CHECKPOINT"
				+ " set ENGINE_ID = ?, RESTART_PROC_ID = ?, RESTART_TASK_ID = ?, CHKPT_DATA = ?"
				+ " where PROCESS_ID = ?";

		queries[QUERY_SELECT_CHKPT_DATA] = replaceTableName("select CHKPT_DATA, RESTART_PROC_ID, RESTART_TASK_ID"
				+ " from "
				+ TABLE_NAME
				+ " where PROCESS_ID = ?", dbPersistMode);

		// Status and type are concatenated in as literals, leaving ENGINE_ID as the only
		// parameter, which is all extractCheckpoints binds.
		queries[QUERY_SELECT_RECOVERABLE] = "select PROCESS_ID, OWNER_MODULE_ID, RESOURCE_ID"
				+ " from PE_PROCESS_CHECKPOINT"
				+ " where ENGINE_ID = ?"
				+ " and STATUS = "
				+ STATUS_ACTIVE
				+ " and TYPE = "
				+ CheckpointType.AUTO.toCode();

		queries[QUERY_BIND_TO_ENGINE] = "update PE_PROCESS_CHECKPOINT set ENGINE_ID = ? where PROCESS_ID = ?";

		// Besides unbinding, this sets STATUS to STATUS_ACTIVE; restartCheckpoint uses it for
		// retained checkpoints.
		queries[QUERY_UPDATE_ENGINE_STATUS] = "update PE_PROCESS_CHECKPOINT set ENGINE_ID = ?, STATUS = "
				+ STATUS_ACTIVE + "  where PROCESS_ID = ?";

		queries[QUERY_DELETE_CHECKPOINT] = replaceTableName("delete from " + TABLE_NAME
				+ " where PROCESS_ID = ?", dbPersistMode);

		queries[QUERY_UPDATE_STATUS] = replaceTableName("update " + TABLE_NAME
				+ " set STATUS = ? where PROCESS_ID = ?", dbPersistMode);

		// A checkpoint without a dupkey row of its own is joined to the row whose PROCESS_ID is -1.
		queries[QUERY_LIST_ALL] = "select chkpt.PROCESS_ID, "
				+ "chkpt.PROCESS_URI, "
				+ "app.NAME as APPLICATION_NAME, "
				+ "module.NAME as MODULE_NAME, "
				+ " process.NAME as PROCESS_NAME, "
				+ "dupkey.DUP_KEY, "
				+ "chkpt.TYPE "
				+ "from PE_PROCESS_CHECKPOINT chkpt, "
				+ "PE_APPLICATION app, "
				+ "PE_MODULE module, "
				+ "PE_PROCESS_DEFINITION process, "
				+ "PE_PROCESS_DUPKEY dupkey "
				+ "where chkpt.STATUS = ? "
				+ " and app.ID = chkpt.APPLICATION_ID "
				+ "and module.ID = chkpt.OWNER_MODULE_ID "
				+ " and process.ID = chkpt.DEFINITION_ID "
				+ " and (dupkey.PROCESS_ID = chkpt.PROCESS_ID or (dupkey.PROCESS_ID = -1 and not exists"
				+ " (select 1 from PE_PROCESS_DUPKEY own where own.PROCESS_ID = chkpt.PROCESS_ID))) ";

		// Appends a second parameter after the status; findCheckpointsByStatus binds parameter 2
		// only when it chose this query.
		queries[QUERY_LIST_BY_TYPE] = queries[QUERY_LIST_ALL]
				+ " and chkpt.TYPE = ?";

		queries[QUERY_DATASTORE_APP_NAMES] = " select APPLICATION_NAME from PES_PROCESS_CHECKPOINT "
				+ " where STATUS = ? and TYPE = ?";

		queries[QUERY_GROUP_APP_NAMES] = " select app.NAME "
				+ "from PE_PROCESS_CHECKPOINT chkpt, PE_APPLICATION app "
				+ "where app.ID = chkpt.APPLICATION_ID and STATUS = ? and TYPE = ?";

		queries[QUERY_GET_DETAILS] = "select OWNER_MODULE_ID, RESOURCE_ID, ENGINE_ID, STATUS, TYPE from PE_PROCESS_CHECKPOINT where PROCESS_ID = ?";

		queries[QUERY_RESOURCE_ENGINE] = "select ENGINE_ID from PE_RESOURCE where ID = ?";

		// Default lock statement; SQL Server replaces it with an UPDLOCK hint and DB2 appends with
		// RS, while the other dialects keep FOR UPDATE.
		queries[QUERY_LOCK_MANUAL_CHECKPOINT] = "select LOCK_NAME from PE_LOCKS where LOCK_NAME = 'MUTEX_MANUAL_CHECKPOINT' for update";

		queries[QUERY_INSERT_REQUEST] = "insert into PE_RQ_ENGINE "
				+ "(ID, STATUS, PRIORITY, REQUEST_TYPE, OWNER_MODULE_ID, "
				+ "DATUM1, DATUM2, DATUM3, ENGINE_ID) values (?,?,?,?,?,?,?,?,?)";

		queries[QUERY_INSERT_GROUP_REQUEST] = "insert into PE_RQ_GROUP "
				+ "(ID, STATUS, PRIORITY, REQUEST_TYPE, OWNER_MODULE_ID, "
				+ "DATUM1, DATUM2, DATUM3, OWNER_ENGINE_ID) values (?,?,?,?,?,?,?,?,?)";

		// Only the listed dialects are accepted; in each, the first parameter of
		// QUERY_EXPIRE_DUPKEY is a number of minutes added to the current time.
		switch (dbType) {
		case MYSQL:
		case MARIADB:

			queries[QUERY_EXPIRE_DUPKEY] = "update PE_PROCESS_DUPKEY set EXPIRES = @TRUE@, EXPIRATION_TIME = DATE_ADD(NOW(),INTERVAL ? MINUTE) where PROCESS_ID = ?";

			queries[QUERY_DELETE_EXPIRED_DUPKEY] = "delete from PE_PROCESS_DUPKEY where EXPIRES = @TRUE@ and (CURRENT_TIMESTAMP - EXPIRATION_TIME > 0)";

			break;

		case SQLSERVER:

			queries[QUERY_EXPIRE_DUPKEY] = "update PE_PROCESS_DUPKEY set EXPIRES = @TRUE@, EXPIRATION_TIME = DATEADD(mi, ?, getDate()) where PROCESS_ID = ?";

			queries[QUERY_DELETE_EXPIRED_DUPKEY] = "delete from PE_PROCESS_DUPKEY where EXPIRES = @TRUE@ and (DATEDIFF(ss, EXPIRATION_TIME, getDate()) > 0)";

			queries[QUERY_LOCK_MANUAL_CHECKPOINT] = "select LOCK_NAME from PE_LOCKS with (UPDLOCK) where LOCK_NAME = 'MUTEX_MANUAL_CHECKPOINT'";

			break;

		case ORACLE:

			// Oracle date arithmetic counts in days, so the minutes are divided by 1440; 30
			// minutes becomes 30/1440, about 0.0208 of a day.
			queries[QUERY_EXPIRE_DUPKEY] = "update PE_PROCESS_DUPKEY set EXPIRES = @TRUE@, EXPIRATION_TIME = sysdate + (?/1440) where PROCESS_ID = ?";

			queries[QUERY_DELETE_EXPIRED_DUPKEY] = "delete from PE_PROCESS_DUPKEY where EXPIRES = @TRUE@ and (SYSDATE - EXPIRATION_TIME > 0)";

			break;

		case HSQLDB:

			queries[QUERY_EXPIRE_DUPKEY] = "update PE_PROCESS_DUPKEY set EXPIRES = @TRUE@, EXPIRATION_TIME = DATEADD('mi', ?, NOW()) where PROCESS_ID = ?";

			queries[QUERY_DELETE_EXPIRED_DUPKEY] = "delete from PE_PROCESS_DUPKEY where EXPIRES = @TRUE@ and (DATEDIFF('mi', EXPIRATION_TIME, CURRENT_TIMESTAMP) > 0)";

			break;

		case POSTGRESQL:

			queries[QUERY_EXPIRE_DUPKEY] = "update PE_PROCESS_DUPKEY set EXPIRES = @TRUE@ "
					+ ",EXPIRATION_TIME = CURRENT_TIMESTAMP + ? * interval '1 minute' where PROCESS_ID = ?";

			queries[QUERY_DELETE_EXPIRED_DUPKEY] = "delete from PE_PROCESS_DUPKEY where EXPIRES = @TRUE@ and (CURRENT_TIMESTAMP - EXPIRATION_TIME > 0)";

			break;

		case DB2:

			queries[QUERY_EXPIRE_DUPKEY] = "update PE_PROCESS_DUPKEY set EXPIRES = @TRUE@, EXPIRATION_TIME = CURRENT TIMESTAMP + ? MINUTE where PROCESS_ID = ?";

			queries[QUERY_DELETE_EXPIRED_DUPKEY] = "delete from PE_PROCESS_DUPKEY where EXPIRES = @TRUE@ and (CURRENT TIMESTAMP - EXPIRATION_TIME > 0)";

			// Appends to the generic FOR UPDATE text set above, so this must run after that
			// default assignment.
			String s = queries[QUERY_LOCK_MANUAL_CHECKPOINT];
			queries[QUERY_LOCK_MANUAL_CHECKPOINT] = s + " with RS";

			break;

		// An unlisted database type fails here, which makes the constructor throw.
		default:
			throw new IllegalStateException("Unsupported DbType: " + dbType);

		}

		// The finished array is passed with the database type through DbJdbcQueryUtil.fixQueries,
		// and that result is what the instance keeps.
		return DbJdbcQueryUtil.fixQueries(dbType, queries);
	}

	private static String replaceTableName(String query, DbPersistMode persistMode) {
		final String newQuery;
		switch (persistMode) {
		case DATASTORE:
			newQuery = query.replace(TABLE_NAME, "PES_PROCESS_CHECKPOINT");
			break;
		case GROUP:
			newQuery = query.replace(TABLE_NAME, "PE_PROCESS_CHECKPOINT");
			break;
		default:
			throw new IllegalStateException("Unsupported DbPersistMode: "
					+ persistMode);
		}
		return newQuery;

	}

}
