/*
 * Maps one application to a row in PE_APPLICATION and its named attributes to rows in
 * PE_APPLICATION_ATTR keyed by that row's ID. Every public operation wraps its JDBC work in an
 * IpmDbBlock and hands it to txRunner, which supplies the Connection. The SQL text comes from the
 * queries array, built once per instance from the runner's database type. Attribute values pass
 * through the serializer registry: _serialize runs before a blob is written and _deserialize runs
 * after one is read. The name and the reference module are cached in fields; attributes are
 * re-read from the database on each call, and lock/unLock resolve an attribute's ID with a
 * row-locking select before delegating to applicationStore.
 */
package com.tibco.pvm.im.db.api;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.pvm.api.PmApplication;
import com.tibco.pvm.api.PmId;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.data.serializer.inmem.PmMemSerializer;
import com.tibco.pvm.api.exceptions.PmAttributeNotFoundException;
import com.tibco.pvm.api.exceptions.PmBulkSetException;
import com.tibco.pvm.api.exceptions.PmModelException;
import com.tibco.pvm.api.obj.PmObjectSpace;
import com.tibco.pvm.api.obj.PmObjectType;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.attr.PmAttrFilter;
import com.tibco.pvm.api.util.attr.PmAttribute;
import com.tibco.pvm.api.util.attr.PmAttributeFactory;
import com.tibco.pvm.api.util.attr.PmAttributed;
import com.tibco.pvm.api.util.attr.PmCompoundAttr;
import com.tibco.pvm.im.db.api.attr.ImDbAttribute;
import com.tibco.pvm.im.db.system.manager.ImDbApplicationStore;
import com.tibco.pvm.im.shared.attr.ImAttribute;
import com.tibco.pvm.im.system.registry.ImSerializerRegistry;
import com.tibco.pvm.im.util.id.ImIdGenLong;
import com.tibco.pvm.infra.api.impl.id.IpmIdImpl;
import com.tibco.pvm.infra.util.IpmSerializerHolder;
import com.tibco.pvm.infra.util.block.IpmDbBlockRunnerManager;
import com.tibco.pvm.infra.util.db.block.IpmDbBlock;
import com.tibco.pvm.infra.util.db.block.IpmDbBlockRunner;
import com.tibco.pvm.util.PmDbType;
import com.tibco.pvm.util.db.PmDbLobUtil;
import com.tibco.pvm.util.support.PmJavaUtil;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Holds no attribute cache, so every attribute read or write is a database round trip through
 * txRunner.
 */
public class ImDbApplication implements PmApplication
{
   /**
    * Each index picks one SQL string out of queries, and the numbers match the braced numbers in
    * buildQueries.
    */
   private static final int SELECT_NAME_INDEX = 0;
   private static final int UPDATE_NAME_INDEX = 1;
   private static final int SELECT_TRAITS_INDEX = 2;
   private static final int UPDATE_TRAITS_INDEX = 3;
   private static final int ATTR_EXISTS_INDEX = 4;
   private static final int DELETE_ATTR_INDEX = 5;
   private static final int UPDATE_ATTR_TRAITS_INDEX = 6;
   private static final int UPDATE_ATTR_BLOB_INDEX = 7;
   private static final int SELECT_ATTR_INDEX = 8;
   private static final int SELECT_ATTR_NAME_INDEX = 9;
   private static final int SELECT_ALL_ATTRS_INDEX = 10;
   private static final int INSERT_ATTR_INDEX = 11;
   private static final int LOCK_ATTR_INDEX = 12;
   /**
    * SPARE_INDEX is the length of queries, not a query slot, so it must stay one past the highest
    * index in use; a new query needs a new index and a larger SPARE_INDEX.
    */
   private static final int SPARE_INDEX = 13;

   private final PmId id;
   /**
    * Primary key of the PE_APPLICATION row, also bound as OBJECT_ID in every attribute query;
    * package-visible so same-package code can read it.
    */
   final long objectId;
   private final long referenceModuleId;
   /**
    * Supplies the ID column of each new attribute row in _saveAttribute; the database does not
    * generate it.
    */
   private final ImIdGenLong attrIdGen;
   /**
    * Built per instance because the lock query text depends on the database type.
    */
   final String[] queries;
   final IpmDbBlockRunner txRunner;
   final ImDbApplicationStore applicationStore;

   private final ImSerializerRegistry serializerRegistry;

   /**
    * Filled lazily by getReferenceModule; stays null while no module has been found.
    */
   private PmModule referenceModule;
   /**
    * Name cache; null makes getName read the name from the database.
    */
   String applicationName;

