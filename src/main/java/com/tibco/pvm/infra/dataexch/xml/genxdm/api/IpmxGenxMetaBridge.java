/*
 * Base for registering XML schemas against a data environment: it keeps a GenXDM W3C schema parser
 * and a schema catalog that subclasses fill in while registering, loading and deleting schemas.
 */
package com.tibco.pvm.infra.dataexch.xml.genxdm.api;

import com.tibco.pvm.dataexch.xml.util.PmxSchemaResolver;

import java.io.InputStream;

import org.genxdm.processor.w3c.xs.W3cXmlSchemaParser;
import org.genxdm.xs.resolve.SchemaCatalog;

public abstract class IpmxGenxMetaBridge
{
  protected W3cXmlSchemaParser schemaParser = new W3cXmlSchemaParser();
  protected SchemaCatalog schemaCatalog;
  protected PmxGenxDataEnv dataEnv;

  public IpmxGenxMetaBridge(PmxGenxDataEnv dataEnv)
  {
    this.dataEnv = dataEnv;
  }
  
  public SchemaCatalog getSchemaCatalog()
  {
    return schemaCatalog;
  }
  
  public abstract boolean isPersistent();

  public abstract void registerSchema(
      String namespace, 
      InputStream isXSD,
      String systemId);
  
  public abstract void registerInlineSchema(
      Object context,
      String namespace, 
      InputStream isXSD);
  

  public abstract void loadSchemas();
  
  public abstract void deleteSchemas();
  
  public abstract PmxSchemaResolver getResolver();
  
  /**
   * Skips locking a cache that is already locked; afterwards the parser and catalog are null, so
   * getSchemaCatalog returns null from then on.
   */
  public void lock()
  {
    if (!dataEnv.getCache().isLocked())
      dataEnv.getCache().lock();
    
    schemaParser = null;
    schemaCatalog = null;
  }
}
