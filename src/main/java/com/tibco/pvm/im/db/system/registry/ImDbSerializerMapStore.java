/*
 * Persists serializer registrations in PE_DATA_SERIALIZER as an id plus the implementation class
 * name. Loading finds that class and calls its no-argument constructor to recreate each
 * serializer. The new serializer is then wrapped in a holder that carries the stored id. The query
 * text is fixed and is installed at construction.
 */
package com.tibco.pvm.im.db.system.registry;

import com.tibco.pvm.api.data.serializer.PmSerializer;
import com.tibco.pvm.im.db.util.ImDbManager;
import com.tibco.pvm.im.db.util.map.ImDbAbstractSKMapStore;
import com.tibco.pvm.infra.util.IpmClassFinder;
import com.tibco.pvm.infra.util.IpmSerializerHolder;
import com.tibco.pvm.infra.util.exception.IpmGenericFault;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

public class ImDbSerializerMapStore extends ImDbAbstractSKMapStore<Integer,IpmSerializerHolder>
{
    protected ImDbSerializerMapStore(ImDbManager dbManager)
    {
        super(dbManager, "PE_DATA_SERIALIZER");
        initQueries();
    }

    // dbOp: 1 = insert, 2 = delete
    public void setQueryParams(PreparedStatement query, int dbOp, Integer serializerId, IpmSerializerHolder serializer) throws SQLException
    {
        if(dbOp == 1)
        {
            // Insert reads the id from the holder, not from serializerId.
            query.setInt(1, serializer.getSerializerId());
            // Only the class name is stored, so no serializer state is persisted; reloading yields
            // a fresh instance.
            query.setString(2, serializer.getSerializer().getClass().getName());
        }
        else if(dbOp == 2)
        {
            query.setInt(1, serializerId);
        }
        else
        {
            throw new IllegalStateException("Update not supported");
        }
    }

    public void addToMap(Map<Integer,IpmSerializerHolder> map, ResultSet rs) throws SQLException
    {
        int id = rs.getInt(1);
        String serializerClass = rs.getString(2);
        IpmSerializerHolder serializer = loadSerializer(id, serializerClass);
        // The key is the holder's id, which loadSerializer sets from the ID column.
        map.put(serializer.getSerializerId(), serializer);
    }

    private static IpmSerializerHolder loadSerializer(int id, String className)
    {
        try
        {
            // newInstance needs an accessible no-argument constructor. Any failure, including a
            // class that cannot be found or one that is not a PmSerializer, is wrapped in
            // IpmGenericFault naming the class.
            Class objClass = IpmClassFinder.findClass(className);
            PmSerializer serializer = (PmSerializer)objClass.newInstance();
            IpmSerializerHolder serHolder = new IpmSerializerHolder(id, serializer);
            return serHolder;
        }
        catch (Exception ex)
        {
            throw new IpmGenericFault("Error loading serializer class: "+className, ex);
        }
    }

    // queries: 0 = select, 1 = insert, 2 = delete
    private void initQueries()
    {
        final String[] queries = new String[3];
        queries[0] = "select ID, SERIALIZER_CLASS from PE_DATA_SERIALIZER";
        queries[1] = "insert into PE_DATA_SERIALIZER (ID, SERIALIZER_CLASS) values (?,?)";
        queries[2] = "delete from PE_DATA_SERIALIZER where ID = ?";
        setQueries(queries);
    }
}