   public ImDbApplication(String uriPrefix,
                          ImIdGenLong attrIdGen,
                          long dbId,
                          String name,
                          long refModuleId,
                          IpmDbBlockRunnerManager runnerManager,
                          ImDbApplicationStore applicationStore,
                          ImSerializerRegistry serRegistry)
   {
      // The id is built from the prefix and the database key in the APPLICATION object space;
      // getId returns this same object on every call.
      this.id = new IpmIdImpl(uriPrefix, PmObjectSpace.APPLICATION, -1L, dbId);
      this.attrIdGen = attrIdGen;
      this.objectId = dbId;
      this.referenceModuleId = refModuleId;
      this.applicationName = name;
      // The runner must be assigned before buildQueries is called, because the database type is
      // read from it.
      this.txRunner = runnerManager.getTxRunner(false);
      this.applicationStore = applicationStore;
      this.serializerRegistry = serRegistry;
      // An unsupported database type makes buildQueries throw IllegalStateException, so
      // construction fails instead of leaving queries partly built.
      queries = buildQueries(this.txRunner.getDbType());
   }

   public PmObjectType getObjectType(PmContext context)
   {
      // Always returns null here; no object type is looked up.
      return null;
   }

   public String getName(PmContext context)
   {
      // The database is read only while the cache is null; a name passed to the constructor or set
      // by setName is returned without a query.
      if (applicationName == null) {
         IpmDbBlock runnable = new IpmDbBlock<String>() {
            public String run(Connection conn, PmContext context) throws SQLException {
               PreparedStatement query = null;
               ResultSet rs = null;
               try {
                  query = conn.prepareStatement(queries[SELECT_NAME_INDEX]);
                  query.setLong(1, objectId);
                  rs = query.executeQuery();
                  // A missing application row raises PmModelException instead of returning null.
                  if (!rs.next()) {
                     throw new PmModelException(
                        102001,
                        new Object[] { applicationName },
                        null, null);
                  }
                  // A NULL NAME column comes back as null, so the cache stays empty and the next
                  // call queries again.
                  return rs.getString(1);
               } finally {
                  // Close failures are swallowed so they cannot replace the returned value or an
                  // exception already in flight.
                  if (query != null) { try { query.close(); } catch (Exception ex) { /* ignored */ } }
                  if (rs != null) { try { rs.close(); } catch (Exception ex) { /* ignored */ } }
               }
            }
         };
         applicationName = (String)txRunner.run(context, runnable);

      }
      return applicationName;
   }

   public void setName(PmContext context, final String name)
   {
      IpmDbBlock runnable = new IpmDbBlock<Void>() {
         public Void run(Connection conn, PmContext context) throws SQLException
         {
            PreparedStatement query = null;
            try {
               query = conn.prepareStatement(queries[UPDATE_NAME_INDEX]);
               query.setString(1, name);
               query.setLong(2, objectId);
               // The row count is not checked, so an update that matches no row still leads to the
               // cache being set below.
               query.executeUpdate();
               return null;
            } finally {
               if (query != null) { try { query.close(); } catch (Exception ex) { /* ignored */ } }
            }
         }
      };
      txRunner.run(context, runnable);
      // The cache is assigned only after txRunner.run returns normally, so a thrown failure leaves
      // the old cached name in place.
      applicationName = name;
   }

   public void setTraits(PmContext context, final Integer traits)
   {
      IpmDbBlock runnable = new IpmDbBlock<Void>() {
         public Void run(Connection conn, PmContext context) throws SQLException
         {
            PreparedStatement query = null;
            try {
               query = conn.prepareStatement(queries[UPDATE_TRAITS_INDEX]);
               // A null traits value is written as SQL NULL, which getTraits reads back as null.
               if (traits == null) {
                  query.setNull(1, Types.INTEGER);
               } else {
                  query.setInt(1, traits);
               }
               query.setLong(2, objectId);
               query.executeUpdate();
               return null;
            } finally {
               if (query != null) { try { query.close(); } catch (Exception ex) { /* ignored */ } }
            }
         }
      };
      txRunner.run(context, runnable);
   }

   public Integer getTraits(PmContext context)
   {
      IpmDbBlock runnable = new IpmDbBlock<Integer>() {
         public Integer run(Connection conn, PmContext context) throws SQLException
         {
            PreparedStatement query = null;
            ResultSet rs = null;
            try {
               query = conn.prepareStatement(queries[SELECT_TRAITS_INDEX]);
               query.setLong(1, objectId);
               rs = query.executeQuery();
               if (!rs.next()) {
                  throw new PmModelException(
                     102001,
                     new Object[] { applicationName },
                     null, null);
               }
               // getInt returns 0 for SQL NULL, so wasNull is what tells a stored 0 from a NULL;
               // for example a NULL TRAITS reads as 0, wasNull is true, and null is returned.
               Integer traits = rs.getInt(1);
               if (rs.wasNull()) {
                  traits = null;
               }
               return traits;
            } finally {
               if (query != null) { try { query.close(); } catch (Exception ex) { /* ignored */ } }
               if (rs != null) { try { rs.close(); } catch (Exception ex) { /* ignored */ } }
            }
         }
      };

      return (Integer)txRunner.run(context, runnable);
   }

