/*
 * Parses each list-shaped setting into a fresh map or set and publishes it by assigning a volatile
 * field, so sync threads see either the old map or the new one whole. The getters answer from
 * those maps and fall back to ChangeDataController's settings. Id lists are matched by substring
 * search on the #-delimited text. Until loadSyncConfigurationUtil runs, every map is empty and the
 * getters return only the defaults.
 */
package com.zoho.columnardb.controller.util;

import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.sync.SyncConstants;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSlaveAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Sync and materialization configuration, read by loadSyncConfigurationUtil() at controller start
 * from the System properties (conf/coldb.properties and this node's ColDBProperty rows) and from
 * the admin DB. The defaults are ChangeDataController's settings.
 *
 * Id lists are "#id#" strings as elsewhere in the controller (e.g. "#12#34#"), and an id in them is
 * a user (ZUID), DB or query table id.
 */
public class SyncConfigurationUtil {

    private static final Logger LOGGER = Logger.getLogger(SyncConfigurationUtil.class.getName());

    /**
     * Keys of each included/excluded map; getIncludedExcludedMap always stores both.
     */
    private static final String INCLUDED = "INCLUDED";
    private static final String EXCLUDED = "EXCLUDED";

    /**
     * Core and maximum size of the sync executor (ChangeDataController.defaultSyncWorkerThreadCount).
     * SyncQueue builds the executor with it while ChangeDataController's class initializer runs,
     * so it is read from the setting itself rather than from ChangeDataController.
     */
    public static int maximumCoreThreadsAllowed = Integer.parseInt(System.getProperty("coldb.default.worker.thread.count", "25"));

    /** Query tables kept out of each kind of auto materialization (e.g. after a timed-out one). */
    public static final Set<Long> firstLevelQTMaterializationExcludedSet = ConcurrentHashMap.newKeySet();
    /**
     * These sets, like the first-level one, are concurrent so that sync threads can add to them
     * while others read. loadSyncConfigurationUtil fills only the first-level set.
     */
    public static final Set<Long> orderByQTMaterializationExcludedSet = ConcurrentHashMap.newKeySet();
    public static final Set<Long> limitQTMaterializationExcludedSet = ConcurrentHashMap.newKeySet();
    public static final Set<Long> unionQTMaterializationExcludedSet = ConcurrentHashMap.newKeySet();

    /** Users and DBs included in ("INCLUDED") or excluded from ("EXCLUDED") each kind of auto materialization. */
    public static volatile Map<String, String> firstLevelQTMaterializationConfigurationMap = Collections.emptyMap();
    /**
     * Each map starts as an immutable empty map and is replaced whole at load rather than changed
     * in place.
     */
    public static volatile Map<String, String> orderByQTMaterializationConfigurationMap = Collections.emptyMap();
    public static volatile Map<String, String> limitQTMaterializationConfigurationMap = Collections.emptyMap();
    public static volatile Map<String, String> unionQTMaterializationConfigurationMap = Collections.emptyMap();

    /** Vectorwise hash partitioning: table name ("T_&lt;id&gt;") to the node that partitions it (-1 = every node) and to its columns. */
    public static volatile Map<String, Long> partitioningTableNodeIdMap = Collections.emptyMap();
    public static volatile Map<String, String> partitioningTableConfigurationMap = Collections.emptyMap();

    /** Query-table error types: QueryTableError.ERRORID to the text that identifies the error. */
    private static volatile Map<Integer, String> queryTableExceptionTypeMap = Collections.emptyMap();

    /** Explicit materialization: query table, DB or user id to {level, kill time in minutes}. */
    private static volatile Map<Long, int[]> materializationConfigMap = Collections.emptyMap();

    /** Concurrent syncs allowed per row-store cluster IP, where it differs from the default. */
    private static volatile Map<String, Integer> clusterConnectionCountMap = Collections.emptyMap();

    /**
     * Settings read (formats):
     * coldb.querytable.exception.types "id:text##id:text";
     * coldb.materialize.querytable.config "id:level[:killTimeMins],..." (level 0 = always);
     * &lt;kind&gt;.included and &lt;kind&gt;.excluded "#id#" lists for the kinds
     * zdb.columnardb.materialize.first.level.qt, .orderby.clause.qt, .limit.clause.qt and
     * .union.clause.qt; coldb.cluster.connection.count.config "ip=count,...";
     * zdb.partition.tables "T_id:nodeId:col,col;...".
     */
    public static void loadSyncConfigurationUtil() throws Exception {
        // A TreeMap keeps the ids in ascending order, so getQueryTableExceptionId reports the
        // lowest matching id when several texts match.
        Map<Integer, String> exceptionTypes = new TreeMap<Integer, String>();
        for (String entry : splitList(System.getProperty("coldb.querytable.exception.types", ""), "##")) {
            // Splits at the first colon, so 3:a:b maps 3 to a:b and the text keeps any space after
            // the colon. An entry without a colon throws.
            int sep = entry.indexOf(':');
            exceptionTypes.put(Integer.parseInt(entry.substring(0, sep).trim()), entry.substring(sep + 1));
        }
        // Built in a local map and assigned once, so a reader never sees it half filled.
        queryTableExceptionTypeMap = exceptionTypes;

        Map<Long, int[]> materializationConfig = new HashMap<Long, int[]>();
        for (String entry : splitList(System.getProperty("coldb.materialize.querytable.config", ""), ",")) {
            String[] parts = entry.split(":");
            // A two-part entry takes the default kill time, so 101:2:30,55:0 maps 101 to {2, 30}
            // and 55 to {0, default kill time}. A one-part entry throws.
            int killTime = parts.length > 2 ? Integer.parseInt(parts[2].trim()) : ChangeDataController.queryTableMaterializerKillTime;
            materializationConfig.put(Long.parseLong(parts[0].trim()), new int[]{Integer.parseInt(parts[1].trim()), killTime});
        }
        materializationConfigMap = materializationConfig;

        firstLevelQTMaterializationConfigurationMap = getIncludedExcludedMap("zdb.columnardb.materialize.first.level.qt");
        orderByQTMaterializationConfigurationMap = getIncludedExcludedMap("zdb.columnardb.materialize.orderby.clause.qt");
        limitQTMaterializationConfigurationMap = getIncludedExcludedMap("zdb.columnardb.materialize.limit.clause.qt");
        unionQTMaterializationConfigurationMap = getIncludedExcludedMap("zdb.columnardb.materialize.union.clause.qt");

        // Query tables whose first-level auto materialization timed out (ChangeDataApplier records them).
        List<?> excludedTables = SQLQueryAPI.getAsList(QueryUtil.getSQLString("GetAutoMaterializationExcludedTables"), 1, new RptSlaveAdapter(ChangeDataController.adminCredential));
        // Added to the existing set rather than replacing it, so a second load keeps ids from the
        // first load and from other writers.
        for (Object tableId : excludedTables) {
            firstLevelQTMaterializationExcludedSet.add(Long.parseLong(tableId.toString()));
        }

        Map<String, Integer> clusterConnections = new HashMap<String, Integer>();
        for (String entry : splitList(System.getProperty("coldb.cluster.connection.count.config", ""), ",")) {
            // Splits at the first equals sign, as in ip=4. Both sides are trimmed, and a
            // non-numeric count throws.
            int sep = entry.indexOf('=');
            clusterConnections.put(entry.substring(0, sep).trim(), Integer.parseInt(entry.substring(sep + 1).trim()));
        }
        clusterConnectionCountMap = clusterConnections;

        Map<String, Long> partitionNodes = new HashMap<String, Long>();
        Map<String, String> partitionColumns = new HashMap<String, String>();
        for (String entry : splitList(System.getProperty("zdb.partition.tables", ""), ";")) {
            // The limit of 3 keeps later colons in the column part: T_12:-1:a,b gives node -1 and
            // columns a,b. An entry with fewer than three parts throws.
            String[] parts = entry.split(":", 3);
            partitionNodes.put(parts[0].trim(), Long.parseLong(parts[1].trim()));
            partitionColumns.put(parts[0].trim(), parts[2].trim());
        }
        partitioningTableNodeIdMap = partitionNodes;
        partitioningTableConfigurationMap = partitionColumns;

        LOGGER.log(Level.INFO, "Sync configuration loaded: {0} core threads, {1} query table error types, {2} materialization entries, {3} auto materialization exclusions, {4} cluster limits, {5} partitioned tables",
                new Object[]{maximumCoreThreadsAllowed, exceptionTypes.size(), materializationConfig.size(), excludedTables.size(), clusterConnections.size(), partitionNodes.size()});
    }

    public static int getMaximumAllowedClusterConnection(String clusterIp) {
        Integer count = clusterConnectionCountMap.get(clusterIp);
        // An IP that is not listed, or any IP before loading, gets the default count.
        return count != null ? count : ChangeDataController.defaultClusterConnectionCount;
    }

    public static String getQueryTableExceptionTypeString(int errorId) {
        String type = queryTableExceptionTypeMap.get(errorId);
        // An unconfigured id gets a generated text naming the id instead of null.
        return type != null ? type : "Unknown query table error type " + errorId;
    }

    /**
     * Whether the message (or root cause text) contains one of the configured error type texts.
     */
    public static boolean isExceptionTypeAvailable(String message) {
        return getQueryTableExceptionId(message) != -1;
    }

    /**
     * The id of the first error type (lowest id) whose text the message contains, -1 for none.
     */
    public static int getQueryTableExceptionId(String message) {
        // A null message matches nothing, and before loading the map is empty, so every message
        // gives -1.
        if (message != null) {
            for (Map.Entry<Integer, String> type : queryTableExceptionTypeMap.entrySet()) {
                if (message.contains(type.getValue())) {
                    return type.getKey();
                }
            }
        }
        return -1;
    }

    /**
     * Whether a query table of the list, or the DB or user, is configured for materialization.
     */
    public static boolean hasToMaterializeQueryTable(List<Long> queryTableIds, long dbId, long zuId) {
        // Read once into a local so that all the checks below use the same map, even if a reload
        // publishes a new one meanwhile.
        Map<Long, int[]> config = materializationConfigMap;
        // All ids share one key space, so a configured id matches whether it is passed here as a
        // DB, user or query table id.
        if (config.containsKey(dbId) || config.containsKey(zuId)) {
            return true;
        }
        if (queryTableIds != null) {
            for (Long queryTableId : queryTableIds) {
                if (config.containsKey(queryTableId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The most tables a first-level query table may involve to be auto materialized (inclusive).
     */
    public static int getMaxTableCountForAutoMaterialization(long dbId, long zuId) {
        return ChangeDataController.firstLevelQTInvolvedTablesLimit;
    }

    /**
     * The level a query table must stay below to be auto materialized.
     */
    public static int getMaxLevelConfiguredForAutoMaterialization(long dbId, long zuId) {
        return ChangeDataController.autoMaterializationMaxLevel;
    }

    /**
     * Whether the DB or user is listed as included in this kind of auto materialization. The
     * excluded set holds query tables and plays no part here.
     */
    public static boolean isQTIncludedForAutoMaterialization(long dbId, long zuId, Set<Long> excludedSet, Map<String, String> configurationMap) {
        return isListed(configurationMap.get(INCLUDED), dbId, zuId);
    }

    /**
     * Whether the DB or user is excluded from this kind of auto materialization, or from auto
     * materialization as a whole (auto.querytable.materialization.disabled.users / .dbs). The
     * excluded set holds query tables and plays no part here.
     */
    public static boolean isQTExcludedForAutoMaterialization(long dbId, long zuId, Set<Long> excludedSet, Map<String, String> configurationMap) {
        // Each disabled list holds a single kind of id, so the same id is passed twice and
        // isListed checks just that one id.
        return isListed(configurationMap.get(EXCLUDED), dbId, zuId)
                || isListed(ChangeDataController.autoQTMaterializationDisabledUsers, zuId, zuId)
                || isListed(ChangeDataController.autoQTMaterializationDisabledDBs, dbId, dbId);
    }

    public static boolean isQTExcludedForAutoMaterialization(long queryTableId, Set<Long> excludedSet) {
        // Only this overload consults the excluded set, matching by exact query table id.
        return excludedSet.contains(queryTableId);
    }

    /**
     * Kill time in minutes of an explicitly configured materialization; by default
     * querytable.materializer.kill.time.
     */
    public static int getQueryTableKillTime(long tableId, long dbId, long zuId) {
        int[] config = getMaterializationConfig(tableId, dbId, zuId);
        // Uses the same table, DB, user fallback as getMaximumAllowedMaterializationLevel. So a DB
        // entry with kill time 30 applies to every table of that DB that has no entry of its own.
        return config != null ? config[1] : ChangeDataController.queryTableMaterializerKillTime;
    }

    /**
     * Kill time in minutes of an auto materialization of the type: 1 first level, 2 order by,
     * 3 limit, 4 union.
     */
    public static int getQueryTableKillTime(long dbId, long zuId, int materializationType) {
        // The AUTO_MATERIALIZE constants choose the kill time. Any other value, first level
        // included, gets the level-query kill time.
        switch (materializationType) {
            case SyncConstants.AUTO_MATERIALIZE_ORDERBY: return ChangeDataController.autoMaterializationOrderByQueryKillTime;
            case SyncConstants.AUTO_MATERIALIZE_LIMIT: return ChangeDataController.autoMaterializationLimitQueryKillTime;
            case SyncConstants.AUTO_MATERIALIZE_UNION: return ChangeDataController.autoMaterializationUnionQueryKillTime;
            default: return ChangeDataController.autoMaterializationLevelQueryKillTime;
        }
    }

    /**
     * -1 when nothing is configured for the query table, its DB or its user (checked in that
     * order); 0 to always materialize; n to materialize while the table's level is below n.
     */
    public static int getMaximumAllowedMaterializationLevel(long tableId, long dbId, long zuId) {
        int[] config = getMaterializationConfig(tableId, dbId, zuId);
        return config != null ? config[0] : -1;
    }

    private static int[] getMaterializationConfig(long tableId, long dbId, long zuId) {
        Map<Long, int[]> config = materializationConfigMap;
        // The most specific entry wins. With table 101 at {2, 30} and its DB at {0, 60}, table 101
        // gets level 2 and kill time 30. A table of that DB without its own entry gets 0 and 60.
        int[] entry = config.get(tableId);
        if (entry == null) {
            entry = config.get(dbId);
        }
        if (entry == null) {
            entry = config.get(zuId);
        }
        return entry;
    }

    private static boolean isListed(String idList, long dbId, long zuId) {
        // The # on both sides stops partial matches: #123# does not contain #12#, so id 12 is not
        // found in it. A list without its outer # misses its first and last ids.
        return idList != null && (idList.contains("#" + dbId + "#") || idList.contains("#" + zuId + "#"));
    }

    private static Map<String, String> getIncludedExcludedMap(String kind) {
        Map<String, String> map = new HashMap<String, String>();
        // Both keys are always present, and an unset setting matches no id.
        map.put(INCLUDED, System.getProperty(kind + ".included", ""));
        map.put(EXCLUDED, System.getProperty(kind + ".excluded", ""));
        return map;
    }

    /**
     * The non-blank entries of a list setting, trimmed.
     */
    private static List<String> splitList(String value, String separator) {
        List<String> entries = new ArrayList<String>();
        // Pattern.quote makes the separator literal, since String.split takes a regex. Blank
        // pieces are dropped, so a,,b gives [a, b] and an unset setting gives an empty list.
        for (String entry : value.split(Pattern.quote(separator))) {
            if (!entry.trim().isEmpty()) {
                entries.add(entry.trim());
            }
        }
        return entries;
    }
}
