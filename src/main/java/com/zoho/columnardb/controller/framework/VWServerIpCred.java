package com.zoho.columnardb.controller.framework;

/**
 * Vectorwise columnar store, reached with the Ingres JDBC driver on the installation's port V97
 * (the port SessionProcessListFetcher uses as well).
 */
public class VWServerIpCred extends ColDBServerIpCred {

    public VWServerIpCred(String host, String user, String password, String dbName) {
        super(host, user, password, dbName);
    }

    @Override
    protected String getJdbcUrl(String dbName) {
        return "jdbc:ingres://" + ipAddr + ":V97/" + dbName;
    }
}
