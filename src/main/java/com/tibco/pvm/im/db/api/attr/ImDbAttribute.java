/*
 * Extends the shared ImAttribute with a database id that is stored once in the constructor and
 * read back through getId; every other piece of attribute state is passed to the superclass.
 */
package com.tibco.pvm.im.db.api.attr;

import com.tibco.expr.core.datatype.DataType;
import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.im.shared.attr.ImAttribute;

public class ImDbAttribute extends ImAttribute
{
	
	private static final long serialVersionUID = 1L;
	
	private long m_id;

	public ImDbAttribute(PmContext context, PmObject owner, long id,
			String name, DataType type, Object value, short control, Short traits)
	{
		super(context, owner, name, type, value, control, traits);
		m_id = id;
	}
	
	public long getId()
	{
		return m_id;
	}	
	
}
