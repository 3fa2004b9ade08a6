package com.adventnet.zoho.db.sas;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.logging.Logger;

/**
 * Stand-in for the reporting framework's database credential: host, user, password and database
 * of one database server, and the JDBC connection the code asks it for.
 *
 * Callers read the public fields (ipAddr, userName, passWd, dbName) and ask for a connection with
 * getConnection() or getConnection(String dbName). A plain credential is the admin DB or a
 * customer row store: MySQL-family (MariaDB here) through the MySQL driver, at
 * jdbc:mysql://ipAddr:port/dbName with the port from the setting zdb.rowstore.port (default 3306).
 * Subclasses for other engines (the columnar store credentials) override getJdbcUrl(String).
 */
public class DBServerIpCred
{
    private static final Logger LOGGER = Logger.getLogger(DBServerIpCred.class.getName());

    public String ipAddr;
    public String userName;
    public String passWd;
    public String dbName;

    public DBServerIpCred(String ipAddr, String userName, String passWd, String dbName)
    {
        this.ipAddr = ipAddr;
        this.userName = userName;
        this.passWd = passWd;
        this.dbName = dbName;
    }

    /** A new connection to this credential's own database; the caller closes it. */
    public Connection getConnection() throws SQLException
    {
        return getConnection(dbName);
    }

    /** A new connection to the given database on this credential's server; the caller closes it. */
    public Connection getConnection(String dbName) throws SQLException
    {
        String url = getJdbcUrl(dbName);
        LOGGER.fine("Connecting to " + url + " as " + userName);
        return DriverManager.getConnection(url, userName, passWd);
    }

    /**
     * The JDBC URL of the given database on this server. This one is the MySQL-family row store;
     * a credential for another engine overrides it.
     */
    protected String getJdbcUrl(String dbName)
    {
        String port = System.getProperty("zdb.rowstore.port", "3306");
        return "jdbc:mysql://" + ipAddr + ":" + port + "/" + (dbName == null ? "" : dbName);
    }
}
