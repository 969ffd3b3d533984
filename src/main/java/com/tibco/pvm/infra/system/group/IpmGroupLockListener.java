/*
 * Callback for group lock changes, run after acquisition and before release.
 */
package com.tibco.pvm.infra.system.group;

public interface IpmGroupLockListener {
    void groupLocked();
    void groupUnLocked();
}
