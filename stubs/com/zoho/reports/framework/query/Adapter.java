package com.zoho.reports.framework.query;

import java.sql.Connection;

/**
 * Stand-in for the reporting framework's database adapter: where the SQL helpers of SQLQueryAPI
 * get the connection a statement runs on. An adapter decides the database (through its
 * credential) and the connection's life: a fresh one per call, one kept for reuse, or the
 * current transaction's.
 */
public interface Adapter
{
    Connection getConnection() throws Exception;

    /**
     * Called by SQLQueryAPI when it is done with a connection it got from getConnection(): an
     * adapter that hands out a connection per call closes it here, a reused or transactional
     * connection stays open.
     */
    void releaseConnection(Connection con);
}
