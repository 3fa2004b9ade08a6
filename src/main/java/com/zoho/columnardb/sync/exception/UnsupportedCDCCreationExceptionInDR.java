/*
 * A checked exception; the constructor passes the message up and stores the detail as a plain
 * Exception cause, so getMessage alone omits the detail.
 */
package com.zoho.columnardb.sync.exception;

/**
 * Thrown when CDC objects would be created on a read-only (DR) data grid.
 * The first argument is the message; the detail is kept as the cause, so handlers that read
 * getCause().getMessage() see it.
 */
public class UnsupportedCDCCreationExceptionInDR extends Exception {

    private static final long serialVersionUID = 1L;

    public UnsupportedCDCCreationExceptionInDR(String message, String detail) {
        super(message, new Exception(detail));
    }
}
