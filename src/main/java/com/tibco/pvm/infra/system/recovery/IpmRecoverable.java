/*
 * Marker type with no members; instances are listed by IpmRecoverContext.getRecoverables.
 */
package com.tibco.pvm.infra.system.recovery;

public interface IpmRecoverable
{
}
