/*
 * Holds one XML schema's text with its id, owning module id, namespace and location, all fixed at
 * construction. It serves the text either as a string or as a UTF-8 byte stream.
 */
package com.tibco.pvm.infra.api.impl;

import com.tibco.pvm.api.util.PmxSchema;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class IpmXmlSchemaImpl implements PmxSchema {

    private final String schemaText;
    private final String namespace;
    private final String schemaLocation;
    private final Long schemaId;
    private final Long moduleId;
        
    public IpmXmlSchemaImpl(Long id, Long moduleId, String namespace, String schema, String schemaLocation) {
        this.schemaId = id;
        this.moduleId = moduleId;
        this.namespace = namespace;
        this.schemaText = schema;
        this.schemaLocation = schemaLocation;
    }

    @Override
    public Long getId() {
        return this.schemaId;
    }

    @Override
    public Long getModuleId() {
        return this.moduleId;
    }

    @Override
    public String getNamespace() {
        return this.namespace;
    }

    @Override
    public String getSchema() {
        return this.schemaText;
    }

    public String getSchemaLocation() {
        return this.schemaLocation;
    }

    @Override
    public InputStream getSchemaAsStream() {
    	
    	// Empty schema text yields null rather than an empty stream, so callers of the stream form
    	// must check for null.
    	if (this.schemaText.length() > 0)
    	{
    		try
    		{
    			return new ByteArrayInputStream(this.schemaText.getBytes("UTF-8"));
    		}
    		catch (UnsupportedEncodingException e)
    		{
    			// Java platforms must support UTF-8, so this only moves the checked exception out
    			// of the method signature.
    			throw new RuntimeException(e);
    		}
    	}
    	
    	return null;
    }

}
