/*
 * Stores BPEL messaging state in relational tables through JDBC: services and their partner
 * operations, receive starters and waiting receivers keyed by correlation, pending messages,
 * shared message contents, a message tracker and per-definition join locks. Each public operation
 * wraps its SQL in an IpmDbBlock and hands it to the one transactional block runner taken in the
 * constructor, which supplies the connection. Ids come from the injected ImIdGenLong setters and
 * engine notifications go through the injected request queue, so those setters must run before the
 * matching calls. Dialect SQL is built once per database type and read by index from the queries
 * array.
 */
package com.tibco.pvm.bpel.im.db.msg;

import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.PmId;
import com.tibco.pvm.api.PmProcessDefinition;
import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.PmPriority;
import com.tibco.pvm.bpel.im.msg.util.ImBpelMessageContentImpl;
import com.tibco.pvm.bpel.im.msg.util.ImBpelPartnerOpImpl;
import com.tibco.pvm.bpel.im.msg.util.ImBpelPendingMessageImpl;
import com.tibco.pvm.bpel.im.msg.util.ImBpelReceiveStarterImpl;
import com.tibco.pvm.bpel.im.msg.util.ImBpelServiceImpl;
import com.tibco.pvm.bpel.im.msg.util.ImBpelWaitingReceiverImpl;
import com.tibco.pvm.bpel.msg.PmBpelMsgService;
import com.tibco.pvm.bpel.msg.PmPendingMsgCallback;
import com.tibco.pvm.bpel.msg.util.PmBpelCorrelationSet;
import com.tibco.pvm.bpel.msg.util.PmBpelMessageContent;
import com.tibco.pvm.bpel.msg.util.PmBpelPartnerOp;
import com.tibco.pvm.bpel.msg.util.PmBpelPendingMessage;
import com.tibco.pvm.bpel.msg.util.PmBpelReceiveStarter;
import com.tibco.pvm.bpel.msg.util.PmBpelService;
import com.tibco.pvm.bpel.msg.util.PmBpelWaitingReceiver;
import com.tibco.pvm.bpel.msg.util.exception.PmBpelMsgException;
import com.tibco.pvm.dataexch.xml.message.PmxWSDLMessage;
import com.tibco.pvm.im.db.system.queues.ImDbRequestQueueScheduler;
import com.tibco.pvm.im.db.system.recovery.ImDbRecoverable;
import com.tibco.pvm.im.db.util.jdbc.ImDbJdbcQueryUtil;
import com.tibco.pvm.im.util.id.ImIdGenLong;
import com.tibco.pvm.infra.api.id.IpmWuId;
import com.tibco.pvm.infra.system.main.IpmRecoveryContext;
import com.tibco.pvm.infra.system.settings.IpmSettingsManager;
import com.tibco.pvm.infra.system.util.IpmInitializeAware;
import com.tibco.pvm.infra.util.block.IpmDbBlockRunnerManager;
import com.tibco.pvm.infra.util.db.block.IpmDbBlock;
import com.tibco.pvm.infra.util.db.block.IpmDbBlockRunner;
import com.tibco.pvm.util.PmDbType;
import com.tibco.pvm.util.db.PmDbLobUtil;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the message service together with a recovery hook that clears this engine's waiting
 * receivers. Correlation strings shorter than MAX_INLINE_LENGTH are stored in
 * EVAL_CORRELATION_DATA. Longer ones leave that column null and go into BLOB_VALUE, and readers
 * fall back to the blob when the column is null.
 */
public class ImDbBpelMsgServiceImpl implements PmBpelMsgService, ImDbRecoverable, IpmInitializeAware {

	/**
	 * Length limit in characters for inline correlation data. A string of length 255 is stored in
	 * EVAL_CORRELATION_DATA. A string of length 256 or more is serialized into BLOB_VALUE, and the
	 * inline column is left null.
	 */
	private static final int MAX_INLINE_LENGTH = 256;

	// the order of them must not be changed in this array because their indexes are fixed
	private static final int QUERY_LOCK_UPDATE = 0;
	private static final int QUERY_JOIN_LOCK = 1;
	private static final int QUERY_EXPIRED_MESSAGE = 2;
	private static final int QUERY_EXPIRED_COUNT = 3;
	private static final int QUERY_PENDING_BY_ID_LOCKED = 4;
	private static final int QUERY_PENDING_BY_ID = 5;
	private static final int QUERY_PENDING_BY_MESSAGE = 6;
	private static final int QUERY_PENDING_LOCKED = 7;
	private static final int QUERY_PARTNER_OP_LOCKED = 8;
	private static final int QUERY_RETRY_COUNT = 9;
	private static final int QUERY_RETRY_MESSAGE = 10;
	/**
	 * This is the highest index, 11, which is why buildQueries allocates twelve slots; adding an
	 * index means raising that size as well.
	 */
	private static final int QUERY_PENDING_LIST = 11;

	/**
	 * The transactional runner taken once from the manager. Blocks in this class are run through
	 * it, and its database type selects both the dialect queries and the blob handling in
	 * PmDbLobUtil.
	 */
	final IpmDbBlockRunner blockRunner;
	/**
	 * Optional hook set by registerCallback. When it is present, consumePendingMessage asks it,
	 * instead of the stored data, for each candidate's correlation string.
	 */
	private PmPendingMsgCallback pendingMsgCallback;

	/**
	 * Dialect SQL indexed by the QUERY_ constants, assigned in the constructor from buildQueries;
	 * methods read it but never write it.
	 */
	String[] queries;

	/**
	 * Generators for the eight tables, each injected through its setter below. A create method
	 * whose generator is still unset throws a NullPointerException inside its block at nextId.
	 */
	ImIdGenLong joinLockIdGen;
	ImIdGenLong msgTrackerIdGen;
	ImIdGenLong serviceIdGen;
	ImIdGenLong partnerOpIdGen;
	ImIdGenLong receiveStarterIdGen;
	ImIdGenLong waitingReceiverIdGen;
	ImIdGenLong pendingMessageIdGen;
	ImIdGenLong messageContentIdGen;

	/**
	 * Used only by notifyWaitingReceiver to queue a request for the engine that owns a waiting
	 * receiver.
	 */
	ImDbRequestQueueScheduler requestQueue;

	/**
	 * Takes the runner with the false argument from the manager and builds the dialect queries at
	 * once. An unsupported database type therefore makes construction throw IllegalStateException.
	 */
	public ImDbBpelMsgServiceImpl(IpmDbBlockRunnerManager runnerManager) {
		this.blockRunner = runnerManager.getTxRunner(false);
		this.queries = buildQueries(this.blockRunner.getDbType());
	}

	/**
	 * Inserts one PE_BPEL_MSG_TRACKER row, with a fresh tracker id, linking the process instance's
	 * primary id to the operation id and to the evaluated correlation id and data. The two
	 * findTrackedMessageProcess lookups read these rows later. A repeated call inserts a further
	 * row.
	 */
	@Override
	public void trackMessage(final PmContext context, final long operationId, final long evalCorrelationSetsId,
			final String evalCorrelationData, final PmProcessInstance process) {
		IpmDbBlock<Void> runnable = new IpmDbBlock<Void>() {
			@Override
			public Void run(Connection conn, PmContext context) throws SQLException {
				PreparedStatement query = null;
				try {
					query = conn.prepareStatement("insert into PE_BPEL_MSG_TRACKER (ID, PROCESS_ID, OPERATION_ID, EVAL_CORRELATION_ID, EVAL_CORRELATION_DATA) values (?,?,?,?,?)");
					query.setLong(1, msgTrackerIdGen.nextId());
					query.setLong(2, process.getId().getPrimaryId());
					query.setLong(3, operationId);
					query.setLong(4, evalCorrelationSetsId);
					query.setString(5, evalCorrelationData);
					query.executeUpdate();
				} finally {
					// Close failures are swallowed so that they never replace the statement's own
					// result or exception. The same pattern closes the statements and result sets
					// throughout this class.
					if (query != null) {
						try {
							query.close();
						} catch (Throwable e) {
						}
					}
				}
				return null;
			}
		};

		blockRunner.run(context, runnable);
	}

	/**
	 * Counts the tracker rows for the process and the operation. Because count(*) returns exactly
	 * one row, the answer is true only for a count above zero: two rows give true, none give
	 * false.
	 */
	@Override
	public boolean findTrackedMessageProcess(PmContext context, final PmProcessInstance process, final long operationId) {
		IpmDbBlock<Boolean> runnable = new IpmDbBlock<Boolean>() {
			@Override
			public Boolean run(Connection conn, PmContext context) throws SQLException {
				PreparedStatement query = null;
				ResultSet rs = null;
				Boolean retBoolean = Boolean.FALSE;
				try {
					query = conn.prepareStatement("select count(*) from PE_BPEL_MSG_TRACKER where process_id = ? and operation_id = ?");
					query.setLong(1, process.getId().getPrimaryId());
					query.setLong(2, operationId);
					rs = query.executeQuery();
					if (rs.next()) {
						Long id = rs.getLong(1);
						if (id != null && id > 0) {
							retBoolean = Boolean.TRUE;
						}
					}
				} finally {
					if (rs != null) {
						try {
							rs.close();
						} catch (Throwable e) {
						}
					}
					if (query != null) {
						try {
							query.close();
						} catch (Throwable e) {
						}
					}
				}
				return retBoolean;
			}
		};
		return blockRunner.run(context, runnable);
	}

	/**
	 * Finds the process tracked for an operation under an exact correlation id and data string.
	 * Only the first row read is used when several rows match, and no row gives null.
	 */
	@Override
	public PmProcessInstance findTrackedMessageProcess(PmContext context, final long operationId, final long evalCorrelationSetsId,
			final String evalCorrelationSetsData) {
		IpmDbBlock<PmProcessInstance> runnable = new IpmDbBlock<PmProcessInstance>() {
			@Override
			public PmProcessInstance run(Connection conn, PmContext context) throws SQLException {
				PreparedStatement query = null;
				ResultSet rs = null;
				PmProcessInstance process = null;
				try {
					query = conn.prepareStatement("select PROCESS_ID from PE_BPEL_MSG_TRACKER where operation_id = ? and eval_correlation_id = ? and eval_correlation_data = ?");
					query.setLong(1, operationId);
					query.setLong(2, evalCorrelationSetsId);
					query.setString(3, evalCorrelationSetsData);
					rs = query.executeQuery();
					if (rs.next()) {
						Long processId = rs.getLong(1);
						// The stored process id is resolved through the context's object finder in
						// PmExecMode.IN_MEMORY, and the result is cast to a process instance.
						process = (PmProcessInstance) context.getObjectFinder().findProcess(PmExecMode.IN_MEMORY, processId);
					}
				} finally {
					if (rs != null) {
						try {
							rs.close();
						} catch (Throwable e) {
						}
					}
					if (query != null) {
						try {
							query.close();
						} catch (Throwable e) {
						}
					}
				}
				return process;
			}
		};
		return blockRunner.run(context, runnable);
	}

	/**
	 * Removes every tracker row of the process. Both lookups then return false or null for it.
	 */
	@Override
	public void deleteTrackedMessages(PmContext context, final PmProcessInstance process) {
		IpmDbBlock<Void> runnable = new IpmDbBlock<Void>() {
			@Override
			public Void run(Connection conn, PmContext context) throws SQLException {
				PreparedStatement query = null;
				try {
					query = conn.prepareStatement("delete from PE_BPEL_MSG_TRACKER where PROCESS_ID = ?");
					query.setLong(1, process.getId().getPrimaryId());
					query.executeUpdate();
				} finally {
					if (query != null) {
						try {
							query.close();
						} catch (Throwable e) {
						}
					}
				}
				return null;
			}
		};

		blockRunner.run(context, runnable);
	}

	/**
	 * Inserts the lock row for a definition. acquireJoinLock selects this row for update, so it
	 * must exist before that call.
	 */
	@Override
	public void addJoinLock(PmContext context, final PmProcessDefinition definition) {
		IpmDbBlock<Void> runnable = new IpmDbBlock<Void>() {
			@Override
			public Void run(Connection conn, PmContext context) throws SQLException {
				PreparedStatement query = null;
				try {
					query = conn.prepareStatement("insert into PE_BPEL_MSG_JOIN_LOCK (ID, DEFINITION_ID) values (?,?)");
					query.setLong(1, joinLockIdGen.nextId());
					query.setLong(2, definition.getId().getPrimaryId());
					query.executeUpdate();
				} finally {
					if (query != null) {
						try {
							query.close();
						} catch (Throwable e) {
						}
					}
				}
				return null;
			}
		};

		blockRunner.run(context, runnable);

	}

	/**
	 * Takes a row lock on the definition's join lock row using the dialect query (FOR UPDATE, FOR
	 * UPDATE OF, UPDLOCK or WITH RS). The lock lasts until the runner's transaction ends, and
	 * other transactions running the same select wait on it. The selected columns are never read.
	 */
	@Override
	public void acquireJoinLock(PmContext context, final PmProcessDefinition definition) {
		IpmDbBlock<Void> runnable = new IpmDbBlock<Void>() {
			@Override
			public Void run(Connection conn, PmContext context) throws SQLException {
				PreparedStatement query = null;
				try {
					// The named :definitionId marker is not JDBC syntax, so it is turned into a
					// positional ? before preparing. It occurs once, so a single setLong binds it.
					query = conn.prepareStatement(queries[QUERY_JOIN_LOCK].replace(":definitionId", "?"));
					query.setLong(1, definition.getId().getPrimaryId());
					query.execute();
				} finally {
					if (query != null) {
						try {
							query.close();
						} catch (Throwable e) {
						}
					}
				}
				return null;
			}
		};

		blockRunner.run(context, runnable);
	}

