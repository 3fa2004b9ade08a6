package com.zoho.columnardb.metadata.redis.cache;

import com.zoho.columnardb.controller.util.DataGridInstanceFetchUtil;
import com.zoho.columnardb.controller.util.SyncUtil;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.sync.TableModDetails;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;
import redis.clients.jedis.Tuple;

/**
 * Holds only static state and methods; port, host and isRWHostAvailable are settled once by the
 * static initializer and then read by every connection method.
 */
public class RedisQueryAPI {

    private static int port = 6379;
    /**
     * Null when neither candidate address reported the master role, or on an on-premise build.
     */
    private static String host = null;
    /**
     * Cleared only by the static initializer; once false, canUseRedis returns false for the life
     * of the class.
     */
    private static boolean isRWHostAvailable = true;

    /**
     * Hash names; the fields inside each hash are built by getMemberKey. The DB sync and
     * sync-status names also appear as literals in clearSyncDetailsCache.
     */
    public static final String REDIS_DB_DML = "VWDBDML";
    public static final String REDIS_OBJ_DML = "VWOBJDML";
    public static final String REDIS_DB_DDL = "VWDBDDL";
    public static final String REDIS_OBJ_DDL = "VWOBJDDL";
    public static final String REDIS_OBJ_LDDL = "VWOBJLDDL";
    public static final String REDIS_DB_SYNC = "VWDBSYNC";
    public static final String REDIS_OBJ_SYNC = "VWOBJSYNC";
    public static final String REDIS_QOBJ_SYNC = "VWQOBJSYNC";
    public static final String REDIS_DB_SYNC_STATUS = "VWDBSYNCSTATUS";
    public static final String REDIS_OBJ_SYNC_FLAG = "VWOBJSYNCFLAG";
    public static final String REDIS_CONV_SQL = "VWCONVSQL";
    /**
     * Suffixes appended to a table id, a database id or an instance-and-table id to form a hash
     * field; for table 42 the DDL field is "42_DDL".
     */
    public static final String REDIS_MEMBER_DDL = "_DDL";
    public static final String REDIS_MEMBER_LDDL = "_LDDL";
    public static final String REDIS_MEMBER_DML = "_DML";
    public static final String REDIS_MEMBER_SYNC = "_SYNC";
    public static final String REDIS_MEMBER_STATUS = "_STATUS";
    public static final String REDIS_MEMBER_SYNC_FLAG = "_FLAG";

    /**
     * Order matters: getTableModDetailsObject reads slot 0 as DDL, 1 as DML, 2 as LDDL, 3 as sync
     * time and 4 as sync flag. The query-table array has no flag entry, so its results have length
     * 4 and the flag is filled in as 1.
     */
    public static final String REDIS_TABLE_KEYS[] = {REDIS_OBJ_DDL, REDIS_OBJ_DML, REDIS_OBJ_LDDL, REDIS_OBJ_SYNC, REDIS_OBJ_SYNC_FLAG};
    public static final String REDIS_QTABLE_KEYS[] = {REDIS_OBJ_DDL, REDIS_OBJ_DML, REDIS_OBJ_LDDL, REDIS_QOBJ_SYNC};
    /**
     * Six entries, holding both sync hashes; getResultSet in all-tables mode fills one output slot
     * from whichever sync hash applies, so the result still has five slots in the order of
     * REDIS_TABLE_KEYS.
     */
    public static final String REDIS_ALL_TABLE_KEYS[] = {REDIS_OBJ_DDL, REDIS_OBJ_DML, REDIS_OBJ_LDDL, REDIS_OBJ_SYNC, REDIS_QOBJ_SYNC, REDIS_OBJ_SYNC_FLAG};
    /**
     * Same layout as the per-table arrays, except that slots 0 and 1 come from the database-level
     * DDL and DML hashes, so the built TableModDetails carries database times in those positions.
     */
    public static final String REDIS_DB_TABLE_KEYS[] = {REDIS_DB_DDL, REDIS_DB_DML, REDIS_OBJ_LDDL, REDIS_OBJ_SYNC, REDIS_OBJ_SYNC_FLAG};
    public static final String REDIS_DB_QTABLE_KEYS[] = {REDIS_DB_DDL, REDIS_DB_DML, REDIS_OBJ_LDDL, REDIS_QOBJ_SYNC};
    public static final String REDIS_DB_KEYS[] = {REDIS_DB_DDL, REDIS_DB_DML};

    /**
     * Plain string keys are this prefix plus the caller's sqlKey; the DC prefix is only read here,
     * in getConvertedSQLQueryForDC.
     */
    public static final String REDIS_SQL_KEY_PREFIX = "CONV_SQL_";
    public static final String REDIS_DC_CONV_SQL_KEY_PREFIX = "DC_CONV_SQL_";

    /**
     * Passed to SETEX as the expiry in seconds, 604800 here, so each converted query drops out a
     * week after its last write.
     */
    public static final int REDIS_CONV_SQL_EXPIRE_SEC = 7 * 24 * 60 * 60; // 7 days
    /**
     * Prefix for sorted-set queue names, e.g. PREGENERATION_QUEUE + PROCESS_SYNCED + clusterID in
     * addToCacheGenQueue.
     */
    public static final String PREGENERATION_QUEUE = "PREGENERATION_QUEUE";
    public static final String PROCESS_SYNCED = "PROCESS_SYNCED";
    public static final String DATACACHE_SUCCESS_ENTRY = "DATACACHE_SUCCESS_ENTRY";
    /**
     * Field names of the JSON job that addToCacheGenQueue enqueues.
     */
    public static final String CLUSTERID = "CLUSTERID";
    public static final String DBID = "DBID";
    public static final String TABLEIDS = "TABLEIDS";

    /**
     * Name of the set whose members getDCCreationQueueKeys returns; the addition and deletion
     * names below form queue names in the DC job methods.
     */
    public static final String PREGEN_DC_COLUMNAR_ADDITION_KEYS = "PREGEN_DC_COLUMNAR_ADDITION_KEYS";
    public static final String PREGEN_DC_COLUMNAR_ADDITION = "DC_COLUMNAR_ADDITION";
    public static final String PREGEN_DC_COLUMNAR_DELETION = "DC_COLUMNAR_DELETION";
    public static final String PREGEN_SPEED_STATS = "PREGEN_SPEED_STATS";

