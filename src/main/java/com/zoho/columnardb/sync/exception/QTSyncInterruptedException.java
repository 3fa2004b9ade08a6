/*
 * Joins message and detail with " : ", so message QT sync stopped and detail E give QT sync
 * stopped : E; the bare detail stays readable through getCause.
 */
package com.zoho.columnardb.sync.exception;

/**
 * Thrown when a query table sync is stopped because of a recorded query table error; the detail is the error type.
 * The message ends with the detail, so that the request thread, which answers from
 * getMessage(), finds the configured error type in it (16); the detail is also kept as the cause.
 */
public class QTSyncInterruptedException extends Exception {

    private static final long serialVersionUID = 1L;

    public QTSyncInterruptedException(String message, String detail) {
        super(message + " : " + detail, new Exception(detail));
    }
}