	/**
	 * Deletes every join lock row of the definition; acquireJoinLock then has no row to lock for
	 * it.
	 */
	@Override
	public void removeJoinLock(PmContext context, final PmProcessDefinition definition) {
		IpmDbBlock<Void> runnable = new IpmDbBlock<Void>() {
			@Override
			public Void run(Connection conn, PmContext context) throws SQLException {
				PreparedStatement query = null;
				try {
					query = conn.prepareStatement("delete from PE_BPEL_MSG_JOIN_LOCK where DEFINITION_ID = ?");
					query.setLong(1, definition.getId().getPrimaryId());
					query.executeUpdate();
				} finally {
					if (query != null) {
						try {
							query.close();
						} catch (Throwable e) {
						}
					}
				}
				return null;
			}
		};

		blockRunner.run(context, runnable);
	}

	/**
	 * Inserts a service row under a new id and returns an object built from the arguments, without
	 * reading the row back.
	 */
	@Override
	public PmBpelService createService(PmContext context, final String name, final String namespace,
			final String moduleName, final String appName, final int version) {
		IpmDbBlock<PmBpelService> runnable = new IpmDbBlock<PmBpelService>() {
			@Override
			public PmBpelService run(Connection conn, PmContext context) throws SQLException {
				PreparedStatement query = null;
				try {
					long id = serviceIdGen.nextId();
					query = conn.prepareStatement("insert into PE_BPEL_MSG_SERVICE (ID, NAME, MODULE_NAME, APP_NAME, VERSION, URI) values (?,?,?,?,?,?)");
					query.setLong(1, id);
					query.setString(2, name);
					query.setString(3, moduleName);
					// A null application name is bound as a typed SQL NULL. The lookups below
					// match such rows with APP_NAME IS NULL, never with an equality test.
					if (appName == null) {
						query.setNull(4, Types.VARCHAR);
					} else {
						query.setString(4, appName);
					}
					query.setLong(5, version);
					// The namespace argument is stored in the URI column, and getServiceId and
					// getServices match it there.
					query.setString(6, namespace);
					query.executeUpdate();
					return new ImBpelServiceImpl(id, name, moduleName, appName, version, namespace);
				} finally {
					if (query != null) {
						try {
							query.close();
						} catch (Throwable e) {
						}
					}
				}
			}
		};

		return blockRunner.run(context, runnable);
	}

	/**
	 * Returns the id of the first service matching name, namespace, module and the optional
	 * application name and version, or null when nothing matches. A null version drops the version
	 * test, and a null application name becomes an IS NULL test.
	 */
	@Override
	public Long getServiceId(PmContext context, final String name, final String namespace, final String moduleName, final String appName,
			final Integer version) {
		IpmDbBlock<Long> runnable = new IpmDbBlock<Long>() {
			@Override
			public Long run(Connection conn, PmContext context) throws SQLException {
				PreparedStatement query = null;
				ResultSet rs = null;
				Long processId = null;
				try {
					String queryString = "select ID from PE_BPEL_MSG_SERVICE where NAME = ? and URI = ? and MODULE_NAME = ? and APP_NAME = ? and VERSION = ?";
					if (version == null) {
						// Removing the version clause also removes its placeholder, so the version
						// parameter is simply not bound further down.
						queryString = queryString.replace(" and VERSION = ?","");
					}
					if (appName == null) {
						queryString = queryString.replace("APP_NAME = ?","APP_NAME IS NULL");
					}
					// This query is rewritten at call time, so it goes through ImDbJdbcQueryUtil
					// with the database type here rather than in buildQueries.
					queryString = ImDbJdbcQueryUtil.fixQuery(blockRunner.getDbType(), queryString);
					query = conn.prepareStatement(queryString);
					query.setString(1, name);
					query.setString(2, namespace);
					query.setString(3, moduleName);
					// Parameter positions after the third depend on which clauses survived. With
					// appName "a" and version 3, the name is bound at 4 and the version at 5. With
					// appName null and version 3, APP_NAME IS NULL takes no parameter and the
					// version moves to 4.
					if (appName != null) {
						query.setString(4, appName);
						if (version != null) {
							query.setInt(5, version);
						}
					} else if (version != null) {
						query.setInt(4, version);
					}
					rs = query.executeQuery();
					if (rs.next()) {
						processId = rs.getLong(1);
					}
				} finally {
					if (rs != null) {
						try {
							rs.close();
						} catch (Throwable e) {
						}
					}
					if (query != null) {
						try {
							query.close();
						} catch (Throwable e) {
						}
					}
				}
				return processId;
			}
		};

		return blockRunner.run(context, runnable);
	}

	/**
	 * Returns every service with this name, namespace and module, across all application names and
	 * versions. The list is empty when none match.
	 */
	@Override
	public List<PmBpelService> getServices(PmContext context, final String serviceName, final String namespace, final String moduleName) {
		IpmDbBlock<List<PmBpelService>> runnable = new IpmDbBlock<List<PmBpelService>>() {

			@Override
			public List<PmBpelService> run(Connection conn, PmContext context) throws SQLException {
				PreparedStatement query = null;
				ResultSet rs = null;
				List<PmBpelService> services = new ArrayList<PmBpelService>();
				try {
					query = conn.prepareStatement(
							"select ID,APP_NAME,VERSION from PE_BPEL_MSG_SERVICE where NAME = ? and URI = ? and MODULE_NAME = ?");
					query.setString(1, serviceName);
					query.setString(2, namespace);
					query.setString(3, moduleName);
					rs = query.executeQuery();
					while (rs.next()) {
						// The name, module and namespace come from the arguments; only the id,
						// application name and version are read from the row.
						services.add(new ImBpelServiceImpl(rs.getLong(1), serviceName, moduleName, rs.getString(2), rs
								.getInt(3), namespace));
					}
					return services;
				} finally {
					if (rs != null) {
						try {
							rs.close();
						} catch (Throwable e) {
						}
					}
					if (query != null) {
						try {
							query.close();
						} catch (Throwable e) {
						}
					}
				}
			}
		};

		return blockRunner.run(context, runnable);
	}

	/**
	 * Loads one service by id, or null when the id is unknown. The column order in the select must
	 * match the positional reads passed to the constructor.
	 */
	@Override
	public PmBpelService getService(PmContext context, final long serviceId) {
		IpmDbBlock<PmBpelService> runnable = new IpmDbBlock<PmBpelService>() {
			@Override
			public PmBpelService run(Connection conn, PmContext context) throws SQLException {
				PreparedStatement query = null;
				ResultSet rs = null;
				PmBpelService service = null;
				try {
					query = conn.prepareStatement(
							"select ID,NAME,MODULE_NAME,APP_NAME,VERSION,URI from PE_BPEL_MSG_SERVICE where ID = ?");
					query.setLong(1, serviceId);
					rs = query.executeQuery();
					if (rs.next()) {
						service = new ImBpelServiceImpl(rs.getLong(1), rs.getString(2), rs.getString(3), rs.getString(4), rs
								.getInt(5), rs.getString(6));
					}
				} finally {
					if (rs != null) {
						try {
							rs.close();
						} catch (Throwable e) {
						}
					}
					if (query != null) {
						try {
							query.close();
						} catch (Throwable e) {
						}
					}
				}
				return service;
			}
		};

		return blockRunner.run(context, runnable);
	}

	/**
	 * Tells whether any service exists for the module and application name. The select returns the
	 * constant 1, so any first row yields true, and no row yields false.
	 */
	@Override
	public boolean hasServices(PmContext context, final String moduleName, final String appName) {
		IpmDbBlock<Boolean> runnable = new IpmDbBlock<Boolean>() {
			@Override
			public Boolean run(Connection conn, PmContext context) throws SQLException {
				PreparedStatement query = null;
				ResultSet rs = null;
				try {
					String queryString = "select 1 from PE_BPEL_MSG_SERVICE where MODULE_NAME = ? and APP_NAME = ?";
					if (appName == null) {
						// A null application name matches rows whose APP_NAME is NULL, and the
						// second parameter is then not bound.
						queryString = queryString.replace("APP_NAME = ?", "APP_NAME IS NULL");
					}
					queryString = ImDbJdbcQueryUtil.fixQuery(blockRunner.getDbType(), queryString);
					query = conn.prepareStatement(queryString);
					query.setString(1, moduleName);
					if (appName != null) {
						query.setString(2, appName);
					}
					rs = query.executeQuery();
					if (rs.next()) {
						Long id = rs.getLong(1);
						if (id != null && id > 0) {
							return Boolean.TRUE;
						}
					}
				} finally {
					if (rs != null) {
						try {
							rs.close();
						} catch (Throwable e) {
						}
					}
					if (query != null) {
						try {
							query.close();
						} catch (Throwable e) {
						}
					}
				}
				return Boolean.FALSE;
			}
		};

		return blockRunner.run(context, runnable);
	}

	/**
	 * Deletes a service and its dependants in a fixed order. First each partner operation is
	 * removed through deletePartnerOp, which also removes its pending rows and the contents only
	 * it uses. Next come the service's receive starters, and finally the service row itself.
	 */
	@Override
	public void deleteService(PmContext context, final long serviceId) {
		IpmDbBlock<Void> runnable = new IpmDbBlock<Void>() {
			@Override
			public Void run(Connection conn, PmContext context) throws SQLException {
				PreparedStatement query = null;
				ResultSet rs = null;
				try {

					query = conn.prepareStatement("select ID from PE_BPEL_MSG_PARTNER_OP where SERVICE_ID = ?");
					query.setLong(1, serviceId);
					rs = query.executeQuery();
					while (rs.next()) {
						long partnerOpId = rs.getLong(1);
						// deletePartnerOp runs as a separate block through the same runner while
						// this result set is still open. Each call removes one operation's
						// content, pending rows and operation row.
						deletePartnerOp(context, partnerOpId);
					}
					// The select is closed here before the variable is reused, because the finally
					// block only closes the statement held last.
					query.close();

					query = conn.prepareStatement("delete from PE_BPEL_MSG_RECEIVE_STARTER where SERVICE_ID = ?");
					query.setLong(1, serviceId);
					query.executeUpdate();
					query.close();

					query = conn.prepareStatement("delete from PE_BPEL_MSG_SERVICE where ID = ?");
					query.setLong(1, serviceId);
					query.executeUpdate();

				} finally {
					if (rs != null) {
						try {
							rs.close();
						} catch (Throwable e) {
						}
					}
					if (query != null) {
						try {
							query.close();
						} catch (Throwable e) {
						}
					}
				}
				return null;
			}

		};

		blockRunner.run(context, runnable);

	}

	/**
	 * Finds the services of a module by application name and optional version, using the same
	 * clause rewriting as getServiceId. With appName "a" and version null, only the module at 1
	 * and the name at 2 are bound.
	 */
	@Override
	public void deleteServices(final PmContext context, final String moduleName, final String appName, final Integer version) {
		IpmDbBlock<Void> runnable = new IpmDbBlock<Void>() {
			@Override
			public Void run(Connection conn, PmContext context) throws SQLException {
				PreparedStatement query = null;
				try {
					String queryString = "select ID from PE_BPEL_MSG_SERVICE where MODULE_NAME = ? and APP_NAME = ? and VERSION = ?";
					if (version == null) {
						queryString = queryString.replace(" and VERSION = ?","");
					}
					if (appName == null) {
						queryString = queryString.replace("APP_NAME = ?","APP_NAME IS NULL");
					}
					queryString = ImDbJdbcQueryUtil.fixQuery(blockRunner.getDbType(), queryString);

					query = conn.prepareStatement(queryString);
					query.setString(1, moduleName);
					if (appName != null) {
						query.setString(2, appName);
						if (version != null) {
							query.setInt(3, version);
						}
					} else if (version != null) {
						query.setInt(2, version);
					}
					ResultSet rs = query.executeQuery();
					while (rs.next()) {
						long serviceId = rs.getLong(1);
						// Each matching id goes to deleteService, which removes the service's
						// operations, starters and row.
						deleteService(context, serviceId);
					}
				} finally {
					if (query != null) {
						try {
							query.close();
						} catch (Throwable e) {
						}
					}
				}
				return null;
			}
		};

		blockRunner.run(context, runnable);
	}

	/**
	 * Inserts an operation row under a new id for the service, and returns an object built from
	 * the arguments.
	 */
	@Override
	public PmBpelPartnerOp createPartnerOp(PmContext context, final long serviceId, final String operationName) {
		IpmDbBlock<PmBpelPartnerOp> runnable = new IpmDbBlock<PmBpelPartnerOp>() {
			@Override
			public PmBpelPartnerOp run(Connection conn, PmContext context) throws SQLException {
				PreparedStatement query = null;
				try {
					long id = partnerOpIdGen.nextId();
					query = conn.prepareStatement(
							"insert into PE_BPEL_MSG_PARTNER_OP (ID, SERVICE_ID, OPERATION_NAME) values (?,?,?)");
					query.setLong(1, id);
					query.setLong(2, serviceId);
					query.setString(3, operationName);
					query.executeUpdate();
					return new ImBpelPartnerOpImpl(id, operationName, serviceId);
				} finally {
					if (query != null) {
						try {
							query.close();
						} catch (Throwable e) {
						}
					}
				}
			}
		};

		return blockRunner.run(context, runnable);
	}

