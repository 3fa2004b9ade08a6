package com.zoho.columnardb.controller.framework;

import com.zoho.reports.framework.common.Task;

/**
 * Transactions on the columnar store; statements join them through ColStoreTransAdapter.
 */
public class ColStoreTransHandler extends StoreTransHandler {

    public static final ColStoreTransHandler INST = new ColStoreTransHandler();

    private ColStoreTransHandler() {
    }

    public Object invokeInNewTransaction(Task task, Object callBackData) throws Exception {
        return invokeInOwnTransaction(task, callBackData);
    }
}
