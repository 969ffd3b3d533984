/*
 * Gives other components one shared atomic runner, its database type, and access to
 * PE_TABLE_VERSION. That access goes through an ImDbTableVersionUtil built for the runner's
 * database type at construction. The stored context stays null until initialize sets it.
 */
package com.tibco.pvm.im.db.util;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.infra.system.settings.IpmSettingsManager;
import com.tibco.pvm.infra.system.util.IpmInitializeAware;
import com.tibco.pvm.infra.util.block.IpmDbBlockRunnerManager;
import com.tibco.pvm.infra.util.db.block.IpmDbBlockRunner;
import com.tibco.pvm.util.PmDbType;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * ImDbManager provides access to the atomic block runner, the database type and table versions
 */
public class ImDbManager implements IpmInitializeAware {

    private final IpmDbBlockRunner blockRunner;
    private final ImDbTableVersionUtil tableVersionUtil;
    private final PmDbType dbType;
    private PmContext context;

    public ImDbManager(IpmDbBlockRunnerManager runnerManager) {
        this.blockRunner = runnerManager.getAtomicRunner();
        this.dbType = this.blockRunner.getDbType();
        this.tableVersionUtil = new ImDbTableVersionUtil(dbType);
    }

    public PmDbType getDbType() {
        return dbType;
    }

    public IpmDbBlockRunner getBlockRunner() {
        return blockRunner;
    }

    @Override
    public IpmInitializeAware.Priority getInitializationPriority() {
        return IpmInitializeAware.Priority.NORMAL;
    }

    public PmContext getContext() {
        return context;
    }

    @Override
    public void initialize(PmContext context, IpmSettingsManager settingsManager) {
        this.context = context;
    }

    /**
     * With withLock, the version row stays locked until the transaction on con ends. A caller can
     * therefore read the version, change its table and call updateTableVersion on the same
     * connection while other locking readers wait. A missing row throws RuntimeException in both
     * branches.
     */
    public long getTableVersion(Connection con, String tableName, boolean withLock) throws SQLException {
        if (withLock) {
            return tableVersionUtil.lockAndGetVersion(con, tableName);
        } else {
            return tableVersionUtil.getVersion(con, tableName);
        }
    }

    public void updateTableVersion(Connection con, String tableName, long newVersion) throws SQLException {
        tableVersionUtil.updateVersion(con, tableName, newVersion);
    }
}
