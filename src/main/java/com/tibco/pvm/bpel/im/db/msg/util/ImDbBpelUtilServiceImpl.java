/*
 * Database implementation of the BPEL utility service that records modules to delete and deletes
 * them later. In a singleton group, markForDeletion deletes a module at once if it has no
 * instances; in any other group it inserts the module id into a tracker table. purgeMarkedModules
 * later reads the tracked ids and deletes each module the module manager reports as inactive,
 * removing its tracker row first. Each database step runs as an IpmDbBlock through one block
 * runner, and the registry, module manager and message service must be set through the setters
 * before the methods that use them.
 */
package com.tibco.pvm.bpel.im.db.msg.util;

import com.tibco.pvm.api.PmGroup;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmProcessDefinition;
import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.exceptions.PmModelException;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.bpel.im.db.msg.ImDbBpelMsgServiceImpl;
import com.tibco.pvm.bpel.msg.util.PmBpelPurgeInfo;
import com.tibco.pvm.bpel.util.PmBpelPurgeInfoImpl;
import com.tibco.pvm.bpel.util.PmBpelUtilService;
import com.tibco.pvm.im.shared.util.ImProcessRegistry;
import com.tibco.pvm.im.system.manager.ImModuleManager;
import com.tibco.pvm.infra.util.block.IpmDbBlockRunnerManager;
import com.tibco.pvm.infra.util.db.block.IpmDbBlock;
import com.tibco.pvm.infra.util.db.block.IpmDbBlockRunner;
import com.tibco.pvm.util.PmDbType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Database-backed utility service that tracks modules marked for 
 * deletion and purges them.
 *
 */
