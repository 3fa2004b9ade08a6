package com.adventnet.zoho.db.sas;

import java.sql.SQLException;

/**
 * Stand-in for the reporting framework's SQL failure: what its SQL helpers throw when a statement
 * fails. Callers look for the failing SQL text in getMessage() (for example
 * "insert into SyncLock values"), read getSQLState() and getErrorCode() from it, and read the
 * driver's own exception (PSQLException on PostgreSQL) from getCause().
 */
public class ZDBSQLException extends SQLException
{
    public ZDBSQLException(String sql, SQLException cause)
    {
        super("Error while executing SQL [" + sql + "] : " + cause.getMessage(), cause.getSQLState(), cause.getErrorCode(), cause);
    }
}