   public PmModule getReferenceModule(PmContext context)
   {
      // A -1 reference module ID never triggers a lookup; a null result from findModule is not
      // cached, so the lookup repeats on later calls.
      if (referenceModule == null && referenceModuleId != -1) {
         referenceModule = context.getObjectFinder().findModule(referenceModuleId);
      }
      return referenceModule;
   }

   @Override
   public PmId getId()
   {
      return this.id;
   }

   @Override
   public PmObjectSpace getObjectSpace()
   {
      return PmObjectSpace.APPLICATION;
   }

   public boolean isAttributeDefined(PmContext context, final String name)
   {
      IpmDbBlock runnable = new IpmDbBlock<Boolean>() {
         public Boolean run(Connection conn, PmContext context) throws SQLException
         {
            // Runs hasAttribute in its own block so the check needs no caller connection.
            return hasAttribute(conn, name);
         }
      };

      return (Boolean)txRunner.run(context, runnable);
   }

   /**
    * Takes the caller's Connection so createAttribute can check for a duplicate inside the same
    * block that inserts the row.
    */
   boolean hasAttribute(Connection conn, String name) throws SQLException
   {
      PreparedStatement query = null;
      ResultSet rs = null;
      Boolean retBoolean = false;
      try {
         query = conn.prepareStatement(queries[ATTR_EXISTS_INDEX]);
         query.setLong(1, objectId);
         query.setString(2, name);
         rs = query.executeQuery();
         // The existence query selects the constant 1, so a matching row yields 1, which passes
         // the > 0 test; no row leaves the result false.
         if (rs.next()) {
            Long id = rs.getLong(1);
            if ((id != null) && (id > 0)) {
               retBoolean = true;
            }
         }
      } finally {
         if (query != null) { try { query.close(); } catch (Exception ex) { /* ignored */ } }
         if (rs != null) { try { rs.close(); } catch (Exception ex) { /* ignored */ } }
      }
      return retBoolean;
   }

   public void defineAttribute(PmContext context, PmAttribute attribute)
   {
      // Rejects a null definition before any database work; createAttribute reads its name
      // unguarded.
      PmJavaUtil.nonNullParam(attribute, "attribute");

      createAttribute(context, attribute);
   }

   public void defineAttribute(PmContext context, String name, DataType type, Object defaultValue, Short details)
   {
      // Null and empty names are refused before any query; the same two checks open each
      // name-taking accessor below.
      if (name == null) {
         throw new NullPointerException("Name cannot be null");
      }
      if (name.isEmpty()) {
         throw new IllegalArgumentException("Name cannot be an empty string");
      }
      // Wraps the loose arguments in an attribute definition so both defineAttribute overloads
      // share createAttribute.
      createAttribute(context, PmAttributeFactory.newAttributeDef(name, type, defaultValue, details, null));
   }

   /**
    * Deleting a name that does not exist affects zero rows and raises nothing.
    */
   public void removeAttribute(PmContext context, final String name)
   {
      IpmDbBlock runnable = new IpmDbBlock<Void>() {
         public Void run(Connection conn, PmContext context) throws SQLException
         {
            PreparedStatement query = null;
            try {
               query = conn.prepareStatement(queries[DELETE_ATTR_INDEX]);
               query.setLong(1, objectId);
               query.setString(2, name);
               query.executeUpdate();
               return null;
            } finally {
               if (query != null) { try { query.close(); } catch (Exception ex) { /* ignored */ } }
            }
         }
      };
      txRunner.run(context, runnable);
   }

   public PmAttribute getAttribute(PmContext context, String name)
   {
      if (name == null) {
         throw new NullPointerException("Name cannot be null");
      }
      if (name.isEmpty()) {
         throw new IllegalArgumentException("Name cannot be an empty string");
      }
      // Unlike the value accessors, a missing attribute is returned as null rather than raised.
      return _getAttribute(context, name);
   }

   public Object getAttributeValue(PmContext context, String name) throws PmModelException
   {
      if (name == null) {
         throw new NullPointerException("Name cannot be null");
      }
      if (name.isEmpty()) {
         throw new IllegalArgumentException("Name cannot be an empty string");
      }
      ImAttribute attr = _getAttribute(context, name);
      // A missing attribute becomes PmModelException with a PmAttributeNotFoundException cause
      // naming the attribute.
      if (attr == null) {
         Exception cause = new PmAttributeNotFoundException(new Object[] { name }, null);
         throw new PmModelException(102103, null, cause, null);
      }
      // Returns the value _deserialize produced from the stored blob.
      return attr.getValue();
   }

