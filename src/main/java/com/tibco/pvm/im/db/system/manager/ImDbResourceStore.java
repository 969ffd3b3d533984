/*
 * Stores resource records in the PE_RESOURCE table, each tied to an engine, an owner module and
 * optionally a dependency resource, and rebuilds them as ImDbResource objects. Most public methods
 * wrap one statement from a per-database query table, built once in the constructor, in an
 * IpmDbBlock that the transactional block runner executes with its own connection; the Connection
 * overloads run on a caller's connection instead. Every full row read goes through readResource,
 * which depends on the shared column order of the select statements, and each resource object
 * receives the same event queue and id URI prefix. Filtered lookups add conditions to a base
 * select as SQL text. During recovery of an engine, reallocateResources moves chosen resources to
 * active engines, queues a request for each and deletes the rest.
 */
package com.tibco.pvm.im.db.system.manager;

import com.tibco.pvm.api.PmId;
import com.tibco.pvm.api.engine.PmEngine;
import com.tibco.pvm.api.resource.PmResource;
import com.tibco.pvm.api.resource.PmResourceFilter;
import com.tibco.pvm.api.resource.PmResourceFilter.MatchType;
import com.tibco.pvm.api.resource.PmResourceListener;
import com.tibco.pvm.api.resource.PmResourceSpec;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.PmPriority;
import com.tibco.pvm.im.db.api.resource.ImDbResource;
import com.tibco.pvm.im.db.system.queues.ImDbEngineEventQueue;
import com.tibco.pvm.im.db.system.queues.ImDbRequestItem;
import com.tibco.pvm.im.db.system.queues.ImDbRequestQueueScheduler;
import com.tibco.pvm.im.util.id.ImIdGenLong;
import com.tibco.pvm.infra.api.impl.finder.IpmObjFinder;
import com.tibco.pvm.infra.system.main.IpmRecoveryContext;
import com.tibco.pvm.infra.system.main.IpmSystemSettings;
import com.tibco.pvm.infra.util.block.IpmDbBlockRunnerManager;
import com.tibco.pvm.infra.util.db.block.IpmDbBlock;
import com.tibco.pvm.infra.util.db.block.IpmDbBlockRunner;
import com.tibco.pvm.system.manager.PmResourceManager;
import com.tibco.pvm.util.PmDbType;
import com.tibco.pvm.util.support.PmJavaUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Acts both as the finder that resolves an id to a resource and as the resource manager API; both
 * paths end in the same lookup by primary id.
 */
