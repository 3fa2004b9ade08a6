/*
 * A checked exception, so every method between the sync and its handler must declare or catch it.
 * The cause is a fresh Exception whose stack trace starts in this constructor.
 */
package com.zoho.columnardb.sync.exception;

/**
 * Thrown when a DB sync is stopped before it completes, e.g. by the scheduler flag or a sync queue cleanup.
 * The first argument is the message; the detail is kept as the cause, so handlers that read
 * getCause().getMessage() see it.
 */
public class DBSyncInterruptedException extends Exception {

    private static final long serialVersionUID = 1L;

    public DBSyncInterruptedException(String message, String detail) {
        super(message, new Exception(detail));
    }
}