   public Object getAttributeRawValue(PmContext context, String name) throws PmModelException
   {
      if (name == null) {
         throw new NullPointerException("Name cannot be null");
      }
      if (name.isEmpty()) {
         throw new IllegalArgumentException("Name cannot be an empty string");
      }
      ImAttribute attr = _getAttribute(context, name);
      if (attr == null) {
         Exception cause = new PmAttributeNotFoundException(new Object[] { name }, null);
         throw new PmModelException(102103, null, cause, null);
      }
      // Returns the serialized form kept on the attribute, as read from the blob column, without
      // converting it.
      return attr.getSerializable(context);
   }

   public void setAttributeValue(PmContext context, String name, Object value) throws PmModelException
   {
      if (name == null) {
         throw new NullPointerException("Name cannot be null");
      }
      if (name.isEmpty()) {
         throw new IllegalArgumentException("Name cannot be an empty string");
      }
      // find the attribute
      ImAttribute attr = _getAttribute(context, name);
      if (attr == null) {
         Exception cause = new PmAttributeNotFoundException(new Object[] { name }, null);
         throw new PmModelException(
            102103,
            null,
            cause, null);
      }
      // Serializing first is required: it refreshes the attribute's serializable form, which is
      // what the next line writes to the blob column.
      _serialize(context, attr, value);
      _updateAttributeValue(context, name, attr.getSerializable(context));
   }


   public PmAttribute updateAttributeValue(PmContext context, String name, Object value) throws PmModelException
   {
      if (name == null) {
         throw new NullPointerException("Name cannot be null");
      }
      if (name.isEmpty()) {
         throw new IllegalArgumentException("Name cannot be an empty string");
      }

      // find the attribute
      ImAttribute attr = _getAttribute(context, name);
      if (attr == null) {
         Exception cause = new PmAttributeNotFoundException(new Object[] { name }, null);
         throw new PmModelException(
            102103,
            null,
            cause, null);
      }
      _serialize(context, attr, value);
      _updateAttributeValue(context, name, attr.getSerializable(context));
      // After the write, the returned attribute's value is set to the serialized form that was
      // stored.
      attr.setAttributeValue(attr.getSerializable(context));
      return attr;
   }

   public void setAttributeTraits(PmContext context, final String name, final Short traits)
      throws PmAttributeNotFoundException
   {
      if (name == null) {
         throw new NullPointerException("Name cannot be null");
      }
      if (name.isEmpty()) {
         throw new IllegalArgumentException("Name cannot be an empty string");
      }

      IpmDbBlock runnable = new IpmDbBlock<Void>() {
         public Void run(Connection conn, PmContext context) throws SQLException
         {
            PreparedStatement query = null;
            try {
               query = conn.prepareStatement(queries[UPDATE_ATTR_TRAITS_INDEX]);
               // A null traits value is written as SMALLINT NULL, which _getAttribute reads back
               // as null through its wasNull check.
               if (traits == null) {
                  query.setNull(1, Types.SMALLINT);
               } else {
                  query.setShort(1, traits.shortValue());
               }
               query.setLong(2, objectId);
               query.setString(3, name);
               // There is no existence check, so an unknown name updates zero rows and raises
               // nothing.
               query.executeUpdate();
               return null;
            } finally {
               if (query != null) { try { query.close(); } catch (Exception ex) { /* ignored */ } }
            }
         }
      };
      txRunner.run(context, runnable);
   }


   public List<PmAttribute> getAttributes(PmContext context, PmAttrFilter filter)
   {
      // Every attribute is loaded and deserialized before filtering, which happens in memory; a
      // null filter returns the full list.
      List<PmAttribute> attrs = _getAllAttributes(context);

      List<PmAttribute> filteredAttrs;
      if (filter != null) {
         filteredAttrs = filter.filter(attrs);
      } else {
         filteredAttrs = attrs;
      }

      return filteredAttrs;
   }

   public void setAttributeValues(PmContext context, Map<String, Object> attrValues)
      throws PmModelException
   {
      // A null strategy means the first failed write propagates as an SQLException.
      _updateAttributeValues(context, attrValues, null);
   }

   @Deprecated
   public void setAttributeValues(PmContext context,
                                  Map<String, Object> attrValues,
                                  PmAttributed.SettingStrategy strategy)
      throws PmBulkSetException {
      _updateAttributeValues(context, attrValues, strategy);
   }

   private ImAttribute createAttribute(PmContext context, final PmAttribute attrDef)
   {
      IpmDbBlock runnable = new IpmDbBlock<ImAttribute>() {
         public ImAttribute run(Connection conn, PmContext context) throws SQLException
         {
            // The duplicate check runs on the same connection before the insert, so an existing
            // name raises PmModelException and nothing is written.
            if (hasAttribute(conn, attrDef.getName())) {
               throw new PmModelException(
                  102102,
                  new Object[] { attrDef.getName() },
                  null, null);
            }

            // Any failure while building or saving the attribute is wrapped in PmModelException
            // carrying the name, the value's class name and the value; a null value gives an empty
            // class name.
            try {
               // The new attribute is owned by this application and takes its name, type, value
               // and details from the definition.
               ImAttribute imAttribute = new ImAttribute(context, ImDbApplication.this, attrDef);
               _saveAttribute(conn,context, imAttribute);
               return imAttribute;
            } catch (Exception ex) {
               String className = attrDef.getValue() == null ? "" : attrDef.getValue().getClass().getName();
               throw new PmModelException(
                  102103,
                  new Object[] { attrDef.getName(), className, attrDef.getValue() },
                  ex, null);
            }
         }
      };
      // Returns the in-memory attribute that was just inserted, not a fresh read from the
      // database.
      return (ImAttribute)txRunner.run(context, runnable);

   }

