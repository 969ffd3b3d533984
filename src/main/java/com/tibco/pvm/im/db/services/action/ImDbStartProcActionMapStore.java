/*
 * Maps action ids to start-process action specs stored as rows of action id, definition id,
 * timestamp flag, instance name and serialized action data. Loading needs the PmContext given in
 * initialize, both to find the definition and to decode the blob. Insert also needs it to build
 * the blob, so initialize must run before either. Only insert (dbOp 1) and delete (dbOp 2) bind
 * parameters, and no update statement is built.
 */
package com.tibco.pvm.im.db.services.action;

import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.PmProcessDefinition;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.im.db.util.ImDbManager;
import com.tibco.pvm.im.db.util.map.ImDbAbstractSKMapStore;
import com.tibco.pvm.infra.system.settings.IpmSettingsManager;
import com.tibco.pvm.infra.system.util.IpmInitializeAware;
import com.tibco.pvm.services.action.util.PmActionSpecs;
import com.tibco.pvm.services.action.util.specs.PmStartProcActionSpec;
import com.tibco.pvm.util.PmDbType;
import com.tibco.pvm.util.db.PmDbLobUtil;

import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

public class ImDbStartProcActionMapStore extends ImDbAbstractSKMapStore<String, PmStartProcActionSpec> implements IpmInitializeAware {

  private final PmDbType dbType;
  /**
   * Null until initialize is called.
   */
  private PmContext context;

  protected ImDbStartProcActionMapStore(ImDbManager dbManager) {
    super(dbManager, "PE_ACTION_START_PROC");
    // Passed to PmDbLobUtil.setBlob so the blob is bound the way this database type needs.
    this.dbType = dbManager.getDbType();
    initQueries();
  }

  public Priority getInitializationPriority() {
    return Priority.NORMAL;
  }

  public void initialize(PmContext context, IpmSettingsManager settingsManager) {
    this.context = context;
  }

  @Override
  public void setQueryParams(PreparedStatement query, int dbOp, String actionId, PmStartProcActionSpec actionSpec)
          throws SQLException {
    if(dbOp == 1) {
      query.setString(1, actionId);
      // Only the definition's primary id is stored; addToMap resolves it again through the object
      // finder.
      query.setLong(2, actionSpec.getDefinition().getId().getPrimaryId());
      query.setBoolean(3, actionSpec.addTimeStamp());
      query.setString(4, actionSpec.getInstanceName());
      // The blob is created with the stored context, so this insert depends on initialize having
      // run.
      PmDbLobUtil.setBlob(query, 5, PmDbLobUtil.createBlob(context, actionSpec.getActionData()), dbType);
    } else if(dbOp == 2) {
      query.setString(1, actionId);
    }
  }

  @Override
  public void addToMap(Map<String, PmStartProcActionSpec> map, ResultSet rs) throws SQLException {
    String actionId = rs.getString(1);
    long definitionId = rs.getLong(2);
    boolean addTimestamp = rs.getBoolean(3);
    String instanceName = rs.getString(4);
    Blob actionDataBlob = rs.getBlob(5);

    PmProcessDefinition definition = (PmProcessDefinition) context.getObjectFinder().findProcess(null, definitionId);
    Object actionData = PmDbLobUtil.getBlobAsObject(context, actionDataBlob);
    // Every loaded spec gets exec mode IN_MEMORY, because the exec mode is not a stored column.
    PmStartProcActionSpec actionSpec =
            PmActionSpecs.newStartProcActionSpec(context, definition, PmExecMode.IN_MEMORY, instanceName,
                                                 addTimestamp, actionData);

    map.put(actionId, actionSpec);
  }

  private void initQueries() {
    String select = "select ACTION_ID, DEFINITION_ID, ADD_TIMESTAMP, INSTANCE_NAME, ACTION_DATA from PE_START_PROC_ACTION";
    String insert = "insert into PE_START_PROC_ACTION (ACTION_ID, DEFINITION_ID, ADD_TIMESTAMP, INSTANCE_NAME, ACTION_DATA) " +
            "values (?,?,?,?,?)";
    String delete = "delete from PE_START_PROC_ACTION where ACTION_ID = ?";

    // Index 3 stays null because no update is built; indexes 1 and 2 match the dbOp values bound
    // in setQueryParams.
    String[] queries = new String[4];
    queries[0] = select;
    queries[1] = insert;
    queries[2] = delete;
    setQueries(queries);
  }
}
