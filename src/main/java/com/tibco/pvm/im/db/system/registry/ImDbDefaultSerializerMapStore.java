/*
 * Stores, per type system name, which serializer is the default, in PE_DATA_SERIALIZER_DEFAULT.
 * Rows hold only serializer ids. addToMap turns each id into a holder through the serializer map
 * given to the constructor, so that map must already contain the ids when rows are loaded.
 */
package com.tibco.pvm.im.db.system.registry;

import com.tibco.pvm.im.db.util.ImDbManager;
import com.tibco.pvm.im.db.util.map.ImDbAbstractSKMapStore;
import com.tibco.pvm.im.shared.util.map.ImSingleKeyMap;
import com.tibco.pvm.infra.util.IpmSerializerHolder;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

public class ImDbDefaultSerializerMapStore extends ImDbAbstractSKMapStore<String,IpmSerializerHolder>
{
    final ImSingleKeyMap<Integer,IpmSerializerHolder> serializerMap;

    public ImDbDefaultSerializerMapStore(ImDbManager dbManager, ImSingleKeyMap<Integer,IpmSerializerHolder> serializerMap)
    {
        super(dbManager, "PE_DATA_SERIALIZER_DEFAULT");
        this.serializerMap = serializerMap;
        // The query text is fixed, so it is installed at construction.
        initQueries();
    }

    // dbOp: 1 = insert, 2 = delete, 3 = update
    public void setQueryParams(PreparedStatement query, int dbOp, String systemName, IpmSerializerHolder serializer) throws SQLException
    {
        if(dbOp == 1)
        {
            // IS_PERSISTENT is always written as false on insert.
            query.setString(1, systemName);
            query.setInt(2, serializer.getSerializerId());
            query.setBoolean(3, false);
        }
        else if(dbOp == 2)
        {
            query.setString(1, systemName);
        }
        else if(dbOp == 3)
        {
            // Update binds the new serializer id first and the system name second, matching the
            // SET then WHERE order of queries[3].
            query.setInt(1, serializer.getSerializerId());
            query.setString(2, systemName);
        }
        else
        {
            throw new IllegalStateException("Update not supported");
        }
    }

    public void addToMap(Map<String,IpmSerializerHolder> map, ResultSet rs) throws SQLException
    {
        String systemName = rs.getString(1);
        int id = rs.getInt(2);
        // The value stored is the same holder object serializerMap returns for the id, so entries
        // are shared with that map rather than rebuilt from the row.
        map.put(systemName, serializerMap.get(id));
    }

    // queries: 0 = select, 1 = insert, 2 = delete, 3 = update
    private void initQueries()
    {
        final String[] queries = new String[4];
        queries[0] = "select SYSTEM_NAME, SERIALIZER_ID from PE_DATA_SERIALIZER_DEFAULT";
        queries[1] = "insert into PE_DATA_SERIALIZER_DEFAULT (SYSTEM_NAME, SERIALIZER_ID, IS_PERSISTENT) values (?,?,?)";
        queries[2] = "delete from PE_DATA_SERIALIZER_DEFAULT where SYSTEM_NAME = ?";
        queries[3] = "update PE_DATA_SERIALIZER_DEFAULT set SERIALIZER_ID = ?  where SYSTEM_NAME = ?";
        setQueries(queries);
    }
}