   /**
    * Opens its own block; the overload below does the same read on a connection the caller already
    * holds.
    */
   protected ImAttribute _getAttribute(PmContext context, final String attrName)
   {
      IpmDbBlock runnable = new IpmDbBlock<ImAttribute>() {
         public ImAttribute run(Connection conn, PmContext context) throws SQLException
         {
            return _getAttribute(context, conn, attrName);
         }
      };
      return (ImAttribute)txRunner.run(context, runnable);
   }

   protected ImAttribute _getAttribute(PmContext context,
                                    Connection conn,
                                    String attrName) throws SQLException
   {
      PreparedStatement query = null;
      ResultSet rs = null;
      ImAttribute imAttr = null;
      try {
         query = conn.prepareStatement(queries[SELECT_ATTR_INDEX]);
         query.setLong(1, objectId);
         query.setString(2, attrName);
         rs = query.executeQuery();
         // No matching row leaves imAttr null, which callers treat as attribute not found.
         if (rs.next()) {
            long id = rs.getLong(1);
            String name = rs.getString(2);
            int dataTypeId = rs.getInt(3);
            Serializable value;
            rs.getInt(4); // SUB_TYPE_ID is read but not used
            // The blob is turned back into an object by PmDbLobUtil; this is the serialized form,
            // not yet the attribute's value.
            value = (Serializable)PmDbLobUtil.getBlobAsObject(context, rs.getBlob(5));

            short details = rs.getShort(6);
            // getShort returns 0 for SQL NULL, so wasNull is what makes a NULL TRAITS column
            // become null.
            Short traits = rs.getShort(7);
            if (rs.wasNull()) {
               traits = null;
            }

            // The stored DATA_TYPE_ID is resolved to a DataType through the session's data system
            // catalog.
            DataType dataType = (DataType)context.getSession().getDataSystemCatalog().getType(dataTypeId);
            // Built with a null value; _deserialize below fills in both the value and the
            // serialized form.
            imAttr = new ImDbAttribute(context, this, id, name, dataType, null, details, traits);
            _deserialize(context, imAttr, value);
         }
      } finally {
         if (rs != null) { try { rs.close(); } catch (Exception ex) { /* ignored */ } }
         if (query != null) { try { query.close(); } catch (Exception ex) { /* ignored */ } }
      }
      return imAttr;
   }

   /**
    * The select has no ORDER BY, so the list order is whatever the database returns.
    */
   protected List<PmAttribute> _getAllAttributes(PmContext context)
   {
      IpmDbBlock runnable = new IpmDbBlock<List<PmAttribute>>() {
         public List<PmAttribute> run(Connection conn, PmContext context) throws SQLException
         {
            PreparedStatement query = null;
            ResultSet rs = null;
            List<PmAttribute> attrs = new ArrayList<PmAttribute>();
            try {
               query = conn.prepareStatement(queries[SELECT_ALL_ATTRS_INDEX]);
               query.setLong(1, objectId);
               rs = query.executeQuery();
               while (rs.next()) {
                  long id = rs.getLong(1);
                  String name = rs.getString(2);
                  int dataTypeId = rs.getInt(3);
                  Serializable value;
                  rs.getInt(4); // SUB_TYPE_ID is read but not used
                  value = (Serializable)PmDbLobUtil.getBlobAsObject(context, rs.getBlob(5));
                  short details = rs.getShort(6);
                  Short traits = rs.getShort(7);
                  if (rs.wasNull()) {
                     traits = null;
                  }
                  DataType dataType = (DataType)context.getSession().getDataSystemCatalog().getType(dataTypeId);
                  ImAttribute attr = new ImDbAttribute(context, ImDbApplication.this, id, name, dataType, null, details, traits);
                  // Each row is fully deserialized, so one undeserializable value fails the whole
                  // list with PmModelException.
                  _deserialize(context, attr, value);
                  attrs.add(attr);
               }
            } finally {
               if (rs != null) { try { rs.close(); } catch (Exception ex) { /* ignored */ } }
               if (query != null) { try { query.close(); } catch (Exception ex) { /* ignored */ } }
            }
            return attrs;
         }
      };
      return (List<PmAttribute>)txRunner.run(context, runnable);
   }

