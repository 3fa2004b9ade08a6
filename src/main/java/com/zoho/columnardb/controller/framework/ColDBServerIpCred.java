package com.zoho.columnardb.controller.framework;

import com.adventnet.zoho.db.sas.DBServerIpCred;

/**
 * Credential of the columnar store (ChangeDataController.colDBServerIpCred). Each engine's
 * subclass decides the JDBC URL that getConnection() and getConnection(dbName) open.
 */
public abstract class ColDBServerIpCred extends DBServerIpCred {

    protected ColDBServerIpCred(String host, String user, String password, String dbName) {
        super(host, user, password, dbName);
    }

    @Override
    protected abstract String getJdbcUrl(String dbName);
}