    /**
     * Joins the parts of a DC creation queue name: PREGENERATION_QUEUE + DC_COLUMNAR_ADDITION +
     * "::" + nodeID + "::" + dbKey.
     */
    public static final String STRING_SPLITTER = "::";

    /**
     * Hash name prefix; the database id is appended, giving one hash per database that maps a DC
     * key to a create-table key.
     */
    public static final String DC_CREATETABLEKEY_VS_DCKEY = "DC_CREATETABLEKEY_VS_DCKEY";

    /**
     * Millisecond durations; the products are computed in int and widened, and 86,400,000 fits in
     * an int. HOUR_CONSTANT sets the one-hour and fifteen-day job windows below.
     */
    public static final long DAY_CONSTANT = 1000 * 60 * 60 * 24;
    public static final long HOUR_CONSTANT = 1000 * 60 * 60;
    public static final long MINUTE_CONSTANT = 1000 * 60;
    public static final long SECOND_CONSTANT = 1000;
    public static final String COLDB_ON_THE_FLY_SLOW_DBS = "COLDB_ON_THE_FLY_SLOW_DBS_";
    public static final Logger LOGGER = Logger.getLogger(RedisQueryAPI.class.getName());
    /**
     * SimpleDateFormat is not thread-safe, so storePregenStartTimeStats formats under a lock on
     * this shared instance.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    static {
        // Only a master address is ever accepted, because getRedisRWHost checks the replication
        // role; any connection failure yields null and moves on to the alternate address.
        host = getRedisRWHost(ChangeDataController.colDBRedisHost);         // first trying with ChangeDataController.colDBRedisHost
        if (host == null) {
            host = getRedisRWHost(ChangeDataController.colDBOtherGridRedisHost); // trying with ChangeDataController.colDBOtherGridRedisHost
            if (host == null) {
                // With no master found, canUseRedis returns false from now on and host stays null.
                isRWHostAvailable = false;
            }
        }
        LOGGER.log(Level.INFO, "redis selected host :: {0}", host);
    }

    /**
     * Returns the given address unchanged only when this is not an on-premise build, the address
     * is non-empty and INFO replication contains "role:master"; a replica, an empty address or any
     * exception gives null. The probe connection uses the configured timeout and is closed in
     * every case.
     */
    public static String getRedisRWHost(String host) {
        String hostIp = null;
        Jedis jedis = null;
        try {
            // On-premise builds never contact Redis, so the static initializer ends with host
            // null.
            if (!ChangeDataController.isOnPremiseBuild && host != null && !host.isEmpty()) {
                jedis = new Jedis(host, port, ChangeDataController.colDBRedisConnectionTimeout);
                String role = jedis.info("replication");

                if (role != null && role.contains("role:master")) {
                    hostIp = host;
                }
            }
        } catch (Exception e) {
            hostIp = null;
        } finally {
            closeRedisConnection(jedis);
        }

        return hostIp;
    }

    /**
     * All three must hold: a master was found, this grid is read-write and the metadata flag
     * allows Redis. The DC key methods, the converted-SQL-for-DC read, the queue methods and
     * clearSyncDetailsCache do not check it.
     */
    public static boolean canUseRedis() {
        if (isRWHostAvailable && DataGridInstanceFetchUtil.isReadWriteDataGrid() && ChangeDataController.canUseRedisMeta) {
            return true;
        }
        return false;
    }

    /* returns new connection for the general redis database */
    public static Jedis getGeneralRedisConnection() {
        return getRedisConnection(ChangeDataController.generalRedisDatabaseIndex);
    }

    /**
     * Metadata hashes and converted SQL live in the database at this index; queues and DC mappings
     * use the general index.
     */
    public static Jedis getColDBRedisConnection() {
        return getRedisConnection(ChangeDataController.colDBRedisDatabaseIndex);
    }

