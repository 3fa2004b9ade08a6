package com.zoho.columnardb.sync.exception;

/**
 * Thrown when a query table sync is stopped because of a recorded query table error; the detail is the error type.
 * The first argument is the message; the detail is kept as the cause, so handlers that read
 * getCause().getMessage() see it.
 */
public class QTSyncInterruptedException extends Exception {

    private static final long serialVersionUID = 1L;

    public QTSyncInterruptedException(String message, String detail) {
        super(message, new Exception(detail));
    }
}
