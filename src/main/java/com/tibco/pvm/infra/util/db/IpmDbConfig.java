/*
 * Turns database properties into a validated connection configuration. Each constructor fills one
 * Properties object, then load writes the internal flag, resolves the database type and schema
 * generation mode, reads driver class, URL, username and password from keys named after the type,
 * and removes connection keys for other types. The no-argument constructor supplies an in-memory
 * HSQLDB setup; the other copies caller input.
 */
package com.tibco.pvm.infra.util.db;

import com.tibco.pvm.infra.util.prop.IpmPropertyUtil;
import com.tibco.pvm.util.PmDbType;
import com.tibco.pvm.util.support.PmJavaUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Provides DB specific configuration from a list of properties. All properties are copied into the DB
 * properties. The following properties are required:
 * db.type - type of database
 * db.connection.${db.type}.driverClass - the JDBC driver class name
 * db.connection.${db.type}.url - the URL of the database instance to connect to
 * db.connection.${db.type}.username - the username to use for connecting to the db
 * db.connection.${db.type}.password - the password to use for connecting to the db
 * 
 * The schema generation can be configured by specifying 'db.schemaGen' with one of the
 * {@link SchemaGen} values (case-insensitive); it defaults to none.
 */
public class IpmDbConfig
{
  /**
   * Connection keys have the form prefix + lowercase type + '.' + parameter, for example
   * db.connection.oracle.url.
   */
  public static final String PROP_DB_CONN_PREFIX = "db.connection.";
  public static final String PROP_DB_TYPE = "db.type";
  public static final String PROP_DB_SCHEMAGEN = "db.schemaGen";
  /**
   * Not read from input: load always overwrites this key with the value of the internal field.
   */
  public static final String PROP_DB_INTERNAL = "db.internal";

  public static final String PARAM_CONN_DRIVER = "driverClass";
  public static final String PARAM_CONN_URL = "url";
  
  public static final String PARAM_CONN_USERNAME = "username";
  public static final String PARAM_CONN_PASSWORD = "password";

  public enum SchemaGen
  {
    NONE, CREATE, CREATE_DROP, UPDATE, VALIDATE
  }

  private String driverClass;
  private String url;
  private String username;
  private String password;
  private SchemaGen schemaGen;
  private PmDbType dbType;
  /**
   * Holds every input property plus db.internal, minus connection keys for other database types
   * once load has run; getProperties and toString expose this same object.
   */
  private final Properties properties = new Properties();
  private final boolean internal;
  
  public IpmDbConfig()
  {
    this.internal = true;
    String connPrefix = new StringBuilder(PROP_DB_CONN_PREFIX).append(PmDbType.HSQLDB.name().toLowerCase()).append('.').toString();
    properties.setProperty(new StringBuilder(connPrefix).append(PARAM_CONN_DRIVER).toString(), "org.hsqldb.jdbcDriver");
    properties.setProperty(new StringBuilder(connPrefix).append(PARAM_CONN_URL).toString(),
        new StringBuilder("jdbc:hsqldb:mem:testdb/pvm").toString());
    properties.setProperty(new StringBuilder(connPrefix).append(PARAM_CONN_USERNAME).toString(), "sa");
    properties.setProperty(new StringBuilder(connPrefix).append(PARAM_CONN_PASSWORD).toString(), "");
    properties.setProperty(PROP_DB_SCHEMAGEN, SchemaGen.CREATE.name());
    properties.setProperty(PROP_DB_TYPE, PmDbType.HSQLDB.name());
    
    load();
  }
  
  public IpmDbConfig(final Properties dbProperties)
  {
    // putAll copies only the entries held directly in dbProperties, not any defaults chained
    // inside it; a null argument fails here.
    properties.putAll(dbProperties);
    this.internal = false;
    load();
  }

  private void load()
  {
    properties.setProperty(PROP_DB_INTERNAL, String.valueOf(internal));

    String dbTypeProperty = properties.getProperty(PROP_DB_TYPE);
    if (dbTypeProperty == null)
    {
      throw new IllegalArgumentException("dbType must be specified in the 'dbType' param or in the dbProperties");
    }
    // The value is uppercased before lookup, so postgresql or PostgreSQL both resolve to
    // POSTGRESQL; a null result is treated as an unknown type.
    dbType = PmJavaUtil.getEnum(PmDbType.values(), dbTypeProperty.toUpperCase());
    if (dbType == null)
    {
      throw new IllegalStateException(String.format("Unknown dbType[%s] specified in dbProperties", dbTypeProperty));
    }
    // A missing value defaults to NONE; values match case-insensitively, e.g. create_drop becomes
    // CREATE_DROP, while a name outside the enum makes valueOf throw IllegalArgumentException.
    String schemaGenVal = properties.getProperty(PROP_DB_SCHEMAGEN, SchemaGen.NONE.name());
    schemaGen = SchemaGen.valueOf(schemaGenVal.toUpperCase());
    if (schemaGen == null)
    {
      schemaGen = SchemaGen.NONE;
    }
    // Connection keys use the lowercase type name, so db.type=MYSQL reads
    // db.connection.mysql.driverClass and so on.
    String dbTypeName = dbTypeProperty.toLowerCase();
    driverClass = getConnProperty(dbTypeName, PARAM_CONN_DRIVER, true);
    url = getConnProperty(dbTypeName, PARAM_CONN_URL, true);
    username = getConnProperty(dbTypeName, PARAM_CONN_USERNAME, true);
    password = getConnProperty(dbTypeName, PARAM_CONN_PASSWORD, false);
    
    // remove other conn props that don't match...
    List<String> unusedConnProps = new ArrayList<String>();
    // Names are collected first and removed in a second loop; with type oracle,
    // db.connection.hsqldb.url is dropped while db.type and db.schemaGen, which lack the prefix,
    // are kept.
    for (String property : properties.stringPropertyNames())
    {
      if (property.startsWith(PROP_DB_CONN_PREFIX) && !property.startsWith(PROP_DB_CONN_PREFIX + dbTypeName))
      {
        unusedConnProps.add(property);
      }
    }
    for (String unusedConnProp : unusedConnProps)
    {
      properties.remove(unusedConnProp);
    }
  }
  
  public PmDbType getDbType()
  {
    return dbType;
  }
  
  public String getDriverClass()
  {
    return driverClass;
  }
  
  public String getURL()
  {
    return url;
  }
  
  public String getUsername()
  {
    return username;
  }
  
  public String getPassword()
  {
    return password;
  }
  
  public SchemaGen getSchemaGen()
  {
    return schemaGen;
  }
  
  public Properties getProperties()
  {
    return properties;
  }
  
  public boolean isInternal()
  {
    return internal;
  }
  
  /**
   * Builds the full key from type and parameter and leaves the presence and emptiness checks to
   * IpmPropertyUtil.getRequiredProperty.
   */
  private String getConnProperty(String dbTypeName, String connParam, boolean nonEmpty)
  {
    String propName = new StringBuilder(PROP_DB_CONN_PREFIX).append(dbTypeName).append('.').append(connParam).toString();
    return IpmPropertyUtil.getRequiredProperty(properties, propName, nonEmpty);
  }
  
  @Override
  public String toString()
  {
    return PmJavaUtil.prettyPrint(properties, "Database Configuration:", 3);
  }
}
