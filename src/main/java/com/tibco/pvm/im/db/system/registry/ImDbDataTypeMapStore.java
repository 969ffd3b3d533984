/*
 * Persists module-owned data types in the PE_DATA_TYPE table through the generic single-key map
 * store, keyed by data type id. setQueryParams binds one entry to the insert or delete statement,
 * and addToMap rebuilds an entry from a select row. initialize installs the SQL text once the
 * database type is known from the system settings. The queries are set only there, so initialize
 * has to run before the store executes any statement.
 */
package com.tibco.pvm.im.db.system.registry;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.expr.core.datatype.DataTypeImpl;
import com.tibco.expr.core.datatype.XmlDataType;
import com.tibco.expr.core.datatype.XmlDataTypeImpl;
import com.tibco.expr.core.util.type.TypeName;
import com.tibco.expr.core.util.type.TypeNameImpl;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.im.db.util.ImDbManager;
import com.tibco.pvm.im.db.util.map.ImDbAbstractSKMapStore;
import com.tibco.pvm.im.system.registry.ImDataTypeRegistry;
import com.tibco.pvm.infra.system.main.IpmSystemSettings;
import com.tibco.pvm.infra.system.settings.IpmSettingsManager;
import com.tibco.pvm.infra.system.util.IpmInitializeAware;
import com.tibco.pvm.util.PmDbType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

public class ImDbDataTypeMapStore extends ImDbAbstractSKMapStore<Integer,ImDataTypeRegistry.ModuleDataType> implements IpmInitializeAware
{
    public ImDbDataTypeMapStore(ImDbManager dbManager)
    {
        super(dbManager, "PE_DATA_TYPE");
    }

    // dbOp: 1 = insert, 2 = delete
    public void setQueryParams(PreparedStatement query, int dbOp, Integer dataTypeId, ImDataTypeRegistry.ModuleDataType moduleDataType) throws SQLException
    {
        if(dbOp == 1)
        {
            // An empty or null namespace is written as "NOT_SPECIFIED". addToMap reads that text
            // back unchanged, so such a type reloads with namespace "NOT_SPECIFIED" rather than
            // null or empty.
            String space = (String)moduleDataType.dataType.getTypeName().getSpace();
            if(space == null || ((String) moduleDataType.dataType.getTypeName().getSpace()).length() < 1)
            {
                space = "NOT_SPECIFIED";
            }

            // Parameter positions follow the column order of the insert text built in
            // initQueriesForDb: ID, MODULE_ID, SYSTEM_NAME, NAMESPACE, NAME, IS_COMPOUND,
            // IS_ELEMENT.
            query.setInt(1, dataTypeId);
            query.setLong(2, moduleDataType.moduleId);
            query.setString(3, moduleDataType.dataType.getTypeSystemName());
            query.setString(4, space);
            query.setString(5, moduleDataType.dataType.getTypeName().getLocalName());
            query.setBoolean(6, moduleDataType.dataType.isCompound());

            // Only XML types carry an element flag; every other type system stores false in
            // IS_ELEMENT.
            if(moduleDataType.dataType instanceof XmlDataType)
            {
                query.setBoolean(7, ((XmlDataType) moduleDataType.dataType).isElement());
            }
            else
            {
                query.setBoolean(7, false);
            }
        }
        else if(dbOp == 2)
        {
            // Delete binds only the id key and does not read moduleDataType.
            query.setInt(1, dataTypeId);
        }
        else
        {
            throw new IllegalStateException("Update not supported");
        }
    }

    public void addToMap(Map<Integer,ImDataTypeRegistry.ModuleDataType> map, ResultSet rs) throws SQLException
    {
        int id = rs.getInt(1);
        long moduleId = rs.getLong(2);
        String systemName = rs.getString(3);
        String nameSpace = rs.getString(4);
        String localName = rs.getString(5);
        boolean isCompound = rs.getBoolean(6);
        boolean isElement = rs.getBoolean(7);

        TypeName typeName = new TypeNameImpl(nameSpace, localName);
        DataType dataType;
        // The literal system name "XML" selects XmlDataTypeImpl, which keeps IS_ELEMENT. Any other
        // name builds a DataTypeImpl, and that column is dropped.
        if(systemName.equals("XML"))
        {
            dataType = new XmlDataTypeImpl(id, typeName, isCompound, isElement);
        }
        else
        {
            dataType = new DataTypeImpl(id, systemName, typeName, isCompound);
        }
        // The key is the id the row itself carried, so it matches the ID that delete binds.
        map.put(dataType.getId(), new ImDataTypeRegistry.ModuleDataType(moduleId, dataType));
    }

    @Override
    public Priority getInitializationPriority()
    {
        return Priority.HIGH;
    }

    @Override
    public void initialize(PmContext context, IpmSettingsManager settingsManager)
    {
        IpmSystemSettings sysSettings = settingsManager.getSystemSettings();
        // The insert text depends on the database type, so queries are built here rather than in
        // the constructor as the other registry stores do.
        initQueriesForDb(sysSettings.getDbType());
    }

    // queries: 0 = select, 1 = insert, 2 = delete
    private void initQueriesForDb(PmDbType dbType)
    {
        // The select column order is the order addToMap reads by position.
        final String[] queries = new String[3];
        queries[0] = "select ID, MODULE_ID, SYSTEM_NAME, NAMESPACE, NAME, IS_COMPOUND, IS_ELEMENT from PE_DATA_TYPE";
        // The SQL Server insert differs from the other only by its trailing semicolon.
        if (dbType == PmDbType.SQLSERVER)
        {
            queries[1] = "insert into PE_DATA_TYPE (ID, MODULE_ID, SYSTEM_NAME, NAMESPACE, NAME, IS_COMPOUND, IS_ELEMENT) values (?,?,?,?,?,?,?);";
        }
        else
        {
            queries[1] = "insert into PE_DATA_TYPE (ID, MODULE_ID, SYSTEM_NAME, NAMESPACE, NAME, IS_COMPOUND, IS_ELEMENT) values (?,?,?,?,?,?,?)";
        }
        queries[2] = "delete from PE_DATA_TYPE where ID = ?";
        setQueries(queries);
    }
}
