package com.tibco.pvm.im.db.tools.exceptions;

import java.util.ResourceBundle;

/**
 * Runtime exception of the database module whose message is looked up in the module's resource bundle.
 */
public class DbSystemException extends DbRuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Prefix of every message key for this class, e.g. "BW_DB-100100" for
     * DB_RESOURCE_UNACCESSIBLE.
     */
    private static final String componentId = "BW_DB";

    /**
     * Defines values for exception errors.
     */
    public static interface ErrorCode {

        /**
         * Checkpoint for the given engine cannot be manually recovered.
         */
        int CHECKPOINT_CANNOT_BE_MANUALLY_RECOVERED = 100001;

        /**
         * Cannot start an engine from an active checkpoint.
         */
        int CANNOT_RESTART_ACTIVE_CHECKPOINT = 100002;

        /**
         * Checkpoint no longer exists.
         */
        int CHECKPOINT_NO_LONGER_EXISTS = 100003;

        /**
         * Checkpoint already bound to engine.
         */
        int CHECKPOINT_ALREADY_BOUND_TO_ENGINE = 100004;

        /**
         * DB resource is not accessible.
         */
        int DB_RESOURCE_UNACCESSIBLE = 100100;
    }

    /**
     * Creates new runtime exception.
     *
     * @param errCode one of the values defined in {@link ErrorCode}
     */
    public DbSystemException(final int errCode) {
        // Only code-based constructors exist, so the message is always looked up in MsgBundle and
        // never passed in directly.
        super(errCode);
    }

    /**
     * Creates a new runtime exception
     *
     * @param errCode one of the values defined in {@link ErrorCode}
     * @param args message args used to populate the message
     * @param t exception thrown by dependent component
     */
    public DbSystemException(final int errCode, final Object[] args, final Throwable t) {
        super(errCode, args, t);
    }

    @Override
    protected String getComponentID() {
        return componentId;
    }

    @Override
    protected ResourceBundle getResourceBundle() {
        return MsgBundle.getResourceBundle();
    }

}
