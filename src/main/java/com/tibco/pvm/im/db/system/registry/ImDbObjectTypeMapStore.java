/*
 * Persists object types in PE_OBJECT_TYPE, keyed by type id. On insert, an object type is
 * flattened to its id, type system name, object space code, local name and behavior class name.
 * addToMap reverses this: it turns the space code back into a PmObjectSpace and resolves the
 * behavior through the behavior cache passed to the constructor. The query text is fixed and is
 * installed at construction.
 */
package com.tibco.pvm.im.db.system.registry;

import com.tibco.pvm.api.behavior.PmBaseBehavior;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.obj.PmObjectType;
import com.tibco.pvm.im.db.util.ImDbManager;
import com.tibco.pvm.im.db.util.map.ImDbAbstractSKMapStore;
import com.tibco.pvm.im.system.registry.ImObjectType;
import com.tibco.pvm.infra.util.IpmBehaviorCache;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

public class ImDbObjectTypeMapStore extends ImDbAbstractSKMapStore<Integer,PmObjectType>
{
    private final IpmBehaviorCache behaviorCache;

    public ImDbObjectTypeMapStore(ImDbManager dbManager, IpmBehaviorCache cache)
    {
        super(dbManager, "PE_OBJECT_TYPE");
        this.behaviorCache = cache;
        initQueries();
    }

    // dbOp: 1 = insert, 2 = delete
    public void setQueryParams(PreparedStatement query, int dbOp, Integer objectTypeId,PmObjectType objectType) throws SQLException
    {
        if(dbOp == 1)
        {
            // Insert takes the id from the object type itself, not from objectTypeId; only delete
            // uses the key argument.
            query.setInt(1, objectType.getId());
            query.setString(2, objectType.getTypeSystemName());
            // The space is cast to PmObjectSpace and stored as its short code, which addToMap
            // decodes with fromCode.
            query.setShort(3, ((PmObjectSpace) objectType.getTypeName().getSpace()).toCode());
            query.setString(4, objectType.getTypeName().getLocalName());
            // A type with no behavior stores a null class name.
            String behaviorClass = objectType.getBehavior() == null ? null : objectType.getBehavior().getClass().getName();
            query.setString(5, behaviorClass);
        }
        else if(dbOp == 2)
        {
            query.setInt(1, objectTypeId);
        }
        else
        {
            throw new IllegalStateException("Update not supported");
        }
    }

    public void addToMap(Map<Integer,PmObjectType> map, ResultSet rs) throws SQLException
    {
        int id = rs.getInt(1);
        String systemName = rs.getString(2);
        PmObjectSpace objectSpace = PmObjectSpace.fromCode(rs.getShort(3));
        String localName = rs.getString(4);
        String behaviorClassName = rs.getString(5);
        // The behavior object comes from the cache, looked up by system name and stored class
        // name, not from the row itself.
        PmBaseBehavior behavior = behaviorCache.getBehavior(systemName, behaviorClassName);
        PmObjectType objectType = new ImObjectType(id, systemName, objectSpace, localName, behavior);
        map.put(objectType.getId(), objectType);
    }

    // queries: 0 = select, 1 = insert, 2 = delete
    private void initQueries()
    {
        final String[] queries = new String[3];
        queries[0] = "select ID, SYSTEM_NAME, OBJECTSPACE, NAME, BEHAVIOR_CLASS from PE_OBJECT_TYPE";
        queries[1] = "insert into PE_OBJECT_TYPE (ID, SYSTEM_NAME, OBJECTSPACE, NAME, BEHAVIOR_CLASS) values (?,?,?,?,?)";
        queries[2] = "delete from PE_OBJECT_TYPE where ID = ?";
        setQueries(queries);
    }
}
