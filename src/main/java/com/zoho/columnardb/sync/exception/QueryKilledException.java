/*
 * A checked exception with no state of its own: Exception stores both strings, the detail in a
 * cause object created here.
 */
package com.zoho.columnardb.sync.exception;

/**
 * Thrown when a materialization query was killed on timeout.
 * The first argument is the message; the detail is kept as the cause, so handlers that read
 * getCause().getMessage() see it.
 */
public class QueryKilledException extends Exception {

    private static final long serialVersionUID = 1L;

    public QueryKilledException(String message, String detail) {
        super(message, new Exception(detail));
    }
}