	/**
	 * Resolves an operation name within a service to its id. It returns null when there is no such
	 * operation, and uses only the first row read.
	 */
	@Override
	public Long getPartnerOpId(PmContext context, final long serviceId, final String operationName) {
		IpmDbBlock<Long> runnable = new IpmDbBlock<Long>() {

			@Override
			public Long run(Connection conn, PmContext context) throws SQLException {
				PreparedStatement query = null;
				ResultSet rs = null;
				Long partnerOpId = null;
				try {
					query = conn.prepareStatement(
							"select ID from PE_BPEL_MSG_PARTNER_OP where SERVICE_ID = ? and OPERATION_NAME = ?");
					query.setLong(1, serviceId);
					query.setString(2, operationName);
					rs = query.executeQuery();
					if (rs.next()) {
						partnerOpId = rs.getLong(1);
					}
				} finally {
					if (rs != null) {
						try {
							rs.close();
						} catch (Throwable e) {
						}
					}
					if (query != null) {
						try {
							query.close();
						} catch (Throwable e) {
						}
					}
				}
				return partnerOpId;
			}
		};

		return blockRunner.run(context, runnable);
	}

	/**
	 * Loads one operation by id, or null when the id is unknown.
	 */
	@Override
	public PmBpelPartnerOp getPartnerOp(PmContext context, final long partnerOpId) {
		IpmDbBlock<PmBpelPartnerOp> runnable = new IpmDbBlock<PmBpelPartnerOp>() {
			@Override
			public PmBpelPartnerOp run(Connection conn, PmContext context) throws SQLException {
				PreparedStatement query = null;
				ResultSet rs = null;
				PmBpelPartnerOp partnerOp = null;
				try {
					query = conn.prepareStatement(
							"select ID,OPERATION_NAME,SERVICE_ID from PE_BPEL_MSG_PARTNER_OP where ID = ?");
					query.setLong(1, partnerOpId);
					rs = query.executeQuery();
					if (rs.next()) {
						partnerOp = new ImBpelPartnerOpImpl(rs.getLong(1), rs.getString(2), rs.getLong(3));
					}
				} finally {
					if (rs != null) {
						try {
							rs.close();
						} catch (Throwable e) {
						}
					}
					if (query != null) {
						try {
							query.close();
						} catch (Throwable e) {
						}
					}
				}
				return partnerOp;
			}
		};

		return blockRunner.run(context, runnable);
	}

	/**
	 * Takes a row lock on the partner operation with the dialect's locking select. The lock lasts
	 * until the runner's transaction ends, and the selected columns are never read.
	 */
	@Override
	public void lockOperation(PmContext context, final long operationId) {
		IpmDbBlock<Void> runnable = new IpmDbBlock<Void>() {
			@Override
			public Void run(Connection conn, PmContext context) throws SQLException {
				PreparedStatement query = null;
				try {
					query = conn.prepareStatement(queries[QUERY_PARTNER_OP_LOCKED]);
					query.setLong(1, operationId);
					query.execute();
				} finally {
					if (query != null) {
						try {
							query.close();
						} catch (Throwable e) {
						}
					}
				}
				return null;
			}
		};

		blockRunner.run(context, runnable);
	}

	/**
	 * The order matters. Message content is found through a subquery on PE_BPEL_MSG_PENDING, so it
	 * must be deleted while those pending rows still exist; content still used by another
	 * operation's pending message is kept. The pending rows go next and the partner operation row
	 * goes last.
	 */
	@Override
	public void deletePartnerOp(PmContext context, final long partnerOpId) {
		IpmDbBlock<Void> runnable = new IpmDbBlock<Void>() {
			@Override
			public Void run(Connection conn, PmContext context) throws SQLException {
				PreparedStatement query = null;
				try {
					// Deletes content row C only if a pending row of this operation references C
					// and no pending row of another operation references C. For operation 7:
					// content 40, referenced by operations 7 and 9, stays; content 41, referenced
					// only by operation 7, is deleted.
					query = conn.prepareStatement("delete from PE_BPEL_MSG_CONTENT where ID in "
							+ "(select DISTINCT MESSAGE_ID from PE_BPEL_MSG_PENDING where PARTNER_OP_ID = ?) and ID not in "
							+ "(select MESSAGE_ID from PE_BPEL_MSG_PENDING where PARTNER_OP_ID <> ?)");
					query.setLong(1, partnerOpId);
					query.setLong(2, partnerOpId);
					query.executeUpdate();
					query.close();
					query = conn.prepareStatement("delete from PE_BPEL_MSG_PENDING where PARTNER_OP_ID = ?");
					query.setLong(1, partnerOpId);
					query.executeUpdate();
					query.close();
					query = conn.prepareStatement("delete from PE_BPEL_MSG_PARTNER_OP where ID = ?");
					query.setLong(1, partnerOpId);
					query.executeUpdate();
					query.close();
				} finally {
					if (query != null) {
						try {
							query.close();
						} catch (Throwable e) {
						}
					}
				}
				return null;
			}
		};

		blockRunner.run(context, runnable);
	}

	/**
	 * Inserts one receive starter per correlation set, all for the same service, process instance
	 * and definition, and returns them in list order. A null set is allowed and stores a null
	 * correlation id and null data.
	 */
	@Override
	public List<PmBpelReceiveStarter> createReceiveStarters(PmContext context, final long serviceId,
			final PmProcessInstance processInstance,
			final List<? extends PmBpelCorrelationSet> joinCorrelationSets) {
		IpmDbBlock<List<PmBpelReceiveStarter>> runnable = new IpmDbBlock<List<PmBpelReceiveStarter>>() {
			@Override
			public List<PmBpelReceiveStarter> run(Connection conn, PmContext context) throws SQLException {
				PreparedStatement query = null;
				List<PmBpelReceiveStarter> receiveStarters = new ArrayList<PmBpelReceiveStarter>();
				try {
					// The definition id is read from the instance id cast to IpmWuId, so the
					// instance id must be of that type or the cast throws.
					long processDefId = ((IpmWuId) processInstance.getId()).getObjectDefId();
					long processInstId = processInstance.getId().getPrimaryId();
					for (PmBpelCorrelationSet evalCorrelationSet : joinCorrelationSets) {
						long id = receiveStarterIdGen.nextId();
						// The choice of statement and the value binding below test the same
						// length. So data of 256 characters or more always gets the seven-column
						// insert that has a BLOB_VALUE slot, and data of 255 characters gets the
						// six-column one.
						if (evalCorrelationSet != null && evalCorrelationSet.getAsString().length() >= MAX_INLINE_LENGTH) {
							query = conn.prepareStatement("insert into PE_BPEL_MSG_RECEIVE_STARTER "
									+ "(ID, SERVICE_ID, DEFINITION_ID, EVAL_CORRELATION_ID, PROCESS_ID, EVAL_CORRELATION_DATA, BLOB_VALUE)"
									+ " values (?,?,?,?,?,?,?)");
						} else {
							query = conn.prepareStatement("insert into PE_BPEL_MSG_RECEIVE_STARTER "
									+ "(ID, SERVICE_ID, DEFINITION_ID, EVAL_CORRELATION_ID, PROCESS_ID, EVAL_CORRELATION_DATA)"
									+ " values (?,?,?,?,?,?)");
						}
						query.setLong(1, id);
						query.setLong(2, serviceId);
						query.setLong(3, processDefId);
						query.setLong(5, processInstId);
						// Both stay null for a null set, and the returned starter then carries
						// nulls as well.
						Long corrId = null;
						String corrString = null;
						if (evalCorrelationSet != null) {
							corrId = evalCorrelationSet.getId();
							corrString = evalCorrelationSet.getAsString();
							query.setLong(4, corrId);
							if (corrString.length() < MAX_INLINE_LENGTH) {
								query.setString(6, corrString);
							} else {
								// The inline column is set to null explicitly for blob-stored
								// data. Readers check that null column to decide whether to read
								// BLOB_VALUE.
								query.setString(6, null);
								PmDbLobUtil.setBlob(query, 7, PmDbLobUtil.createBlob(context, corrString),
										blockRunner.getDbType());
							}
						} else {
							query.setNull(4, Types.BIGINT);
							query.setString(6, null);
						}
						query.executeUpdate();
						// Each insert statement is closed inside the loop. The finally block only
						// covers the statement still held if a step throws.
						query.close();
						PmBpelReceiveStarter receiverStarter = new ImBpelReceiveStarterImpl(id, processDefId,
								processInstId, serviceId, corrId, corrString);
						receiveStarters.add(receiverStarter);
					}
					return receiveStarters;
				} finally {
					if (query != null) {
						try {
							query.close();
						} catch (Throwable e) {
						}
					}
				}
			}
		};

		return blockRunner.run(context, runnable);
	}

	/**
	 * Finds the starter that the given evaluated correlation sets should join, among the starters
	 * of the service and definition. A null or empty list returns null without touching the
	 * database. Rows for every correlation id are collected first and grouped by process instance.
	 * Then, for each group in turn and each set in turn, the group's Receive for the set's
	 * correlation id is taken, and the first one that survives the check wins.
	 */
	@Override
	public PmBpelReceiveStarter getReceiveStarter(PmContext context, final long serviceId,
			final PmProcessDefinition process, final List<? extends PmBpelCorrelationSet> joinCorrelationSets) {
		if (joinCorrelationSets == null || joinCorrelationSets.size() < 1) {
			return null;
		}
		IpmDbBlock<PmBpelReceiveStarter> runnable = new IpmDbBlock<PmBpelReceiveStarter>() {

			@Override
			public PmBpelReceiveStarter run(Connection conn, PmContext context) throws SQLException {
				PreparedStatement query = null;
				ResultSet rs = null;
				List<PmBpelReceiveStarter> receiveStarters = new ArrayList<PmBpelReceiveStarter>();
				try {
					// There is one select per correlation set, matching only on service,
					// definition and correlation id. The correlation data is compared later, and
					// the rows of all sets are appended to one list in loop order.
					for (PmBpelCorrelationSet evaluatedCorrelation : joinCorrelationSets) {
						query = conn.prepareStatement("select ID,PROCESS_ID,EVAL_CORRELATION_DATA,BLOB_VALUE from PE_BPEL_MSG_RECEIVE_STARTER " +
							"where SERVICE_ID = ? and " +
							"DEFINITION_ID = ? and " +
							"EVAL_CORRELATION_ID = ?");
						query.setLong(1, serviceId);
						query.setLong(2, process.getId().getPrimaryId());
						query.setLong(3,  evaluatedCorrelation.getId());
						rs = query.executeQuery();
						while (rs.next()) {
							// Blob-stored data leaves this column null. When the blob is also
							// null, data stays null.
							String data = rs.getString(3);
							if (data == null) {
								Blob blob = rs.getBlob(4);
								if (blob != null) {
									data = (String)PmDbLobUtil.getBlobAsObject(context, blob);
								}
							}
							// The definition id comes from the argument, the process id from the
							// row, and the correlation id from the set that matched, in the order
							// used by createReceiveStarters.
							receiveStarters.add(new ImBpelReceiveStarterImpl(Long.valueOf(rs.getLong(1)),
								Long.valueOf(process.getId().getPrimaryId()), Long.valueOf(rs.getLong(2)),
								Long.valueOf(serviceId), Long.valueOf(evaluatedCorrelation.getId()),
								data));
						}
						rs.close();
						query.close();
					}

					// A new group starts whenever the process instance id differs from the
					// previous starter's, so starters are grouped only when they are adjacent.
					// Instance ids 5, 5, 8, 5 give three groups.
					Map<Long,Receive> temp = new HashMap<Long,Receive>();
					List<ProcessInstance> processInstances = new ArrayList<ProcessInstance>();
					ProcessInstance processInstance = null;
					Long prevProcessInstance = null;
					for (PmBpelReceiveStarter starter : receiveStarters) {
						// The grouping key is the primary id of the process instance that each
						// starter resolves to through the context.
						Long currProcessInstance = starter.getProcessInstance(context).getId().getPrimaryId();
						if (prevProcessInstance == null || !prevProcessInstance.equals(currProcessInstance)) {
							processInstance = new ProcessInstance();
							processInstances.add(processInstance);
							prevProcessInstance = currProcessInstance;
						}
						// temp remembers the first Receive seen for each starter id. A repeat
						// marks that first Receive as multiple, and that flagged Receive is added
						// to the current bucket.
						Long keyById = starter.getId();
						Receive tmp = temp.get(keyById);
						Receive rcv = new Receive(starter);
						if (tmp != null) {
							tmp.multiple = true;
							rcv = tmp;
						} else {
							temp.put(keyById, rcv);
						}
						// Within a group, Receives are keyed by correlation id, so a later starter
						// with the same correlation id replaces the earlier one in that group.
						processInstance.addReceive(rcv);
					}
					// Groups are scanned in creation order and sets in argument order. The first
					// Receive that survives ends both loops.
					boolean found = false;
					Receive expectedValue = null;
					for (ProcessInstance pi : processInstances) {
						for (PmBpelCorrelationSet evaluatedCorrelation : joinCorrelationSets) {
							Long keyById = evaluatedCorrelation.getId();
							expectedValue = pi.getReceive(keyById);
							// A Receive flagged as multiple gets one more check. Its starter is
							// reloaded, and the stored correlation string is compared with the
							// set's string: a mismatch drops the Receive, while a starter that no
							// longer exists keeps it.
							if (expectedValue != null && expectedValue.multiple) {
								PmBpelReceiveStarter starter = findReceiveStarter(context, conn, expectedValue.starter.getId());
								if (starter != null) {
									String expectedStr = starter.getEvalCorrelationData(context);
									expectedValue = evaluatedCorrelation.getAsString().equals(expectedStr) ? expectedValue
											: null;
								}
							}
							if (expectedValue != null) {
								found = true;
								break;
							}
						}
						if (found) {
							break;
						}
					}
					// found is set only together with a non-null expectedValue, so its starter is
					// read only when a match exists.
					return found ? expectedValue.starter : null;
				} finally {
					if (rs != null) {
						try {
							rs.close();
						} catch (Throwable e) {
						}
					}
					if (query != null) {
						try {
							query.close();
						} catch (Throwable e) {
						}
					}
				}
			}
		};

		return blockRunner.run(context, runnable);
	}

