/*
 * A checked exception whose detail becomes a wrapper Exception built in the constructor, so a
 * printed stack trace shows a Caused by section for it.
 */
package com.zoho.columnardb.sync.exception;

/**
 * Thrown when the conversion of a query table's SQL was killed on timeout.
 * The first argument is the message; the detail is kept as the cause, so handlers that read
 * getCause().getMessage() see it.
 */
public class QueryConversionException extends Exception {

    private static final long serialVersionUID = 1L;

    public QueryConversionException(String message, String detail) {
        super(message, new Exception(detail));
    }
}
