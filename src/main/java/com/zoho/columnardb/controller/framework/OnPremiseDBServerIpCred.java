package com.zoho.columnardb.controller.framework;

/**
 * On-premise CStore: the columnar tables live in the admin PostgreSQL server (its host, user,
 * password and database, on ChangeDataController.pGPort), in the schema colDBDatabase.
 */
public class OnPremiseDBServerIpCred extends CStoreServerIpCred {

    private final String colDBSchema;

    public OnPremiseDBServerIpCred(String ip, String user, String password, String adminDbName, String colDBDatabase) {
        super(ip, user, password, adminDbName);
        this.colDBSchema = colDBDatabase;
    }

    @Override
    protected String getJdbcUrl(String dbName) {
        return super.getJdbcUrl(dbName) + "?currentSchema=" + colDBSchema;
    }
}