	/**
	 * Loads one starter by id through findReceiveStarter inside a block, or returns null when the
	 * id is unknown.
	 */
	@Override
	public PmBpelReceiveStarter getReceiveStarter(PmContext context, final long receiverStarterId) {
		IpmDbBlock<PmBpelReceiveStarter> runnable = new IpmDbBlock<PmBpelReceiveStarter>() {
			@Override
			public PmBpelReceiveStarter run(Connection conn, PmContext context) throws SQLException {
				return findReceiveStarter(context, conn, receiverStarterId);
			}
		};

		return blockRunner.run(context, runnable);
	}

	/**
	 * Runs on the caller's connection, so inside getReceiveStarter it reads within the same
	 * transaction as that block. It returns null when no row has the id. Otherwise it takes the
	 * inline data, or the deserialized blob when the inline column is null.
	 */
	static PmBpelReceiveStarter findReceiveStarter(PmContext context, Connection conn, long receiverStarterId) throws SQLException {
		PreparedStatement query = null;
		ResultSet rs = null;
		try {
			query = conn.prepareStatement(
					"select ID,DEFINITION_ID,PROCESS_ID,SERVICE_ID,EVAL_CORRELATION_ID,EVAL_CORRELATION_DATA,"
							+ "BLOB_VALUE from PE_BPEL_MSG_RECEIVE_STARTER where ID = ?");
			query.setLong(1, receiverStarterId);
			rs = query.executeQuery();
			if (!rs.next()) {
				return null;
			}
			String data = rs.getString(6);
			if (data == null) {
				Blob blob = rs.getBlob(7);
				data = (String)PmDbLobUtil.getBlobAsObject(context, blob);
			}
			return new ImBpelReceiveStarterImpl(rs.getLong(1), rs.getLong(2), rs.getLong(3), rs.getLong(4),
					rs.getLong(5), data);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Throwable e) {
				}
			}
			if (query != null) {
				try {
					query.close();
				} catch (Throwable e) {
				}
			}
		}
	}

	/**
	 * Deletes the starter with this id; an unknown id deletes nothing.
	 */
	@Override
	public void deleteReceiveStarter(PmContext context, final long receiverStarterId) {
		IpmDbBlock<Void> runnable = new IpmDbBlock<Void>() {
			@Override
			public Void run(Connection conn, PmContext context) throws SQLException {
				PreparedStatement query = null;
				try {
					query = conn.prepareStatement("delete from PE_BPEL_MSG_RECEIVE_STARTER where ID = ?");
					query.setLong(1, receiverStarterId);
					query.executeUpdate();
				} finally {
					if (query != null) {
						try {
							query.close();
						} catch (Throwable e) {
						}
					}
				}
				return null;
			}
		};

		blockRunner.run(context, runnable);
	}

	/**
	 * Deletes every starter created for the process instance, whatever its service or correlation.
	 */
	@Override
	public void deleteReceiveStarter(PmContext context, final PmProcessInstance process) {
		IpmDbBlock<Void> runnable = new IpmDbBlock<Void>() {
			@Override
			public Void run(Connection conn, PmContext context) throws SQLException {
				PreparedStatement query = null;
				try {
					query = conn.prepareStatement("delete from PE_BPEL_MSG_RECEIVE_STARTER where PROCESS_ID = ?");
					query.setLong(1, process.getId().getPrimaryId());
					query.executeUpdate();
				} finally {
					if (query != null) {
						try {
							query.close();
						} catch (Throwable e) {
						}
					}
				}
				return null;
			}
		};

		blockRunner.run(context, runnable);
	}

	/**
	 * Inserts a waiting receiver for a task on an operation and correlation, after checking for an
	 * existing one. The check and the insert are two separate runner calls.
	 */
	@Override
	public PmBpelWaitingReceiver createWaitingReceiver(PmContext context, final PmTask task,
			final long partnerOpId, final long evalCorrelationSetsId, final String evalCorrelationSetsData) {
		// A task id that is not an instance id marks a definition task. For such a task the
		// duplicate check is limited to the local engine, so each engine can hold its own receiver
		// for the same definition task.
		final boolean isDef = !task.getId().isInstance();
		final int engineId = context.getLocalEngine().getId();

		PmBpelWaitingReceiver receiver;
		if (isDef) {
			receiver = findWaitingReceiver(context, engineId, task,
				partnerOpId, evalCorrelationSetsId);
		} else {
			receiver = findWaitingReceiver(context, task, partnerOpId, evalCorrelationSetsId);
		}
		// An existing receiver stops the call before any insert. The exception carries code 110001
		// and null for its other two arguments.
		if (receiver != null) {
			throw new PmBpelMsgException(110001, null, null);
		}

		IpmDbBlock<PmBpelWaitingReceiver> runnable = new IpmDbBlock<PmBpelWaitingReceiver>() {
			@Override
			public PmBpelWaitingReceiver run(Connection conn, PmContext context) throws SQLException {
				PreparedStatement query = null;
				try {
					long id = waitingReceiverIdGen.nextId();
					// This is the same 256-character split as for starters: shorter data goes to
					// column 8, and longer data goes to column 9 with column 8 null. The data must
					// not be null, because its length is read here.
					if (evalCorrelationSetsData.length() < MAX_INLINE_LENGTH) {
					query = conn.prepareStatement("insert into PE_BPEL_MSG_WAITING_RECEIVER (ID, ENGINE_ID, OPERATION_ID, IS_DEF, PROCESS_ID, TASK_ID, "
							+ "EVAL_CORRELATION_ID, EVAL_CORRELATION_DATA) "
							+ "values (?,?,?,?,?,?,?,?)");
					} else {
					query = conn.prepareStatement("insert into PE_BPEL_MSG_WAITING_RECEIVER (ID, ENGINE_ID, OPERATION_ID, IS_DEF, PROCESS_ID, TASK_ID, "
							+ "EVAL_CORRELATION_ID, EVAL_CORRELATION_DATA, BLOB_VALUE) "
							+ "values (?,?,?,?,?,?,?,?,?)");
					}
					query.setLong(1, id);
					query.setInt(2, engineId);
					query.setLong(3, partnerOpId);
					query.setBoolean(4, isDef);
					// The process id is the task id's owner and the task id is its primary id. The
					// finders and deletes below match on the same two parts.
					query.setLong(5, task.getId().getOwnerId());
					query.setLong(6, task.getId().getPrimaryId());
					query.setLong(7, evalCorrelationSetsId);
					if (evalCorrelationSetsData.length() < MAX_INLINE_LENGTH) {
						query.setString(8, evalCorrelationSetsData);
					} else {
						query.setString(8, null);
						PmDbLobUtil.setBlob(query, 9, PmDbLobUtil.createBlob(context, evalCorrelationSetsData),
								blockRunner.getDbType());
					}
					// If the insert reports a count other than one row, null is returned instead
					// of an object.
					if (query.executeUpdate() != 1) {
						return null;
					}
					return new ImBpelWaitingReceiverImpl(context, id, partnerOpId, isDef, task.getId().getOwnerId(),
							task.getId().getPrimaryId(), engineId, evalCorrelationSetsId, evalCorrelationSetsData);
				} finally {
					if (query != null) {
						try {
							query.close();
						} catch (Throwable e) {
						}
					}
				}
			}
		};

		return blockRunner.run(context, runnable);
	}

	/**
	 * Returns every waiting receiver on the operation with this correlation id, across all engines
	 * and tasks, without comparing correlation data. Each object carries its own stored data.
	 */
	@Override
	public List<PmBpelWaitingReceiver> getWaitingReceiver(PmContext context, final long partnerOpId,
			final long evalCorrelationSetsId) {
		IpmDbBlock<List<PmBpelWaitingReceiver>> runnable = new IpmDbBlock<List<PmBpelWaitingReceiver>>() {

			@Override
			public List<PmBpelWaitingReceiver> run(Connection conn, PmContext context) throws SQLException {
				PreparedStatement query = null;
				ResultSet rs = null;
				List<PmBpelWaitingReceiver> waitingReceivers = new ArrayList<PmBpelWaitingReceiver>();
				try {
					query = conn.prepareStatement(
							"select ID,IS_DEF,PROCESS_ID,TASK_ID,ENGINE_ID,EVAL_CORRELATION_DATA,"
							+ "BLOB_VALUE from PE_BPEL_MSG_WAITING_RECEIVER where OPERATION_ID = ? and "
							+ "eval_correlation_id = ?");
					query.setLong(1, partnerOpId);
					query.setLong(2, evalCorrelationSetsId);
					rs = query.executeQuery();
					while (rs.next()) {
						String data = rs.getString(6);
						if (data == null) {
							// Here the blob is read back as the stored object.
							Blob blob = rs.getBlob(7);
							if (blob != null) {
								data = (String)PmDbLobUtil.getBlobAsObject(context, blob);
							}
						}
						waitingReceivers.add(new ImBpelWaitingReceiverImpl(context,
								Long.valueOf(rs.getLong(1)), Long.valueOf(partnerOpId), rs.getBoolean(2),
								rs.getLong(3), rs.getLong(4), rs.getInt(5),
								Long.valueOf(evalCorrelationSetsId), data));
					}
					return waitingReceivers;
				} finally {
					if (rs != null) {
						try {
							rs.close();
						} catch (Throwable e) {
						}
					}
					if (query != null) {
						try {
							query.close();
						} catch (Throwable e) {
						}
					}
				}
			}
		};

		return blockRunner.run(context, runnable);
	}

	/**
	 * Loads one receiver by id, or null when the id is unknown. The data comes from the blob when
	 * the inline column is null.
	 */
	@Override
	public PmBpelWaitingReceiver getWaitingReceiver(PmContext context, final long waitingReceiverId) {
		IpmDbBlock<PmBpelWaitingReceiver> runnable = new IpmDbBlock<PmBpelWaitingReceiver>() {

			@Override
			public PmBpelWaitingReceiver run(Connection conn, PmContext context) throws SQLException {
				PreparedStatement query = null;
				ResultSet rs = null;
				try {
					query = conn.prepareStatement(
							"select ID,OPERATION_ID,IS_DEF,PROCESS_ID,TASK_ID,ENGINE_ID,EVAL_CORRELATION_ID,"
							+ "EVAL_CORRELATION_DATA,BLOB_VALUE from PE_BPEL_MSG_WAITING_RECEIVER where ID = ?");
					query.setLong(1, waitingReceiverId);
					rs = query.executeQuery();
					if (!rs.next()) {
						return null;
					}
					String data = rs.getString(8);
					if (data == null) {
						data = (String)PmDbLobUtil.getBlobAsObject(context, rs.getBlob(9));
					}
					return new ImBpelWaitingReceiverImpl(context, rs.getLong(1), rs.getLong(2), rs.getBoolean(3),
							rs.getLong(4), rs.getLong(5), rs.getInt(6), rs.getLong(7), data);
				} finally {
					if (rs != null) {
						try {
							rs.close();
						} catch (Throwable e) {
						}
					}
					if (query != null) {
						try {
							query.close();
						} catch (Throwable e) {
						}
					}
				}
			}
		};

		return blockRunner.run(context, runnable);
	}

	/**
	 * Finds this task's receiver on the operation and correlation id, on any engine;
	 * createWaitingReceiver uses it for instance tasks. Only the first row read is returned, and
	 * no row gives null.
	 */
	@Override
	public PmBpelWaitingReceiver findWaitingReceiver(PmContext context, final PmTask task,
			final long partnerOpId, final long evalCorrelationSetsId) {
		IpmDbBlock<PmBpelWaitingReceiver> runnable = new IpmDbBlock<PmBpelWaitingReceiver>() {

			@Override
			public PmBpelWaitingReceiver run(Connection conn, PmContext context) throws SQLException {
				PreparedStatement query = null;
				ResultSet rs = null;
				try {
					query = conn.prepareStatement(
							"select ID,IS_DEF,ENGINE_ID,EVAL_CORRELATION_DATA,BLOB_VALUE from PE_BPEL_MSG_WAITING_RECEIVER "
							+ "where PROCESS_ID = ? and TASK_ID = ? and "
							+ "OPERATION_ID = ? and EVAL_CORRELATION_ID = ?");
					query.setLong(1, task.getId().getOwnerId());
					query.setLong(2, task.getId().getPrimaryId());
					query.setLong(3, partnerOpId);
					query.setLong(4, evalCorrelationSetsId);
					rs = query.executeQuery();
					if (!rs.next()) {
						return null;
					}
					String data = rs.getString(4);
					if (data == null) {
						data = (String)PmDbLobUtil.getBlobAsObject(context, rs.getBlob(5));
					}
					return new ImBpelWaitingReceiverImpl(context, rs.getLong(1), partnerOpId,
							rs.getBoolean(2), task.getId().getOwnerId(), task.getId().getPrimaryId(), rs.getInt(3),
							evalCorrelationSetsId, data);
				} finally {
					if (rs != null) {
						try {
							rs.close();
						} catch (Throwable e) {
						}
					}
					if (query != null) {
						try {
							query.close();
						} catch (Throwable e) {
						}
					}
				}
			}
		};

		return blockRunner.run(context, runnable);
	}

	/**
	 * The same lookup narrowed to one engine id; createWaitingReceiver uses it for definition
	 * tasks with the local engine id.
	 */
	@Override
	public PmBpelWaitingReceiver findWaitingReceiver(PmContext context, final long engineId, final PmTask task,
			final long partnerOpId, final long evalCorrelationSetsId) {
		IpmDbBlock<PmBpelWaitingReceiver> runnable = new IpmDbBlock<PmBpelWaitingReceiver>() {

			@Override
			public PmBpelWaitingReceiver run(Connection conn, PmContext context) throws SQLException {
				PreparedStatement query = null;
				ResultSet rs = null;
				try {
					query = conn.prepareStatement(
							"select ID,IS_DEF,ENGINE_ID,EVAL_CORRELATION_DATA,BLOB_VALUE from PE_BPEL_MSG_WAITING_RECEIVER "
							+ "where ENGINE_ID = ? and PROCESS_ID = ? and TASK_ID = ? and "
							+ "OPERATION_ID = ? and EVAL_CORRELATION_ID = ?");
					query.setLong(1, engineId);
					query.setLong(2, task.getId().getOwnerId());
					query.setLong(3, task.getId().getPrimaryId());
					query.setLong(4, partnerOpId);
					query.setLong(5, evalCorrelationSetsId);
					rs = query.executeQuery();
					if (!rs.next()) {
						return null;
					}
					String data = rs.getString(4);
					if (data == null) {
						data = (String)PmDbLobUtil.getBlobAsObject(context, rs.getBlob(5));
					}
					return new ImBpelWaitingReceiverImpl(context, rs.getLong(1), partnerOpId,
							rs.getBoolean(2), task.getId().getOwnerId(), task.getId().getPrimaryId(), rs.getInt(3),
							evalCorrelationSetsId, data);
				} finally {
					if (rs != null) {
						try {
							rs.close();
						} catch (Throwable e) {
						}
					}
					if (query != null) {
						try {
							query.close();
						} catch (Throwable e) {
						}
					}
				}
			}
		};

		return blockRunner.run(context, runnable);
	}

	/**
	 * Changes no table. It queues a request for the receiver's engine through the request queue
	 * scheduler, carrying the task id's owner as the process id, the task's primary id and the
	 * message content id, at normal priority. The code 150 and the -1 argument are passed
	 * unchanged, and setRequestQueueScheduler must have been called first.
	 */
	@Override
	public void notifyWaitingReceiver(PmContext context, PmBpelWaitingReceiver waitingReceiver,
			Long messageId) {
		PmId id = waitingReceiver.getTaskId();
		long processId = id.getOwnerId();
		long taskId = id.getPrimaryId();
		requestQueue.queueEngineRequest(waitingReceiver.getEngineId(),
				(short) 150, -1L, processId, taskId, messageId,
				PmPriority.NORMAL.toCode());
	}

	/**
	 * Deletes the receiver with this id; an unknown id deletes nothing.
	 */
	@Override
	public void deleteWaitingReceiver(PmContext context, final long waitingReceiverId) {
		IpmDbBlock<Void> runnable = new IpmDbBlock<Void>() {
			@Override
			public Void run(Connection conn, PmContext context) throws SQLException {
				PreparedStatement query = null;
				try {
					query = conn.prepareStatement("delete from PE_BPEL_MSG_WAITING_RECEIVER where ID = ?");
					query.setLong(1, waitingReceiverId);
					query.executeUpdate();
				} finally {
					if (query != null) {
						try {
							query.close();
						} catch (Throwable e) {
						}
					}
				}
				return null;
			}
		};

		blockRunner.run(context, runnable);
	}

	/**
	 * Removes the task's receivers for every operation and correlation, in the same scope that
	 * createWaitingReceiver checks. For a definition task only the local engine's rows are
	 * removed; for an instance task, the rows on every engine.
	 */
	@Override
	public void deleteWaitingReceiver(PmContext context, final PmTask task) {
		final boolean isDef = !task.getId().isInstance();
		final int engineId = context.getLocalEngine().getId();
		IpmDbBlock<Void> runnable = new IpmDbBlock<Void>() {
			@Override
			public Void run(Connection conn, PmContext context) throws SQLException {
				PreparedStatement query = null;
				try {
					// The two statements bind their parameters in different positions, so each
					// branch sets its own.
					if (isDef) {
						query = conn.prepareStatement(
							"delete from PE_BPEL_MSG_WAITING_RECEIVER where ENGINE_ID = ? and TASK_ID = ? and PROCESS_ID = ?");
						query.setInt(1, engineId);
						query.setLong(2, task.getId().getPrimaryId());
						query.setLong(3, task.getId().getOwnerId());
					} else {
						query = conn.prepareStatement(
							"delete from PE_BPEL_MSG_WAITING_RECEIVER where TASK_ID = ? and PROCESS_ID = ?");
						query.setLong(1, task.getId().getPrimaryId());
						query.setLong(2, task.getId().getOwnerId());
					}
					query.executeUpdate();
				} finally {
					if (query != null) {
						try {
							query.close();
						} catch (Throwable e) {
						}
					}
				}
				return null;
			}
		};

		blockRunner.run(context, runnable);
	}

	/**
	 * Inserts a pending row that points at an existing content row through MESSAGE_ID, with the
	 * current time as creation time and an optional expiration date, and returns the new pending
	 * id.
	 */
	@Override
	public long enqueuePendingMessage(PmContext context, final long partnerOpId, final long evalCorrelationSetsId,
			final long messageContentId, final Date expirationDate, final Object contextRef,
			final String evalCorrelationData) {
		IpmDbBlock<Long> runnable = new IpmDbBlock<Long>() {
			@Override
			public Long run(Connection conn, PmContext context) throws SQLException {
				PreparedStatement query = null;
				try {
					long id = pendingMessageIdGen.nextId();
					// This is the same 256-character split as for receivers. Shorter data goes to
					// column 8, longer data to column 9 with column 8 null, and the data must not
					// be null.
					if (evalCorrelationData.length() < MAX_INLINE_LENGTH) {
						query = conn.prepareStatement("insert into PE_BPEL_MSG_PENDING (ID, CREATION_TIME, "
								+ "PARTNER_OP_ID, EVAL_CORRELATION_ID, MESSAGE_ID, CONTEXT_REF, "
								+ "EXPIRATION_DATE, EVAL_CORRELATION_DATA) "
								+ "values (?,?,?,?,?,?,?,?)");
					} else {
						query = conn.prepareStatement("insert into PE_BPEL_MSG_PENDING (ID, CREATION_TIME, "
								+ "PARTNER_OP_ID, EVAL_CORRELATION_ID, MESSAGE_ID, CONTEXT_REF, "
								+ "EXPIRATION_DATE, EVAL_CORRELATION_DATA, BLOB_VALUE) "
								+ "values (?,?,?,?,?,?,?,?,?)");
					}
					Date currentDate = new Date();
					query.setLong(1, id);
					// The creation time comes from the application clock.
					query.setTimestamp(2, new Timestamp(currentDate.getTime()));
					query.setLong(3, partnerOpId);
					query.setLong(4, evalCorrelationSetsId);
					query.setLong(5, messageContentId);
					// The context reference is always serialized into CONTEXT_REF. Readers get it
					// back as raw bytes through getBlobAsBytes, not as an object.
					PmDbLobUtil.setBlob(query, 6, PmDbLobUtil.createBlob(context, contextRef), blockRunner.getDbType());
					// A null expiration is stored as SQL NULL. The pending list queries treat NULL
					// as not expired, and the expired count and the expired lookup never match it.
					query.setTimestamp(7, expirationDate == null ? null : new Timestamp(expirationDate.getTime()));
					if (evalCorrelationData.length() < MAX_INLINE_LENGTH) {
						query.setString(8, evalCorrelationData);
					} else {
						query.setString(8, null);
						PmDbLobUtil.setBlob(query, 9, PmDbLobUtil.createBlob(context, evalCorrelationData), blockRunner.getDbType());
					}
					query.executeUpdate();
					return id;
				} finally {
					if (query != null) {
						try {
							query.close();
						} catch (Throwable e) {
						}
					}
				}
			}
		};

		return blockRunner.run(context, runnable);
	}

	/**
	 * Reads one pending row by id without a lock; getPendingMessageWithLock is the locking
	 * variant.
	 */
	@Override
	public PmBpelPendingMessage getPendingMessage(PmContext context, final long pendingMsgId) {
		IpmDbBlock<PmBpelPendingMessage> runnable = new IpmDbBlock<PmBpelPendingMessage>() {

			@Override
			public PmBpelPendingMessage run(Connection conn, PmContext context) throws SQLException {
				return loadPendingMessage(context, conn, queries[QUERY_PENDING_BY_ID], pendingMsgId);
			}
		};

		return blockRunner.run(context, runnable);
	}

	/**
	 * Shared by the locked and unlocked lookups by id. The query must select the eight columns in
	 * the order of QUERY_PENDING_BY_ID, because values are read by position. The pending id is not
	 * selected; it is taken from the argument.
	 */
	static PmBpelPendingMessage loadPendingMessage(PmContext context, Connection conn, String queryString,
			long pendingMsgId) throws SQLException {
		PreparedStatement query = null;
		ResultSet rs = null;
		try {
			query = conn.prepareStatement(queryString);
			query.setLong(1, pendingMsgId);
			rs = query.executeQuery();
			// An id with no row returns null. Consumers treat this as the message being already
			// gone.
			if (!rs.next()) {
				return null;
			}
			String data = rs.getString(7);
			if (data == null) {
				Blob blob = rs.getBlob(8);
				if (blob != null) {
					data = (String)PmDbLobUtil.getBlobAsObject(context, blob);
				}
			}
			// Columns 1 to 3 are the operation, correlation and content ids, columns 4 and 5 the
			// creation and expiration times, and column 6 the context reference as bytes.
			return new ImBpelPendingMessageImpl(pendingMsgId, rs.getLong(1),
					rs.getLong(2), rs.getLong(3), rs.getTimestamp(4), rs.getTimestamp(5),
					PmDbLobUtil.getBlobAsBytes(rs.getBlob(6)), data);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Throwable e) {
				}
			}
			if (query != null) {
				try {
					query.close();
				} catch (Throwable e) {
				}
			}
		}
	}

	/**
	 * Lists the pending messages for the operation and correlation id that have not expired, in id
	 * order and without locks. A row with no expiration date counts as not expired.
	 */
	@Override
	public List<PmBpelPendingMessage> getPendingMessages(PmContext context, final long partnerOpId,
			final long evalCorrelationSetsId) {
		IpmDbBlock<List<PmBpelPendingMessage>> runnable = new IpmDbBlock<List<PmBpelPendingMessage>>() {

			@Override
			public List<PmBpelPendingMessage> run(Connection conn, PmContext context) throws SQLException {
				return loadPendingMessages(context, conn, queries[QUERY_PENDING_LIST], partnerOpId, evalCorrelationSetsId);
			}
		};

		return blockRunner.run(context, runnable);
	}

	/**
	 * Lists the pending rows that point at one content row, using QUERY_PENDING_BY_MESSAGE. Its
	 * expiration test keeps rows whose date is NULL or earlier than the database's current time.
	 */
	@Override
	public List<PmBpelPendingMessage> getPendingMessages(PmContext context, final long messageContentId) {
		IpmDbBlock<List<PmBpelPendingMessage>> runnable = new IpmDbBlock<List<PmBpelPendingMessage>>() {

			@Override
			public List<PmBpelPendingMessage> run(Connection conn, PmContext context) throws SQLException {
				PreparedStatement query = null;
				ResultSet rs = null;
				List<PmBpelPendingMessage> pendingMessages = new ArrayList<PmBpelPendingMessage>();
				try {
					// This dialect query selects eight columns, and the content id itself is taken
					// from the argument.
					query = conn.prepareStatement(queries[QUERY_PENDING_BY_MESSAGE]);
					query.setLong(1, messageContentId);
					rs = query.executeQuery();
					String data = null;
					while (rs.next()) {
						data = rs.getString(7);
						if (data == null) {
							Blob blob = rs.getBlob(8);
							if (blob != null) {
								data = (String)PmDbLobUtil.getBlobAsObject(context, blob);
							}
						}
						pendingMessages.add(new ImBpelPendingMessageImpl(
							Long.valueOf(rs.getLong(1)),
							Long.valueOf(rs.getLong(2)),
							Long.valueOf(rs.getLong(3)),
							Long.valueOf(messageContentId),
							rs.getTimestamp(4), rs.getTimestamp(5),
							PmDbLobUtil.getBlobAsBytes(rs.getBlob(6)), data));
					}
				} finally {
					if (rs != null) {
						try {
							rs.close();
						} catch (Throwable e) {
						}
					}
					if (query != null) {
						try {
							query.close();
						} catch (Throwable e) {
						}
					}
				}
				return pendingMessages;
			}
		};

		return blockRunner.run(context, runnable);
	}

	/**
	 * Shared by the listing and consuming paths. The query takes the operation id and then the
	 * correlation id, and returns seven columns in QUERY_PENDING_LIST order. Both ids in the
	 * result come from the arguments, not from the row.
	 */
	static List<PmBpelPendingMessage> loadPendingMessages(PmContext context, Connection conn, String queryString,
			long partnerOpId, long evalCorrelationSetsId) throws SQLException {
		PreparedStatement query = null;
		ResultSet rs = null;
		List<PmBpelPendingMessage> pendingMessages = new ArrayList<PmBpelPendingMessage>();
		try {
			query = conn.prepareStatement(queryString);
			query.setLong(1, partnerOpId);
			query.setLong(2, evalCorrelationSetsId);
			rs = query.executeQuery();
			String data = null;
			while (rs.next()) {
				data = rs.getString(6);
				if (data == null) {
					Blob blob = rs.getBlob(7);
					if (blob != null) {
						data = (String)PmDbLobUtil.getBlobAsObject(context, blob);
					}
				}
				// The list keeps the order of the query, which is id order in every dialect.
				pendingMessages.add(new ImBpelPendingMessageImpl(
					Long.valueOf(rs.getLong(1)),
					Long.valueOf(partnerOpId),
					Long.valueOf(evalCorrelationSetsId),
					Long.valueOf(rs.getLong(2)),
					rs.getTimestamp(3), rs.getTimestamp(4),
					PmDbLobUtil.getBlobAsBytes(rs.getBlob(5)), data));
			}
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Throwable e) {
				}
			}
			if (query != null) {
				try {
					query.close();
				} catch (Throwable e) {
				}
			}
		}
		return pendingMessages;
	}

	/**
	 * True when a pending row with this correlation id and content id has an id above zero,
	 * whatever its operation.
	 */
	@Override
	public boolean pendingMessageExists(PmContext context, final long evalCorrelationSetsId, final long messageContentId) {
		IpmDbBlock<Boolean> runnable = new IpmDbBlock<Boolean>() {
			@Override
			public Boolean run(Connection conn, PmContext context) throws SQLException {
				PreparedStatement query = null;
				ResultSet rs = null;
				try {
					query = conn.prepareStatement(
							"select ID from PE_BPEL_MSG_PENDING where EVAL_CORRELATION_ID = ? and MESSAGE_ID = ?");
					query.setLong(1, evalCorrelationSetsId);
					query.setLong(2, messageContentId);
					rs = query.executeQuery();
					if (rs.next()) {
						Long id = rs.getLong(1);
						if (id != null && id > 0) {
							return Boolean.TRUE;
						}
					}
				} finally {
					if (rs != null) {
						try {
							rs.close();
						} catch (Throwable e) {
						}
					}
					if (query != null) {
						try {
							query.close();
						} catch (Throwable e) {
						}
					}
				}
				return Boolean.FALSE;
			}
		};

		return blockRunner.run(context, runnable);
	}

	/**
	 * Returns whether a row was removed. A second call for the same id, or a call after another
	 * transaction removed the row, returns false.
	 */
	@Override
	public boolean deletePendingMessage(PmContext context, final long pendingMsgId) {
		IpmDbBlock<Boolean> runnable = new IpmDbBlock<Boolean>() {

			@Override
			public Boolean run(Connection conn, PmContext context) throws SQLException {
				PreparedStatement query = null;
				try {
					query = conn.prepareStatement("delete from PE_BPEL_MSG_PENDING where ID = ?");
					query.setLong(1, pendingMsgId);
					int ret = query.executeUpdate();
					return ret > 0;
				} finally {
					if (query != null) {
						try {
							query.close();
						} catch (Throwable e) {
						}
					}
				}
			}
		};

		return blockRunner.run(context, runnable);
	}

	/**
	 * Removes every pending row that shares the content, across operations and correlations. The
	 * content row itself stays.
	 */
	@Override
	public void deletePendingMessages(PmContext context, final long messageContentId) {
		IpmDbBlock<Void> runnable = new IpmDbBlock<Void>() {
			@Override
			public Void run(Connection conn, PmContext context) throws SQLException {
				deletePendingByMessageId(context, conn, messageContentId);
				return null;
			}
		};

		blockRunner.run(context, runnable);
	}

	/**
	 * Runs on the caller's connection, so each consume method deletes in the same transaction that
	 * loaded the message.
	 */
	static void deletePendingByMessageId(PmContext context, Connection conn, long messageContentId) throws SQLException {
		PreparedStatement query = null;
		try {
			query = conn.prepareStatement("delete from PE_BPEL_MSG_PENDING where MESSAGE_ID = ?");
			query.setLong(1, messageContentId);
			query.executeUpdate();
		} finally {
			if (query != null) {
				try {
					query.close();
				} catch (Throwable e) {
				}
			}
		}
	}

	/**
	 * Replaces any earlier callback. Passing null returns consumePendingMessage to comparing each
	 * message's stored correlation data.
	 */
	@Override
	public void registerCallback(PmPendingMsgCallback callback) {
		this.pendingMsgCallback = callback;
	}

	@Override
	public PmPendingMsgCallback getRegisteredCallback() {
		return this.pendingMsgCallback;
	}

	/**
	 * Deletes only the content row. Pending rows that still reference this id are left as they
	 * are.
	 */
	@Override
	public void deleteMessageContent(PmContext context, final long messageContentId) {
		IpmDbBlock<Void> runnable = new IpmDbBlock<Void>() {
			@Override
			public Void run(Connection conn, PmContext context) throws SQLException {
				PreparedStatement query = null;
				try {
					query = conn.prepareStatement("delete from PE_BPEL_MSG_CONTENT where ID = ?");
					query.setLong(1, messageContentId);
					query.executeUpdate();
				} finally {
					if (query != null) {
						try {
							query.close();
						} catch (Throwable e) {
						}
					}
				}
				return null;
			}
		};

		blockRunner.run(context, runnable);
	}

	/**
	 * Deserializes the content blob and casts it to PmxWSDLMessage, returning null when the id is
	 * unknown. Content written by the String overload of createMessageContent makes that cast
	 * throw ClassCastException.
	 */
	@Override
	public PmxWSDLMessage getMessageContent(PmContext context, final long messageContentId) {
		IpmDbBlock<PmxWSDLMessage> runnable = new IpmDbBlock<PmxWSDLMessage>() {

			@Override
			public PmxWSDLMessage run(Connection conn, PmContext context) throws SQLException {
				PreparedStatement query = null;
				ResultSet rs = null;
				try {
					query = conn.prepareStatement("select BLOB_VALUE from PE_BPEL_MSG_CONTENT where ID = ?");
					query.setLong(1, messageContentId);
					rs = query.executeQuery();
					if (!rs.next()) {
						return null;
					}
					Blob blob = rs.getBlob(1);
					return (PmxWSDLMessage)PmDbLobUtil.getBlobAsObject(context, blob);
				} finally {
					if (rs != null) {
						try {
							rs.close();
						} catch (Throwable e) {
						}
					}
					if (query != null) {
						try {
							query.close();
						} catch (Throwable e) {
						}
					}
				}
			}
		};
		return blockRunner.run(context, runnable);
	}

	/**
	 * Reads content written by the String overload. That overload stores null as an empty string,
	 * and this reader returns null for an empty string. So storing null reads back as null, and so
	 * does storing "".
	 */
	@Override
	public String getMsgContentString(PmContext context, final long messageContentId) {
		IpmDbBlock<String> runnable = new IpmDbBlock<String>() {
			@Override
			public String run(Connection conn, PmContext context) throws SQLException {
				PreparedStatement query = null;
				ResultSet rs = null;
				String payload = null;
				try {
					query = conn.prepareStatement("select BLOB_VALUE from PE_BPEL_MSG_CONTENT where ID = ?");
					query.setLong(1, messageContentId);
					rs = query.executeQuery();
					if (!rs.next()) {
						return null;
					}
					Blob blob = rs.getBlob(1);
					payload = (String)PmDbLobUtil.getBlobAsObject(context, blob);
					// A null payload and an empty payload both come back as null.
					return (payload != null && payload.isEmpty()) ? null : payload;
				} finally {
					if (rs != null) {
						try {
							rs.close();
						} catch (Throwable e) {
						}
					}
					if (query != null) {
						try {
							query.close();
						} catch (Throwable e) {
						}
					}
				}
			}
		};
		return blockRunner.run(context, runnable);
	}

	/**
	 * Serializes the message into a new content row and returns its id; pending rows then
	 * reference that id through MESSAGE_ID.
	 */
	@Override
	public long createMessageContent(PmContext context, final PmxWSDLMessage message) {
		IpmDbBlock<Long> runnable = new IpmDbBlock<Long>() {
			@Override
			public Long run(Connection conn, PmContext context) throws SQLException {
				PreparedStatement query = null;
				try {
					long id = messageContentIdGen.nextId();
					query = conn.prepareStatement("insert into PE_BPEL_MSG_CONTENT (ID, BLOB_VALUE) values (?,?)");
					query.setLong(1, id);
					PmDbLobUtil.setBlob(query, 2, PmDbLobUtil.createBlob(context, message), blockRunner.getDbType());
					query.executeUpdate();
					return id;
				} finally {
					if (query != null) {
						try {
							query.close();
						} catch (Throwable e) {
						}
					}
				}
			}
		};

		return blockRunner.run(context, runnable);
	}

	@Override
	public long createMessageContent(PmContext context, final String message) {
		IpmDbBlock<Long> runnable = new IpmDbBlock<Long>() {
			@Override
			public Long run(Connection conn, PmContext context) throws SQLException {
				PreparedStatement query = null;
				String payload = message;
				try {
					long id = messageContentIdGen.nextId();
					// Null is stored as an empty string; getMsgContentString maps that empty
					// string back to null.
					if (null == payload) {
						payload = "";
					}
					query = conn.prepareStatement("insert into PE_BPEL_MSG_CONTENT (ID, BLOB_VALUE) values (?,?)");
					query.setLong(1, id);
					PmDbLobUtil.setBlob(query, 2, PmDbLobUtil.createBlob(context, payload), blockRunner.getDbType());
					query.executeUpdate();
					return id;
				} finally {
					if (query != null) {
						try {
							query.close();
						} catch (Throwable e) {
						}
					}
				}
			}
		};

		return blockRunner.run(context, runnable);
	}


	/**
	 * Sets or clears the RETRY flag that getRetryMsgCnt counts and getMessageForRetry selects on.
	 */
	@Override
	public void setMessageRetry(PmContext context, final long messageContentId, final boolean retry) {
		IpmDbBlock<Void> runnable = new IpmDbBlock<Void>() {
			@Override
			public Void run(Connection conn, PmContext context) throws SQLException {
				PreparedStatement query = null;
				try {
					query = conn.prepareStatement("update PE_BPEL_MSG_CONTENT set RETRY = ? where ID = ?");
					query.setBoolean(1, retry);
					query.setLong(2, messageContentId);
					query.executeUpdate();
				} finally {
					if (query != null) {
						try {
							query.close();
						} catch (Throwable e) {
						}
					}
				}
				return null;
			}

		};

		blockRunner.run(context, runnable);
	}

	/**
	 * Counts pending rows whose expiration date lies before the current time. The runner receives
	 * a null context for this call.
	 */
	public long getExpiredMsgCnt() {
		IpmDbBlock<Long> runnable = new IpmDbBlock<Long>() {
			@Override
			public Long run(Connection conn, PmContext context) throws SQLException {
				PreparedStatement query = null;
				ResultSet rs = null;
				try {
					query = conn.prepareStatement(queries[QUERY_EXPIRED_COUNT]);
					// The cut-off is taken from the application clock and passed in as a
					// parameter, unlike the list queries, which use the database's own time
					// function.
					query.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
					rs = query.executeQuery();
					if (rs.next()) {
						return rs.getLong(1);
					}
					return 0L; //From the Table we will always get a row returned but just in case
				} finally {
					if (rs != null) {
						try {
							rs.close();
						} catch (Throwable e) {
						}
					}
					if (query != null) {
						try {
							query.close();
						} catch (Throwable e) {
						}
					}
				}
			}
		};

		return blockRunner.run((PmContext) null, runnable);
	}

	/**
	 * Returns one pending row whose expiration date lies before the current time, or null when
	 * there is none. The dialect query limits the result to one row without any order, so the
	 * database decides which expired row comes back.
	 */
	public PmBpelPendingMessage getExpiredMessage(PmContext context) {

		IpmDbBlock<PmBpelPendingMessage> runnable = new IpmDbBlock<PmBpelPendingMessage>() {
			@Override
			public PmBpelPendingMessage run(Connection conn, PmContext context) throws SQLException {
				PreparedStatement query = null;
				ResultSet rs = null;
				try {
					query = conn.prepareStatement(queries[QUERY_EXPIRED_MESSAGE]);
					query.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
					rs = query.executeQuery();
					if (!rs.next()) {
						return null;
					}
					String data = rs.getString(8);
					if (data == null) {
						Blob blob = rs.getBlob(9);
						if (blob != null) {
							data = (String)PmDbLobUtil.getBlobAsObject(context, blob);
						}
					}

					// This query also selects the id, so every column position is one higher than
					// in loadPendingMessage.
					return new ImBpelPendingMessageImpl(rs.getLong(1), rs.getLong(2),
							rs.getLong(3), rs.getLong(4), rs.getTimestamp(5), rs.getTimestamp(6),
							PmDbLobUtil.getBlobAsBytes(rs.getBlob(7)), data);

				} finally {
					if (rs != null) {
						try {
							rs.close();
						} catch (Throwable e) {
						}
					}
					if (query != null) {
						try {
							query.close();
						} catch (Throwable e) {
						}
					}
				}
			}
		};
		return blockRunner.run(context, runnable);
	}

	/**
	 * Loads the candidates for the operation and correlation id, locked when lock is true, and
	 * picks the first in id order whose correlation data equals evalCorrelationData. On a match,
	 * every pending row sharing that content is deleted in the same block, so the content is taken
	 * only once across all operations. It returns null when nothing matches.
	 */
	@Override
	public PmBpelPendingMessage consumePendingMessage(PmContext context, final PmTask task,
			final boolean isJoin, final long partnerOpId, final long evalCorrelationSetsId,
			final String evalCorrelationData, final boolean lock) {
		IpmDbBlock<PmBpelPendingMessage> runnable = new IpmDbBlock<PmBpelPendingMessage>() {
			@Override
			public PmBpelPendingMessage run(Connection conn, PmContext context) throws SQLException {
				// With lock set, the dialect's locking query holds the candidate rows until the
				// transaction ends, so a concurrent consumer waits on the same rows.
				List<PmBpelPendingMessage> pendingMessages = lock ?
						loadPendingMessages(context, conn, queries[QUERY_PENDING_LOCKED], partnerOpId, evalCorrelationSetsId) :
						loadPendingMessages(context, conn, queries[QUERY_PENDING_LIST], partnerOpId, evalCorrelationSetsId);
				PmBpelPendingMessage msg = null;
				if (pendingMessages == null || pendingMessages.isEmpty()) {
					return msg;
				}
				for (PmBpelPendingMessage pendingMessage : pendingMessages) {
					// The registered callback, when present, supplies the string to compare, given
					// the message, the task and the join flag; otherwise the message's own stored
					// data is used.
					String correlationData = null == pendingMsgCallback ?
							pendingMessage.getEvalCorrelationData(context) :
							pendingMsgCallback.getEvalCorrelationData(pendingMessage, task, isJoin);
					// evalCorrelationData must not be null, because equals is called on it. A null
					// string from the callback or the message simply does not match.
					if (evalCorrelationData.equals(correlationData)) {
						msg = pendingMessage;
						break;
					}
				}
				if (msg != null) {
					// The delete runs on the same connection as the load, so the lock and the
					// removal belong to one transaction.
					deletePendingByMessageId(context, conn, msg.getMessageContentId());
				}
				return msg;
			}
		};
		return blockRunner.run(context, runnable);
	}

	/**
	 * Locks the pending row by id. If the row exists, every pending row with its content id is
	 * removed in the same block. It returns the message as loaded, or null when the id is gone.
	 */
	@Override
	public PmBpelPendingMessage consumePendingMessage(PmContext context, final long pendingMsgId) {
		IpmDbBlock<PmBpelPendingMessage> runnable = new IpmDbBlock<PmBpelPendingMessage>() {

			@Override
			public PmBpelPendingMessage run(Connection conn, PmContext context) throws SQLException {
				PmBpelPendingMessage msg = loadPendingMessage(context, conn, queries[QUERY_PENDING_BY_ID_LOCKED], pendingMsgId);
				if (msg != null) {
					deletePendingByMessageId(context, conn, msg.getMessageContentId());
				}
				return msg;
			}

		};
		return blockRunner.run(context, runnable);
	}

	/**
	 * A locked read by id that leaves the row in place; the lock lasts until the runner's
	 * transaction ends.
	 */
	public PmBpelPendingMessage getPendingMessageWithLock(PmContext context, final long pendingMsgId) {
		IpmDbBlock<PmBpelPendingMessage> runnable = new IpmDbBlock<PmBpelPendingMessage>() {

			@Override
			public PmBpelPendingMessage run(Connection conn, PmContext context) throws SQLException {
				return loadPendingMessage(context, conn, queries[QUERY_PENDING_BY_ID_LOCKED], pendingMsgId);
			}
		};
		return blockRunner.run(context, runnable);
	}

	public long getRetryMsgCnt(PmContext context) {
		IpmDbBlock<Long> runnable = new IpmDbBlock<Long>() {
			@Override
			public Long run(Connection conn, PmContext context) throws SQLException {
				PreparedStatement query = null;
				ResultSet rs = null;
				try {
					query = conn.prepareStatement(queries[QUERY_RETRY_COUNT]);
					rs = query.executeQuery();
					if (rs.next()) {
						return rs.getLong(1);
					}
					return 0L;
				} finally {
					if (rs != null) {
						try {
							rs.close();
						} catch (Throwable e) {
						}
					}
					if (query != null) {
						try {
							query.close();
						} catch (Throwable e) {
						}
					}
				}
			}
		};

		return blockRunner.run(context, runnable);
	}

	/**
	 * Picks one content row flagged for retry and wraps its id with the deserialized payload. The
	 * select uses *, so the table's first column must be the id and its second the blob.
	 */
	public PmBpelMessageContent getMessageForRetry(PmContext context) {
		IpmDbBlock<PmBpelMessageContent> runnable = new IpmDbBlock<PmBpelMessageContent>() {

			@Override
			public PmBpelMessageContent run(Connection conn, PmContext context) throws SQLException {
				PreparedStatement query = null;
				ResultSet rs = null;
				try {
					query = conn.prepareStatement(queries[QUERY_RETRY_MESSAGE]);
					rs = query.executeQuery();
					if (!rs.next()) {
						return null;
					}
					ImBpelMessageContentImpl bpelMessageContent = null;
					Blob blob = rs.getBlob(2);
					Object msg = PmDbLobUtil.getBlobAsObject(context, blob);
					// Both content forms are accepted: a WSDL message or a string. Any other
					// payload is logged at debug level, and null is returned.
					if (msg instanceof PmxWSDLMessage) {
						bpelMessageContent = new ImBpelMessageContentImpl(Long.valueOf(rs.getLong(1)), (PmxWSDLMessage)msg);
					} else if (msg instanceof String) {
						bpelMessageContent = new ImBpelMessageContentImpl(Long.valueOf(rs.getLong(1)), (String)msg);
					} else {
						context.getSysContext().getLogger().debug("Unknown message type");
					}
					return bpelMessageContent;
				} finally {
					if (rs != null) {
						try {
							rs.close();
						} catch (Throwable e) {
						}
					}
					if (query != null) {
						try {
							query.close();
						} catch (Throwable e) {
						}
					}
				}
			}
		};

		return blockRunner.run(context, runnable);
	}

	/**
	 * Changes only the application name of a service. A null name is bound as SQL NULL, which the
	 * APP_NAME IS NULL lookups then match.
	 */
	public void updateService(final PmContext context,
							  final String appName,
							  final long serviceId) {

		IpmDbBlock<Void> runnable = new IpmDbBlock<Void>() {
			@Override
			public Void run(Connection conn, PmContext context) throws SQLException {
				PreparedStatement query = null;
				ResultSet rs = null;
				try {
					query = conn.prepareStatement("update PE_BPEL_MSG_SERVICE set APP_NAME = ? where ID = ?");
					if (appName == null) {
						query.setNull(1, Types.VARCHAR);
					} else {
						query.setString(1, appName);
					}
					query.setLong(2, serviceId);
					query.executeUpdate();
				} finally {
					if (rs != null) {
						try {
							rs.close();
						} catch (Throwable e) {
						}
					}
					if (query != null) {
						try {
							query.close();
						} catch (Throwable e) {
						}
					}
				}
				return null;
			}
		};

		blockRunner.run(context, runnable);

	}

	@Override
	public Priority getInitializationPriority() {
		return Priority.HIGH;
	}

	@Override
	public void initialize(PmContext context, IpmSettingsManager settingsManager) {
		buildQueries(blockRunner.getDbType());
	}

	@Override
	public boolean isPersistent() {
		return true;
	}

	/**
	 * Deletes every waiting receiver registered by the engine being recovered, using the
	 * connection passed in. That engine therefore keeps none of its earlier receivers.
	 */
	@Override
	public void recover(Connection connection, IpmRecoveryContext recoveryContext) throws SQLException {
		PreparedStatement query = null;
		try {
			query = connection.prepareStatement("delete from PE_BPEL_MSG_WAITING_RECEIVER where ENGINE_ID = ?");
			query.setLong(1, recoveryContext.getEngine().getId());
			query.executeUpdate();
		} finally {
			if (query != null) {
				try {
					query.close();
				} catch (Throwable e) {
				}
			}
		}
	}

	/**
	 * Fills the shared slots with default SQL, then the switch overrides or adds the dialect
	 * slots: row locks, one-row limits and the current-time expression. The finished array goes
	 * through ImDbJdbcQueryUtil with the database type.
	 */
	private static String[] buildQueries(PmDbType dbType) {
		String[] queries = new String[12];

		queries[QUERY_LOCK_UPDATE] = "UPDATE PE_BPEL_LOCKS SET ENGINE_NAME = ? where LOCK_NAME = ?";

		queries[QUERY_EXPIRED_COUNT] = "select count(pm.id) from PE_BPEL_MSG_PENDING pm where pm.EXPIRATION_DATE < ?";

		queries[QUERY_RETRY_COUNT] = "select count(mc.id) from PE_BPEL_MSG_CONTENT mc where mc.RETRY = @TRUE@";

		queries[QUERY_RETRY_MESSAGE] = "select * from PE_BPEL_MSG_CONTENT mc where mc.RETRY = @TRUE@ limit 1";

		queries[QUERY_PENDING_BY_ID_LOCKED] = "select PARTNER_OP_ID, EVAL_CORRELATION_ID, MESSAGE_ID, "
				+ "CREATION_TIME, EXPIRATION_DATE, CONTEXT_REF, EVAL_CORRELATION_DATA, BLOB_VALUE" +
				" from PE_BPEL_MSG_PENDING where ID = ? FOR UPDATE";

		queries[QUERY_PENDING_BY_ID] = "select PARTNER_OP_ID, EVAL_CORRELATION_ID, MESSAGE_ID, "
				+ "CREATION_TIME, EXPIRATION_DATE, CONTEXT_REF, EVAL_CORRELATION_DATA, BLOB_VALUE" +
				" from PE_BPEL_MSG_PENDING where ID = ?";

		queries[QUERY_PARTNER_OP_LOCKED] = "select * from PE_BPEL_MSG_PARTNER_OP where ID = ? FOR UPDATE";

		queries[QUERY_EXPIRED_MESSAGE] = "select ID,PARTNER_OP_ID,EVAL_CORRELATION_ID,MESSAGE_ID,"
				+ "CREATION_TIME,EXPIRATION_DATE,CONTEXT_REF,EVAL_CORRELATION_DATA, BLOB_VALUE from PE_BPEL_MSG_PENDING where EXPIRATION_DATE < ? limit 1" ;

		// acquireJoinLock replaces the :definitionId marker with ? at call time.
		queries[QUERY_JOIN_LOCK] = "select lck.* from PE_BPEL_MSG_JOIN_LOCK lck where DEFINITION_ID = :definitionId FOR UPDATE";

		switch(dbType) {

			// MYSQL and MARIADB share this branch. They keep the defaults for the locked lookup by
			// id, the operation lock, the expired lookup and the retry lookup, which use plain FOR
			// UPDATE and limit 1.
			case MYSQL:
			case MARIADB:
				queries[QUERY_PENDING_LOCKED] = "select ID, MESSAGE_ID, CREATION_TIME, EXPIRATION_DATE, CONTEXT_REF, EVAL_CORRELATION_DATA, BLOB_VALUE" +
						" from PE_BPEL_MSG_PENDING where PARTNER_OP_ID = ? and EVAL_CORRELATION_ID = ? and " +
						"(EXPIRATION_DATE is NULL or EXPIRATION_DATE > CURRENT_TIMESTAMP()) order by id FOR UPDATE";

				queries[QUERY_PENDING_BY_MESSAGE] = "select ID, PARTNER_OP_ID, EVAL_CORRELATION_ID, CREATION_TIME, EXPIRATION_DATE, "
						+ "CONTEXT_REF, EVAL_CORRELATION_DATA, BLOB_VALUE " +
						"from PE_BPEL_MSG_PENDING where MESSAGE_ID = ? and " +
						"(EXPIRATION_DATE is NULL or EXPIRATION_DATE < CURRENT_TIMESTAMP()) order by id";

				queries[QUERY_PENDING_LIST] = "select ID, MESSAGE_ID, CREATION_TIME, EXPIRATION_DATE, CONTEXT_REF, EVAL_CORRELATION_DATA, BLOB_VALUE" +
						" from PE_BPEL_MSG_PENDING where PARTNER_OP_ID = ? and EVAL_CORRELATION_ID = ? and " +
						"(EXPIRATION_DATE is NULL or EXPIRATION_DATE > CURRENT_TIMESTAMP()) order by id";
				break;

			// Here the locking queries use the UPDLOCK table hint instead of FOR UPDATE, the
			// one-row queries use TOP 1, and GetDate() gives the current time.
			case SQLSERVER:
				queries[QUERY_JOIN_LOCK] = "select lck.* from PE_BPEL_MSG_JOIN_LOCK lck with (UPDLOCK) where DEFINITION_ID = :definitionId";

				queries[QUERY_EXPIRED_MESSAGE] = "select TOP 1 ID,PARTNER_OP_ID,EVAL_CORRELATION_ID,MESSAGE_ID,"
						+ "CREATION_TIME,EXPIRATION_DATE,CONTEXT_REF,EVAL_CORRELATION_DATA, BLOB_VALUE from PE_BPEL_MSG_PENDING where EXPIRATION_DATE < ?";

				queries[QUERY_PENDING_BY_ID_LOCKED] = "select PARTNER_OP_ID, EVAL_CORRELATION_ID, MESSAGE_ID, "
						+ "CREATION_TIME, EXPIRATION_DATE, CONTEXT_REF, EVAL_CORRELATION_DATA, BLOB_VALUE" +
						" from PE_BPEL_MSG_PENDING with (UPDLOCK) where ID = ?";

				queries[QUERY_PENDING_LOCKED] = "select ID, MESSAGE_ID, CREATION_TIME, EXPIRATION_DATE, CONTEXT_REF, EVAL_CORRELATION_DATA, BLOB_VALUE" +
						" from PE_BPEL_MSG_PENDING with (UPDLOCK) where PARTNER_OP_ID = ? and EVAL_CORRELATION_ID = ? and " +
						"(EXPIRATION_DATE is NULL or EXPIRATION_DATE > GetDate()) order by id";

				queries[QUERY_PARTNER_OP_LOCKED] = "select * from PE_BPEL_MSG_PARTNER_OP with (UPDLOCK) where ID = ?";

				queries[QUERY_RETRY_MESSAGE] = "select TOP 1 * from PE_BPEL_MSG_CONTENT mc where mc.RETRY = @TRUE@";

				queries[QUERY_PENDING_BY_MESSAGE] = "select ID, PARTNER_OP_ID, EVAL_CORRELATION_ID, CREATION_TIME, EXPIRATION_DATE, "
						+ "CONTEXT_REF, EVAL_CORRELATION_DATA, BLOB_VALUE " +
						"from PE_BPEL_MSG_PENDING where MESSAGE_ID = ? and " +
						"(EXPIRATION_DATE is NULL or EXPIRATION_DATE < GetDate()) order by id";

				queries[QUERY_PENDING_LIST] = "select ID, MESSAGE_ID, CREATION_TIME, EXPIRATION_DATE, CONTEXT_REF, EVAL_CORRELATION_DATA, BLOB_VALUE" +
						" from PE_BPEL_MSG_PENDING where PARTNER_OP_ID = ? and EVAL_CORRELATION_ID = ? and " +
						"(EXPIRATION_DATE is NULL or EXPIRATION_DATE > GetDate()) order by id";
				break;

			// FOR UPDATE OF names a column for the row lock, ROWNUM = 1 limits a query to one row,
			// and SYSDATE gives the current time.
			case ORACLE:
				queries[QUERY_PENDING_LOCKED] = "select ID, MESSAGE_ID, CREATION_TIME, EXPIRATION_DATE, CONTEXT_REF, EVAL_CORRELATION_DATA, BLOB_VALUE" +
						" from PE_BPEL_MSG_PENDING where PARTNER_OP_ID = ? and EVAL_CORRELATION_ID = ? and " +
						"(EXPIRATION_DATE is NULL or EXPIRATION_DATE > SYSDATE) order by id FOR UPDATE OF ID";

				queries[QUERY_PARTNER_OP_LOCKED] = "select * from PE_BPEL_MSG_PARTNER_OP where ID = ? FOR UPDATE OF ID";

				queries[QUERY_RETRY_MESSAGE] = "select * from PE_BPEL_MSG_CONTENT mc where mc.RETRY = @TRUE@ and ROWNUM = 1";

				queries[QUERY_JOIN_LOCK] = "select lck.* from PE_BPEL_MSG_JOIN_LOCK lck where DEFINITION_ID = :definitionId FOR UPDATE OF DEFINITION_ID";

				queries[QUERY_PENDING_BY_ID_LOCKED] = "select PARTNER_OP_ID, EVAL_CORRELATION_ID, MESSAGE_ID, "
						+ "CREATION_TIME, EXPIRATION_DATE, CONTEXT_REF, EVAL_CORRELATION_DATA, BLOB_VALUE" +
						" from PE_BPEL_MSG_PENDING where ID = ? FOR UPDATE OF ID";

				queries[QUERY_PENDING_BY_MESSAGE] = "select ID, PARTNER_OP_ID, EVAL_CORRELATION_ID, CREATION_TIME, EXPIRATION_DATE, "
						+ "CONTEXT_REF, EVAL_CORRELATION_DATA, BLOB_VALUE " +
						"from PE_BPEL_MSG_PENDING where MESSAGE_ID = ? and " +
						"(EXPIRATION_DATE is NULL or EXPIRATION_DATE < SYSDATE) order by id";
				queries[QUERY_EXPIRED_MESSAGE] = "select ID, PARTNER_OP_ID, EVAL_CORRELATION_ID, MESSAGE_ID, CREATION_TIME, EXPIRATION_DATE, "
						+ "CONTEXT_REF, EVAL_CORRELATION_DATA, BLOB_VALUE from PE_BPEL_MSG_PENDING where EXPIRATION_DATE < ? and ROWNUM = 1";

				queries[QUERY_PENDING_LIST] = "select ID, MESSAGE_ID, CREATION_TIME, EXPIRATION_DATE, CONTEXT_REF, EVAL_CORRELATION_DATA, BLOB_VALUE" +
						" from PE_BPEL_MSG_PENDING where PARTNER_OP_ID = ? and EVAL_CORRELATION_ID = ? and " +
						"(EXPIRATION_DATE is NULL or EXPIRATION_DATE > SYSDATE) order by id";
				break;

			// Only the three pending queries are replaced, comparing against CURRENT_DATE. The
			// lock and one-row queries keep the defaults.
			case HSQLDB:
				queries[QUERY_PENDING_LOCKED] = "select ID, MESSAGE_ID, CREATION_TIME, EXPIRATION_DATE, CONTEXT_REF, EVAL_CORRELATION_DATA, BLOB_VALUE" +
						" from PE_BPEL_MSG_PENDING where PARTNER_OP_ID = ? and EVAL_CORRELATION_ID = ? and " +
						"(EXPIRATION_DATE is NULL or EXPIRATION_DATE > CURRENT_DATE) order by id FOR UPDATE";

				queries[QUERY_PENDING_BY_MESSAGE] = "select ID, PARTNER_OP_ID, EVAL_CORRELATION_ID, CREATION_TIME, EXPIRATION_DATE, "
						+ "CONTEXT_REF, EVAL_CORRELATION_DATA, BLOB_VALUE " +
						"from PE_BPEL_MSG_PENDING where MESSAGE_ID = ? and " +
						"(EXPIRATION_DATE is NULL or EXPIRATION_DATE < CURRENT_DATE) order by id";

				queries[QUERY_PENDING_LIST] =  "select ID, MESSAGE_ID, CREATION_TIME, EXPIRATION_DATE, CONTEXT_REF, EVAL_CORRELATION_DATA, BLOB_VALUE" +
						" from PE_BPEL_MSG_PENDING where PARTNER_OP_ID = ? and EVAL_CORRELATION_ID = ? and " +
						"(EXPIRATION_DATE is NULL or EXPIRATION_DATE > CURRENT_DATE) order by id";
				break;

			// The pending queries use now(). The locked lookup by id set here has the same text as
			// the default.
			case POSTGRESQL:
				queries[QUERY_PENDING_BY_ID_LOCKED] = "select PARTNER_OP_ID, EVAL_CORRELATION_ID, MESSAGE_ID, "
						+ "CREATION_TIME, EXPIRATION_DATE, CONTEXT_REF, EVAL_CORRELATION_DATA, BLOB_VALUE" +
						" from PE_BPEL_MSG_PENDING where ID = ? FOR UPDATE";

				queries[QUERY_PENDING_LOCKED] = "select ID, MESSAGE_ID, CREATION_TIME, EXPIRATION_DATE, CONTEXT_REF, EVAL_CORRELATION_DATA, BLOB_VALUE" +
						" from PE_BPEL_MSG_PENDING where PARTNER_OP_ID = ? and EVAL_CORRELATION_ID = ? and " +
						"(EXPIRATION_DATE is NULL or EXPIRATION_DATE > now()) order by id FOR UPDATE";

				queries[QUERY_PENDING_BY_MESSAGE] = "select ID, PARTNER_OP_ID, EVAL_CORRELATION_ID, CREATION_TIME, EXPIRATION_DATE, "
						+ "CONTEXT_REF, EVAL_CORRELATION_DATA, BLOB_VALUE " +
						"from PE_BPEL_MSG_PENDING where MESSAGE_ID = ? and " +
						"(EXPIRATION_DATE is NULL or EXPIRATION_DATE < now()) order by id";

				queries[QUERY_PENDING_LIST] = "select ID, MESSAGE_ID, CREATION_TIME, EXPIRATION_DATE, CONTEXT_REF, EVAL_CORRELATION_DATA, BLOB_VALUE" +
						" from PE_BPEL_MSG_PENDING where PARTNER_OP_ID = ? and EVAL_CORRELATION_ID = ? and " +
						"(EXPIRATION_DATE is NULL or EXPIRATION_DATE > now()) order by id";
				break;

			// Locks use FOR UPDATE WITH RS, one-row queries use fetch first 1 rows, and current
			// timestamp gives the time.
			case DB2:
				queries[QUERY_JOIN_LOCK] = "select lck.* from PE_BPEL_MSG_JOIN_LOCK lck where DEFINITION_ID = :definitionId for update WITH RS";
				queries[QUERY_EXPIRED_MESSAGE] = "select ID,PARTNER_OP_ID,EVAL_CORRELATION_ID,MESSAGE_ID,CREATION_TIME,"
						+ "EXPIRATION_DATE,CONTEXT_REF,EVAL_CORRELATION_DATA, BLOB_VALUE from PE_BPEL_MSG_PENDING where EXPIRATION_DATE < ? fetch first 1 rows";

				queries[QUERY_PENDING_BY_ID_LOCKED] = "select PARTNER_OP_ID, EVAL_CORRELATION_ID, MESSAGE_ID, "
						+ "CREATION_TIME, EXPIRATION_DATE, CONTEXT_REF, EVAL_CORRELATION_DATA, BLOB_VALUE" +
						" from PE_BPEL_MSG_PENDING where ID = ? for update WITH RS";

				queries[QUERY_PENDING_LOCKED] = "select ID, MESSAGE_ID, CREATION_TIME, EXPIRATION_DATE, CONTEXT_REF, EVAL_CORRELATION_DATA, BLOB_VALUE" +
						" from PE_BPEL_MSG_PENDING where PARTNER_OP_ID = ? and EVAL_CORRELATION_ID = ? and " +
						"(EXPIRATION_DATE is NULL or EXPIRATION_DATE > current timestamp) order by id for update WITH RS";

				queries[QUERY_PARTNER_OP_LOCKED] = "select * from PE_BPEL_MSG_PARTNER_OP where ID = ? FOR UPDATE WITH RS";

				queries[QUERY_RETRY_MESSAGE] = "select * from PE_BPEL_MSG_CONTENT mc where mc.RETRY = @TRUE@ fetch first 1 rows";

				queries[QUERY_PENDING_BY_MESSAGE] = "select ID, PARTNER_OP_ID, EVAL_CORRELATION_ID, CREATION_TIME, EXPIRATION_DATE, "
						+ "CONTEXT_REF, EVAL_CORRELATION_DATA, BLOB_VALUE " +
						"from PE_BPEL_MSG_PENDING where MESSAGE_ID = ? and " +
						"(EXPIRATION_DATE is NULL or EXPIRATION_DATE < current timestamp) order by id";

				queries[QUERY_PENDING_LIST] = "select ID, MESSAGE_ID, CREATION_TIME, EXPIRATION_DATE, CONTEXT_REF, EVAL_CORRELATION_DATA, BLOB_VALUE" +
						" from PE_BPEL_MSG_PENDING where PARTNER_OP_ID = ? and EVAL_CORRELATION_ID = ? and " +
						"(EXPIRATION_DATE is NULL or EXPIRATION_DATE > current timestamp) order by id";
				break;

			// Any other type ends here, so the constructor throws for it.
			default:
				throw new IllegalStateException("Unsupported DbType: " + dbType);

		}
		return ImDbJdbcQueryUtil.fixQueries(dbType, queries);
	}

	/**
	 * These setters are called before use, one generator per table; nothing here checks that they
	 * have been set.
	 */
	public void setJoinLockIdGen(ImIdGenLong idGen) {
		joinLockIdGen = idGen;
	}

	public void setMsgTrackerIdGen(ImIdGenLong idGen) {
		msgTrackerIdGen = idGen;
	}

	public void setServiceIdGen(ImIdGenLong idGen) {
		serviceIdGen = idGen;
	}

	public void setPartnerOpIdGen(ImIdGenLong idGen) {
		partnerOpIdGen = idGen;
	}

	public void setReceiveStarterIdGen(ImIdGenLong idGen) {
		receiveStarterIdGen = idGen;
	}

	public void setWaitingReceiverIdGen(ImIdGenLong idGen) {
		waitingReceiverIdGen = idGen;
	}

	public void setPendingMessageIdGen(ImIdGenLong idGen) {
		pendingMessageIdGen = idGen;
	}

	public void setMessageContentIdGen(ImIdGenLong idGen) {
		messageContentIdGen = idGen;
	}

	/**
	 * Needed only by notifyWaitingReceiver.
	 */
	public void setRequestQueueScheduler(ImDbRequestQueueScheduler requestQueue) {
		this.requestQueue = requestQueue;
	}

	/**
	 * A group used only by getReceiveStarter: the Receives gathered from adjacent starters of one
	 * process instance.
	 */
	static class ProcessInstance {
		Map<Long, Receive> receivesById = new HashMap<Long, Receive>();

		void addReceive(Receive receive) {
			// The map key is the starter's correlation id, so getReceive can be queried with a
			// correlation set's id.
			receivesById.put(receive.starter.getEvalCorrelationId(), receive);
		}

		Receive getReceive(Long key) {
			return receivesById.get(key);
		}
	}

	/**
	 * Wraps a starter collected by getReceiveStarter. multiple is set when the same starter id is
	 * collected more than once, and that sends the Receive through the reload-and-compare check.
	 */
	static class Receive {
		PmBpelReceiveStarter starter;
		boolean multiple;

		Receive(PmBpelReceiveStarter receive) {
			starter = receive;
		}
	}
}
