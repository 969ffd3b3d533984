/*
 * Resolves schema URIs for genxdm from three sources. URIs with the classpath scheme are read from
 * classpath resources. URIs with a fragment are looked up in the schema manager, which uses the
 * fragment as the namespace and the path as the location. All other URIs are opened as URLs or
 * files, and the schema manager is the fallback when that open raises FileNotFoundException. The
 * schema manager bean is fetched once, at construction, from the context's bean accessor. In
 * persistent storage on PostgreSQL, when no transaction is in progress, the manager lookup runs
 * inside its own non-XA transaction.
 */
package com.tibco.pvm.infra.dataexch.xml.genxdm;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.transaction.PmTxType;
import com.tibco.pvm.api.transaction.exceptions.PmTransactionException;
import com.tibco.pvm.api.util.PmxSchema;
import com.tibco.pvm.dataexch.xml.util.exceptions.PmxException;
import com.tibco.pvm.infra.api.impl.session.IpmAccessorHelper;
import com.tibco.pvm.infra.system.main.IpmSystemSettings;
import com.tibco.pvm.infra.util.IpmxSchemaManager;
import com.tibco.pvm.infra.util.spring.IpmResourceFinder;
import com.tibco.pvm.system.util.PmStorageModel;
import com.tibco.pvm.util.PmDbType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;

import org.genxdm.exceptions.PreCondition;
import org.genxdm.xs.resolve.CatalogResolver;

@SuppressWarnings("all")
public class IpmxGenxSmResolver implements CatalogResolver 
{
    private final IpmxSchemaManager schemaManager;
    private final long moduleId;
    private final PmContext context; 
    private final IpmSystemSettings settings;
    public IpmxGenxSmResolver( PmContext context, long moduleId, IpmSystemSettings settings )
    {
        this.moduleId = moduleId;
        this.context = context;
        this.settings = settings;
        this.schemaManager = (IpmxSchemaManager) IpmAccessorHelper.getBeanAccessor(context).getBean("pvm-manager-xmlschema",IpmxSchemaManager.class);
    }
    
    // open an input stream for the given URI, falling back to the schema manager if it is not found
    private InputStream openStream( URI uri ) throws IOException
    {
        PreCondition.assertArgumentNotNull(uri, "uri"); //$NON-NLS-1$
        
        URL toRetrieve=null;
        
        // A relative URI is treated as a file path and made canonical against the process's
        // working directory before it is opened.
        if (!uri.isAbsolute())
        {
            File canonFile = new File(uri.toString()).getCanonicalFile();
            toRetrieve = canonFile.toURI().toURL();
        }
        else
        {
            toRetrieve = uri.toURL();                
        }

        if (toRetrieve == null) 
        {
            throw new FileNotFoundException(uri.toString());
        }
        
        InputStream stream = null;
        try
        {
            stream = toRetrieve.openStream();
        }
        catch (FileNotFoundException nf)
        {
            stream = openSchemaStream(uri);            
        }

        if (stream == null)
        {
            throw new FileNotFoundException(toRetrieve.toString());
        }
        
        return stream;
    }  
    
    private InputStream openSchemaStream( URI uri  ) throws IOException
    {
        PreCondition.assertArgumentNotNull(uri, "uri"); //$NON-NLS-1$
        
        // For example, "file:/x/a.xsd#urn:ns" gives namespace "urn:ns" and location "/x/a.xsd". An
        // empty path becomes a null location, so the lookup then goes by namespace alone.
        String namespace = uri.getFragment();
        String location =uri.getPath();
        if(location!=null && location.isEmpty())
            location=null;
        
        boolean startTransaction=false;
        // Any other storage model or database, or a transaction already open, makes the lookup run
        // in whatever transaction context the caller has.
        if(settings.getStorageModel().equals(PmStorageModel.Type.PERSISTENT)) {
            startTransaction = PmDbType.POSTGRESQL.equals(settings.getDbType()) &&
                                 !context.isTransactionInProgress();
        }


        InputStream stream = null;
        try {
            if(startTransaction) {
                context.getTransactionManager( PmTxType.NON_XA ).startTransaction();
            }
            PmxSchema schema = schemaManager.getSchema(context,moduleId, namespace, location);
            stream =  schema != null ? schema.getSchemaAsStream() : null;
            if(startTransaction) {
                context.getTransactionManager().commitTransaction();
            }
        }
        catch( PmTransactionException ex )
        {
            // A failure during rollback is swallowed so the original error surfaces. Transaction
            // exceptions are wrapped in a RuntimeException, and runtime exceptions are rethrown
            // unchanged.
            try {
                if(startTransaction)
                    context.getTransactionManager().rollbackTransaction();
            } catch( PmTransactionException ex1 )
            {
            }
            throw new RuntimeException( ex );
        }
        catch( RuntimeException ex )
        {
            try {
                if(startTransaction)
                    context.getTransactionManager().rollbackTransaction();
            } catch( PmTransactionException ex1 )
            {
            }
            throw ex;
        }
        
        // A lookup that finds no schema ends in PmxException 106008 naming the namespace and
        // location used.
        if( stream == null )
        {
            String schemaDesc = String.format( "Namespace: %s, location: %s", namespace, location );
            throw new PmxException(106008, new Object[] { schemaDesc }, null);
        }

        return stream;
    
    }
    
    private static InputStream openClasspathStream( URI uri ) throws IOException
    {
        PreCondition.assertArgumentNotNull(uri, "uri"); //$NON-NLS-1$
        InputStream stream = null;
        // The scheme-specific part becomes the resource name: "classpath:schemas/a.xsd" looks up
        // "schemas/a.xsd". A relative URI, or a resource that is not found, raises an IOException
        // naming the URI.
        if( uri.isAbsolute() )
            stream = IpmResourceFinder.getResourceAsStream( uri.getSchemeSpecificPart() );
        if( stream == null )
            throw new IOException( uri.toString() );

        return stream;
    }

    public InputStream resolveInputStream( URI uri ) throws IOException 
    {
        PreCondition.assertArgumentNotNull(uri, "uri"); //$NON-NLS-1$
        // The order matters: a classpath URI with a fragment still goes to the classpath, and only
        // URIs with other schemes that carry a fragment go to the schema manager.
        if( uri.isAbsolute() && "classpath".equals(uri.getScheme()))
            return openClasspathStream( uri );
        if(uri.getFragment()!=null)
            return openSchemaStream(uri);
        return openStream(uri);
    }
}
