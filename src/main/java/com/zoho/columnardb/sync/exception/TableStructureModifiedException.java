/*
 * Offers a string detail, wrapped in a new Exception, or an existing Throwable kept as the cause.
 * A literal null second argument fits both overloads and needs a cast to compile.
 */
package com.zoho.columnardb.sync.exception;

/**
 * Thrown when loaded data does not match the table, i.e. the structure changed without a DDL meta update.
 * The first argument is the message; the detail is kept as the cause, so handlers that read
 * getCause().getMessage() see it.
 */
public class TableStructureModifiedException extends Exception {

    private static final long serialVersionUID = 1L;

    public TableStructureModifiedException(String message, String detail) {
        super(message, new Exception(detail));
    }

    public TableStructureModifiedException(String message, Throwable cause) {
        super(message, cause);
    }
}
