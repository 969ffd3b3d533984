/*
 * Work joined to a thread's database transaction; commit or rollback runs when that transaction
 * ends.
 */
package com.tibco.pvm.infra.util.db.tx;

public interface IpmDbTxObject {
    public void commit();

    public void rollback();
}
