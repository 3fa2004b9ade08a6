/*
 * Two constructors: a string detail is wrapped in a new Exception, while a Throwable is kept as
 * the cause itself. A literal null second argument is ambiguous and needs a cast to compile.
 */
package com.zoho.columnardb.sync.exception;

/**
 * Thrown when no sync flag bit position could be assigned.
 * The first argument is the message; the detail is kept as the cause, so handlers that read
 * getCause().getMessage() see it.
 */
public class SyncFlagBitUnAssignedException extends Exception {

    private static final long serialVersionUID = 1L;

    public SyncFlagBitUnAssignedException(String message, String detail) {
        super(message, new Exception(detail));
    }

    public SyncFlagBitUnAssignedException(String message, Throwable cause) {
        super(message, cause);
    }
}
