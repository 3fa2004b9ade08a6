package com.zoho.reports.framework.query;

/**
 * Stand-in for the reporting framework's transaction option, given to a transactional adapter
 * when it is built: EXISTING_OR_CREATE_TXN joins the thread's current transaction, or opens one.
 */
public enum TransactionOption
{
    EXISTING_OR_CREATE_TXN
}
