/*
 * Stores applications as rows of PE_APPLICATION and turns each row into an ImDbApplication. It
 * also manages a per-attribute wait lock, through which a task either takes an attribute or joins
 * its wait list. Every operation wraps its JDBC work in an IpmDbBlock and hands it to a single
 * transaction runner, closing statements and result sets in finally blocks and ignoring close
 * errors. lock, unLock and recover share the wait lock and the engine request queue: releasing an
 * entry, directly or while recovering an engine, looks up the next entry for that attribute and
 * submits a high-priority request to that entry's engine. The SQL text is built once in the
 * constructor and picked by the index constants.
 */
package com.tibco.pvm.im.db.system.manager;

import com.tibco.pvm.api.PmApplication;
import com.tibco.pvm.api.PmId;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.exceptions.PmModelException;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.PmPriority;
import com.tibco.pvm.im.db.api.ImDbApplication;
import com.tibco.pvm.im.db.system.queues.ImDbEngineRequestQueueImpl;
import com.tibco.pvm.im.db.system.recovery.ImDbRecoverable;
import com.tibco.pvm.im.db.util.lock.ImDbWaitLock;
import com.tibco.pvm.im.db.util.lock.ImDbWaitLockDO;
import com.tibco.pvm.im.system.registry.ImSerializerRegistry;
import com.tibco.pvm.im.util.id.ImIdGenLong;
import com.tibco.pvm.infra.api.impl.finder.IpmObjFinder;
import com.tibco.pvm.infra.system.main.IpmRecoveryContext;
import com.tibco.pvm.infra.system.main.IpmSystemSettings;
import com.tibco.pvm.infra.util.block.IpmDbBlockRunnerManager;
import com.tibco.pvm.infra.util.db.block.IpmDbBlock;
import com.tibco.pvm.infra.util.db.block.IpmDbBlockRunner;
import com.tibco.pvm.system.manager.PmApplicationManager;
import com.tibco.pvm.util.PmDbType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

