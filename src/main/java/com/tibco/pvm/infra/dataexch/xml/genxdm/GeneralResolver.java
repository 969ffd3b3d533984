package com.tibco.pvm.infra.dataexch.xml.genxdm;

import com.tibco.pvm.infra.util.spring.IpmResourceFinder;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.genxdm.exceptions.PreCondition;
import org.genxdm.io.Resolver;

/**
 * Default document resolver of a process data environment: "classpath:" URIs and relative URIs
 * are looked up on the class path, any other absolute URI (file:, jar:, http: ...) is opened as
 * a URL.
 */
public class GeneralResolver implements Resolver
{
    public InputStream resolveInputStream( URI uri ) throws IOException
    {
        PreCondition.assertArgumentNotNull(uri, "uri"); //$NON-NLS-1$
        if( uri.isAbsolute() && !"classpath".equals(uri.getScheme()) )
            return uri.toURL().openStream();

        String path = uri.isAbsolute() ? uri.getSchemeSpecificPart() : uri.getPath();
        InputStream stream = (path != null) ? IpmResourceFinder.getResourceAsStream( path ) : null;
        if( stream == null )
            throw new FileNotFoundException( uri.toString() );
        return stream;
    }
}
