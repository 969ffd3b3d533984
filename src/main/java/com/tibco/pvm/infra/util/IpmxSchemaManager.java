/*
 * Declares how PmxSchema entries are registered under a long id with a name, attribute and schema
 * reference, then listed, read or deleted by id, with overloads that also take a name or
 * attribute.
 */
package com.tibco.pvm.infra.util;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.PmxSchema;

import java.util.List;

public interface IpmxSchemaManager
{
	PmxSchema registerSchema(PmContext context, long id, String name, String attribute,
			String schemaRef);
	List<PmxSchema> getSchemasForModule(PmContext context, long id);
	PmxSchema getSchema(PmContext context, long schemaId);
	PmxSchema getSchema(PmContext context, long schemaId, String name, String attribute);
	void deleteSchema(PmContext context, long schemaId);
	void deleteSchema(PmContext context, long schemaId, String name);
	void deleteSchemas(PmContext context, long schemaId);
}
