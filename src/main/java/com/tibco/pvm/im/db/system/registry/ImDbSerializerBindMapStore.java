/*
 * Records which serializer is bound to each data type, in PE_DATA_SERIALIZER_BINDING, keyed by
 * data type id. Rows carry only the serializer id. addToMap resolves that id through the
 * serializer map from the constructor, so the map must be filled before bindings are read. An
 * update only swaps the serializer id of an existing binding.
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

public class ImDbSerializerBindMapStore extends ImDbAbstractSKMapStore<Integer,IpmSerializerHolder>
{
    final ImSingleKeyMap<Integer,IpmSerializerHolder> serializerMap;

    /**
     * The constructor is protected, so instances are created from this package or from a subclass.
     */
    protected ImDbSerializerBindMapStore(ImDbManager dbManager, ImSingleKeyMap<Integer,IpmSerializerHolder> serializerMap)
    {
        super(dbManager, "PE_DATA_SERIALIZER_BINDING");
        this.serializerMap = serializerMap;
        initQueries();
    }

    // dbOp: 1 = insert, 2 = delete, 3 = update
    public void setQueryParams(PreparedStatement query, int dbOp, Integer dataTypeId, IpmSerializerHolder serializer) throws SQLException
    {
        if(dbOp == 1)
        {
            query.setInt(1, dataTypeId);
            query.setInt(2, serializer.getSerializerId());
            // IS_PERSISTENT is always written as false on insert.
            query.setBoolean(3, false);
        }
        else if(dbOp == 2)
        {
            query.setInt(1, dataTypeId);
        }
        else if(dbOp == 3)
        {
            // Parameter order follows queries[3]: the new serializer id for SET, then the data
            // type id for WHERE.
            query.setInt(1, serializer.getSerializerId());
            query.setInt(2, dataTypeId);
        }
        else
        {
            throw new IllegalStateException("Update not supported");
        }
    }

    public void addToMap(Map<Integer,IpmSerializerHolder> map, ResultSet rs) throws SQLException
    {
        int dataTypeId = rs.getInt(1);
        int serializerId = rs.getInt(2);
        // The value put is the holder serializerMap returns for that serializer id, shared with
        // that map.
        map.put(dataTypeId, serializerMap.get(serializerId));
    }

    // queries: 0 = select, 1 = insert, 2 = delete, 3 = update
    private void initQueries()
    {
        final String[] queries = new String[4];
        queries[0] = "select DATA_TYPE_ID, SERIALIZER_ID from PE_DATA_SERIALIZER_BINDING";
        queries[1] = "insert into PE_DATA_SERIALIZER_BINDING (DATA_TYPE_ID, SERIALIZER_ID, IS_PERSISTENT) values (?,?,?)";
        queries[2] = "delete from PE_DATA_SERIALIZER_BINDING where DATA_TYPE_ID = ?";
        queries[3] = "update PE_DATA_SERIALIZER_BINDING set SERIALIZER_ID = ? where DATA_TYPE_ID = ?";
        setQueries(queries);
    }
}
