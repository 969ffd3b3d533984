/*
 * Maps XML schema rows of PE_XML_SCHEMA to PmxSchema objects keyed by id. It builds on
 * ImDbAbstractSKMapStore, which is given the table name and three SQL strings. The dbOp code
 * passed to setQueryParams decides which statement's parameters are bound, and addToMap turns each
 * selected row into an IpmXmlSchemaImpl.
 */
package com.tibco.pvm.im.db.system.manager;

import com.tibco.pvm.api.util.PmxSchema;
import com.tibco.pvm.im.db.util.ImDbManager;
import com.tibco.pvm.im.db.util.map.ImDbAbstractSKMapStore;
import com.tibco.pvm.infra.api.impl.IpmXmlSchemaImpl;
import com.tibco.pvm.infra.system.main.IpmSystemSettings;
import com.tibco.pvm.util.db.PmDbLobUtil;

import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

public class ImDbSchemaMapStore extends ImDbAbstractSKMapStore<Long, PmxSchema>  {

	private final IpmSystemSettings systemSettings;
	
	public ImDbSchemaMapStore(IpmSystemSettings systemSettings,
			ImDbManager dbManager) {
		super(dbManager, "PE_XML_SCHEMA");
		this.systemSettings = systemSettings;
		// The queries are set in the constructor, after super, so they are in place before the
		// store is handed out.
		initQueries();
	}

	@Override
	public void setQueryParams(PreparedStatement query, int dbOp, Long key, PmxSchema schema) throws SQLException {
		// dbOp 1 binds the five insert parameters of queries[1], and dbOp 2 binds the id for the
		// delete in queries[2]. Any other code, such as an update, throws IllegalStateException.
		switch(dbOp) {
		case 1:
			query.setLong(1, key);
			query.setLong(2, schema.getModuleId());
			query.setString(3, schema.getNamespace());
			query.setString(4, schema.getSchemaLocation());
	        // The schema text is written as a CLOB, set through PmDbLobUtil using the configured
	        // database type.
	        Clob schemaClob = PmDbLobUtil.createClob(schema.getSchema());
			PmDbLobUtil.setClob(query, 5, schemaClob, systemSettings.getDbType());
			break;
		case 2:
			query.setLong(1, key);
			break;
		default:
			throw new IllegalStateException("Update not supported");
		}
	}

	@Override
	public void addToMap(Map<Long, PmxSchema> map, ResultSet rs) throws SQLException {
		long id = rs.getLong(1);
		long moduleId = rs.getLong(2);
		String namespace = rs.getString(3);
		String location = rs.getString(4);
        Clob schemaClob = rs.getClob(5);
        String schemaStr = PmDbLobUtil.getClobAsString(schemaClob);
        IpmXmlSchemaImpl impl = new IpmXmlSchemaImpl(id, moduleId, namespace, schemaStr, location);
		// Reads columns in the select's order; a later row with the same id overwrites the earlier
		// one in the map.
		map.put(id, impl);
	}

	private void initQueries() {
        String queries[] = new String[3];
        
    	queries[0] = "select ID, MODULE_ID, NAMESPACE, SCHEMA_LOCATION, XML_SCHEMA from PE_XML_SCHEMA"; 
        queries[1] = "insert into PE_XML_SCHEMA (ID, MODULE_ID, NAMESPACE, SCHEMA_LOCATION, XML_SCHEMA) values (?,?,?,?,?)";
    	queries[2] = "delete from PE_XML_SCHEMA where ID = ?";
      
        setQueries(queries);
    }

}