public class ImDbBpelUtilServiceImpl 
  implements PmBpelUtilService {
  /**
   * Indexes into the array built by getQueries. Each index must stay below that array's length of
   * five.
   */
  private static final int QUERY_INSERT_MODULE_TRACKER = 0;
  private static final int QUERY_SELECT_MODULE_TRACKER = 1;
  private static final int QUERY_SELECT_MODULE_TRACKER_BY_ID = 2;
  private static final int QUERY_DELETE_MODULE = 3;
  private static final int QUERY_DELETE_MODULE_TRACKER = 4;

  private final IpmDbBlockRunner blockRunner;
  private final String[] queries;
  private ImProcessRegistry processRegistry;
  private ImModuleManager moduleManager;
  private ImDbBpelMsgServiceImpl msgService;

  public ImDbBpelUtilServiceImpl(IpmDbBlockRunnerManager runnerManager) {
    this.blockRunner = runnerManager.getTxRunner(false);
    // The shown getQueries returns the same SQL for every database type. Because it is protected,
    // a subclass can supply different text per type.
    this.queries = this.getQueries(blockRunner.getDbType());
  }


  public void markForDeletion(final PmContext context, final PmModule module) {
    final IpmDbBlock<Void> runnable = new IpmDbBlock<Void>() {
      public Void execute(Connection conn, PmContext context) throws SQLException {
        PmGroup group = context.getGroup();
        // In a singleton group a module with no instances is deleted at once and nothing is
        // tracked. A module that still has instances is neither deleted nor tracked by this
        // branch.
        if (group.getType() == PmGroup.Type.SINGLETON) {
          if (!processRegistry.moduleHasInstances(context, module)) {
            // delete the module immediately
            moduleManager.deleteModule(context, module);
          }
        } else { // cluster scenario
          PreparedStatement querySubmit = null;
          try {
            // The module id goes into the tracker table so purgeMarkedModules can delete the
            // module later. Marking the same module twice runs the insert again.
            querySubmit = conn.prepareStatement(queries[QUERY_INSERT_MODULE_TRACKER]);
            querySubmit.setLong(1, module.getId().getPrimaryId());
            querySubmit.executeUpdate();
          } finally {
            // Close failures are swallowed so they cannot replace an exception thrown by the
            // update itself.
            if (querySubmit != null) {
              try {
                querySubmit.close();
              } catch (Exception e) {
              }
            }
          }          
        }
        
        return null;
      }

      // run forwards to execute, so both entry points give the same result whichever one the block
      // runner calls.
      public Void run(Connection connection, PmContext context) throws SQLException {
        return execute(connection, context);
      }
    };

    blockRunner.run(context, runnable);
  }
  
  public List<PmModule> getMarkedModules(PmContext context) {
    final IpmDbBlock<List<PmModule>> runnable = new IpmDbBlock<List<PmModule>>() {
      public List<PmModule> execute(Connection conn, PmContext context) throws SQLException {
        PreparedStatement query = null;
        ResultSet rs = null;
        List<PmModule> modules = new ArrayList<PmModule>();
        try {
          query = conn.prepareStatement(queries[QUERY_SELECT_MODULE_TRACKER]);
          rs = query.executeQuery();

          // Modules are added in the order the query yields them; with no ORDER BY, that order is
          // up to the database. An empty tracker table yields an empty list, not null.
          while(rs.next()) {
            modules.add(context.getObjectFinder().findModule(rs.getLong(1)));
          }
          
          return modules;
        } finally {
          if(rs!=null) {
            try {
              rs.close();
            } catch(Exception e) {
            }
          }
          if(query!=null) {
            try {
              query.close();
            } catch(Exception e) {
            }
          }
        }
      }

      public List<PmModule> run(Connection connection, PmContext context) throws SQLException {
        return execute(connection, context);
      }
    };
    
    return (List<PmModule>)blockRunner.run(context, runnable);
  }
  
  public boolean isMarkedForDeletion(PmContext context,
                                      final PmModule module) {
    final IpmDbBlock<Boolean> runnable = new IpmDbBlock<Boolean>() {
      public Boolean execute(Connection conn, 
                          PmContext context) throws SQLException {
        PreparedStatement query = null;
        ResultSet rs = null;
        long modId = module.getId().getPrimaryId();
        
        try {
          query = conn.prepareStatement(queries[QUERY_SELECT_MODULE_TRACKER_BY_ID]);
          query.setLong(1, modId);
          rs = query.executeQuery();

          // Returns true when at least one tracker row holds this module id. The selected constant
          // is never read.
          return rs.next();
        } finally {
          if(rs!=null) {
            try {
              rs.close();
            } catch(Exception e) {
            }
          }
          if(query!=null) {
            try {
              query.close();
            } catch(Exception e) {
            }
          }
        }
      }

      public Boolean run(Connection connection, PmContext context) throws SQLException {
        return execute(connection, context);
      }
    };
    
    return (Boolean)blockRunner.run(context, runnable);    
  }

  public boolean deleteMarkedModule(PmContext context,
                                    final long moduleId) {
    final IpmDbBlock<Boolean> runnable = new IpmDbBlock<Boolean>() {
      public Boolean execute(Connection conn,
                       PmContext context) throws SQLException {
        PreparedStatement query = null;
        ResultSet rs = null;
        
        try {
          query = conn.prepareStatement(queries[QUERY_DELETE_MODULE_TRACKER]);
          query.setLong(1, moduleId);
          int cnt = query.executeUpdate();

          // Returns true when at least one row was deleted. A module id tracked twice is therefore
          // cleared in one call, while an untracked id returns false.
          return (cnt > 0) ? true : false;
        } finally {
          if (rs != null) {
            try {
              rs.close();
            } catch (Exception e) {
            }
          }
          if (query != null) {
            try {
              query.close();
            } catch (Exception e) {
            }
          }
        }
      }

      public Boolean run(Connection connection, PmContext context) throws SQLException {
        return execute(connection, context);
      }
    };
    
    return (Boolean)blockRunner.run(context, runnable);    
  }

  /**
   * Runs the same query as getMarkedModules but keeps the raw ids, so purging needs no lookup
   * through the object finder.
   */
  private List<Long> getMarkedModuleIds(PmContext context) {
    final IpmDbBlock<List<Long>> runnable = new IpmDbBlock<List<Long>>() {
      public List<Long> execute(Connection conn, PmContext context) throws SQLException {
        PreparedStatement query = null;
        ResultSet rs = null;
        List<Long> modulesIds = new ArrayList<Long>();
        try {
          query = conn.prepareStatement(queries[QUERY_SELECT_MODULE_TRACKER]);
          rs = query.executeQuery();

          while(rs.next()) {
            modulesIds.add(rs.getLong(1));
          }
          
          return modulesIds;
        } finally {
          if(rs!=null) {
            try {
              rs.close();
            } catch(Exception e) {
            }
          }
          if(query!=null) {
            try {
              query.close();
            } catch(Exception e) {
            }
          }
        }
      }

      public List<Long> run(Connection connection, PmContext context) throws SQLException {
        return execute(connection, context);
      }
    };
    
    return (List<Long>)blockRunner.run(context, runnable);
  }
  
  public void purgeMarkedModules(PmContext context) {
    List<Long> moduleIds = getMarkedModuleIds(context);
    // Active modules are skipped and stay tracked, so a later purge tries them again. For each
    // inactive module the tracker row is deleted before the module itself.
    for (Long moduleId : moduleIds) {
      try {
        if (!moduleManager.isActive(context, moduleId)) {
          deleteMarkedModule(context, moduleId);
          moduleManager.deleteModule(context, moduleId);
        }
      } catch (PmModelException e) {
        // ignore the exception
      }
    }
  }

  /**
   * This and the following module attribute, version and application name methods have no effect
   * here. The two definition finders below throw UnsupportedOperationException.
   */
  public void updatePmModuleVersion(PmContext context, PmModule module, String attrName, String attrValue) {
    // does nothing
  }

  /** {@inheritDoc} */
  public void updateModuleVersion(PmContext context, PmModule module, String attrName, String attrValue) {
    // does nothing
  }
  
  /** {@inheritDoc} */
  public void definePmModuleApplicationName(PmContext context, 
                                            PmModule module, 
                                            String applicationName, 
                                            String applicationVersion) {
    // does nothing
  }
  
  /** {@inheritDoc} */
  public void defineModuleAttribute(PmContext context, 
                                    PmModule module, 
                                    String attrName, 
                                    String attrValue) { 
    // does nothing
  }
  
  /**
   * {@inheritDoc}
   */
  public List<PmProcessDefinition> findDefinitionsByModuleAttrByName(PmContext context,
                                                                   String attrName,
                                                                   String attrValue,
                                                                   String definitionName) {
    throw new UnsupportedOperationException();
  }

  /**
   * {@inheritDoc}
   */
  public List<PmProcessDefinition> findDefinitionsByModuleAttrByNameAndVersion(PmContext context,
                                                                   String attrNameName,
                                                                   String attrNameValue,
                                                                   String attrVersionName,
                                                                   String attrVersionValue,
                                                                   String definitionName) {
    throw new UnsupportedOperationException();
  }
  
  public void updateService(PmContext context,
                            String serviceName,
                            long serviceId) {
    // Forwards to the message service, so setMsgService must have been called first, or this
    // throws NullPointerException.
    msgService.updateService(context, serviceName, serviceId);
  }
  
  public void markForTruncation(PmContext context,
                                PmProcessDefinition processDefinition,
                                String ra,
                                boolean undeploy) {
    // does nothing
  }
  
  public boolean isMarkedForPurge(PmContext context,
                                  PmProcessInstance instance) {
    // No instance is ever reported as marked for purge here. getPurgeInfo returns a new
    // PmBpelPurgeInfoImpl built from false and null for every definition.
    return false;
  }
  
  public PmBpelPurgeInfo getPurgeInfo(PmContext context,
                                      PmProcessDefinition pd) {
    return new PmBpelPurgeInfoImpl(false, null);
  }
  
  /**
   * Return the list of queries used by this service.
   * @param dbType The database type
   * @return the list of queries
   */
  protected String[] getQueries(PmDbType dbType) {
    // A size of five covers the query indexes zero to four declared above; adding a query needs
    // both a new index and a larger array.
    String[] q = new String[5];
    
    q[QUERY_INSERT_MODULE_TRACKER] = "INSERT into PE_BPEL_MODULE_TRACKER (MODULE_ID) values (?)";
    q[QUERY_SELECT_MODULE_TRACKER] = "SELECT MODULE_ID from PE_BPEL_MODULE_TRACKER";
    q[QUERY_SELECT_MODULE_TRACKER_BY_ID] = "select 1 from PE_BPEL_MODULE_TRACKER where MODULE_ID = ?";
    q[QUERY_DELETE_MODULE] = "delete from PE_MODULE where MODULE_ID = ?";
    q[QUERY_DELETE_MODULE_TRACKER] = "delete from PE_BPEL_MODULE_TRACKER where MODULE_ID = ?";
    
    return q;
  }

  /**
   * Set the processRegistry.
   * @param processRegistry The processRegistry to set.
   */
  public void setProcessRegistry(ImProcessRegistry processRegistry) {
    // Used by markForDeletion in singleton groups to check whether the module still has instances.
    this.processRegistry = processRegistry;
  }

  /**
   * Set the moduleManager.
   * @param moduleManager The moduleManager to set.
   */
  public void setModuleManager(ImModuleManager moduleManager) {
    // Used by markForDeletion and purgeMarkedModules; either throws NullPointerException if this
    // is unset when reached.
    this.moduleManager = moduleManager;
  }

  /**
   * @param msgService the msgService to set
   */
  public void setMsgService(ImDbBpelMsgServiceImpl msgService) {
    this.msgService = msgService;
  }

}