public class ImDbApplicationStore 
	implements ImDbRecoverable, IpmObjFinder<PmApplication, PmId>, PmApplicationManager {
	/**
	 * These are indices into queries; each constant must match the slot that createQueries fills.
	 */
	private static final int selectByIdQuery = 0;
	private static final int selectAllQuery = 1;
	private static final int selectByNameQuery = 2;
	private static final int insertQuery = 3;
	private static final int deleteByIdQuery = 4;
	private static final int deleteAttrQuery = 5;
	private static final int extraQuery = 6;
   
	private final IpmDbBlockRunner txRunner;
	final ImDbEngineRequestQueueImpl engineRequestQueue;
	final ImDbWaitLock waitLock;
	/**
	 * Holds the SQL strings, indexed by the query constants and built once by createQueries.
	 */
	final String[] queries;
	private final ImSerializerRegistry serializerRegistry;
	
	final ImIdGenLong appIdGen;
	private final ImIdGenLong appAttrIdGen;
	private final String objectIdUriPrefix;
	
	private final IpmDbBlockRunnerManager runnerManager;

	public ImDbApplicationStore(ImIdGenLong appIdGen,
			ImIdGenLong appAttrIdGen,
			IpmDbBlockRunnerManager runnerManager,
			ImDbWaitLock waitLock,
			ImDbEngineRequestQueueImpl engineRequestQueue,
			ImSerializerRegistry serRegistry,
			IpmSystemSettings settings) {
		this.appIdGen = appIdGen;
		this.appAttrIdGen = appAttrIdGen;
		this.runnerManager = runnerManager;
		// Every block in this class runs through this one runner, which is obtained once here.
		this.txRunner = this.runnerManager.getTxRunner(false);
		this.waitLock = waitLock;
		this.engineRequestQueue = engineRequestQueue;
	    this.queries = createQueries(txRunner.getDbType());
		serializerRegistry = serRegistry;
		objectIdUriPrefix = settings.getObjectIdUriPrefix();
	}

	public PmApplication createApplication(PmContext context, final String name, PmModule referenceModule) {
		// check whether the application already exists
		if (getApplication(context, name) != null) {
			// Error 102003 carries the duplicate name as its only argument. The name check runs as
			// its own txRunner call, before the insert block.
			throw new PmModelException(102003, new Object[] {name}, null, null);
		}
		
		// A missing reference module is stored as -1, so rows read back later carry -1 rather than
		// null. For example, creating 'Orders' with no module inserts (id, 'Orders', -1).
		final long refModuleId = referenceModule == null ? -1 : referenceModule.getId().getPrimaryId();
		IpmDbBlock runnable = new IpmDbBlock<PmApplication>() {
			public PmApplication run(Connection conn, PmContext context) throws SQLException  {
				PreparedStatement query = null;
				// The id is drawn inside the block, so each execution consumes a fresh value from
				// appIdGen, even if the insert that follows fails.
				long id = appIdGen.nextId();
				try {
					query = conn.prepareStatement(queries[insertQuery]);
					query.setLong(1, id);
					query.setString(2, name);
					query.setLong(3, refModuleId);
				    query.executeUpdate();
				    
				    // Builds the returned object from the values just inserted, without reading
				    // the row back.
				    return newApplication(id, name, refModuleId);
				}
				finally {
					if (query != null) {
						try {query.close();} catch (Exception ignored) {}
					}
				}
			}
    	};
    	return (PmApplication) txRunner.run(context, runnable);
	}

	public PmApplication _getApplication(PmContext context, final long id) {
		IpmDbBlock runnable = new IpmDbBlock<PmApplication>() {
			public PmApplication run(Connection conn, PmContext context) throws SQLException  {
				PreparedStatement query = null;
				ResultSet rs = null;
				try {
					query = conn.prepareStatement(queries[selectByIdQuery]);
					query.setLong(1, id);
				    rs = query.executeQuery();
				    PmApplication application = null;
				    // Only the first matching row is used; null is returned when no row has this
				    // id.
				    if (rs.next()) {
				    	String name = rs.getString(1);
				    	long refModuleId = rs.getLong(2);
				    	application = newApplication(id, name, refModuleId);
				    }
				    return application;
				}
				finally {
					if (rs != null) {
						try {rs.close();} catch (Exception ignored) {}
					}
					if (query != null) {
						try {query.close();} catch (Exception ignored) {}
					}
				}
			}
    	};
    	return (PmApplication) txRunner.run(context, runnable);
	}

	public void deleteApplication(PmContext context, final PmApplication application) {
		IpmDbBlock runnable = new IpmDbBlock<Void>() {
			public Void run(Connection conn, PmContext context) throws SQLException  {
				PreparedStatement query = null;
				PreparedStatement query1 = null;
				final long applicationId = application.getId().getPrimaryId();
				try {
					// Attribute rows keyed by the application id are deleted before the
					// application row itself, both within the same block.
					query = conn.prepareStatement(queries[deleteAttrQuery]);
	    			query.setLong(1, applicationId);
					query.executeUpdate();
					query1 = conn.prepareStatement(queries[deleteByIdQuery]);
					query1.setLong(1, applicationId);
					query1.executeUpdate();
				}
				finally {
					if (query != null) {
						try {query.close();} catch (Exception ignored) {}
					}
					if (query1 != null) {
						try {query1.close();} catch (Exception ignored) {}
					}
				}
				return null;
			}
    	};
    	txRunner.run(context, runnable);
	}

	public List<PmApplication> getApplications(PmContext context) {

		IpmDbBlock runnable = new IpmDbBlock<List<PmApplication>>() {
			public List<PmApplication> run(Connection conn, PmContext context) throws SQLException  {
				PreparedStatement query = null;
				ResultSet rs = null;
				try {
					query = conn.prepareStatement(queries[selectAllQuery]);
					rs = query.executeQuery();
					List<PmApplication> applications;
				    // With no rows, the block returns the shared empty list from
				    // Collections.emptyList(), which callers cannot add to. Otherwise it returns a
				    // new ArrayList with one application per row, in result order.
				    if (rs.next()) {
					    applications = new ArrayList<PmApplication>();
					   
					    do {
					    	long id = rs.getLong(1);
					    	String name = rs.getString(2);
					    	long refModuleId = rs.getLong(3);
							
					    	applications.add(newApplication(id, name, refModuleId));
					    } while (rs.next());
				    }
				    else {
				    	return Collections.emptyList();
				    }
				    return applications;
				}
				finally {
					if (rs != null) {
						try {rs.close();} catch (Exception ignored) {}
					}
					if (query != null) {
						try {query.close();} catch (Exception ignored) {}
					}
				}
			}
    	};
    	return (List<PmApplication>) txRunner.run(context, runnable);
	}

	public List<PmApplication> findApplicationsByName(PmContext context, String appNamePattern) {
		return null;
	}

	public PmApplication getApplication(PmContext context, final String name) {
		IpmDbBlock runnable = new IpmDbBlock<PmApplication>() {
			public PmApplication run(Connection conn, PmContext context) throws SQLException  {
				PreparedStatement query = null;
				ResultSet rs = null;
				try {
					query = conn.prepareStatement(queries[selectByNameQuery]);
					query.setString(1, name);
				    rs = query.executeQuery();
				    PmApplication application = null;
				    // Only the first row for the name is used. Null means there is no application
				    // by that name, which the duplicate check in createApplication relies on.
				    if (rs.next()) {
					    long id = rs.getLong(1);
						long refModuleId = rs.getLong(2);
				    	application = newApplication(id, name, refModuleId);
				    }
				    return application;
				}
				finally {
					if (rs != null) {
						try {rs.close();} catch (Exception ignored) {}
					}
					if (query != null) {
						try {query.close();} catch (Exception ignored) {}
					}
				}
			}
    	};
    	return (PmApplication) txRunner.run(context, runnable);
	}

	private PmApplication newApplication(long id, String name, long refModuleId) throws SQLException {
		// Passes this store and the shared generators, runner manager and serializer registry into
		// every ImDbApplication built from a row or an insert.
		return new ImDbApplication(objectIdUriPrefix, appAttrIdGen, id, name, refModuleId, runnerManager, this, serializerRegistry);
	}
	
	@Override
    public void recover(Connection connection, final IpmRecoveryContext recoveryContext) throws SQLException {
		IpmDbBlock runnable = new IpmDbBlock<Void>() {
			public Void run(Connection conn, PmContext context) throws SQLException  {
				// Collects the wait lock entries recorded for the engine being recovered.
				List<ImDbWaitLockDO> waitLockDOs = waitLock.findWLkByEngine(conn, recoveryContext.getEngine().getId());
				for (ImDbWaitLockDO waitLockDO : waitLockDOs) {
					// Each entry is removed before the next entry for the same attribute is looked
					// up, so the lookup no longer sees the removed entry.
					ImDbApplicationStore.this.waitLock.delete(conn, waitLockDO.getAttributeId(), waitLockDO.getProcessId(), waitLockDO.getTaskId());
					
					ImDbWaitLockDO waitListDO = ImDbApplicationStore.this.waitLock.next(conn, waitLockDO.getAttributeId());
					// No request is sent when the next entry belongs to the recovering engine
					// itself; only other engines are notified.
					if (waitListDO != null && waitListDO.getEngineId() != recoveryContext.getEngine().getId()) {
						engineRequestQueue.submit(conn, waitListDO.getEngineId(), (short) 140,
								-1, waitListDO.getProcessId(), waitListDO.getTaskId(), -1, PmPriority.HIGH.toCode());
					}
				}
				
				return null;
			}
    	};
    	txRunner.run(recoveryContext.getPmContext(), runnable);
	}

	public void unLock(final PmContext context, final long attributeId,
			final PmTask task) {
		IpmDbBlock runnable = new IpmDbBlock<Void>() {
			public Void run(Connection conn, PmContext context) throws SQLException  {
				// The task id is split into the owner id, used as the process id, and the primary
				// id narrowed to int, used as the task id. A false result from delete raises error
				// 102700 with the task, before any request is submitted.
				if (!ImDbApplicationStore.this.waitLock.delete(conn, attributeId, task.getId().getOwnerId(), (int) task.getId().getPrimaryId())) {
					throw new PmModelException(102700, null, null, task);
				}
				
				// After a successful removal, the next entry for the attribute, if there is one,
				// is sent a high-priority request on its own engine, whichever engine that is.
				ImDbWaitLockDO waitListDO = ImDbApplicationStore.this.waitLock.next(conn, attributeId);
				if (waitListDO != null) {
					ImDbApplicationStore.this.engineRequestQueue.submit(conn, waitListDO.getEngineId(), (short) 140,
							-1, waitListDO.getProcessId(), waitListDO.getTaskId(), -1, PmPriority.HIGH.toCode());
				}
				
				return null;
			}
    	};
    	txRunner.run(context, runnable);
	}

	public boolean lock(final PmContext context, final long attributeId,
			final PmTask task) {
		final Logger logger = context.getSysContext().getLogger();
		IpmDbBlock runnable = new IpmDbBlock<Boolean>() {
			public Boolean run(Connection conn, PmContext context) throws SQLException  {
				// There are three outcomes. With no entry for the attribute, one is added for this
				// task on the local engine and true is returned. An entry for this same task
				// returns true without adding anything. An entry for another task adds this task
				// as well and returns false.
				ImDbWaitLockDO waitLock = ImDbApplicationStore.this.waitLock.next(conn, attributeId);
	    		if (waitLock == null) {
	    			if (logger.isTraceEnabled()) {
	    				logger.trace(
    					String.format("Locking Attribute '%s' by Task[name:'%s', ID: %s]", 
    							attributeId,
    							task.getName(context),
    							task.getId())
	    				);
	    			}
	    			
	    			ImDbApplicationStore.this.waitLock.add(conn, PmObjectSpace.APPLICATION.toCode(),
	    				context.getLocalEngine().getId(),
						attributeId, task.getId().getOwnerId(), (int) task.getId().getPrimaryId());
	    			return true;
	    		}
	    		// Both parts of the task id must match; e.g. process 7 with task 3 matches only an
	    		// entry with process 7 and task 3.
	    		if (waitLock.getProcessId() == task.getId().getOwnerId() &&
	    			waitLock.getTaskId() == task.getId().getPrimaryId()) {
	    			if (logger.isTraceEnabled()) {
	    				logger.trace(
    					String.format("Attribute '%s' is already locked by this Task[name:'%s', ID: %s]", 
    							attributeId,
    							task.getName(context),
    							task.getId())
	    				);
	    			}
	    			return true;
	    		}
	    		else {
	    			if (logger.isTraceEnabled()) {
	    				logger.trace(
	    					String.format("Attribute '%s' is already locked, Task[name:'%s', ID: %s] will be put on wait list", 
    							attributeId,
    							task.getName(context),
    							task.getId())
        				);
	    			}
	    			// The waiting task is recorded under the local engine id, which unLock and
	    			// recover later use to address the request.
	    			ImDbApplicationStore.this.waitLock.add(conn, PmObjectSpace.APPLICATION.toCode(),
	    				context.getLocalEngine().getId(),
						attributeId, task.getId().getOwnerId(), (int) task.getId().getPrimaryId());
	    			return false;
	    		}
			}
    	};
    	return (Boolean) txRunner.run(context, runnable);
	}

	@Override
	public PmApplication findObject(PmId pmId) {
		// Looks up by primary id only and passes a null context.
		return _getApplication(null, pmId.getPrimaryId());
	}

	@Override
	public PmApplication findObject(PmContext context, long ownerId,
			long primaryId) {
		// ownerId is not used; only primaryId selects the row.
		return _getApplication(null, primaryId);
	}
   
   /**
    * Builds the SQL for each query constant; the dbType argument does not change the text.
    */
   private static String[] createQueries(PmDbType dbType) {
        String queries[] = new String[6];

    	queries[selectByIdQuery] = "select NAME, REF_MODULE_ID from PE_APPLICATION where ID = ?";
    	queries[selectByNameQuery] = "select ID, REF_MODULE_ID from PE_APPLICATION where NAME = ?"; 
    	queries[selectAllQuery] = "select ID, NAME, REF_MODULE_ID from PE_APPLICATION";
      
    	queries[insertQuery] = "insert into PE_APPLICATION (ID, NAME, REF_MODULE_ID) values (?,?,?)";
    	queries[deleteByIdQuery] = "delete from PE_APPLICATION where ID = ?";
    	// OBJECT_ID in the attribute table is bound to the application id by deleteApplication.
    	queries[deleteAttrQuery] = "delete from PE_APPLICATION_ATTR where OBJECT_ID = ?";
      
        return queries;
    }

}
