/*
 * A checked exception holding message and detail in Exception itself: the message as its own, and
 * the detail as the message of a cause object made in the constructor.
 */
package com.zoho.columnardb.sync.exception;

/**
 * Thrown for query tables that cannot be synced, e.g. those selecting plain text columns alone.
 * The first argument is the message; the detail is kept as the cause, so handlers that read
 * getCause().getMessage() see it.
 */
public class UnsupportedQueryTableException extends Exception {

    private static final long serialVersionUID = 1L;

    public UnsupportedQueryTableException(String message, String detail) {
        super(message, new Exception(detail));
    }
}