    /**
     * Opens a fresh connection to the chosen host and selects the given logical database. Returns
     * null on an on-premise build, when SELECT does not answer "OK", or on any exception, closing
     * the connection first in the last two cases; the caller owns and must close a returned
     * connection.
     */
    public static Jedis getRedisConnection(int dbIndex) {
        if (!ChangeDataController.isOnPremiseBuild) {
            Jedis jedis = null;
            try {
                jedis = new Jedis(host, port, ChangeDataController.colDBRedisConnectionTimeout);
                String status = jedis.select(dbIndex);
                if (status == null || !status.equalsIgnoreCase("OK")) {
                    closeRedisConnection(jedis);
                    return null;
                } else {
                    return jedis;
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Stack Trace {0}", ex);
                closeRedisConnection(jedis);
            }
        }
        return null;
    }

    /**
     * Accepts null so finally blocks can call it even when no connection was ever opened.
     */
    public static void closeRedisConnection(Jedis jedis) {
        if (jedis != null) {
            jedis.close();
        }
    }

    /**
     * Issues one HGET per slot, pairing keys[i] with members[i], and returns null as soon as a
     * required field is missing. A missing LDDL field counts as 0. In all-tables mode the two sync
     * hashes share one output slot: a regular table's value comes from VWOBJSYNC and its flag from
     * VWOBJSYNCFLAG, while a query table with no VWOBJSYNC value takes its value from VWQOBJSYNC
     * and gets flag 1 when its flag field is missing. A non-numeric value throws
     * NumberFormatException to the caller.
     */
    public static long[] getResultSet(String[] keys, String[] members, Jedis jedis, boolean isAllTablesMode) {
        // All-tables mode returns one slot fewer because the two sync hashes fill a single slot;
        // with six keys the result has five.
        long metaDataResult[] = new long[isAllTablesMode ? (members.length - 1) : members.length];
        boolean isQueryTable = false;
        String tableSyncTime = null, queryTableSyncTime = null;
        // i walks the keys and j the output slots; they drift apart only in all-tables mode, when
        // a missing sync field consumes no slot.
        for (int i = 0, j = 0; i < members.length; i++) {
            String meta = jedis.hget(keys[i], members[i]);
            if (meta == null || meta.isEmpty()) {
                // Compared against the literal hash name, which equals REDIS_OBJ_LDDL.
                if (keys[i].equalsIgnoreCase("VWOBJLDDL")) {
                    metaDataResult[j++] = 0;
                } else {
                    boolean isMetaDataNull = true;
                    if (isAllTablesMode) {
                        // A missing regular sync time is not yet a miss, because the query-table
                        // sync hash, checked next, may supply the value.
                        if (keys[i].equalsIgnoreCase("VWOBJSYNC")) {
                            tableSyncTime = null;
                            isMetaDataNull = false;
                        } else if (keys[i].equalsIgnoreCase("VWQOBJSYNC")) {
                            queryTableSyncTime = null;
                            if (tableSyncTime != null) {
                                isMetaDataNull = false;
                            }
                        } else if (keys[i].equalsIgnoreCase("VWOBJSYNCFLAG") && isQueryTable) {
                            metaDataResult[j++] = 1;
                            isMetaDataNull = false;
                        }
                    }
                    // Any other missing field voids the whole array, which
                    // getTableModDetailsObject then turns into a null TableModDetails.
                    if (isMetaDataNull) {
                        metaDataResult = null;
                        break;
                    }
                }
            } else {
                if (isAllTablesMode) {
                    if (keys[i].equalsIgnoreCase("VWOBJSYNC")) {
                        tableSyncTime = meta;
                    } else if (tableSyncTime == null && keys[i].equalsIgnoreCase("VWQOBJSYNC")) {
                        queryTableSyncTime = meta;
                        isQueryTable = true;
                    }
                }
                metaDataResult[j++] = Long.parseLong(meta);
            }
        }
        return metaDataResult;
    }

    /**
     * Opens its own connection on the metadata database rather than going through
     * getRedisConnection. Returns null when Redis is unusable, either array is null, the lengths
     * differ, SELECT fails or any exception occurs, including a parse failure inside getResultSet;
     * otherwise returns one value per key.
     */
    public static long[] hget(String[] keys, String[] members) {
        Jedis jedis = null;
        long[] metaDataResult = null;
        if (canUseRedis() && members != null && keys != null && members.length == keys.length) {
            metaDataResult = new long[members.length];
            try {
                jedis = new Jedis(host, port, ChangeDataController.colDBRedisConnectionTimeout);
                String status = jedis.select(ChangeDataController.colDBRedisDatabaseIndex);
                if (status != null && status.equalsIgnoreCase("OK")) {
                    metaDataResult = getResultSet(keys, members, jedis, false);
                } else {
                    metaDataResult = null;
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Stack Trace {0}", ex);
                metaDataResult = null;
            } finally {
                if (jedis != null) {
                    jedis.close();
                }
            }
        }
        return metaDataResult;
    }

    /**
     * For dbId 7 this reads field "7_DDL" from VWDBDDL and "7_DML" from VWDBDML and returns them
     * in that order, or null if either is missing.
     */
    public static long[] getDBModTime(long dbId) {
        String keys[] = {REDIS_DB_DDL, REDIS_DB_DML};
        String members[] = {dbId + REDIS_MEMBER_DDL, dbId + REDIS_MEMBER_DML};
        return hget(keys, members);
    }

    /**
     * Builds a field array parallel to keys so that hget and getResultSet can pair them by index.
     */
    public static String[] getMemberKeys(long tableId, long dbId, String[] keys) {
        String memberKeys[] = new String[keys.length];
        for (int i = 0; i < memberKeys.length; i++) {
            memberKeys[i] = getMemberKey(tableId, dbId, keys[i]);
        }
        return memberKeys;
    }

    /**
     * Table hashes use the table id, database hashes use the database id, and both sync hashes use
     * instanceID + "_" + tableId, so sync state is kept per instance; for table 42 the sync field
     * is instanceID + "_42_SYNC". Callers pass -1 for the id a key does not need.
     */
    public static String getMemberKey(long tableId, long dbId, String key) {
        String syncKey = ChangeDataController.instanceID + "_" + tableId;
        String memberKey = null;

        // A key outside these cases leaves memberKey null.
        switch (key) {
            case REDIS_DB_DDL:
                memberKey = dbId + REDIS_MEMBER_DDL;
                break;
            case REDIS_DB_DML:
                memberKey = dbId + REDIS_MEMBER_DML;
                break;
            case REDIS_OBJ_LDDL:
                memberKey = tableId + REDIS_MEMBER_LDDL;
                break;
            case REDIS_OBJ_DDL:
                memberKey = tableId + REDIS_MEMBER_DDL;
                break;
            case REDIS_OBJ_DML:
                memberKey = tableId + REDIS_MEMBER_DML;
                break;
            case REDIS_OBJ_SYNC:
            case REDIS_QOBJ_SYNC:
                memberKey = syncKey + REDIS_MEMBER_SYNC;
                break;
            case REDIS_OBJ_SYNC_FLAG:
                memberKey = syncKey + REDIS_MEMBER_SYNC_FLAG;
                break;
        }

        return memberKey;
    }

    /**
     * Passes keys.length as the expected result length, so an array of any other size is rejected.
     */
    public static TableModDetails getTableModDetailsObject(String[] keys, String[] members, boolean isQueryTable) {
        long tableMetaInfo[] = hget(keys, members);
        return getTableModDetailsObject(tableMetaInfo, keys.length, isQueryTable);
    }

    /**
     * Maps slots by position: slot 3 is passed first, then the flag, then slots 0, 1 and 2, then
     * 0. A null array or a length mismatch yields null.
     */
    public static TableModDetails getTableModDetailsObject(long tableMetaInfo[], int length, boolean isQueryTable) {
        TableModDetails tmd = null;
        if (tableMetaInfo != null && (length == tableMetaInfo.length)) {
            int syncFlag = 1;
            if (!isQueryTable) {
                // Regular tables read their flag from slot 4; query arrays have no slot 4, so the
                // flag stays 1.
                syncFlag = Long.valueOf(tableMetaInfo[4]).intValue();
            }
            tmd = new TableModDetails(tableMetaInfo[3], syncFlag, tableMetaInfo[0], tableMetaInfo[1], tableMetaInfo[2], 0);
        }
        return tmd;
    }

    /**
     * Uses -1 as the database id because the per-table key sets contain no database hash.
     */
    public static TableModDetails getTableModDetails(long tableId, boolean isQueryTable) {
        String keys[] = REDIS_TABLE_KEYS;
        if (isQueryTable) {
            keys = REDIS_QTABLE_KEYS;
        }
        TableModDetails tmd = getTableModDetailsObject(keys, getMemberKeys(tableId, -1L, keys), isQueryTable);
        LOGGER.log(Level.INFO, "Redis Meta Data (Table Mod Time) Fetch for table T_" + tableId + " : status - " + (tmd != null));

        return tmd;
    }

    /**
     * Slots 0 and 1 come from the database hashes for dbId, so the result pairs database DDL and
     * DML times with this table's truncate and sync data.
     */
    public static TableModDetails getTableDBModDetails(long tableId, long dbId, boolean isQueryTable) {
        String keys[] = REDIS_DB_TABLE_KEYS;
        if (isQueryTable) {
            keys = REDIS_DB_QTABLE_KEYS;
        }
        TableModDetails tmd = getTableModDetailsObject(keys, getMemberKeys(tableId, dbId, keys), isQueryTable);
        LOGGER.log(Level.INFO, "Redis Meta Data (DB Mod Time) Fetch for table T_" + tableId + " : status - " + (tmd != null));
        return tmd;
    }

    /**
     * Uses one connection for all tables with one HGET per slot, and is all-or-nothing: the first
     * table with a missing field sets the whole map to null. A null or empty list, unusable Redis
     * or no connection also gives null, never an empty map.
     */
    public static Map<Long, TableModDetails> getTableModDetailsMap(List<Long> tableIds, boolean isQueryTable) {
        Map<Long, TableModDetails> tableModDetailsMap = null;
        Jedis jedis = null;
        boolean isMetaDataFetched = false;
        if (canUseRedis() && tableIds != null && !tableIds.isEmpty()) {
            try {
                jedis = getColDBRedisConnection();
                if (jedis != null) {
                    String[] keys = REDIS_TABLE_KEYS;
                    if (isQueryTable) {
                        keys = REDIS_QTABLE_KEYS;
                    }
                    tableModDetailsMap = new HashMap<>();
                    for (Long tableId : tableIds) {
                        long tableMetaInfo[] = getResultSet(keys, getMemberKeys(tableId, -1L, keys), jedis, false);
                        TableModDetails tmd = getTableModDetailsObject(tableMetaInfo, keys.length, isQueryTable);
                        if (tmd != null) {
                            tableModDetailsMap.put(tableId, tmd);
                            isMetaDataFetched = true;
                        } else {
                            tableModDetailsMap = null;
                            isMetaDataFetched = false;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                tableModDetailsMap = null;
                isMetaDataFetched = false;
                LOGGER.log(Level.SEVERE, "Exception while getting result from Redis : ", e);
            } finally {
                closeRedisConnection(jedis);
            }
            // Logged only when the fetch was attempted; the Set overload below always logs.
            LOGGER.log(Level.INFO, "Redis Meta Data Fetch for tables " + tableIds.toString() + " : status - " + isMetaDataFetched);
        }
        return tableModDetailsMap;
    }

    /**
     * Handles a mix of regular and query tables by reading both sync hashes in all-tables mode;
     * the same all-or-nothing rule and null results apply as in the List overload.
     */
    public static Map<Long, TableModDetails> getTableModDetailsMap(Set<Long> tableIds) {
        Map<Long, TableModDetails> tableModDetailsMap = null;
        Jedis jedis = null;
        boolean isMetaDataFetched = false;
        if (canUseRedis() && tableIds != null && !tableIds.isEmpty()) {
            try {
                jedis = getColDBRedisConnection();
                if (jedis != null) {
                    String keys[] = REDIS_ALL_TABLE_KEYS;
                    tableModDetailsMap = new HashMap<>();
                    for (Long tableId : tableIds) {
                        long tableMetaInfo[] = getResultSet(keys, getMemberKeys(tableId, -1L, keys), jedis, true);
                        // The expected length is five (six keys less the shared sync slot), and
                        // false makes slot 4 be read as the flag, which getResultSet already set
                        // to 1 for query tables with no flag field.
                        TableModDetails tmd = getTableModDetailsObject(tableMetaInfo, keys.length - 1, false);
                        if (tmd != null) {
                            tableModDetailsMap.put(tableId, tmd);
                            isMetaDataFetched = true;
                        } else {
                            tableModDetailsMap = null;
                            isMetaDataFetched = false;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                tableModDetailsMap = null;
                isMetaDataFetched = false;
                LOGGER.log(Level.SEVERE, "Exception while getting result from Redis : ", e);
            } finally {
                closeRedisConnection(jedis);
            }
        }
        LOGGER.log(Level.INFO, "Redis Meta Data Fetch for tables " + String.valueOf(tableIds) + " : status - " + (isMetaDataFetched));
        return tableModDetailsMap;
    }

    /**
     * Returns 0 when the field is missing or Redis is unusable, so 0 also marks "not found" in the
     * log line.
     */
    public static long getTableDDLModTime(long tableId) {
        long tableDDLModTime = 0;
        long tableModDetails[] = hget(new String[]{REDIS_OBJ_DDL}, new String[]{tableId + REDIS_MEMBER_DDL});
        tableDDLModTime = tableModDetails != null ? tableModDetails[0] : tableDDLModTime;
        LOGGER.log(Level.INFO, "Redis DDL Mod Time Fetch : " + (tableDDLModTime != 0));
        return tableDDLModTime;
    }

    /**
     * A missing LDDL field already reads as 0 in getResultSet, so a missing field and a stored 0
     * both return 0.
     */
    public static long getTableTruncateAddTime(long tableId) {
        long truncateAddTime = 0;
        long tableModDetails[] = hget(new String[]{REDIS_OBJ_LDDL}, new String[]{tableId + REDIS_MEMBER_LDDL});
        truncateAddTime = tableModDetails != null ? tableModDetails[0] : truncateAddTime;
        LOGGER.log(Level.INFO, "Redis Truncate Add Time Fetch : " + (truncateAddTime != 0));
        return truncateAddTime;
    }

    public static Map<Long, Long> getTableDDLModTime(List<Long> tableIds) {
        return getTableModOrSyncTime(tableIds, REDIS_OBJ_DDL, false);
    }

    /**
     * Copies the set into a list and turns on the query-table sync fallback.
     */
    public static Map<Long, Long> getTableSyncTime(Set<Long> tableIds) {
        List<Long> tableList = new ArrayList<>();
        if (tableIds != null) {
            tableList.addAll(tableIds);
        }
        return getTableSyncTime(tableList, true);
    }

    public static Map<Long, Long> getTableSyncTime(List<Long> tableIds) {
        return getTableModOrSyncTime(tableIds, REDIS_OBJ_SYNC, false);
    }

    public static Map<Long, Long> getTableSyncTime(List<Long> tableIds, boolean withQueryTablesSyncTime) {
        return getTableModOrSyncTime(tableIds, REDIS_OBJ_SYNC, withQueryTablesSyncTime);
    }

    /**
     * Reads one field per table from the given hash over a single connection. On a miss, when the
     * fallback flag is set, it tries VWQOBJSYNC with the same field; the shown callers set the
     * flag only with REDIS_OBJ_SYNC, whose field has the same form. The first table found in
     * neither hash makes the whole result null, as do a null or empty list, unusable Redis and any
     * exception.
     */
    public static Map<Long, Long> getTableModOrSyncTime(List<Long> tableIds, String key, boolean withQueryTablesSyncTime) {
        Map<Long, Long> tableModMap = null;
        Jedis jedis = null;
        boolean metaFetch = false;
        if (canUseRedis() && tableIds != null && !tableIds.isEmpty()) {
            try {
                jedis = getColDBRedisConnection();
                if (jedis != null) {
                    tableModMap = new HashMap<>();
                    for (Long tableId : tableIds) {
                        String tableDDLModOrSyncTime = jedis.hget(key, getMemberKey(tableId, -1L, key));
                        if (tableDDLModOrSyncTime == null) {
                            boolean isMetaDataNull = true;
                            if (withQueryTablesSyncTime) {
                                tableDDLModOrSyncTime = jedis.hget(REDIS_QOBJ_SYNC, getMemberKey(tableId, -1L, key));
                                if (tableDDLModOrSyncTime != null) {
                                    tableModMap.put(tableId, Long.parseLong(tableDDLModOrSyncTime));
                                    isMetaDataNull = false;
                                }
                            }
                            // All-or-nothing: a partial map is never returned.
                            if (isMetaDataNull) {
                                tableModMap = null;
                                metaFetch = false;
                                break;
                            }
                        } else {
                            tableModMap.put(tableId, Long.parseLong(tableDDLModOrSyncTime));
                            metaFetch = true;
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while getting result from Redis : ", e);
                tableModMap = null;
                metaFetch = false;
            } finally {
                closeRedisConnection(jedis);
            }
        }
        LOGGER.log(Level.INFO, "Redis Meta Data (Mod or Sync Time) Fetch for tables " + String.valueOf(tableIds) + " : status - " + metaFetch);
        return tableModMap;
    }

    /**
     * Plain GET of the prefixed key; a miss, an empty or null key, unusable Redis or an exception
     * all return null, and exceptions are only logged.
     */
    public static String getConvertedSQLQuery(String sqlKey) {
        Jedis jedis = null;
        String convertedSQLQuery = null;
        if (canUseRedis() && sqlKey != null && !sqlKey.isEmpty()) {
            try {
                jedis = getColDBRedisConnection();
                if (jedis != null) {
                    convertedSQLQuery = jedis.get(REDIS_SQL_KEY_PREFIX + sqlKey);
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while getting result from Redis : ", e);
            } finally {
                closeRedisConnection(jedis);
            }
        }
        return convertedSQLQuery;
    }

    /**
     * Unlike getConvertedSQLQuery this skips canUseRedis and rethrows after logging, so a Redis
     * failure reaches the caller; only unchecked exceptions can arrive here, which is why the
     * method needs no throws clause.
     */
    public static String getConvertedSQLQueryForDC(String sqlKey) {
        Jedis jedis = null;
        String convertedSQLQuery = null;
        if (sqlKey != null && !sqlKey.isEmpty()) {
            try {
                jedis = getColDBRedisConnection();
                if (jedis != null) {
                    convertedSQLQuery = jedis.get(REDIS_DC_CONV_SQL_KEY_PREFIX + sqlKey);
                }
                LOGGER.log(Level.INFO, "getConvertedSQLQueryForDC for key : {0} Converted Query : {1}", new Object[]{sqlKey, convertedSQLQuery});
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while getting result from Redis : ", e);
                throw e;
            } finally {
                closeRedisConnection(jedis);
            }
        }
        return convertedSQLQuery;
    }

    /**
     * Reads field dcKey from the hash DC_CREATETABLEKEY_VS_DCKEY + dbId in the general database;
     * for dbId "5" the hash is "DC_CREATETABLEKEY_VS_DCKEY5". Null or empty dcKey returns null
     * without connecting, and exceptions are rethrown.
     */
    public static String getDCCreateTableKeyForDCKey(String dbId, String dcKey) {
        Jedis jedis = null;
        String createTableKey = null;
        if (dcKey != null && !dcKey.isEmpty()) {
            try {
                jedis = getGeneralRedisConnection();
                if (jedis != null) {
                    createTableKey = jedis.hget(DC_CREATETABLEKEY_VS_DCKEY + dbId, dcKey);
                }
                LOGGER.log(Level.INFO, "getDCCreateTableKeyForDCKey for dbId {0} key : {1} Converted Query : {2}", new Object[]{dbId, dcKey, createTableKey});
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while getting result from Redis : ", e);
                throw e;
            } finally {
                closeRedisConnection(jedis);
            }
        }
        return createTableKey;
    }

    /**
     * Writes the pair read by getDCCreateTableKeyForDCKey into the same per-database hash, and
     * also rethrows exceptions.
     */
    public static void setDCCreateTableKeyForDCKey(String dbId, String dcKey, String createTableKey) {
        Jedis jedis = null;
        if (dcKey != null && !dcKey.isEmpty()) {
            try {
                jedis = getGeneralRedisConnection();
                if (jedis != null) {
                    jedis.hset(DC_CREATETABLEKEY_VS_DCKEY + dbId, dcKey, createTableKey);
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while getting result from Redis : ", e);
                throw e;
            } finally {
                closeRedisConnection(jedis);
            }
        }
    }

    /**
     * Saves the converted query with the one-week expiry; each call overwrites the value and
     * restarts the expiry, and write errors are only logged.
     */
    public static void updateConvertedSQLQueryToRedis(String sqlKey, String convertedSQLQuery) {
        Jedis jedis = null;
        if (canUseRedis() && sqlKey != null && convertedSQLQuery != null) {
            try {
                jedis = getColDBRedisConnection();
                if (jedis != null) {
                    jedis.setex(REDIS_SQL_KEY_PREFIX + sqlKey, REDIS_CONV_SQL_EXPIRE_SEC, convertedSQLQuery);
                    LOGGER.log(Level.INFO, "converted SQL saved into Redis");
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while saving meta data into redis : ", e);
            } finally {
                closeRedisConnection(jedis);
            }
        }
    }

    /**
     * tmdMap is dereferenced for every id, so it must be non-null whenever tableIds is non-null
     * and Redis is usable. Ids with no entry are skipped, and each table is written on its own
     * connection by the single-table overload.
     */
    public static void updateTableMetaDataToRedis(Set<Long> tableIds, Set<Long> queryTableList, Map<Long, TableModDetails> tmdMap) {
        if (canUseRedis() && tableIds != null) {
            for (Long tableId : tableIds) {
                if (tmdMap.get(tableId) != null) {
                    // A table counts as a query table only when the query list is non-empty and
                    // contains its id.
                    boolean isQueryTable = queryTableList != null && !queryTableList.isEmpty() ? queryTableList.contains(tableId) : false;
                    updateTableMetaDataToRedis(tableId, isQueryTable, tmdMap.get(tableId));
                }
            }
        }
    }

    /**
     * Treats every table as a regular table, so sync time goes to VWOBJSYNC together with a flag.
     */
    public static void updateTableMetaDataToRedis(List<Long> tableIds, Map<Long, TableModDetails> tmdMap) {
        if (canUseRedis() && tableIds != null) {
            for (Long tableId : tableIds) {
                if (tmdMap.get(tableId) != null) {
                    updateTableMetaDataToRedis(tableId, false, tmdMap.get(tableId));
                }
            }
        }
    }

    /**
     * Writes every slot that getTableModDetails reads back, as decimal strings so getResultSet can
     * parse them. Query tables get their sync time in VWQOBJSYNC and no flag; regular tables get
     * VWOBJSYNC plus VWOBJSYNCFLAG.
     */
    public static void updateTableMetaDataToRedis(long tableId, boolean isQueryTable, TableModDetails tmd) {
        Jedis jedis = null;
        if (canUseRedis() && tmd != null) {
            try {
                jedis = getColDBRedisConnection();
                if (jedis != null) {
                    // The pipeline sends all HSETs in one round trip; it is not a transaction, so
                    // another reader can see some fields updated before the rest.
                    Pipeline pipe = jedis.pipelined();
                    pipe.hset(REDIS_OBJ_DDL, getMemberKey(tableId, -1L, REDIS_OBJ_DDL), tmd.getLastDDLModTime() + "");
                    pipe.hset(REDIS_OBJ_DML, getMemberKey(tableId, -1L, REDIS_OBJ_DML), tmd.getLastDMLModTime() + "");
                    pipe.hset(REDIS_OBJ_LDDL, getMemberKey(tableId, -1L, REDIS_OBJ_LDDL), tmd.getLastTruncateAddTime() + "");
                    if (isQueryTable) {
                        pipe.hset(REDIS_QOBJ_SYNC, getMemberKey(tableId, -1L, REDIS_QOBJ_SYNC), tmd.getLastSyncTime() + "");
                    } else {
                        pipe.hset(REDIS_OBJ_SYNC, getMemberKey(tableId, -1L, REDIS_OBJ_SYNC), tmd.getLastSyncTime() + "");
                        pipe.hset(REDIS_OBJ_SYNC_FLAG, getMemberKey(tableId, -1L, REDIS_OBJ_SYNC_FLAG), tmd.getLastSyncFlag() + "");
                    }
                    // Flushes the queued commands and waits for their replies; nothing is sent
                    // before this call.
                    pipe.sync();
                    LOGGER.log(Level.INFO, "Meta Data updated for table T_" + tableId);
                }
            } catch (Exception e) {
                // Some pipelined writes may already have been applied, so the clear-cache flag is
                // raised through SyncUtil.
                LOGGER.log(Level.SEVERE, "Exception while saving meta data into redis : ", e);
                SyncUtil.updateRedisCacheClearFlag("coldb.redis.metadata.clearcache", "true");
            } finally {
                closeRedisConnection(jedis);
            }
        }
    }

    /**
     * syncDetails[0] is the sync time and syncDetails[1] the flag, the latter used only for
     * regular tables. The strings are stored as given, so they must be numeric for getResultSet to
     * read them back.
     */
    public static void updateTableSyncDataToRedis(long tableId, boolean isQueryTable, String[] syncDetails) {
        Jedis jedis = null;
        if (canUseRedis() && syncDetails != null) {
            try {
                jedis = getColDBRedisConnection();
                if (jedis != null) {
                    Pipeline pipe = jedis.pipelined();
                    if (isQueryTable) {
                        pipe.hset(REDIS_QOBJ_SYNC, getMemberKey(tableId, -1L, REDIS_QOBJ_SYNC), syncDetails[0]);
                    } else {
                        pipe.hset(REDIS_OBJ_SYNC, getMemberKey(tableId, -1L, REDIS_OBJ_SYNC), syncDetails[0]);
                        pipe.hset(REDIS_OBJ_SYNC_FLAG, getMemberKey(tableId, -1L, REDIS_OBJ_SYNC_FLAG), syncDetails[1]);
                    }
                    pipe.sync();
                    LOGGER.log(Level.INFO, "Meta Data updated for table T_" + tableId);
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while saving meta data into redis : ", e);
                SyncUtil.updateRedisCacheClearFlag("coldb.redis.metadata.clearcache", "true");
            } finally {
                closeRedisConnection(jedis);
            }
        }
    }

    /**
     * dbModDetails[0] is the DDL time and [1] the DML time; -1 fills the unused table id when the
     * fields are built.
     */
    public static void updateDBMetaDataToRedis(long dbId, long dbModDetails[]) {
        Jedis jedis = null;
        // Both times must be positive: [0, 123] writes nothing and reports nothing.
        if (canUseRedis() && dbModDetails != null && dbModDetails[0] > 0 && dbModDetails[1] > 0) {
            try {
                jedis = getColDBRedisConnection();
                if (jedis != null) {
                    Pipeline pipe = jedis.pipelined();
                    pipe.hset(REDIS_DB_DDL, getMemberKey(-1L, dbId, REDIS_DB_DDL), dbModDetails[0] + "");
                    pipe.hset(REDIS_DB_DML, getMemberKey(-1L, dbId, REDIS_DB_DML), dbModDetails[1] + "");
                    pipe.sync();
                    LOGGER.log(Level.INFO, "Meta Data updated for db " + dbId);
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while saving meta data into redis : ", e);
                SyncUtil.updateRedisCacheClearFlag("coldb.redis.metadata.clearcache", "true");
            } finally {
                closeRedisConnection(jedis);
            }
        }
    }

    /**
     * Deletes every field of the five sync-related hashes, gated only on a read-write grid and not
     * on canUseRedis. Returns 1 whenever a connection was obtained, even if hdelByPattern
     * swallowed an error, and 0 otherwise.
     */
    public static int clearSyncDetailsCache() {
        Jedis jedis = null;
        int result = 0;
        if (DataGridInstanceFetchUtil.isReadWriteDataGrid()) {
            try {
                jedis = getColDBRedisConnection();
                if (jedis != null) {
                    // Literal names of the DB sync, DB sync status, table sync, sync flag and
                    // query-table sync hashes.
                    String keyArray[] = {"VWDBSYNC", "VWDBSYNCSTATUS", "VWOBJSYNC", "VWOBJSYNCFLAG", "VWQOBJSYNC"};
                    for (String key : keyArray) {
                        hdelByPattern(jedis, key, "*");
                    }
                    result = 1;
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while clearing the cache from redis ", e);
            } finally {
                closeRedisConnection(jedis);
            }
        }
        return result;
    }

    /**
     * Walks the hash with HSCAN, keeping field names that match the glob pattern and deleting them
     * after each pass. It stops when the cursor returns to 0 or after 400 passes, so a very large
     * hash can be left partly cleared. Returns the number of fields removed; an exception is
     * logged and the count reached so far is returned.
     */
    public static Long hdelByPattern(Jedis jedis, String key, String pattern) {
        long result = 0;
        try {
            Set<String> fields = new HashSet();
            if (jedis != null) {
                ScanParams params = new ScanParams();
                // COUNT is only a hint for how many entries Redis examines per pass.
                params.count(10000);
                params.match(pattern);
                int cursor = 0, count = 0;
                do {
                    // Cursor "0" starts the scan; each reply's cursor is passed to the next call.
                    ScanResult res = jedis.hscan(key, String.valueOf(cursor), params);
                    List resultSet = res.getResult();
                    Iterator it = resultSet.iterator();
                    while (it.hasNext()) {
                        // Each HSCAN entry is a field and value pair; only the field name is
                        // needed for HDEL.
                        Map.Entry<String, String> entry = (Map.Entry) it.next();
                        fields.add(entry.getKey());
                    }
                    // fields keeps growing across passes, so fields already deleted are sent again.
                    // HDEL counts only fields that existed, so result is not inflated.
                    if (fields.size() > 0) {
                        result += jedis.hdel(key, fields.toArray(new String[fields.size()]));
                    }
                    count++;
                    cursor = Integer.parseInt(res.getStringCursor());
                } while (cursor != 0 && count < 400);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while clearing meta data from Redis Stack Trace {0}", ex);
        }
        return result;
    }

    public static void main(String[] args) {
    }

    /**
     * Adds the job to the sorted set PREGENERATION_QUEUE + DATACACHE_SUCCESS_ENTRY + clusterId,
     * scored by the current time in milliseconds; adding the same job string again only updates
     * its score. Failures are logged, not thrown.
     */
    public static void addToDCSuccessQueue(String job, String clusterId) {
        Jedis jedis = null;
        try {
            jedis = getGeneralRedisConnection();
            if (jedis != null) {
                jedis.zadd(PREGENERATION_QUEUE + RedisQueryAPI.DATACACHE_SUCCESS_ENTRY + clusterId, System.currentTimeMillis(), job);
                LOGGER.log(Level.INFO, "addToDCSuccessQueue for Job : {0}", new Object[]{job});
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while addToDCSuccessQueue in Redis ", ex);
        } finally {
            closeRedisConnection(jedis);
        }
    }

    /**
     * Enqueues one JSON job naming all the given tables, the cluster and the database into
     * PREGENERATION_QUEUE + PROCESS_SYNCED + clusterID, scored by the current time in
     * milliseconds. Errors are logged, not thrown.
     */
    public static void addToCacheGenQueue(List<Long> tableIds, String clusterID, long dbId) {
        Jedis jedis = null;
        // The early return also guarantees at least one trailing comma, so the substring below
        // never gets a negative end.
        if (tableIds == null || tableIds.size() < 1) {
            return;
        }
        LOGGER.log(Level.INFO, "Adding to cachegen queue for tableIds : {0} ClusterID : {1} DBID : {2}", new Object[]{tableIds.toString(), clusterID, dbId});
        try {
            jedis = getGeneralRedisConnection();
            if (jedis != null) {
                StringBuffer sb = new StringBuffer();
                for (Long tableId : tableIds) {
                    sb.append(tableId).append(",");
                }
                String tableString = sb.toString();

                // Drops the trailing comma: [3, 8] builds "3,8," and becomes "3,8".
                tableString = tableString.substring(0, tableString.length() - 1);
                JSONObject jobJson = new JSONObject();
                jobJson.put(TABLEIDS, tableString);
                jobJson.put(CLUSTERID, clusterID);
                jobJson.put(DBID, dbId);
                jedis.zadd(PREGENERATION_QUEUE + PROCESS_SYNCED + clusterID, System.currentTimeMillis(), jobJson.toString());
                LOGGER.log(Level.INFO, "Added to cachegen queue for tableIds : {0} ClusterID : {1} DBID : {2}", new Object[]{tableIds.toString(), clusterID, dbId});
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while adding sync lock in Redis ", ex);
        } finally {
            closeRedisConnection(jedis);
        }

    }

    /**
     * Reads from the general database; a missing key gives an empty set, while no connection or an
     * exception gives null.
     */
    public static Set<String> smembers(String key) {
        Jedis jedis = null;
        try {
            jedis = getGeneralRedisConnection();
            if (jedis == null) {
                return null;
            }
            return jedis.smembers(key);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in Redis smembers {0}", ex);
            return null;
        } finally {
            closeRedisConnection(jedis);

        }
    }

    /**
     * Returns how many members were removed, or null when there is no connection or an exception
     * occurs.
     */
    public static Long zrem(String key, String... members) {
        Jedis jedis = null;
        try {
            jedis = getGeneralRedisConnection();
            if (jedis == null) {
                return null;
            }
            return jedis.zrem(key, members);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "RedisAPI Stack Trace {0}", ex);
            return null;
        } finally {
            if (jedis != null) {
                closeRedisConnection(jedis);
            }
        }
    }

    /**
     * Newest first, up to count members. Double.MIN_VALUE is the smallest positive double, so
     * members scored 0 or below are left out; millisecond-time scores are unaffected.
     */
    public static Set<String> zrevrangeByScore(String key, int count) {
        return zrevrangeByScore(key, Double.MAX_VALUE, Double.MIN_VALUE, 0, count);
    }

    public static Set<String> zrevrangeByScore(String key, double max, double min, int offset, int count) {
        Jedis jedis = null;
        try {
            jedis = getGeneralRedisConnection();
            if (jedis == null) {
                return null;
            }
            return jedis.zrevrangeByScore(key, max, min, offset, count);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "RedisAPI Stack Trace {0}", ex);
            return null;
        } finally {
            if (jedis != null) {
                closeRedisConnection(jedis);
            }
        }
    }

    /**
     * The caller supplies and closes the connection. Maps each member to its score in ascending
     * score order as returned; with no matches the map is empty.
     */
    protected static Map<String, Double> zrangeByScoreWithScores(Jedis jedis, String key, double min, double max, int offset, int count) {
        Map<String, Double> result = new HashMap<>();
        Set<Tuple> tuples = jedis.zrangeByScoreWithScores(key, min, max, offset, count);
        if (tuples != null) {
            for (Tuple tuple : tuples) {
                result.put(tuple.getElement(), tuple.getScore());
            }

        }
        return result;
    }

    /**
     * Fetches up to maxCount jobs scored between now minus timeDiff and now, then claims each by
     * removing it from the queue. With a one-hour window and now = T, only jobs queued from T -
     * 3,600,000 ms to T are seen; older jobs stay queued. Wait-time stats are stored for each
     * claimed job. If no connection is available, the exception is logged and the empty or partly
     * claimed set is returned.
     */
    public static Set<String> getJobsToProcess(String key, int maxCount, long timeDiff) {
        long curTime = System.currentTimeMillis();
        Jedis jedis = null;
        Set<String> actualJobs = new HashSet<>();
        try {
            jedis = getGeneralRedisConnection();
            // Lowest scores come first, so the oldest jobs within the window are taken first.
            Map<String, Double> result = zrangeByScoreWithScores(jedis, key, curTime - timeDiff, curTime, 0, maxCount);
            if (result == null || result.size() < 1) {
                return actualJobs;
            }
            actualJobs = result.keySet();
            int size = actualJobs.size();
            // Each job is claimed by removing it, one at a time. A job another consumer removed
            // first is dropped from the set (and from result), so the work is not done twice; if
            // nothing was removed, an empty set is returned.
            Jedis claimer = jedis;
            actualJobs.removeIf(job -> claimer.zrem(key, job) <= 0);
            long res = actualJobs.size();
            if (res <= 0) {
                LOGGER.log(Level.INFO, "Removing from queue returns : {0}. But actual jobs size is {1}. So returning empty set for key : {2}", new Object[]{res, size, key});
                return new HashSet<>();
            }
            // By this point result holds only the jobs this caller claimed; each score is the
            // enqueue time used for the wait statistics.
            for (Map.Entry<String, Double> m : result.entrySet()) {
                Double setTime = m.getValue();
                storePregenStartTimeStats(jedis, key, setTime.longValue());
            }
            LOGGER.log(Level.INFO, "Fetched  : {0} Jobs for key : {1} With max count : {2}", new Object[]{res, key, maxCount});
            return actualJobs;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while getting jobs from Redis {0}", ex);
        } finally {
            closeRedisConnection(jedis);
        }
        return actualJobs;
    }

    /**
     * Returns the queue key names kept in the set, or null on no connection or any exception.
     */
    public static Set<String> getDCCreationQueueKeys() {
        Jedis jedis = null;
        try {
            jedis = getGeneralRedisConnection();
            if (jedis == null) {
                return null;
            }
            return jedis.smembers(PREGEN_DC_COLUMNAR_ADDITION_KEYS);

        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while getting Dc creation queue keys from Redis {0}", ex);
        } finally {
            closeRedisConnection(jedis);

        }
        return null;
    }

    /**
     * One queue per node and database with a one-hour window, e.g.
     * PREGENERATION_QUEUEDC_COLUMNAR_ADDITION::<nodeID>::<dbKey>.
     */
    public static Set<String> getDCCreationJobsToPrcoess(String dbKey, int maxCount) {

        String key = PREGENERATION_QUEUE + PREGEN_DC_COLUMNAR_ADDITION + STRING_SPLITTER + ChangeDataController.nodeID + STRING_SPLITTER + dbKey;
        return getJobsToProcess(key, maxCount, HOUR_CONSTANT);
    }

    /**
     * One queue per node, named without the separator, with a fifteen-day window (15 * 24 *
     * HOUR_CONSTANT ms).
     */
    public static Set<String> getDCDeletionJobsToPrcoess(int maxCount) {
        String key = PREGENERATION_QUEUE + PREGEN_DC_COLUMNAR_DELETION + ChangeDataController.nodeID;
        return getJobsToProcess(key, maxCount, 15 * 24 * HOUR_CONSTANT);
    }

    /* counts, per day, how long (in minutes) jobs waited in the queue before being picked up */
    private static void storePregenStartTimeStats(Jedis jedis, String key, long setTime) {
        // Whole minutes waited, by integer division: 7.5 minutes becomes 7, which falls in "5-10".
        long diff = (System.currentTimeMillis() - setTime) / MINUTE_CONSTANT;
        String res = getDiffTimeWindow(diff);
        String dateStr;
        synchronized (DATE_FORMAT) {
            // The date is taken from the current time rather than the enqueue time, so each day's
            // hash counts jobs picked up that day.
            dateStr = DATE_FORMAT.format(new Date());
        }
        // Increments the bucket field in a hash named yyyy-MM-dd + PREGEN_SPEED_STATS + queue key,
        // creating it at 1 if absent.
        jedis.hincrBy(dateStr + PREGEN_SPEED_STATS + key, res, 1L);
        LOGGER.log(Level.INFO, "Pregen Speed stats for key : {0} Window : {1}", new Object[]{key, res});
    }

    /**
     * Each bucket includes its lower bound and excludes its upper: 2 gives "2-5", 59 gives
     * "45-60", 60 and above give ">1 hour", and a negative value gives "0-2".
     */
    private static String getDiffTimeWindow(long diff) {
        if (diff < 2) {
            return "0-2";
        } else if (diff < 5) {
            return "2-5";
        } else if (diff < 10) {
            return "5-10";
        } else if (diff < 20) {
            return "10-20";
        } else if (diff < 30) {
            return "20-30";
        } else if (diff < 45) {
            return "30-45";
        } else if (diff < 60) {
            return "45-60";
        }
        return ">1 hour";
    }

}
