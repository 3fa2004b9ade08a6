/*
 * Unlike its sibling exceptions, it keeps the real failure as the cause, so that failure's stack
 * trace is preserved.
 */
package com.zoho.columnardb.sync.exception;

/**
 * Thrown when the conversion of a query table's SQL failed. The cause is the conversion's own
 * exception.
 */
public class QueryParseException extends Exception {

    private static final long serialVersionUID = 1L;

    public QueryParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
