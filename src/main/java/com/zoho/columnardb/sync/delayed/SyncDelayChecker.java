/*
 * Decides whether a request may be answered from data synced a short while ago instead of waiting
 * for a fresh sync. loadDelayedDataUserConfigMap fills the per-id delays and the excluded ids from
 * system properties, and putintoSyncedMap records each table's last sync time. The
 * isLastSyncedDataInAcceptableDelay and isSyncInDelay checks compare those times against the delay
 * from getConfiguredUserDelayTime. isSyncedDataInAcceptableDelayIfConfigured joins the enablement
 * test with the time test. All callers share the static maps, and only the loader replaces the id
 * maps.
 */
package com.zoho.columnardb.sync.delayed;

import com.zoho.columnardb.sync.SyncConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SyncDelayChecker {

    /**
     * Delay in seconds used when neither id has its own entry; it stays 0 until
     * loadDelayedDataUserConfigMap runs.
     */
    public static int commonUserDelayInSec;
    /**
     * Keys may be user ids or database ids, since every lookup tries both zuId and dbId; values
     * are delays in seconds.
     */
    public static HashMap<Long, Integer> delayedDataEnabledUsersMap = new HashMap<>();
    public static Set<Long> delayedDataDisabledUsersList = new HashSet<>();

    /**
     * Table id to last sync time in milliseconds; a missing or 0 value is treated as out of delay.
     */
    public static ConcurrentHashMap<Long, Long> tableSyncedTimeMap = new ConcurrentHashMap<>();
    public static ConcurrentHashMap<Long, Long> dmlSyncForcedTablesMap = new ConcurrentHashMap<>();

    public static boolean isSyncDelayCheckerNeeded = Boolean.parseBoolean(System.getProperty("sync.delay.checker.needed", "true"));
    public static boolean isSyncDelayEnabled = Boolean.parseBoolean(System.getProperty("sync.delay.enabled", "false"));

    public static void loadDelayedDataUserConfigMap() {
        commonUserDelayInSec = Integer.parseInt(System.getProperty("common.sync.delay.time", "300"));
        delayedDataEnabledUsersMap.clear();

        String usersConfig = System.getProperty("sync.delay.enabled.users", "#1@1#");
        // Entries are separated by '#' and each is id@seconds, so "#5@120#7@60#" gives {5=120,
        // 7=60}. Empty pieces from a leading or trailing '#' are skipped, and an entry without '@'
        // throws when index 1 is read.
        String[] entries = usersConfig.split("#");
        if (entries != null) {
            for (int i = 0; i < entries.length; i++) {
                if (!entries[i].isEmpty()) {
                    String[] idAndDelay = entries[i].split("@");
                    delayedDataEnabledUsersMap.put(Long.parseLong(idAndDelay[0]), Integer.parseInt(idAndDelay[1]));
                }
            }
        }

        delayedDataDisabledUsersList.clear();
        usersConfig = System.getProperty("sync.delay.disabled.users", "");
        // Each non-empty piece is one id, so "#11#12" excludes 11 and 12.
        entries = usersConfig.split("#");
        if (entries != null) {
            for (String user : entries) {
                if (!user.isEmpty()) {
                    delayedDataDisabledUsersList.add(Long.parseLong(user));
                }
            }
        }
    }

    /**
     * With the checker on, a global enable lets every id through unless either id is in the
     * disabled set; otherwise only ids in the enabled map qualify. With the checker off the answer
     * is always false.
     */
    public static boolean isDelayedDataEnabled(long zuId, long dbId) {
        if (isSyncDelayCheckerNeeded) {
            if (isSyncDelayEnabled) {
                return !delayedDataDisabledUsersList.contains(zuId) && !delayedDataDisabledUsersList.contains(dbId);
            } else {
                return delayedDataEnabledUsersMap.containsKey(zuId) || delayedDataEnabledUsersMap.containsKey(dbId);
            }
        }
        return false;
    }

    public static boolean isUserConfiguredForDelayedData(long zuId, long dbId) {
        return delayedDataEnabledUsersMap.containsKey(zuId) || delayedDataEnabledUsersMap.containsKey(dbId);
    }

    /**
     * Both maps are keyed by table id alone, so a newer call for the same table overwrites the
     * earlier time.
     */
    public static void putintoSyncedMap(long zuId,long dbId, Long tableId, Long syncedTime, boolean isDMLForcedSync) {
        tableSyncedTimeMap.put(tableId, syncedTime);

        if (isDMLForcedSync) {
            dmlSyncForcedTablesMap.put(tableId, syncedTime);
        }
    }

    /**
     * A dbId entry overrides a zuId entry: with common 300, zuId mapped to 120 and dbId to 60, the
     * result is 60.
     */
    public static int getConfiguredUserDelayTime(long zuId, long dbId) {
        int allowedDelayInSec = commonUserDelayInSec;
        if (delayedDataEnabledUsersMap.containsKey(zuId)) {
            allowedDelayInSec = delayedDataEnabledUsersMap.get(zuId);
        }
        if (delayedDataEnabledUsersMap.containsKey(dbId)) {
            allowedDelayInSec = delayedDataEnabledUsersMap.get(dbId);
        }
        return allowedDelayInSec;
    }

    public static boolean isLastSyncedDataInAcceptableDelay(long tableId, long zuId, long dbId, int type) {
        List<Long> tableList = new ArrayList<>();
        tableList.add(tableId);
        return isLastSyncedDataInAcceptableDelay(tableList, zuId, dbId, type);
    }

    /**
     * An empty list gives false on both paths. Relational types pass if the newest sync among the
     * tables is recent enough; other types need every table to be recent and return false at the
     * first one that is not.
     */
    public static boolean isLastSyncedDataInAcceptableDelay(List<Long> tableIds, long zuId, long dbId, int type) {
        boolean isSyncInDelay = false;
        if (type == SyncConstants.RELATIONAL_TABLE || type == SyncConstants.RELATIONAL_QUERY_TABLE) {
            // Only the most recent sync among the tables counts
            long lastSyncTime = 0;
            for (Long tableId : tableIds) {
                Long lastSyncedTimeInMilli = tableSyncedTimeMap.get(tableId);
                if (lastSyncedTimeInMilli != null) {
                    if (lastSyncedTimeInMilli > lastSyncTime) {
                        lastSyncTime = lastSyncedTimeInMilli;
                    }
                }
            }
            isSyncInDelay = isSyncInDelay(lastSyncTime, zuId, dbId);
        } else {
            // Every table has to be within the allowed delay
            for (Long tableId : tableIds) {
                Long lastSyncedTimeInMilli = tableSyncedTimeMap.get(tableId);
                isSyncInDelay = isSyncInDelay(lastSyncedTimeInMilli, zuId, dbId);
                if (!isSyncInDelay) {
                    return isSyncInDelay;
                }
            }
        }
        return isSyncInDelay;
    }

    /**
     * True only when a nonzero time is recorded and is no older than the allowed delay: with 300
     * seconds and the clock at 1,000,000 ms the limit is 700,000, so 800,000 passes and 650,000
     * fails.
     */
    public static boolean isSyncInDelay(Long lastSyncedTimeInMilli, long zuId, long dbId) {
        boolean isSyncDelay = true;
        int allowedDelayInSec = getConfiguredUserDelayTime(zuId, dbId);

        if (lastSyncedTimeInMilli == null || lastSyncedTimeInMilli == 0L || System.currentTimeMillis() - (allowedDelayInSec * 1000) > lastSyncedTimeInMilli) {
            isSyncDelay = false;
        }

        return isSyncDelay;
    }

    public static boolean isSyncedDataInAcceptableDelayIfConfigured(List<Long> tableIdList, long zuId, long dbId, int tableType) {
        boolean isDataInAcceptableDelay = false;
        if (isDelayedDataEnabled(zuId, dbId) && isLastSyncedDataInAcceptableDelay(tableIdList, zuId, dbId, tableType)) {
            isDataInAcceptableDelay = true;
        }
        return isDataInAcceptableDelay;
    }
}