public class ImDbResourceStore implements IpmObjFinder<PmResource, PmId>, 
                                          PmResourceManager
{
    /**
     * Indexes into the queries array filled by getQueries; each constant must be unique and below
     * the array length of 16, or one statement would overwrite another.
     */
    private static final int     INSERT_SQL           = 0;
    private static final int     EXISTS_SQL           = 1;
    private static final int     SELECT_BY_NAME_SQL   = 2;
    private static final int     SELECT_BY_ID_SQL     = 3;
    private static final int     SELECT_BY_ENGINE_SQL = 4;
    private static final int     SELECT_ALLOCATION_SQL = 5; 
    private static final int     SELECT_BY_NAME_AND_ENGINE_SQL = 6; 
    private static final int     SELECT_FILTERED_WHERE_SQL = 7;
    private static final int     SELECT_FILTERED_PREFIX_SQL = 8;
    private static final int     SELECT_BY_ENGINE_FILTERED_SQL = 9; 
    private static final int     UPDATE_ENGINE_SQL    = 10;
    private static final int     DELETE_BY_NAME_SQL   = 11; 
    private static final int     DELETE_BY_ID_SQL     = 12;
    private static final int     DELETE_BY_ENGINE_SQL = 13;
    private static final int     COUNT_CHECKPOINTS_SQL = 14;
    private static final int     SELECT_ORPHANED_SQL = 15;
    
    /**
     * Obtained once in the constructor; its database type also decides which statements go into
     * the query table.
     */
    private final IpmDbBlockRunner blockRunner;
    private final ImDbEngineEventQueue eventQueue;
    private final ImDbRequestQueueScheduler requestScheduler;
    /**
     * Built once per instance by getQueries and only read afterwards, indexed by the constants
     * above.
     */
    private final String[] queries;
    private final ImIdGenLong idGenerator;
    private final String objectIdUriPrefix;
    /**
     * setListener appends without checking for duplicates, and getListener hands out this same
     * list.
     */
    private List<PmResourceListener> listeners = new ArrayList<>();
    
    public ImDbResourceStore(ImIdGenLong idGen, IpmDbBlockRunnerManager runnerManager, IpmSystemSettings settings, 
            ImDbEngineEventQueue eventQueueBridge, ImDbRequestQueueScheduler queueScheduler)
    {
        this.idGenerator = idGen;
        // The runner must be set before the next line, because the query table is built from its
        // database type; an unsupported type makes getQueries throw and construction fails.
        this.blockRunner = runnerManager.getTxRunner(false);
        this.queries = getQueries(blockRunner.getDbType());
        this.objectIdUriPrefix = settings.getObjectIdUriPrefix();
        this.eventQueue = eventQueueBridge;
        this.requestScheduler = queueScheduler;
    }
    
    public boolean exists(final Connection conn, final long engineId) 
        throws SQLException 
    {
        PreparedStatement query = null;
        ResultSet rs = null;
        try
        {
            // EXISTS_SQL selects the constant 1 for each resource row of the engine, so any row
            // yields true and an engine without resources yields false.
            query = conn.prepareStatement(queries[EXISTS_SQL]);
            query.setLong(1, engineId);
            rs = query.executeQuery();
            if (!rs.next())
                return false;
            return rs.getLong(1)==1;
        }
        finally {
            if (rs!=null) try { rs.close(); } catch (Exception e) {}
            if (query!=null) try { query.close(); } catch (Exception e) {}
        }
    }

    /**
     * Runs the Connection overload inside a block on a connection supplied by the runner, without
     * a caller context.
     */
    public boolean exists(final long engineId)
    {
        IpmDbBlock<Boolean> runnable = new IpmDbBlock<Boolean>() {
            @Override
            public Boolean run(Connection conn, PmContext context)
                    throws SQLException
            {
                return exists(conn, engineId);
            }
        };
        
        return blockRunner.run(runnable);
        
    }


    public PmResource newResource(PmContext context, final PmEngine engine, final PmResourceSpec resourceSpec)
    {
        // The spec and its owner module are both required, because the owner's primary id fills
        // OWNER_MODULE_ID.
        PmJavaUtil.nonNullParam(resourceSpec, "resourceSpec");
        PmJavaUtil.nonNullParam(resourceSpec.getOwner(), "Resource Owner Module");
        // A null engine means the caller's local engine, so a null engine needs a non-null
        // context.
        final PmEngine resourceEngine = (engine == null)?context.getLocalEngine():engine;
        IpmDbBlock<PmResource> runnable = new IpmDbBlock<PmResource> () {
            @Override
            public PmResource run(Connection conn, PmContext context) throws SQLException
            {
                PreparedStatement query = null;
                try {
                    query = conn.prepareStatement(queries[INSERT_SQL]);
                    // Parameters follow the column list of INSERT_SQL: ID, TYPE, NAME, TRAITS,
                    // DETAILS, OWNER_MODULE_ID, ENGINE_ID, DEP_RESOURCE_ID; note that this order
                    // differs from the select lists, where ENGINE_ID comes before OWNER_MODULE_ID.
                    final long id = idGenerator.nextId();
                    query.setLong(1, id);
                    query.setInt(2,resourceSpec.getType());
                    query.setString(3, resourceSpec.getName());
                    // Traits are optional; null is stored as SQL NULL, which the filtered lookups
                    // find only with an EXACT match on null traits.
                    if (resourceSpec.getTraits()==null) {
                        query.setNull(4, java.sql.Types.INTEGER);
                    } else {
                        query.setInt(4,resourceSpec.getTraits());
                    }
                    query.setInt(5, resourceSpec.getDetails());
                    query.setLong(6, resourceSpec.getOwner().getId().getPrimaryId());
                    final int engineId = resourceEngine.getId();
                    query.setInt(7, engineId);
                    // Without a dependency the column is NULL; otherwise it holds the dependency's
                    // primary id.
                    if (resourceSpec.getDependency() == null) {
                        query.setNull(8, java.sql.Types.BIGINT);
                    } else {
                        query.setLong(8, resourceSpec.getDependency().getId().getPrimaryId());
                    }
                    query.executeUpdate();
                    // The returned object is built from the spec and the new id, not read back
                    // from the table.
                    return new ImDbResource(eventQueue, objectIdUriPrefix, id, resourceSpec, engineId);
                }
                finally {
                    if (query!=null) try { query.close(); } catch (Exception e) {}
                }
            }
        };
        // Runs with the caller's context.
        return blockRunner.run(context, runnable);
    }

    public PmResource getResource(PmContext context, final PmEngine engine, final String name)
    {
        PmJavaUtil.nonEmptyParam(name, "name");
        // Same null-engine rule as in newResource.
        final PmEngine resourceEngine = (engine == null)?context.getLocalEngine():engine;
        IpmDbBlock<PmResource> runnable = new IpmDbBlock<PmResource> () {
            @Override
            public PmResource run(Connection conn, PmContext context) throws SQLException
            {
                PreparedStatement query = null;
                ResultSet rs = null;
                try
                {
                    query = conn.prepareStatement(queries[SELECT_BY_NAME_AND_ENGINE_SQL]);
                    query.setString(1, name);
                    query.setLong(2, resourceEngine.getId());
                    rs = query.executeQuery();
                    // Only the first matching row is used; null means the engine has no resource
                    // of that name.
                    if (!rs.next())
                        return null;
                    return readResource(rs);
                }
                finally {
                    if (rs!=null) try { rs.close(); } catch (Exception e) {}
                    if (query!=null) try { query.close(); } catch (Exception e) {}
                }
            }
        };
        return blockRunner.run(runnable);
    }
    
    public List<PmResource> getResources(PmContext context, final String name)
    {
        PmJavaUtil.nonEmptyParam(name, "name");
        // several resources may share the same name, so all matching resources are returned
        IpmDbBlock<List<PmResource>> runnable = new IpmDbBlock<List<PmResource>> () {
            @Override
            public List<PmResource> run(Connection conn, PmContext context) throws SQLException
            {
                PreparedStatement query = null;
                ResultSet rs = null;
                try
                {
                    List<PmResource> resources = new ArrayList<PmResource>();
                    query = conn.prepareStatement(queries[SELECT_BY_NAME_SQL]);
                    query.setString(1, name);
                    rs = query.executeQuery();
                    // Rows of every engine are included; an unknown name gives an empty list, not
                    // null.
                    while (rs.next()) {
                        resources.add(readResource(rs));
                    }
                    return resources;
                }
                finally {
                    if (rs!=null) try { rs.close(); } catch (Exception e) {}
                    if (query!=null) try { query.close(); } catch (Exception e) {}
                }
            }
        };
        return blockRunner.run(runnable);
    }


    public List<PmResource> getOrphanedResources(PmContext context, final PmResourceFilter filter)
    {
        // A null filter skips the text building below and runs the plain orphan query.
        if (filter == null)
        {
            // no filter: list all orphaned resources
            return listOrphanedResources(context);
        }
      
        IpmDbBlock<List<PmResource>> runnable = new IpmDbBlock<List<PmResource>> () {
            @Override
            public List<PmResource> run(Connection conn, PmContext context) throws SQLException
            {
                PreparedStatement query = null;
                ResultSet rs = null;
                try
                {
                    // The base statement already ends in a where clause selecting rows whose
                    // engine is missing from PE_ENGINE, so each condition is added with a leading
                    // and.
                    StringBuilder queryString = new StringBuilder(queries[SELECT_ORPHANED_SQL]);
                    List<PmResource> resources = new ArrayList<PmResource>();
    
                    // EXACT compares whole values or matches NULL; any other match type requires
                    // all given bits. Example: traits 6 appends ' and TRAITS & 6 = 6', so a row
                    // with TRAITS 7 matches and one with 4 does not. A non-EXACT match with null
                    // traits adds no condition.
                    if (filter.getTraitsMatch()!=null) {
                        if (filter.getTraitsMatch()==MatchType.EXACT) {
                            if (filter.getTraits()==null) {
                                queryString.append(" and TRAITS is null");
                            } else {
                                queryString.append(" and TRAITS = ").append(filter.getTraits());
                            }
                        } else if (filter.getTraits()!=null){
                            // all given trait bits must be set
                            queryString.append(" and TRAITS & ").append(filter.getTraits())
                            .append(" = ").append(filter.getTraits());
                        }
                    }
                    // Type is compared exactly; details use the same all-bits test as traits, so
                    // details 4 matches rows with 4, 5 or 12.
                    if (filter.getType()!=null) {
                        queryString.append(" and TYPE = ").append(filter.getType());
                    }
                    if (filter.getDetails()!=null) {
                        queryString.append(" and DETAILS & ").append(filter.getDetails())
                            .append(" = ").append(filter.getDetails());
                    }
                    // The dependency is matched by its primary id.
                    if (filter.getDependency()!=null) {
                        queryString.append(" and DEP_RESOURCE_ID = ").append(filter.getDependency().getId().getPrimaryId());
                    }
                    // Filter values are written into the SQL text itself, so this statement has no
                    // parameters to bind.
                    query = conn.prepareStatement(queryString.toString());
                    rs = query.executeQuery();
                    while (rs.next()) {
                        resources.add(readResource(rs));
                    }
                    return resources;
                }
                finally {
                    if (rs!=null) try { rs.close(); } catch (Exception e) {}
                    if (query!=null) try { query.close(); } catch (Exception e) {}
                }
            }
        };
        return blockRunner.run(runnable);


    }
    
    public List<PmResource> getResources(PmContext context, final PmEngine engine, final PmResourceFilter filter)
    {
        // Same null-engine rule as in newResource; a null filter returns every resource of that
        // engine.
        final PmEngine resourceEngine = (engine == null)?context.getLocalEngine():engine;
        if (filter == null)        
            return getResourcesByEngine(context,resourceEngine);  // no filter: list all resources of the engine
        
        IpmDbBlock<List<PmResource>> runnable = new IpmDbBlock<List<PmResource>> () {
            @Override
            public List<PmResource> run(Connection conn, PmContext context) throws SQLException
            {
                PreparedStatement query = null;
                ResultSet rs = null;
                try
                {
                    // The base statement ends in 'where ENGINE_ID = ? ', so conditions are chained
                    // with and, and the only placeholder is bound once the text is complete.
                    StringBuilder queryString = new StringBuilder(queries[SELECT_BY_ENGINE_FILTERED_SQL]);
                    List<PmResource> resources = new ArrayList<PmResource>();
    
                    if (filter.getTraitsMatch()!=null) {
                        if (filter.getTraitsMatch()==MatchType.EXACT) {
                            if (filter.getTraits()==null) {
                                queryString.append(" and TRAITS is null");
                            } else {
                                queryString.append(" and TRAITS = ").append(filter.getTraits());
                            }
                        } else if (filter.getTraits()!=null){
                            // all given trait bits must be set
                            queryString.append(" and TRAITS & ").append(filter.getTraits())
                            .append(" = ").append(filter.getTraits());
                        }
                    }
                    if (filter.getType()!=null) {
                        queryString.append(" and TYPE = ").append(filter.getType());
                    }
                    if (filter.getDetails()!=null) {
                        queryString.append(" and DETAILS & ").append(filter.getDetails())
                            .append(" = ").append(filter.getDetails());
                    }
                    if (filter.getDependency()!=null) {
                        queryString.append(" and DEP_RESOURCE_ID = ").append(filter.getDependency().getId().getPrimaryId());
                    }
                    query = conn.prepareStatement(queryString.toString());
                    // Binds the engine id after all conditions are appended, since the appended
                    // text contains no placeholders.
                    query.setInt(1, resourceEngine.getId());
                    rs = query.executeQuery();
                    while (rs.next()) {
                        resources.add(readResource(rs));
                    }
                    return resources;
                }
                finally {
                    if (rs!=null) try { rs.close(); } catch (Exception e) {}
                    if (query!=null) try { query.close(); } catch (Exception e) {}
                }
            }
        };
        return blockRunner.run(runnable);
    }


    public List<PmResource> getResources(PmContext context, final PmResourceFilter filter)
    {
        // The filter is required here, unlike in the engine and orphan variants.
        PmJavaUtil.nonNullParam(filter, "filter");
        IpmDbBlock<List<PmResource>> runnable = new IpmDbBlock<List<PmResource>> () {
            @Override
            public List<PmResource> run(Connection conn, PmContext context) throws SQLException
            {
                PreparedStatement query = null;
                ResultSet rs = null;
                // Records whether a condition already follows 'where', so the next one is prefixed
                // with and.
                boolean needAnd = false;
                try
                {
                    // The base statement ends in 'where ' with no condition, so the first
                    // condition is written without and.
                    StringBuilder queryString = new StringBuilder(queries[SELECT_FILTERED_WHERE_SQL]);
                    List<PmResource> resources = new ArrayList<PmResource>();
    
                    if (filter.getTraitsMatch()!=null) {
                        if (filter.getTraitsMatch()==MatchType.EXACT) {
                            if (filter.getTraits()==null) {
                                needAnd = true;
                                queryString.append(" TRAITS is null");
                            } else {
                                needAnd = true;
                                queryString.append(" TRAITS = ").append(filter.getTraits());
                            }
                        } else if (filter.getTraits()!=null){
                            // all given trait bits must be set
                            needAnd = true;
                            queryString.append(" TRAITS & ").append(filter.getTraits())
                            .append(" = ").append(filter.getTraits());
                        }
                    }
                    if (filter.getType()!=null) {
                        if (needAnd) queryString.append(" and ");
                        queryString.append(" TYPE = ").append(filter.getType());
                        needAnd = true;
                    }
                    if (filter.getDetails()!=null) {
                        if (needAnd) queryString.append(" and ");
                        queryString.append(" DETAILS & ").append(filter.getDetails())
                            .append(" = ").append(filter.getDetails());
                        needAnd = true;
                    }
                    // The dependency condition is written last and does not set needAnd, so the
                    // final check below also tests the dependency.
                    if (filter.getDependency()!=null) {
                        if (needAnd) queryString.append(" and ");
                        queryString.append(" DEP_RESOURCE_ID = ").append(filter.getDependency().getId().getPrimaryId());
                    }
                    // When no condition was written the statement would end at 'where', so a
                    // condition true for every row is added. Example: an empty filter gives 'where
                    // 1 = 1' and returns all resources; a filter with only type 3 gives 'where
                    // TYPE = 3'.
                    if (!needAnd && filter.getDependency()==null) queryString.append(" 1 = 1");
                    query = conn.prepareStatement(queryString.toString());
                    rs = query.executeQuery();
                    while (rs.next()) {
                        resources.add(readResource(rs));
                    }
                    return resources;
                }
                finally {
                    if (rs!=null) try { rs.close(); } catch (Exception e) {}
                    if (query!=null) try { query.close(); } catch (Exception e) {}
                }
            }
        };
        // Runs with the caller's context.
        return blockRunner.run(context, runnable);
    }

    public boolean deleteResource(PmContext context, final PmResource resource)
    {
    	PmJavaUtil.nonNullParam(resource, "resource");
    	IpmDbBlock<Boolean> runnable = new IpmDbBlock<Boolean> () {
    		@Override
    		public Boolean run(Connection conn, PmContext context) throws SQLException
    		{
    			PreparedStatement query = null;
    			try
    			{
    				// Deletes by primary id only; returns true when at least one row was removed
    				// and false when none matched.
    				query = conn.prepareStatement(queries[DELETE_BY_ID_SQL]);
    				query.setLong(1, resource.getId().getPrimaryId());
    				int cnt = query.executeUpdate();
    				return cnt > 0;
    			}
    			finally {
    				if (query!=null) try { query.close(); } catch (Exception e) {}
    			}
    		}
    	};
    	return blockRunner.run(runnable);
    }
    
    public PmResource getResource(PmContext context, final long id)
    {
        // Same lookup as the Connection overload, run in its own block; getResource(long) and
        // findObject reach this with a null context.
        IpmDbBlock<PmResource> runnable = new IpmDbBlock<PmResource> () {
            @Override
            public PmResource run(Connection conn, PmContext context) throws SQLException
            {
                PreparedStatement query = null;
                ResultSet rs = null;
                try
                {
                    query = conn.prepareStatement(queries[SELECT_BY_ID_SQL]);
                    query.setLong(1, id);
                    rs = query.executeQuery();
                    if (!rs.next())
                        return null;
                    return readResource(rs);
                }
                finally {
                    if (rs!=null) try { rs.close(); } catch (Exception e) {}
                    if (query!=null) try { query.close(); } catch (Exception e) {}
                }
            }
        };
        return blockRunner.run(context, runnable);     
    }
    
	/**
	 * Works on the caller's connection and leaves its transaction alone; only the statement and
	 * result set are closed.
	 */
	public PmResource getResource(Connection conn, final long id) throws SQLException
	{
        PreparedStatement query = null;
        ResultSet rs = null;
        try
        {
            query = conn.prepareStatement(queries[SELECT_BY_ID_SQL]);
            query.setLong(1, id);
            rs = query.executeQuery();
            // No row gives null rather than an exception.
            if (!rs.next())
                return null;
            return readResource(rs);
        }
        finally {
            if (rs!=null) try { rs.close(); } catch (Exception e) {}
            if (query!=null) try { query.close(); } catch (Exception e) {}
        }
	}

    /**
     * Column positions must match the select lists in getQueries: ID, TYPE, NAME, TRAITS, DETAILS,
     * ENGINE_ID, OWNER_MODULE_ID, DEP_RESOURCE_ID. As JDBC getInt and getLong return 0 for SQL
     * NULL, a NULL TRAITS or DEP_RESOURCE_ID arrives here as 0.
     */
    private ImDbResource readResource(final ResultSet rs) throws SQLException
    {
        final long id = rs.getLong(1);
        final int type = rs.getInt(2);
        final String name = rs.getString(3);
        final int traits = rs.getInt(4);
        final int details = rs.getInt(5);
        final int engineId = rs.getInt(6);
        final long ownerObjectId = rs.getLong(7);
        final long depResourceId = rs.getLong(8);

        return new ImDbResource(eventQueue, objectIdUriPrefix, id, type, name, traits, details, engineId, ownerObjectId, depResourceId);
    }
    
    public PmResource getResource(long id) {
        // The cast picks the context overload over the Connection overload, which also takes a
        // long.
        return getResource((PmContext) null, id);
    }
    

    /**
     * Reached from the engine-filtered getResources when no filter is given; returns an empty list
     * for an engine without resources.
     */
    private List<PmResource> getResourcesByEngine(PmContext context, final PmEngine engine) {
        IpmDbBlock<List<PmResource>> runnable = new IpmDbBlock<List<PmResource>> () {
            @Override
            public List<PmResource> run(Connection conn, PmContext context) throws SQLException
            {
                PreparedStatement query = null;
                ResultSet rs = null;
                try
                {
                    List<PmResource> resources = new ArrayList<PmResource>();
                    query = conn.prepareStatement(queries[SELECT_BY_ENGINE_SQL]);
                    query.setLong(1, engine.getId());
                    rs = query.executeQuery();
                    while (rs.next()) {
                        resources.add(readResource(rs));
                    }
                    return resources;
                }
                finally {
                    if (rs!=null) try { rs.close(); } catch (Exception e) {}
                    if (query!=null) try { query.close(); } catch (Exception e) {}
                }
            }
        };
        return blockRunner.run(context, runnable);
    }
    
    /**
     * Orphaned means ENGINE_ID names no row of PE_ENGINE.
     */
    private List<PmResource> listOrphanedResources(PmContext context) {

        IpmDbBlock<List<PmResource>> runnable = new IpmDbBlock<List<PmResource>> () {
            @Override
            public List<PmResource> run(Connection conn, PmContext context) throws SQLException
            {
                PreparedStatement query = null;
                ResultSet rs = null;
                try
                {
                    List<PmResource> resources = new ArrayList<PmResource>();
                    query = conn.prepareStatement(queries[SELECT_ORPHANED_SQL]);
                    rs = query.executeQuery();
                    while (rs.next()) {
                        resources.add(readResource(rs));
                    }
                    return resources;
                }
                finally {
                    if (rs!=null) try { rs.close(); } catch (Exception e) {}
                    if (query!=null) try { query.close(); } catch (Exception e) {}
                }
            }
        };
        return blockRunner.run(context, runnable);
    }
    

    /**
     * Runs on the caller's connection in three phases: settle the target engine for each resource
     * of the recovering engine, move each planned resource and queue a request to its new engine,
     * then delete whatever still belongs to the recovering engine. The recovery context's planned
     * allocation map is changed in place.
     */
    public void reallocateResources(Connection conn, IpmRecoveryContext recoveryContext)
            throws SQLException
    {
        final int recoveringEngineId = recoveryContext.getEngine().getId();
        PreparedStatement query = null;
        ResultSet rs = null;
        final Random rnd = new Random();
        Map<Long, PmEngine> resourceAllocations = recoveryContext.getResourceReallocationById();
        List<PmEngine> activeEngines = recoveryContext.getActiveEngines();
        
        // store a map between the resourceID and its ownerModuleID
        Map<Long, Long> resIdToOwnerId = new HashMap<Long, Long>();
        try
        {
            // fetch all resources assigned to this engine
            query = conn.prepareStatement(queries[SELECT_ALLOCATION_SQL]);
            query.setInt(1, recoveringEngineId);
            rs = query.executeQuery();
            
            // Each row of the recovering engine is checked against the planned allocation for its
            // id.
            while (rs.next()) {
                long resourceId = rs.getLong(1);
                int details = rs.getInt(2);
                long ownerModuleId = rs.getLong(3);
                resIdToOwnerId.put(resourceId, ownerModuleId);
                PmEngine allocatedEngine = (PmEngine) resourceAllocations.get(resourceId);
                
                // resources with details bit 4 set are moved to an active engine
                if (allocatedEngine == null) {
                    // Only resources with the 4 bit of DETAILS set are moved; without a plan such
                    // a resource gets a random active engine. With no active engines nextInt(0)
                    // throws IllegalArgumentException.
                    if ((details & 4) > 0) { // pick a random active engine
                        int eindex = rnd.nextInt(activeEngines.size());
                        allocatedEngine = activeEngines.get(eindex);
                        resourceAllocations.put(resourceId, allocatedEngine);
                    }
                } else {
                    // make sure allocation is to an active engine
                    if ((details & 4) > 0) {
                        if (!activeEngines.contains(allocatedEngine)) {
                            int eindex = rnd.nextInt(activeEngines.size());
                            allocatedEngine = activeEngines.get(eindex);
                            resourceAllocations.put(resourceId, allocatedEngine);
                        }
                    } else {
                        // otherwise drop the planned allocation
                        resourceAllocations.remove(resourceId);
                    }
                }
            }
            // Closed before the loop below, which prepares new statements into the same variables.
            query.close();
            rs.close();
            
            // All requests queued by this recovery share normal priority.
            final short priority = PmPriority.NORMAL.toCode();
            
            // loop over resource allocations
            for (Map.Entry<Long, PmEngine> entry : resourceAllocations.entrySet()) {
                long resourceId = entry.getKey().longValue();
                int newEngineId = entry.getValue().getId();
                
                // count the checkpoints of this resource with STATUS = 1 on the recovering engine
                query = conn.prepareStatement(queries[COUNT_CHECKPOINTS_SQL]);
                query.setInt(1, recoveringEngineId);
                query.setLong(2, resourceId);
                rs = query.executeQuery();
                int numCheckpoints = 0;
                if(rs.next())
                {
                    numCheckpoints = rs.getInt(1);
                }
                query.close();
                rs.close();
                
                // update allocation
                query = conn.prepareStatement(queries[UPDATE_ENGINE_SQL]);
                query.setInt(1, newEngineId);
                query.setLong(2, resourceId);
                query.executeUpdate();
                query.close();
                
                Long omId = resIdToOwnerId.get(resourceId);
                // -1 stands for a resource whose owner was not among the rows read from the
                // recovering engine.
                long ownerModuleId = (omId == null)? -1L : omId.longValue();
                
                // create and enqueue a request item (operation 120) for the new engine
                ImDbRequestItem rqItem = requestScheduler.newRequestItem((short) 120, 
                        ownerModuleId, resourceId, numCheckpoints, -1L, priority);
                requestScheduler.queueEngineRequest(conn, newEngineId, rqItem);
            }
            
            // delete resources still allocated to engine
            query = conn.prepareStatement(queries[DELETE_BY_ENGINE_SQL]);
            query.setInt(1, recoveringEngineId);
            query.executeUpdate();
            query.close();
        }
        finally {
            // rs and query may already be closed at this point; errors from closing again are
            // ignored.
            if (rs!=null) try { rs.close(); } catch (Exception e) {}
            if (query!=null) try { query.close(); } catch (Exception e) {}
        }
             
    }


	@Override
	public void setListener(PmContext context, PmResourceListener listener) {
		// Listeners are kept in call order; the context is not used.
		listeners.add(listener);
	}
	
	/**
	 * Returns the live list, so changes by the caller affect this store.
	 */
	public List<PmResourceListener> getListener() {
		return listeners;
	}

    protected String[] getQueries(PmDbType dbType)
    {
        // Length 16 holds indices 0 to 15, one per constant.
        String[] queries = new String[16];
        queries[INSERT_SQL] =
            "INSERT into PE_RESOURCE (ID, TYPE, NAME, TRAITS, DETAILS, OWNER_MODULE_ID, ENGINE_ID, DEP_RESOURCE_ID) " +
            "VALUES (?,?,?,?,?,?,?,?)";

        queries[EXISTS_SQL] =
            "select 1 FROM PE_RESOURCE where ENGINE_ID = ?";

        // This column order is the one readResource expects; every select passed to it repeats it.
        queries[SELECT_BY_ID_SQL] =
            "select ID, TYPE, NAME, TRAITS, DETAILS, ENGINE_ID, OWNER_MODULE_ID, DEP_RESOURCE_ID FROM PE_RESOURCE " +
            "where ID = ?";

        // Returns only the columns reallocateResources needs: ID, DETAILS and OWNER_MODULE_ID.
        queries[SELECT_ALLOCATION_SQL] =
            "select ID, DETAILS, OWNER_MODULE_ID from PE_RESOURCE " +
            "where ENGINE_ID = ?";
        
        queries[SELECT_BY_ENGINE_SQL] =
            "select ID, TYPE, NAME, TRAITS, DETAILS, ENGINE_ID, OWNER_MODULE_ID, DEP_RESOURCE_ID from PE_RESOURCE " +
            "where ENGINE_ID = ?";
        
        // Finds resources whose ENGINE_ID has no matching row in PE_ENGINE.
        queries[SELECT_ORPHANED_SQL] =
                "select ID, TYPE, NAME, TRAITS, DETAILS, ENGINE_ID, OWNER_MODULE_ID, DEP_RESOURCE_ID from PE_RESOURCE " +
                "where ENGINE_ID  not in (select ID from PE_ENGINE)";

        queries[SELECT_BY_NAME_AND_ENGINE_SQL] =
            "select ID, TYPE, NAME, TRAITS, DETAILS, ENGINE_ID, OWNER_MODULE_ID, DEP_RESOURCE_ID from PE_RESOURCE " +
            "where NAME = ? and ENGINE_ID = ?";

        // query with strict match on name
        queries[SELECT_BY_NAME_SQL] =
            "select ID, TYPE, NAME, TRAITS, DETAILS, ENGINE_ID, OWNER_MODULE_ID, DEP_RESOURCE_ID from PE_RESOURCE " +
            "where NAME = ?";

        queries[SELECT_FILTERED_PREFIX_SQL] = 
            "select ID, TYPE, NAME, TRAITS, DETAILS, ENGINE_ID, OWNER_MODULE_ID, DEP_RESOURCE_ID from PE_RESOURCE " +
            "where ";

        queries[SELECT_FILTERED_WHERE_SQL] = 
            "select ID, TYPE, NAME, TRAITS, DETAILS, ENGINE_ID, OWNER_MODULE_ID, DEP_RESOURCE_ID FROM PE_RESOURCE " +
            "where ";

        // The trailing placeholder is the engine id; filter conditions are appended after it with
        // and.
        queries[SELECT_BY_ENGINE_FILTERED_SQL] = 
            "select ID, TYPE, NAME, TRAITS, DETAILS, ENGINE_ID, OWNER_MODULE_ID, DEP_RESOURCE_ID FROM PE_RESOURCE " +
            "where ENGINE_ID = ? ";

        queries[UPDATE_ENGINE_SQL] = 
            "update PE_RESOURCE " + 
            "set ENGINE_ID = ? " +
            "where ID = ?";

        queries[DELETE_BY_ID_SQL] = 
            "delete FROM PE_RESOURCE " + 
                "where ID = ?";

        queries[DELETE_BY_NAME_SQL] = 
            "delete FROM PE_RESOURCE " + 
                "where NAME = ?";
        
        queries[DELETE_BY_ENGINE_SQL] = 
            "delete FROM PE_RESOURCE " + 
                "where ENGINE_ID = ?";
        
        
        /*
            - Retrieve the number of checkpoints with STATUS = 1 for a given resource and engine
            - The statement is the same for all supported platforms
         */
        switch (dbType)
        {
        
        case DB2:
        case ORACLE:
        case SQLSERVER:
            queries[COUNT_CHECKPOINTS_SQL] =
                "select count(*) from PE_PROCESS_CHECKPOINT where ENGINE_ID = ? and RESOURCE_ID = ? and STATUS = 1";
            break;
        case MYSQL:
        case HSQLDB:
        case POSTGRESQL:
        case MARIADB:
            queries[COUNT_CHECKPOINTS_SQL] =
                "select count(*) from PE_PROCESS_CHECKPOINT where ENGINE_ID = ? and RESOURCE_ID = ? and STATUS = 1";
            break;
        default:
            throw new IllegalStateException("Unsupported DbType: " + dbType);
        }
        
        return queries;
    }

    @Override
    public PmResource findObject(PmId id)
    {
        // Looks up by primary id with a null context.
        return getResource(id.getPrimaryId());
    }

    @Override
    public PmResource findObject(PmContext context, long ownerId, long primaryId)
    {
        // ownerId is not used; only the primary id selects the row, and the context is passed on.
        return getResource(context, primaryId);
    }

 
}
