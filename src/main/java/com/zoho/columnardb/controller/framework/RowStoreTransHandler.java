package com.zoho.columnardb.controller.framework;

/**
 * Transactions on the row stores and the admin DB; statements join them through
 * RowStoreTransAdapter.
 */
public class RowStoreTransHandler extends StoreTransHandler {

    public static final RowStoreTransHandler INST = new RowStoreTransHandler();

    private RowStoreTransHandler() {
    }

    /**
     * Sets this thread's row-store transaction state; null clears whatever a previous transaction
     * left, so the next invokeInTransaction opens a fresh one.
     */
    public void setRowStoreTransState(Object transState) {
        setTransState(transState);
    }
}
