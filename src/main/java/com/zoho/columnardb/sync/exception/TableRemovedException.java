/*
 * A checked exception; the detail lives only in a cause built here, so log the exception with its
 * cause to see it.
 */
package com.zoho.columnardb.sync.exception;

/**
 * Thrown when a table to be synced no longer exists in the row store.
 * The first argument is the message; the detail is kept as the cause, so handlers that read
 * getCause().getMessage() see it.
 */
public class TableRemovedException extends Exception {

    private static final long serialVersionUID = 1L;

    public TableRemovedException(String message, String detail) {
        super(message, new Exception(detail));
    }
}