   /**
    * Writes the serialized form onto the attribute through the serializer registered for its data
    * type; with no serializer registered, nothing changes and the attribute keeps its previous
    * serialized form.
    */
   protected void _serialize(PmContext context, ImAttribute attr, Object value)
   {
      try {
         DataType dataType = attr.getDataType();
         IpmSerializerHolder holder = serializerRegistry.getSerializer(dataType, false);
         if (holder != null) {
            PmMemSerializer serializer = (PmMemSerializer)holder.getSerializer();
            serializer.serialize(context, this, attr, value);
         }
      } catch (Exception ex) {
         String className = value == null ? "" : value.getClass().getName();
         // Serializer failures are wrapped with the attribute name, the value's class name (empty
         // for null) and the value.
         throw new PmModelException(
            102103,
            new Object[] { attr.getName(), className, value },
            ex, null);
      }
   }

   protected void _deserialize(PmContext context, ImAttribute attr, Serializable serValue)
   {
      Object value = null;

      try {
         DataType dataType = attr.getDataType();
         // The serialized form is set first because the serializer reads it from the attribute to
         // produce the value.
         attr.setSerializable(serValue);
         IpmSerializerHolder holder = serializerRegistry.getSerializer(dataType, false);
         if (holder != null) {
            PmMemSerializer serializer = (PmMemSerializer)holder.getSerializer();
            value = serializer.deserialize(context, this, attr);
            attr.setAttributeValue(value);
            // Setting it again after setAttributeValue leaves the attribute holding exactly the
            // serialized form that was read.
            attr.setSerializable(serValue);
         }
      } catch (Exception ex) {
         // value is assigned only when deserialize returns, so it is non-null here only if a later
         // step threw; otherwise the class name is empty.
         String className = value == null ? "" : value.getClass().getName();
         throw new PmModelException(
            102103,
            new Object[] { attr.getName(), className, value },
            ex, null);
      }
   }

   protected void _saveAttribute(Connection conn, PmContext context, ImAttribute attr) throws SQLException
   {
      // Serializes the current value first so getSerializable below has the form to store in the
      // blob.
      _serialize(context, attr, attr.getValue());
      PreparedStatement query = null;
      // Stays 0 unless the type is compound and the attribute is a PmCompoundAttr with a non-null
      // sub type; for example a compound attribute with no sub type stores 0.
      int subTypeId = 0;
      try {
         if (attr.getDataType().isCompound()) {
            if (attr instanceof PmCompoundAttr) {
               DataType subType = ((PmCompoundAttr)attr).getSubType();
               subTypeId = subType == null ? 0 : subType.getId();
            }
         }
         query = conn.prepareStatement(queries[INSERT_ATTR_INDEX]);
         // The row ID is drawn from the generator, so every insert consumes one ID even if the
         // insert then fails.
         long id = attrIdGen.nextId();
         query.setLong(1, id);
         query.setString(2, attr.getName());
         query.setLong(3, objectId);
         query.setLong(4, attr.getDataType().getId());
         query.setLong(5, subTypeId);
         // The serialized form becomes a blob bound through a helper that is given the database
         // type.
         PmDbLobUtil.setBlob(query, 6, PmDbLobUtil.createBlob(context, attr.getSerializable(context)), this.txRunner.getDbType());
         query.setShort(7, attr.getDetails());
         // TRAITS is not in the insert column list, so a new row takes whatever the column's
         // default is.
         query.executeUpdate();
      } finally {
         if (query != null) { try { query.close(); } catch (Exception ex) { /* ignored */ } }
      }
   }

   protected void _updateAttributeValue(PmContext context, String name, Serializable value)
   {
      // Copied into finals so the anonymous block can capture them.
      final String tName = name;
      final Serializable sValue = value;

      IpmDbBlock runnable = new IpmDbBlock<Void>() {
         public Void run(Connection conn, PmContext context) throws SQLException
         {
            PreparedStatement query = null;
            try {
               query = conn.prepareStatement(queries[UPDATE_ATTR_BLOB_INDEX]);

               // The value is expected to be already serialized; this method writes it as given.
               PmDbLobUtil.setBlob(query, 1, PmDbLobUtil.createBlob(context, sValue), txRunner.getDbType());
               query.setLong(2, objectId);
               query.setString(3, tName);
               query.executeUpdate();
               return null;
            } finally {
               if (query != null) { try { query.close(); } catch (Exception ex) { /* ignored */ } }
            }
         }
      };
      txRunner.run(context, runnable);

   }

