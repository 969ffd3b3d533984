package com.tibco.pvm.im.db.tools.util;

/**
 * The different possible modes used when persisting engine data in the db store.
 */
public enum DbPersistMode {
    /**
     * getPersistType returns the explicit value, so reordering the constants leaves the persist
     * types unchanged. DbConfig defaults to GROUP.
     */
    DATASTORE(0),
    GROUP(1);

    private final int m_persistType;

    /**
     * Private constructor for the {@link DbPersistMode} enum
     *
     * @param persistType  an int representing the PersistType
     */
    private DbPersistMode(int persistType){
        this.m_persistType = persistType;
    }

    /**
     * Returns the persist type associated with this mode.
     *
     * @return the persist type (int) associated with this mode.
     */
    public int getPersistType(){
        return m_persistType;
    }
}
