package com.zoho.columnardb.controller.framework;

import com.zoho.columnardb.controller.vw.ChangeDataController;

/**
 * PostgreSQL server on ChangeDataController.pGPort: the CStore columnar store, and on a Postgres
 * build the admin DB and the row stores as well.
 */
public class CStoreServerIpCred extends ColDBServerIpCred {

    public CStoreServerIpCred(String host, String user, String password, String dbName) {
        super(host, user, password, dbName);
    }

    @Override
    protected String getJdbcUrl(String dbName) {
        return "jdbc:postgresql://" + ipAddr + ":" + ChangeDataController.pGPort + "/" + dbName;
    }
}