   /**
    * Writes each map value straight into the blob column through PmDbLobUtil.createBlob, without
    * going through _serialize. One statement is prepared per entry.
    */
   protected void _updateAttributeValues(PmContext context, // NOPMD
                                         final Map<String, Object> attrValues,
                                         final PmAttributed.SettingStrategy strategy)
   {
      IpmDbBlock runnable = new IpmDbBlock<Void>() {
         public Void run(Connection conn, PmContext context) throws SQLException
         {
            PreparedStatement query = null;
            for (Map.Entry<String, Object> entry : attrValues.entrySet()) {
               // Each entry has its own try, so the strategy decides per failure whether the loop
               // goes on.
               try {
                  query = conn.prepareStatement(queries[UPDATE_ATTR_BLOB_INDEX]);
                  PmDbLobUtil.setBlob(query, 1, PmDbLobUtil.createBlob(context, entry.getValue()), ImDbApplication.this.txRunner.getDbType());
                  query.setLong(2, objectId);
                  query.setString(3, entry.getKey());
                  query.executeUpdate();
               } catch (Exception ex) {
                  // by default (when strategy == null) it stops and propagates up the exception
                  if (strategy != null) {
                     // With entries a, b, c where b fails: FIRST_FAILURE_ROLLBACK rolls back the
                     // connection and stops; FIRST_FAILURE stops with a's update left in the
                     // transaction; any other strategy swallows the failure and still writes c.
                     if (strategy == PmAttributed.SettingStrategy.FIRST_FAILURE_ROLLBACK) {
                        conn.rollback();
                        return null; // stop after rolling back
                     } else if (strategy == PmAttributed.SettingStrategy.FIRST_FAILURE) {
                        return null; // stop at the first failure
                     }
                  } else {
                     // No strategy given. Just rethrow exception
                     throw new SQLException(ex);
                  }
               } finally {
                  // Closed per iteration because query is reassigned on every pass through the
                  // loop.
                  if (query != null) { try { query.close(); } catch (Exception ex) { /* ignored */ } }
               }
            }
            return null;
         }
      };
      txRunner.run(context, runnable);
   }

   public boolean lock(PmContext context, final String attributeName, final PmTask task){

      // The logger is fetched outside the block so the anonymous class can capture it.
      final Logger logger = context.getSysContext().getLogger();

      IpmDbBlock runnable = new IpmDbBlock<Boolean>() {
         public Boolean run(Connection conn, PmContext context) throws SQLException
         {
            PreparedStatement query = null;
            ResultSet rs = null;
            if (logger.isDebugEnabled())
               logger.debug(" ************** Locking attribute: " + attributeName);

            try {
               // The row-locking select both proves the attribute exists and holds its row until
               // the surrounding transaction ends; the database picks the lock syntax.
               query = conn.prepareStatement(queries[LOCK_ATTR_INDEX]);
               query.setLong(1, objectId);
               query.setString(2, attributeName);

               rs = query.executeQuery();
               // An unknown attribute name raises PmModelException instead of returning false.
               if (!rs.next()) {
                  throw new PmModelException(102001,
                                             new Object[] { attributeName },
                                             null,
                                             null);
               }
               Long attributeId = rs.getLong(1);
               // The boolean result is whatever applicationStore.lock decides for this attribute
               // ID and task.
               return applicationStore.lock(context, attributeId, task);
            } finally {
               if (rs != null) { try { rs.close(); } catch (Throwable t) { /* ignored */ } }
               if (query != null) { try { query.close(); } catch (Throwable t) { /* ignored */ } }
            }
         }
      };
      return (Boolean)txRunner.run(context, runnable);
   }

   public void unLock(PmContext context, final String attributeName, final PmTask task){
      final Logger logger = context.getSysContext().getLogger();
      IpmDbBlock runnable = new IpmDbBlock<Void>() {
         public Void run(Connection conn, PmContext context) throws SQLException
         {
            PreparedStatement query = null;
            ResultSet rs = null;
            if (logger.isDebugEnabled())
               logger.debug(" ************** Locking attribute: " + attributeName);

            try {
               // The same row-locking select as lock is used only to resolve the attribute ID
               // before the store releases its own lock.
               query = conn.prepareStatement(queries[LOCK_ATTR_INDEX]);
               query.setLong(1, objectId);
               query.setString(2, attributeName);

               rs = query.executeQuery();
               // An unknown attribute name raises PmModelException here too.
               if (!rs.next()) {
                  throw new PmModelException(102001,
                                             new Object[] { attributeName },
                                             null,
                                             null);
               }
               Long attributeId = rs.getLong(1);
               applicationStore.unLock(context, attributeId, task);
               return null;
            } finally {
               if (rs != null) { try { rs.close(); } catch (Throwable t) { /* ignored */ } }
               if (query != null) { try { query.close(); } catch (Throwable t) { /* ignored */ } }
            }
         }
      };
      txRunner.run(context, runnable);
   }

