/*
 * Lets callers subscribe to group lock changes, apart from the lock calls themselves.
 */
package com.tibco.pvm.infra.system.group;

public interface IpmGroupLocker {
	void addGroupLockListener(IpmGroupLockListener l);
	void removeGroupLockListener(IpmGroupLockListener l);
}
