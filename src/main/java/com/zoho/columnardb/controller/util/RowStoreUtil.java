/*
 * Builds each credential through one factory that picks the credential class for the build. Admin
 * and system-user values come from System properties with defaults. A customer's row store is
 * resolved by querying an admin DB. Lookups for the two grids share one method and differ only in
 * the admin credential and the cache map they use.
 */
package com.zoho.columnardb.controller.util;

import com.adventnet.zoho.db.sas.DBServerIpCred;
import com.zoho.columnardb.controller.framework.CStoreServerIpCred;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSlaveAdapter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Credentials of the MySQL-family databases (PostgreSQL on a Postgres build): the admin DB of this
 * grid and of the other grid from the settings, and a customer's row store, which the grid's admin
 * DB names per ZSOID and which is reached with the row-store system user.
 * ChangeDataController's class initializer calls the admin and system-user getters, so they read
 * the System properties alone.
 */
public class RowStoreUtil {

    /**
     * Separate maps for the two grids, so the same ZSOID can name a different row store on each
     * without one cached entry hiding the other.
     */
    private static final Map<Long, DBServerIpCred> USER_CREDENTIALS = new ConcurrentHashMap<Long, DBServerIpCred>();
    private static final Map<Long, DBServerIpCred> OTHER_GRID_USER_CREDENTIALS = new ConcurrentHashMap<Long, DBServerIpCred>();

    public static DBServerIpCred getAdminUserCredentials() {
        return getCredentials(System.getProperty("zdb.rowstore.jbossDBIpAddr", "127.0.0.1"),
                System.getProperty("zdb.rowstore.jbossDBUserName", "root"),
                System.getProperty("zdb.rowstore.jbossDBPassword", ""),
                System.getProperty("zdb.rowstore.jbossDBName", "coldbadmin"));
    }

    /**
     * The admin DB of the other grid (zdb.rowstore.othergrid.jbossDBIpAddr), whose user, password
     * and database default to this grid's.
     */
    public static DBServerIpCred getOtherGridAdminUserCredentials() {
        // Read anew on each call, so the other grid's defaults follow this grid's current
        // settings.
        DBServerIpCred adminCred = getAdminUserCredentials();
        // The IP has no default, so it is null when the setting is absent.
        return getCredentials(System.getProperty("zdb.rowstore.othergrid.jbossDBIpAddr"),
                System.getProperty("zdb.rowstore.othergrid.jbossDBUserName", adminCred.userName),
                System.getProperty("zdb.rowstore.othergrid.jbossDBPassword", adminCred.passWd),
                System.getProperty("zdb.rowstore.othergrid.jbossDBName", adminCred.dbName));
    }

    public static String getRowStoreSystemUserName() {
        return System.getProperty("zdb.rowstore.system.username", "root");
    }

    public static String getRowStoreSystemPassword() {
        return System.getProperty("zdb.rowstore.system.password", "");
    }

    public static DBServerIpCred getUserCredentials(long zsoId) throws Exception {
        // Uses the admin credential that ChangeDataController holds rather than reading the
        // settings again.
        return getUserCredentials(zsoId, ChangeDataController.adminCredential, USER_CREDENTIALS);
    }

    /**
     * The customer's row store on the other grid, as that grid's admin DB names it.
     */
    public static DBServerIpCred getOtherGridUserCredentials(long zsoId) throws Exception {
        return getUserCredentials(zsoId, getOtherGridAdminUserCredentials(), OTHER_GRID_USER_CREDENTIALS);
    }

    /**
     * Kept per ZSOID while coldb.use.app.cache.for.usercredentials is on.
     */
    private static DBServerIpCred getUserCredentials(long zsoId, DBServerIpCred adminCred, Map<Long, DBServerIpCred> cache) throws Exception {
        // The flag is read on each call. While it is off, the map is neither read nor written, and
        // entries stored earlier are used again once it is back on.
        boolean isCacheEnabled = ChangeDataController.isAppServerCacheEnabledForUserCredentials;
        DBServerIpCred userCred = isCacheEnabled ? cache.get(zsoId) : null;
        if (userCred == null) {
            String query = QueryUtil.getSQLString("GetUserRowStoreDetails", new Object[][]{{"ZSOID", zsoId}});
            Object[] rowStore = SQLQueryAPI.getFirstResultAsArray(query, new RptSlaveAdapter(adminCred));
            // The first column is the row-store host and the second is its database name. A
            // missing row or host stops the lookup with an exception, while a null name is passed
            // on as null.
            if (rowStore == null || rowStore[0] == null) {
                throw new Exception("No row store is configured for ZSOID " + zsoId + " in the admin DB " + adminCred.ipAddr);
            }
            // Only host and database come from the admin DB; user and password are always taken
            // from the row-store system user's settings.
            userCred = getCredentials(rowStore[0].toString(), getRowStoreSystemUserName(), getRowStoreSystemPassword(), rowStore[1] == null ? null : rowStore[1].toString());
            // Two threads that miss the same ZSOID both run the query, and the later put stays;
            // both entries are built from the same row.
            if (isCacheEnabled) {
                cache.put(zsoId, userCred);
            }
        }
        return userCred;
    }

    private static DBServerIpCred getCredentials(String ipAddr, String userName, String password, String dbName) {
        if (ChangeDataController.isPostgresBuild) {
            return new CStoreServerIpCred(ipAddr, userName, password, dbName);
        }
        return new DBServerIpCred(ipAddr, userName, password, dbName);
    }
}
