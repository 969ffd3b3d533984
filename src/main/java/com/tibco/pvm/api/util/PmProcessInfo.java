/*
 * Immutable snapshot of a process instance's URI, exec mode, definition, traits, life-cycle status
 * and inline flag. The values are either read from the instance under a context or supplied
 * directly.
 */
package com.tibco.pvm.api.util;

import com.tibco.pvm.api.PmExecMode;
import com.tibco.pvm.api.PmProcessDefinition;
import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.session.PmContext;

public class PmProcessInfo
{
	private final String uri;
	private final PmExecMode execMode;
	private final PmProcessDefinition definition;
	/**
	 * Boxed Integer, so traits may be null, in particular when null is passed to the second
	 * constructor.
	 */
	private final Integer traits;
	/**
	 * Holds the short that getLifeCycleStatus returned when the snapshot was taken.
	 */
	private final short status;
	private final boolean inline;

	/**
	 * Reads every value once here; later changes to pi do not show up, and the getters need no
	 * context.
	 */
	public PmProcessInfo(PmContext context, PmProcessInstance pi) {
		uri = pi.getId().getURI();
		execMode = pi.getId().getExecMode();
		definition = pi.getDefinition(context);
		traits = pi.getTraits(context);
		status = pi.getLifeCycleStatus(context);
		inline = pi.isInline(context);
	}

	public PmProcessInfo(
			String uri,
			PmExecMode execMode,
			PmProcessDefinition definition,
			Integer traits,
			short status,
			boolean isInline)
	{
		this.uri = uri;
		this.execMode = execMode;
		this.definition = definition;
		this.traits = traits;
		this.status = status;
		inline = isInline;
	}

	public String getURI()
	{
		return uri;
	}

	public PmExecMode getExecMode()
	{
		return execMode;
	}

	public PmProcessDefinition getDefinition()
	{
		return definition;
	}

	public Integer getTraits()
	{
		return traits;
	}

	public boolean isInline()
	{
		return inline;
	}

	public short getLifeCycleStatus()
	{
		return status;
	}
}
