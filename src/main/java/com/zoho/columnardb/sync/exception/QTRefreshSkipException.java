/*
 * A checked exception carrying two strings: the message for getMessage, and the detail inside a
 * plain Exception built here as the cause.
 */
package com.zoho.columnardb.sync.exception;

/**
 * Thrown when a query table is not refreshed because syncing one of its parent tables failed.
 * The first argument is the message; the detail is kept as the cause, so handlers that read
 * getCause().getMessage() see it.
 */
public class QTRefreshSkipException extends Exception {

    private static final long serialVersionUID = 1L;

    public QTRefreshSkipException(String message, String detail) {
        super(message, new Exception(detail));
    }
}