   /**
    * Static and keyed only on the database type; only the lock query varies between databases.
    */
   private static String[] buildQueries(PmDbType dbType)
   {
      // Length 13 covers indexes 0 through 12; index 9 is filled but not read by any method here.
      String[] queries = new String[SPARE_INDEX];

      // { 0 } return the application name
      queries[SELECT_NAME_INDEX] = "select NAME from PE_APPLICATION where ID = ?";
      // { 1 } update the application name
      queries[UPDATE_NAME_INDEX] = "update PE_APPLICATION set NAME = ? where ID = ?";
      // { 2 } get the traits for an application
      queries[SELECT_TRAITS_INDEX] = "select TRAITS from PE_APPLICATION where ID = ?";
      // { 3 } set the traits for an application
      queries[UPDATE_TRAITS_INDEX] = "update PE_APPLICATION set TRAITS = ? where ID = ?";
      // { 4 } determine if an attribute exists
      queries[ATTR_EXISTS_INDEX] = "select 1 from PE_APPLICATION_ATTR where OBJECT_ID = ? and NAME = ?";
      // { 5 } delete an application attribute by name
      queries[DELETE_ATTR_INDEX] = "delete from PE_APPLICATION_ATTR where OBJECT_ID = ? and NAME = ?";
      // { 6 } update the traits on an attribute by attribute name
      queries[UPDATE_ATTR_TRAITS_INDEX] = "update PE_APPLICATION_ATTR set TRAITS = ? where OBJECT_ID = ? and NAME = ?";
      // { 7 } update the blob value for an application attribute
      queries[UPDATE_ATTR_BLOB_INDEX] = "update PE_APPLICATION_ATTR set blob_value = ? where OBJECT_ID = ? and NAME = ?";
      // { 8 } select application attribute by name
      queries[SELECT_ATTR_INDEX] =
         "select ID, NAME, DATA_TYPE_ID, SUB_TYPE_ID, BLOB_VALUE, DETAILS, TRAITS from PE_APPLICATION_ATTR where OBJECT_ID = ? and NAME = ?";
      // { 10 } select all attribute definitions associated with this application
      queries[SELECT_ALL_ATTRS_INDEX] =
         "select ID, NAME, DATA_TYPE_ID, SUB_TYPE_ID, BLOB_VALUE, DETAILS, TRAITS from PE_APPLICATION_ATTR where OBJECT_ID = ?";
      // { 9 } select the attribute name by attribute id
      queries[SELECT_ATTR_NAME_INDEX] = "select NAME from PE_APPLICATION_ATTR where ID = ?";
      // { 11 } insert an application attribute
      queries[INSERT_ATTR_INDEX] =
            "insert into PE_APPLICATION_ATTR (" +
            "ID, NAME, OBJECT_ID, DATA_TYPE_ID, SUB_TYPE_ID, BLOB_VALUE, DETAILS" +
            ") values (?,?,?,?,?,?,?)";

      // Every variant selects by OBJECT_ID and NAME and takes a row lock that lasts until the surrounding
      // transaction ends. Callers read just the first row returned. An unlisted database type
      // makes the constructor fail with IllegalStateException.
      switch (dbType) {
         case MYSQL:
         case MARIADB:
            // MySQL and MariaDB limit the select to one row and lock it with FOR UPDATE.
            queries[LOCK_ATTR_INDEX] = "select ID from PE_APPLICATION_ATTR WHERE OBJECT_ID = ? and NAME = ? LIMIT 1 FOR UPDATE";
            break;
         case SQLSERVER:
            // SQL Server takes an update lock through a table hint instead of FOR UPDATE, with no
            // row limit.
            queries[LOCK_ATTR_INDEX] = "select ID from PE_APPLICATION_ATTR WITH (UPDLOCK) WHERE OBJECT_ID = ? and NAME = ?";
            break;
         case ORACLE:
            // Oracle limits to one row with ROWNUM and locks the ID column.
            queries[LOCK_ATTR_INDEX] = "select ID from PE_APPLICATION_ATTR where OBJECT_ID = ? and NAME = ? and ROWNUM = 1 for update of ID";
            break;
         // This works for PostgreSQL and HSQL
         case HSQLDB:
            // Same text as MySQL, since HSQLDB accepts LIMIT with FOR UPDATE.
            queries[LOCK_ATTR_INDEX] = "select ID from PE_APPLICATION_ATTR WHERE OBJECT_ID = ? and NAME = ? LIMIT 1 FOR UPDATE";
            break;
         case POSTGRESQL:
            queries[LOCK_ATTR_INDEX] = "select ID from PE_APPLICATION_ATTR WHERE OBJECT_ID = ? and NAME = ? LIMIT 1 FOR UPDATE";
            break;
         case DB2:
            // DB2 limits with FETCH FIRST and requests read-stability isolation with WITH RS.
            queries[LOCK_ATTR_INDEX] = "select ID from PE_APPLICATION_ATTR where OBJECT_ID = ? and NAME = ?  FETCH FIRST 1 ROW ONLY for update WITH RS";
            break;

         default:
            throw new IllegalStateException("Unsupported DbType: " + dbType);
      }


      return queries;
   }
}
