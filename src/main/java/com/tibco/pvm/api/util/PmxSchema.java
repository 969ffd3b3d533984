package com.tibco.pvm.api.util;

import java.io.InputStream;

/**
 * Interface representing XML schema files
 */
public interface PmxSchema {
	
	/**
	 * Interface fields are implicitly static final, so this charset name is a fixed constant.
	 */
	public static final String defaultEncoding = "UTF-8"; //$NON-NLS-1$

	/**
	 * Id of this schema object
	 */
	Long getId();
	
	/**
	 * Id of the module holding this schema
	 */
	Long getModuleId();

	/**
	 * The namespace for this schema object
	 */
	String getNamespace();
	
	/**
	 * The schema in String format.
	 */
	String getSchema();
	
	/**
	 * The location of this schema.
	 */
	String getSchemaLocation();

	/**
	 * The schema as an InputStream.
	 */
	InputStream getSchemaAsStream();

}
