/*
 * Reads four system properties into static fields and answers per-user checks from them. Until
 * loadOldDataConfiguredDetails runs, old data is off and every set is empty, so every check
 * returns false.
 */
package com.zoho.columnardb.sync.old;

import java.util.HashSet;
import java.util.Set;

/**
 * Decides whether a table sync may answer with the old, already-synced data (response 17) while
 * the sync goes on. Every per-user setting is looked up under both the zuId and the dbId.
 */
public class OldDataChecker {

    private static boolean isOldDataEnabled;
    private static Set<Long> oldDataEnabledUsersList = new HashSet<>();
    private static Set<Long> oldDataDisabledUsersList = new HashSet<>();
    private static Set<Long> dmlForceSyncDisabledUsersList = new HashSet<>();

    /**
     * Every list has the format "#id#id#"; the empty default adds nothing.
     */
    public static void loadOldDataConfiguredDetails() {
        // parseBoolean gives true only for "true" in any case; any other value turns old data off.
        isOldDataEnabled = Boolean.parseBoolean(System.getProperty("olddata.enabled", "false"));
        oldDataEnabledUsersList = getIdSet(System.getProperty("olddata.enabled.users", ""));
        oldDataDisabledUsersList = getIdSet(System.getProperty("olddata.disabled.users", ""));
        dmlForceSyncDisabledUsersList = getIdSet(System.getProperty("olddata.dmlforcesync.disabled.users", ""));
    }

    private static Set<Long> getIdSet(String val) {
        Set<Long> idSet = new HashSet<>();
        // Example: "#12#34#" splits into "", "12" and "34"; the empty piece is skipped, giving
        // {12, 34}. A non-numeric piece throws NumberFormatException.
        for (String id : val.split("#")) {
            if (!id.isEmpty()) {
                idSet.add(Long.parseLong(id));
            }
        }
        return idSet;
    }

    /**
     * With old data on for everyone, everyone not disabled qualifies; otherwise only configured ids
     * do.
     */
    public static boolean isOldDataEnabled(long zuId, long dbId) {
        if (isOldDataEnabled) {
            // Both ids are looked up in one set, so a zuId and a dbId with the same value can't be
            // told apart.
            return !oldDataDisabledUsersList.contains(zuId) && !oldDataDisabledUsersList.contains(dbId);
        }
        return oldDataEnabledUsersList.contains(zuId) || oldDataEnabledUsersList.contains(dbId);
    }

    /**
     * For these users a query-table request is never turned into a forced DML sync because its
     * tables were force-synced before.
     */
    public static boolean isDMForceSyncDisabledUser(long zuId) {
        return dmlForceSyncDisabledUsersList.contains(zuId);
    }
}
