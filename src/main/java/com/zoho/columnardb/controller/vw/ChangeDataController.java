/*
 * Syncs row-store data changes into the columnar store and holds the process-wide sync settings as
 * static fields. The static initializer loads the properties file into system properties, then
 * reads build flags, directories, credentials and tuning values from them through
 * loadStaticVariables. Requests enter through tableSync and dbSync, which open adapters, work out
 * the table kind and sync sub-type, and then either answer with a status or put the SyncDBObject
 * on the shared SyncQueue. startTableSync and startDBSync do the actual sync under a sync lock
 * with a ChangeDataApplier, and always release the lock and close the adapters in their finally
 * blocks. getSyncFailureReason turns sync exceptions into error-type strings.
 */
package com.zoho.columnardb.controller.vw;

import com.adventnet.zoho.db.sas.DBServerIpCred;
import com.zoho.columnardb.admin.LogColDBSyncThreadLocal;
import com.zoho.columnardb.admin.SyncQueueCleanupUtil;
import com.zoho.columnardb.controller.framework.CStoreServerIpCred;
import com.zoho.columnardb.controller.framework.ColDBServerIpCred;
import com.zoho.columnardb.controller.framework.OnPremiseDBServerIpCred;
import com.zoho.columnardb.controller.framework.ReUseRowStoreAdapter;
import com.zoho.columnardb.controller.framework.VWServerIpCred;
import com.zoho.columnardb.controller.relmodel.DBObject;
import com.zoho.columnardb.controller.relmodel.DBObjectCache;
import com.zoho.columnardb.controller.relmodel.RelationalAPI;
import com.zoho.columnardb.controller.relmodel.RelationalQueryObject;
import com.zoho.columnardb.controller.relmodel.RelationalUtil;
import com.zoho.columnardb.controller.util.DataGridInstanceFetchUtil;
import com.zoho.columnardb.controller.util.LimitedFIFOMap;
import com.zoho.columnardb.controller.util.QueryUtil;
import com.zoho.columnardb.controller.util.RowStoreUtil;
import com.zoho.columnardb.controller.util.SyncConfigurationUtil;
import com.zoho.columnardb.controller.util.SyncUtil;
import com.zoho.columnardb.controller.util.UserActiveHoursInfoUtil;
import com.zoho.columnardb.metadata.redis.cache.RedisQueryAPI;
import com.zoho.columnardb.sync.QueryTableIssueChecker;
import com.zoho.columnardb.sync.SyncConstants;
import com.zoho.columnardb.sync.SyncDBObject;
import com.zoho.columnardb.sync.SyncQueue;
import com.zoho.columnardb.sync.SyncRelObject;
import com.zoho.columnardb.sync.SyncTableObject;
import com.zoho.columnardb.sync.TableModDetails;
import com.zoho.columnardb.sync.delayed.SyncDelayChecker;
import com.zoho.columnardb.sync.exception.QueryConversionException;
import com.zoho.columnardb.sync.exception.QueryKilledException;
import com.zoho.columnardb.sync.exception.QueryParseException;
import com.zoho.columnardb.sync.exception.TableStructureModifiedException;
import com.zoho.columnardb.sync.exception.UnsupportedQueryTableException;
import com.zoho.columnardb.sync.flag.SyncFlagBitPositionConfig;
import com.zoho.columnardb.sync.flag.SyncFlagType;
import com.zoho.columnardb.sync.lock.SyncLockTable;
import com.zoho.columnardb.sync.old.OldDataChecker;
import com.zoho.reports.framework.common.LoadSystemProperty;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TemplateAPI;

import java.io.File;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * Controller class for syncing data changes from the row store into the columnar store.
 * It uses the classes {@link SyncMetaDataCreator} and {@link ChangeDataApplier}
 * to apply the changes.
 * </p>
 */
public class ChangeDataController {

    private static final Logger LOGGER = Logger.getLogger(ChangeDataController.class.getName());

    /**
     * Every setting below is filled from system properties by the static initializer,
     * loadColDBServerCred or loadStaticVariables. Each loader reads its values inside one try
     * block, so if one value fails to parse, that value and every later one keep their previous
     * content, which at class load is the Java default of 0, false or null.
     */
    public static int transTime;
    public static int combineSwitchCount;
    public static int scpTimeout;
    /**
     * Treated as seconds: isSyncLocksAcquired multiplies it by 1000 to get its wait in
     * milliseconds, and by 6 more for the total retry budget.
     */
    public static int syncTimeout;
    public static int queryTableSyncTimeout;
    public static int schBusyWaitTime;
    public static int syncTimeInterval;
    public static int cleanUpTimeInterval;
    public static boolean isQueryTableMaterializerNeeded;
    public static int queryTableMaterializerInterval;
    public static int maxDBToBeMaterialized;
    public static int safeSpacePercentage;
    public static boolean isDiskSpaceCheckNeededForMaterializer;
    public static int queryTableMaterializerKillTime;
    public static String autoQTMaterializationDisabledUsers;
    public static String autoQTMaterializationDisabledDBs;
    /**
     * True only when the load-method property is exactly "1". Any other value, including the
     * default "2", leaves it false.
     */
    public static boolean isJDBC;
    public static String email;
    public static boolean isVWReadOnly;
    public static long nodeID;
    public static long parentNodeID;
    public static long instanceID;
    public static String gridSystemUserName;
    public static String gridSystemPassword;
    public static String colDBDatabase;
    public static String colDBTestDatabase;
    public static String colDBHost;
    public static String colDBRedisHost;
    public static String colDBOtherGridRedisHost;
    public static int colDBRedisDatabaseIndex;
    public static int generalRedisDatabaseIndex;
    public static int colDBRedisConnectionTimeout;
    public static int alertQueueSize;
    /**
     * Assigned only by loadColDBServerCred and null until then. startDBSync and tableSync build
     * the columnar-store adapter from it, so that method must run before any sync starts.
     */
    public static ColDBServerIpCred colDBServerIpCred;
    public static DBServerIpCred adminCredential;
    public static boolean isPostgresBuild;
    public static boolean isCloudBuild;
    public static boolean isOnPremiseBuild;
    public static String sourceFileDir;
    public static String destinationFileDir;
    public static String scriptDir;
    public static String serverDir;
    public static String onPremiseSvrDir;
    public static boolean isOPBatchLoading;
    public static boolean isVWForced;
    public static String qaAllowUserToMySql;
    /**
     * Shared queue taken from SyncQueue.getQueue() in loadStaticVariables. Both
     * checkSyncStatusAndAddToQueue and dbSync add work to it.
     */
    private static SyncQueue syncQueue;
    public static int noOfWorkerThread;
    /**
     * Recreated on each loadStaticVariables call with the capacity read from ddl.synctime.cache.
     * putintoFIFOMap is the synchronized writer shown here.
     */
    public static LimitedFIFOMap ddlSyncTimeCache;
    public static boolean isWaitAllowedForQueryTableSync;
    public static boolean isMaterializationNeeded;
    public static String colDBGridPasswd;
    public static String colDBGridUsername;
    public static boolean isOptimizedbAllowed;
    public static boolean isOptimizedbAllowedOnDDLSync;
    public static String tableStatsCollectionDisabledUsers;
    public static String queryTableStatsCollectionDisabledUsers;
    public static int optimizedbThresholdFactor;
    public static int colDBInsertMode;
    public static boolean isStatisticByStatement;
    public static boolean isAutoMaterializationAllowed;
    public static boolean isFirstLevelQTMaterializationAllowed;
    public static int firstLevelQTInvolvedTablesLimit;
    public static boolean isOrderByClauseQTMaterializationAllowed;
    public static boolean isLimitClauseQTMaterializationAllowed;
    public static boolean isOrderByClauseRemovalAllowedInView;
    public static boolean isUnionClauseQTMaterializationAllowed;
    public static int autoMaterializationLevelQueryKillTime;
    public static int autoMaterializationLimitQueryKillTime;
    public static int autoMaterializationOrderByQueryKillTime;
    public static int autoMaterializationUnionQueryKillTime;
    /**
     * Not assigned anywhere in this class, yet loadColDBServerCred calls equalsIgnoreCase on it.
     * It must be set to one of the four engine strings before that call, or a NullPointerException
     * is thrown.
     */
    public static String dbType;
    public static int dbConversionNumber;
    public static boolean isVectorwiseEngine;
    public static boolean isPostgresEngine;
    public static int syncMaxRetryCountWhileException;
    public static boolean isSyncRetryNeeded;
    public static boolean isRelatedTablesSyncNeeded;
    /**
     * Used by getRelatedTablesForRelatedTableSync. 0 turns the query-table substitution off, 1
     * always substitutes, and any other value substitutes only under the materialization and
     * active-hours conditions.
     */
    public static int relatedTablesWithQueryTableSyncMode;
    public static int relatedTablesSyncQueueSize;
    public static boolean isRelatedTablesSyncRunInSameThread;
    /**
     * Set to false at the end of the static initializer. While true, dbSync answers
     * READONLY_NOT_SYNC instead of queueing, and isDefaultSchedulerAllowed returns false.
     */
    public static boolean toBeCleanupSyncQueue;
    public static boolean isBackTickRemoveAllowedForCStore;
    public static int noOfRelatedTablesSyncThreads;
    public static boolean isRelatedSyncPostponeAllowed;
    public static boolean isDelayedDataQueryCheckNeeded;
    public static boolean isQueryTableWithForeignWrapper;
    public static int queryConversionKillTimeInSec;
    public static String extraVarcharSizeEnabledUsers;
    public static int extraVarcharSize;
    public static boolean useScriptsForCStoreSync;
    public static boolean isNewSyncMode;
    public static boolean isNewQueryTableMode;
    /**
     * Replaced by a new empty HashMap on every loadStaticVariables call, so anything stored in it
     * earlier is dropped on reload.
     */
    public static Map<Object,Object> materializedViewInfoMap;
    public static String newSyncModeEnabledUsers;
    public static boolean isInsertIntoSelectModeForVW;
    public static String deleteInsertRowsBeforeCombineEnabledUsers;
    public static boolean isQTVWCombineWithinInterval;
    public static boolean isTruncateAdd;
    public static boolean isQTSyncOptimizedMode;
    /**
     * Compared in isNewSyncModelAllowed. With the default 1, only table types numbered 1 or lower
     * pass.
     */
    public static int newExistSyncModelType;
    public static int schedulerMaxQueueCountForRO;
    public static boolean canUseRedisMeta;
    public static int autoMaterializationMaxLevel;
    public static int defaultSchedulerSyncTimeInterval;
    public static int defaultSchedulerThreadCount;
    public static int defaultSchedulerQueueSize;
    public static boolean isDefaultSchedulerAllowed;
    public static boolean isSchedulerAllowed;
    public static boolean isCstoreTableCompressionNeeded;
    public static int defaultSyncWorkerThreadCount;
    public static int defaultMaxSyncWorkerThreadCount;
    public static int defaultClusterConnectionCount;
    public static int pGPort;
    public static boolean encryptionAtRestEnabled;
    public static boolean isDevBuildWithoutScp;
    public static boolean isOldDataDisabledForDatasheetView;
    public static String datasheetViewOldDataEnabledUsers;
    public static boolean isDataCacheEngine;
    public static boolean isSyncWithoutFlagEnabled;
    public static boolean isIndexAllowedOnCdcTable;
    public static boolean isAppServerCacheEnabledForQuery;
    public static boolean isAppServerCacheEnabledForUserCredentials;
    public static boolean useTablenamesInFileFetch;
    /**
     * Kept as the raw comma-separated string from the property. It is not split or parsed here.
     */
    public static String dcCreateThreadCountByDBType;
    public static int dcDeleteThreadCount;
    public static int dcCreationRestartTime;

    static {
        // The whole initializer sits in one try. A failure anywhere is only logged, so the class
        // still loads, and the fields not yet reached keep their defaults.
        try {
            //------Loading coldb.properties start--------------------------------------------------------------
            loadColDBProperties();
            //------Loading coldb.properties end----------------------------------------------------------------

            Class.forName("com.mysql.jdbc.Driver"); // EXCLUDE_IN_REPARSE
            Class.forName("com.ingres.jdbc.IngresDriver"); // EXCLUDE_IN_REPARSE
            Class.forName("org.postgresql.Driver"); //EXCLUDE_IN_REPARSE

            // Reads the build flags first, because the directory defaults, the port and the
            // credential fallbacks below branch on them.
            isPostgresBuild = Boolean.parseBoolean(System.getProperty("coldb.postgres.build","false"));
            isCloudBuild = Boolean.parseBoolean(System.getProperty("coldb.cloudb.build", "true"));
            isOnPremiseBuild = Boolean.parseBoolean(System.getProperty("coldb.onpremise.build", "false"));

            // The cloud default port. The on-premise branch below reads the same property again
            // with a different default.
            pGPort = Integer.parseInt(System.getProperty("coldb.postgres.conn.port","5432"));

            // Directory defaults are chosen before the system properties are read. A Postgres
            // build points both directories at the same place unless it is also on-premise, which
            // gets its own destination default.
            String defaultSourceFileDir = "/home/sas/mysql/columnarimport/";
            String defaultDestinationFileDir = "/home/sas/ingres/columnarimport/";
            if (isPostgresBuild) {
                defaultSourceFileDir = "/home/sas/postgres/columnarimport/"; // NO I18N
                defaultDestinationFileDir = defaultSourceFileDir;
                if (isOnPremiseBuild) {
                    defaultDestinationFileDir = "/home/sas/postgres/onpremiseimport/";
                }
            }
            // An explicit source.dir or destination.dir property always wins over the computed
            // defaults.
            sourceFileDir = System.getProperty("source.dir",defaultSourceFileDir);
            destinationFileDir = System.getProperty("destination.dir",defaultDestinationFileDir);

            //Post loading all the properties
            adminCredential = RowStoreUtil.getAdminUserCredentials();
            // The row-store system user and password are fetched first so they can serve as
            // fallbacks for the grid username and password just below.
            gridSystemUserName = RowStoreUtil.getRowStoreSystemUserName();
            gridSystemPassword = RowStoreUtil.getRowStoreSystemPassword();
            
            // Without an explicit property, the columnar grid login falls back to the row-store
            // system login fetched above.
            colDBGridUsername = System.getProperty("coldb_grid_username", gridSystemUserName);
            colDBGridPasswd = System.getProperty("coldb_grid_passwd", gridSystemPassword);
            colDBHost = System.getProperty("coldb.ipaddress","127.0.0.1");
            colDBDatabase = System.getProperty("coldb_dbname","reports");
            colDBTestDatabase = System.getProperty("coldb_test_dbname","test");
            colDBRedisHost = System.getProperty("zdb.redis.ipaddress","127.0.0.1");
            colDBOtherGridRedisHost = System.getProperty("zdb.redis.othergrid.ipaddress","");
            colDBRedisDatabaseIndex = Integer.parseInt(System.getProperty("zdb.redis.database.index","3"));
            generalRedisDatabaseIndex = Integer.parseInt(System.getProperty("zdb.redis.general.database.index","1"));
            colDBRedisConnectionTimeout = Integer.parseInt(System.getProperty("zdb.redis.connection.timeout","2000"));

            defaultSyncWorkerThreadCount = Integer.parseInt(System.getProperty("coldb.default.worker.thread.count", "25"));
            defaultMaxSyncWorkerThreadCount = Integer.parseInt(System.getProperty("coldb.default.max.worker.thread.count", "35"));
            defaultClusterConnectionCount = Integer.parseInt(System.getProperty("coldb.default.cluster.connection.count", "10"));

            // The on-premise build overrides values set above: it uses a different port default,
            // builds the directories from onPremiseSvrDir (already set by loadColDBProperties),
            // and defaults the grid login to empty strings instead of the row-store login.
            if (isOnPremiseBuild) {
                log("Over riding cloud default properties with on premise");
                pGPort = Integer.parseInt(System.getProperty("coldb.postgres.conn.port","33366"));
                // When destination.dir is not set, the destination directory follows whatever
                // source directory was just resolved.
                sourceFileDir = System.getProperty("source.dir",onPremiseSvrDir+"ingres"+File.separator+"columnarimport"+File.separator); // NO I18N
                destinationFileDir = System.getProperty("destination.dir",sourceFileDir);
                colDBGridUsername = System.getProperty("coldb_grid_username","");
                colDBGridPasswd = System.getProperty("coldb_grid_passwd","");
            }

            log("Loading default system properties");
            // Reads the rest of the tuning properties. isPostgresEngine is still false during
            // class initialization, so the CStore overrides inside it have no effect on this first
            // call.
            ChangeDataController.loadStaticVariables();
            // Always starts with sync-queue cleanup off, whatever value the field held before.
            toBeCleanupSyncQueue = false;
        }
        catch (Exception ex) {
            // Only the exception is logged. Credentials, directories and flags after the failing
            // step stay unset.
            log(ex);
        }
    }

    /**
     * Picks the engine and its credential object from dbType. A value matching none of the four
     * strings leaves the credential, the engine flags and scriptDir unchanged.
     */
    public static void loadColDBServerCred() throws Exception {
        log("Loading ColDBServerIpCredentials");
        // Both the plain and the _Cache variants select the Vectorwise engine. The match ignores
        // case, so "vectorwise_cache" also matches.
        if (dbType.equalsIgnoreCase("Vectorwise") || dbType.equalsIgnoreCase("Vectorwise_Cache")) {
            scriptDir = System.getProperty("script.dir","/home/sas/ingres/");
            // On-premise builds replace the system login with the grid login before the credential
            // object is built, so the username passed below is the grid one.
            if(isOnPremiseBuild){
                gridSystemUserName = colDBGridUsername;
                gridSystemPassword = colDBGridPasswd;
                isOPBatchLoading = Boolean.parseBoolean(System.getProperty("columnardb.op.batch.loading", "true"));
                scriptDir = System.getProperty("script.dir", onPremiseSvrDir+"ingres"+File.separator); // NO I18N
            }
            // Built from colDBHost, the current gridSystemUserName, colDBGridPasswd and
            // colDBDatabase.
            colDBServerIpCred = new VWServerIpCred(colDBHost, gridSystemUserName, colDBGridPasswd, colDBDatabase);
            // The conversion number is set together with the engine flag. The two stay paired for
            // each engine.
            dbConversionNumber = 13;
            isVectorwiseEngine = true;
            // Only the _Cache variant marks this node as a data-cache engine.
            isDataCacheEngine = dbType.equalsIgnoreCase("Vectorwise_Cache");
        } else if (dbType.equalsIgnoreCase("CStore") || dbType.equalsIgnoreCase("CStore_Cache")) {
            if(isOnPremiseBuild){
                // On-premise CStore connects with the admin row-store credential plus the columnar
                // database name, instead of colDBHost and the grid login.
                colDBServerIpCred = new OnPremiseDBServerIpCred(adminCredential.ipAddr, adminCredential.userName, adminCredential.passWd, adminCredential.dbName, colDBDatabase);
                // On-premise CStore defaults batch loading to false, while on-premise Vectorwise
                // defaults it to true.
                isOPBatchLoading = Boolean.parseBoolean(System.getProperty("columnardb.op.batch.loading", "false"));
            }
            else{
                colDBServerIpCred = new CStoreServerIpCred(colDBHost, gridSystemUserName, colDBGridPasswd, colDBDatabase);
            }
            dbConversionNumber = 4;
            isPostgresEngine = true;
            isDataCacheEngine = dbType.equalsIgnoreCase("CStore_Cache");
            // Unlike the Vectorwise branch, scriptDir here has no on-premise variant.
            scriptDir = System.getProperty("script.dir","/home/sas/postgres/");
        }
    }

    public static void loadColDBProperties() throws Exception {
        // With server.dir unset, serverDir is "../", and onPremiseSvrDir then becomes "..//../",
        // which resolves to the parent of the server directory.
        serverDir = System.getProperty("server.dir", "..") + File.separator;
        onPremiseSvrDir = serverDir+File.separator+".."+File.separator;
        String fileName = serverDir + "conf" + File.separator + "coldb.properties";
        // The properties file is loaded before any System.getProperty call in the static
        // initializer, so values in it act as overrides of the hard-coded defaults.
        LoadSystemProperty.loadSystemProperties(fileName);
        // The CdcQueries.xml SQL templates are scanned during class initialization, before any
        // sync method runs.
        TemplateAPI.scanAndLoadSQLFiles(new String[]{serverDir + "conf" + File.separator +"ZohoDB"+ File.separator +"CdcQueries.xml"});
    }

    /**
     * Loads all the static variables of ChangeDataController
     */
    public static void loadStaticVariables()
    {
        // One try covers every assignment. A non-numeric value in any Integer.parseInt stops the
        // rest, so later settings, the queue and the loaders at the end keep their old state.
        try{
            transTime=Integer.parseInt(System.getProperty("zdb.transaction.timeout","1800"));
            combineSwitchCount = Integer.parseInt(System.getProperty("zdb.sync.combine_switch_count","15000"));
            scpTimeout=Integer.parseInt(System.getProperty("zdb.scp.timeout","30"));
            // Compared by string equality, so only the exact value "1" selects the JDBC load
            // method.
            isJDBC=System.getProperty("zdb.columnardb.loadmethod", "2").equals("1");
            syncTimeout=Integer.parseInt(System.getProperty("zdb.sync.timeout","10"));
            queryTableSyncTimeout=Integer.parseInt(System.getProperty("zdb.querytable.sync.timeout","120"));
            schBusyWaitTime = Integer.parseInt(System.getProperty("zdb.scheduler.busy.waittime","5"));
            syncTimeInterval = Integer.parseInt(System.getProperty("zdb.scheduler.timeinterval","60"));
            isQueryTableMaterializerNeeded = Boolean.parseBoolean(System.getProperty("querytable.materializer.needed","false"));
            queryTableMaterializerInterval = Integer.parseInt(System.getProperty("querytable.materializer.timeinterval","10"));
            maxDBToBeMaterialized = Integer.parseInt(System.getProperty("max.db.to.materialize.in.one.qmrequest","5"));
            safeSpacePercentage = Integer.parseInt(System.getProperty("safe.space.percentage.to.materialize","25"));
            queryTableMaterializerKillTime = Integer.parseInt(System.getProperty("querytable.materializer.kill.time","4"));
            isDiskSpaceCheckNeededForMaterializer = Boolean.parseBoolean(System.getProperty("querytable.materializer.disk.space.check","true"));
            autoQTMaterializationDisabledUsers = System.getProperty("auto.querytable.materialization.disabled.users","");
            autoQTMaterializationDisabledDBs = System.getProperty("auto.querytable.materialization.disabled.dbs","");
            defaultSchedulerSyncTimeInterval = Integer.parseInt(System.getProperty("coldb.default.scheduler.timeinterval","45"));
            defaultSchedulerThreadCount = Integer.parseInt(System.getProperty("coldb.default.scheduler.thread.count","1"));
            defaultSchedulerQueueSize = Integer.parseInt(System.getProperty("coldb.default.scheduler.queue.size","5"));

            cleanUpTimeInterval = Integer.parseInt(System.getProperty("zdb.CDC.cleanup.timeinterval","8"));
            email = System.getProperty("zdb.columnardb.notification.email", "reports@zohocorp.com");
            // Forced mode is on only when the flag property is exactly "1".
            isVWForced = System.getProperty("zdb.columnardb.forced.flag", "0").equals("1");
            qaAllowUserToMySql = System.getProperty("zdb.columnardb.qa.tomysql.users", "");
            alertQueueSize = Integer.parseInt(System.getProperty("zdb.sync.alert.queue.size", "25"));
            isVWReadOnly=Boolean.parseBoolean(System.getProperty("coldb.readonly.mode","false"));

            noOfWorkerThread = Integer.parseInt(System.getProperty("zdb.workerthread.size","5"));
            // The queue reference is fetched here rather than in a field initializer, so it is in
            // place only after the first loadStaticVariables call succeeds this far.
            syncQueue = SyncQueue.getQueue();
            SyncMetaDataCreator.constructMap();
            // A reload replaces the cache, dropping every DDL sync time it held.
            ddlSyncTimeCache =  new LimitedFIFOMap(Integer.parseInt(System.getProperty("ddl.synctime.cache","100")));
            isWaitAllowedForQueryTableSync = Boolean.parseBoolean(System.getProperty("zdb.columnardb.qtresponse.wait","true"));
            isMaterializationNeeded = Boolean.parseBoolean(System.getProperty("zdb.columnardb.materialization.needed","true"));
            isOptimizedbAllowed = Boolean.parseBoolean(System.getProperty("zdb.columnardb.optimizedb.allowed", "true"));
            isOptimizedbAllowedOnDDLSync = Boolean.parseBoolean(System.getProperty("zdb.columnardb.optimizedb.allowed.ddl.sync", "true"));
            tableStatsCollectionDisabledUsers = System.getProperty("zdb.columnardb.table.optimizedb.disabled.users","*");
            queryTableStatsCollectionDisabledUsers = System.getProperty("zdb.columnardb.querytable.optimizedb.disabled.users","*");
            optimizedbThresholdFactor = Integer.parseInt(System.getProperty("zdb.columnardb.optimizedb.threshold.factor","10"));
            colDBInsertMode = Integer.parseInt(System.getProperty("zdb.columnardb.insert.mode","0"));
            isStatisticByStatement = Boolean.parseBoolean(System.getProperty("zdb.columnardb.statistics.statement","false"));
            isAutoMaterializationAllowed=Boolean.parseBoolean(System.getProperty("zdb.columnardb.auto.materialize.qt", "true"));
            isFirstLevelQTMaterializationAllowed=Boolean.parseBoolean(System.getProperty("zdb.columnardb.materialize.first.level.qt", "true"));
            firstLevelQTInvolvedTablesLimit = Integer.parseInt(System.getProperty("zdb.columnardb.materialize.first.level.qt.involved.table.limit", "2"));
            autoMaterializationMaxLevel = Integer.parseInt(System.getProperty("zdb.columnardb.auto.materialize.max.level", "2"));
            isOrderByClauseQTMaterializationAllowed=Boolean.parseBoolean(System.getProperty("zdb.columnardb.materialize.orderby.clause.qt", "false"));
            isLimitClauseQTMaterializationAllowed=Boolean.parseBoolean(System.getProperty("zdb.columnardb.materialize.limit.clause.qt", "true"));
            isOrderByClauseRemovalAllowedInView=Boolean.parseBoolean(System.getProperty("zdb.columnardb.qtview.orderby.clause.remove", "true"));
            isUnionClauseQTMaterializationAllowed=Boolean.parseBoolean(System.getProperty("zdb.columnardb.materialize.union.clause.qt", "true"));
            autoMaterializationUnionQueryKillTime=Integer.parseInt(System.getProperty("zdb.columnardb.materialize.union.qt.kill.time", "2"));
            autoMaterializationLevelQueryKillTime=Integer.parseInt(System.getProperty("zdb.columnardb.materialize.first.level.qt.kill.time", "2"));
            autoMaterializationLimitQueryKillTime=Integer.parseInt(System.getProperty("zdb.columnardb.materialize.limit.qt.kill.time", "2"));
            autoMaterializationOrderByQueryKillTime=Integer.parseInt(System.getProperty("zdb.columnardb.materialize.orderby.qt.kill.time", "2"));
            syncMaxRetryCountWhileException=Integer.parseInt(System.getProperty("zdb.columnardb.sync.max.retry.count", "1"));
            isSyncRetryNeeded=Boolean.parseBoolean(System.getProperty("zdb.columnardb.sync.retry.needed", "true"));
            isRelatedTablesSyncNeeded=Boolean.parseBoolean(System.getProperty("zdb.columnardb.sync.related.tables.needed", "true"));
            relatedTablesWithQueryTableSyncMode=Integer.parseInt(System.getProperty("zdb.columnardb.sync.related.tables.querytable.mode", "0"));
            relatedTablesSyncQueueSize=Integer.parseInt(System.getProperty("zdb.columnardb.sync.related.tables.queue.size", "30"));
            isRelatedTablesSyncRunInSameThread=Boolean.parseBoolean(System.getProperty("zdb.columnardb.related.tables.sync.samethread", "true"));
            // Fixed values for every engine. resetStaticVariablesForCStore later replaces them
            // from properties when the Postgres engine is active.
            isBackTickRemoveAllowedForCStore=false;
            noOfRelatedTablesSyncThreads=Integer.parseInt(System.getProperty("zdb.columnardb.related.tables.sync.workerthreads", "2"));
            isRelatedSyncPostponeAllowed=Boolean.parseBoolean(System.getProperty("zdb.columnardb.related.tables.sync.postpone", "false"));
            isDelayedDataQueryCheckNeeded=Boolean.parseBoolean(System.getProperty("zdb.columnardb.delayed.query.exist.check", "false"));
            isQueryTableWithForeignWrapper=Boolean.parseBoolean(System.getProperty("zdb.cstore.query.table.foreign", "false"));

            queryConversionKillTimeInSec = Integer.parseInt(System.getProperty("zdb.query.conversion.kill.time", "60"));

            // Extra varchar sizing is off by default. Only the CStore reset below reads it from
            // properties.
            extraVarcharSizeEnabledUsers ="";
            extraVarcharSize=0;

            useScriptsForCStoreSync=false;

            isNewSyncMode = Boolean.parseBoolean(System.getProperty("zdb.sync.optimized.mode","false"));
            isNewQueryTableMode = Boolean.parseBoolean(System.getProperty("zdb.query.table.new.mode", "true"));
            // A reload always starts this map empty.
            materializedViewInfoMap = new HashMap<>();
            newSyncModeEnabledUsers = System.getProperty("zdb.sync.optimized.mode.users", "*");
            isInsertIntoSelectModeForVW = Boolean.parseBoolean(System.getProperty("zdb.query.insert.into.select", "false"));
            deleteInsertRowsBeforeCombineEnabledUsers=System.getProperty("coldb.delete.insert.rows.combine", "");
            isQTVWCombineWithinInterval=Boolean.parseBoolean(System.getProperty("coldb.qt.combine.interval", "false"));
            isTruncateAdd=false;
            isQTSyncOptimizedMode=Boolean.parseBoolean(System.getProperty("zdb.qt.optimized.mode", "true"));
            newExistSyncModelType=Integer.parseInt(System.getProperty("coldb.exist.sync.new.type","1"));
            schedulerMaxQueueCountForRO=Integer.parseInt(System.getProperty("coldb.ro.scheduler.queue.count", "6"));
            canUseRedisMeta=Boolean.parseBoolean(System.getProperty("coldb.canuse.redis.metadata", "false"));
            isSchedulerAllowed=Boolean.parseBoolean(System.getProperty("scheduler.needed", "true"));
            isDefaultSchedulerAllowed=Boolean.parseBoolean(System.getProperty("default.sync.scheduler.needed", "true"));
            encryptionAtRestEnabled=Boolean.parseBoolean(System.getProperty("coldb.tables.encryption.enable", "false"));
            isDevBuildWithoutScp=Boolean.parseBoolean(System.getProperty("coldb.dev.build.sync.without.scp", "false"));
            isOldDataDisabledForDatasheetView=Boolean.parseBoolean(System.getProperty("olddata.datasheetview.disable", "true"));
            datasheetViewOldDataEnabledUsers=System.getProperty("olddata.datasheetview.enable.users", "");
            isSyncWithoutFlagEnabled=Boolean.parseBoolean(System.getProperty("coldb.sync.without.flag.enable", "false"));
            isIndexAllowedOnCdcTable=Boolean.parseBoolean(System.getProperty("coldb.create.index.on.cdc.table", "false"));

            isAppServerCacheEnabledForQuery=Boolean.parseBoolean(System.getProperty("coldb.use.app.cache.for.query", "true"));
            isAppServerCacheEnabledForUserCredentials=Boolean.parseBoolean(System.getProperty("coldb.use.app.cache.for.usercredentials", "true"));
            useTablenamesInFileFetch=Boolean.parseBoolean(System.getProperty("coldb.use.tablenames.in.file", "true"));
            dcCreateThreadCountByDBType=System.getProperty("coldb.dc.create.scheduler.thread.count", "1,3,2");
            dcDeleteThreadCount=Integer.parseInt(System.getProperty("coldb.dc.delete.scheduler.thread.count", "10"));
            dcCreationRestartTime=Integer.parseInt(System.getProperty("coldb.dc.creation.restart.time", "15"));

            // The delayed-data and old-data configurations are reloaded alongside the other
            // settings, so they pick up property changes on each call.
            SyncDelayChecker.loadDelayedDataUserConfigMap();
            OldDataChecker.loadOldDataConfiguredDetails();

            // Runs last so its CStore values overwrite the general ones read above.
            resetStaticVariablesForCStore();


        }
        catch(Exception ex)
        {
            log(ex);
        }
    }
    public static void resetStaticVariablesForCStore() {
        // Does nothing unless loadColDBServerCred has already chosen a CStore dbType.
        if (isPostgresEngine) {
            isNewQueryTableMode = true;
            isInsertIntoSelectModeForVW = false;
            // The same property is read again here, but its default becomes false for CStore
            // instead of true.
            isOrderByClauseRemovalAllowedInView = Boolean.parseBoolean(System.getProperty("zdb.columnardb.qtview.orderby.clause.remove", "false"));
            isBackTickRemoveAllowedForCStore = Boolean.parseBoolean(System.getProperty("zdb.cstore.backtick.remove", "false"));
            isMaterializationNeeded=Boolean.parseBoolean(System.getProperty("zdb.columnardb.materialization.needed","true"));
            isAutoMaterializationAllowed=Boolean.parseBoolean(System.getProperty("zdb.columnardb.auto.materialize.qt", "true"));
            // The foreign-wrapper default flips to true for CStore, while the general loader
            // defaults it to false.
            isQueryTableWithForeignWrapper=Boolean.parseBoolean(System.getProperty("zdb.cstore.query.table.foreign", "true"));
            extraVarcharSizeEnabledUsers = System.getProperty("zdb.cstore.extra.varchar.needed", "");
            extraVarcharSize = Integer.parseInt(System.getProperty("zdb.cstore.extra.varchar.size", "10"));
            useScriptsForCStoreSync = Boolean.parseBoolean(System.getProperty("zdb.cstore.scripts.allowed", "false"));
            // Truncate-add defaults to true for CStore. The general loader hard-codes it to false.
            isTruncateAdd = Boolean.parseBoolean(System.getProperty("zdb.cstore.staging.truncate.add", "true"));
            isCstoreTableCompressionNeeded = Boolean.parseBoolean(System.getProperty("zdb.cstore.compression.enabled", "false"));
        }
    }
    /**
     * Synchronized on the class, so two writers through this method never update the cache at the
     * same time.
     */
    public static synchronized void putintoFIFOMap(Long id, Long value) {
        ddlSyncTimeCache.put(id, value);
    }
    /**
     * Public overload for exceptions. It logs at SEVERE with the stack trace under a fixed
     * message.
     */
    public static void log(Exception ex) {
        LOGGER.log(Level.SEVERE, "Exception Caught on SyncScheduler", ex);
    }

    /**
     * Flag-based sync needs both a read-write data grid and the sync-without-flag switch left off.
     * A read-only grid always gets false.
     */
    public static boolean isSyncWithFlagEnabled() {
        return DataGridInstanceFetchUtil.isReadWriteDataGrid() && !isSyncWithoutFlagEnabled;
    }

    /**
     * starts the sync process for DB syncing
     * @param syncDBObject
     * @throws Exception
     */
    public static void startDBSync(SyncDBObject syncDBObject) throws Exception{
        // These flags start false so the finally block knows whether a lock was taken or already
        // released, even when a step throws early.
        boolean isSyncLock = false;
        boolean isSyncLockRemoved = false;
        boolean isSchedulerSync =syncDBObject.isSchedulerSync;
        ChangeDataApplier cda = null;
        // Computed outside the try because the finally block needs its isSyncWithFlag value to
        // release the lock.
        SyncFlagType syncFlagType = SyncFlagType.getSyncFlagType(syncDBObject.zuId, syncDBObject.dbId, ChangeDataController.isSyncWithFlagEnabled());
        // Slot 0 holds the depending tables fetched with false and slot 1 those fetched with true.
        // ChangeDataApplier.syncDB receives both.
        List[] dependingTablesList = new List[2];

        try {
            long syncStartTime= System.currentTimeMillis();
            log("DB sync starts");

            syncDBObject.colStoreAdapter = new ReUseRowStoreAdapter(colDBServerIpCred);
            syncDBObject.adminAdapter = new ReUseRowStoreAdapter(adminCredential);
            dependingTablesList[0] = syncDBObject.getDependingTablesList(false);
            dependingTablesList[1] = syncDBObject.getDependingTablesList(true);
            // A lock row is inserted only for lock-needing or default-customer scheduler syncs.
            // Otherwise isSyncLock stays false and the removal in finally is told so.
            if (syncDBObject.isSyncLockNeeded || syncDBObject.isDefaultCustomerSchedulerSync) {
                isSyncLock = SyncLockTable.insertIntoSyncLockTable(syncDBObject, syncFlagType.isSyncWithFlag());
            }
            log("sync lock is made:" + syncDBObject.dbId);
            // The applier gets every adapter plus the flag bit position for this user and
            // database, so all writes in this sync share one flag setting.
            cda = new ChangeDataApplier(syncFlagType, syncDBObject.adminAdapter, syncDBObject.userRowStoreAdapter, syncDBObject.userRowStoreAdapterOtherGrid, syncDBObject.colStoreAdapter, syncDBObject.zuId, syncDBObject.dbId, SyncFlagBitPositionConfig.getBitPosition(syncDBObject.zuId, syncDBObject.dbId));
            cda.setPregenSyncReq(syncDBObject.getPregenSyncClusterID());
            cda.setContinueWhileException(syncDBObject.continueWhileException);
            cda.syncDB(syncDBObject.isMaterialize, syncDBObject.isSyncLockNeeded, syncDBObject.allowToUpdateThreadCount, isSchedulerSync, syncDBObject.clusterIp, syncDBObject.requestTime, dependingTablesList, syncDBObject.isDefaultCustomerSchedulerSync);
            log("sync ends");

            long syncEndTime= System.currentTimeMillis();
            long syncTime=(syncEndTime-syncStartTime);

            // Integer division truncates: 1500 ms becomes 1 second, and anything under 1000 ms
            // logs as 0.
            syncTime=syncTime==0?0:syncTime/1000;
            log("Total time taken to sync DBID ="+syncDBObject.dbId+" is "+syncTime + " Seconds" );
        }
        finally{
            try {
                // If the applier was never created, the lock is treated as not yet removed.
                // Otherwise the applier reports whether syncDB already released it.
                isSyncLockRemoved = cda==null?isSyncLockRemoved:cda.isSyncLockRemoved();
                // The lock is released and the adapters closed even when the sync throws. An error
                // during this cleanup is only logged, so it never replaces the sync's own
                // exception.
                SyncLockTable.removeFromSyncLockTable(isSyncLock, isSyncLockRemoved, syncDBObject, syncFlagType.isSyncWithFlag());
                syncDBObject.closeAll();
            } catch(Exception e) {
                log("Exception in startDbSync finally block..");
                log(e);
            }
        }

    }

    /*
     * Entry point of sync in server
     * This gets invoked and actual flat,relation,query sync methods will be called
     */

    public static void tableSync(SyncDBObject syncDBObject, List<Long> tableIdList, boolean isStatusAlone) {
        // syncDone decides whether finally closes the adapters. It starts as isStatusAlone and
        // stays false when work is queued, leaving the adapters open for later use; startTableSync
        // closes them in its own finally.
        boolean syncDone = isStatusAlone;
        try {
            DBServerIpCred userRowStoreCred = RowStoreUtil.getUserCredentials(syncDBObject.zsoId);
            syncDBObject.adminAdapter = new ReUseRowStoreAdapter(adminCredential);
            syncDBObject.userRowStoreAdapter = new ReUseRowStoreAdapter(userRowStoreCred);
            syncDBObject.colStoreAdapter = new ReUseRowStoreAdapter(colDBServerIpCred);
            // The cluster IP is taken from the connection credential of the user row-store
            // adapter.
            syncDBObject.clusterIp = syncDBObject.userRowStoreAdapter.credForGetConn.ipAddr;
            DBServerIpCred userRowStoreCredOtherGrid = null;
            // On a read-only grid, the other grid's adapter is opened too. A real sync then
            // proceeds only when all grids agree; otherwise the request becomes status-only and is
            // never queued.
            if (DataGridInstanceFetchUtil.isReadOnlyDataGrid()) {
                userRowStoreCredOtherGrid = RowStoreUtil.getOtherGridUserCredentials(syncDBObject.zsoId);
                syncDBObject.userRowStoreAdapterOtherGrid = new ReUseRowStoreAdapter(userRowStoreCredOtherGrid);
                if (SyncUtil.isAllDataGridsSynced(syncDBObject.dbId, userRowStoreCred, userRowStoreCredOtherGrid)) {
                    log("Both Data Grids are in SYNC so starting TABLESYNC for dbId " + syncDBObject.dbId);
                    // The database's current time is stored as drSyncInitiatedTime and later
                    // passed to the applier's sync calls.
                    long syncInitiateTime = (Long)SQLQueryAPI.getFirstValue(QueryUtil.getSQLString("GetCurrentTime", true), syncDBObject.adminAdapter);
                    syncDBObject.drSyncInitiatedTime = syncInitiateTime;
                }
                else {
                    log("Both Data GRIDS are not in SYNC so checking the SYNC Status Alone");
                    isStatusAlone = true;
                }
            }
            // Only the first id decides the table kind. An empty list throws
            // IndexOutOfBoundsException, which the catch turns into an error response.
            long tableId = tableIdList.get(0);

            // A partial-relational request whose table turns out to be flat at the current DDL
            // time is downgraded to FLAT_TABLE, so it takes the flat path below.
            if (syncDBObject.tableType == SyncConstants.RELATIONAL_TABLE_PARTIAL) {
                long dbDDLModTime = RelationalUtil.getDBModTime(syncDBObject.dbId, syncDBObject.userRowStoreAdapter, false)[0];
                if(RelationalUtil.isRelationalFlatTable(tableId, syncDBObject.dbId, dbDDLModTime, syncDBObject.userRowStoreAdapter)) {
                    syncDBObject.tableType = SyncConstants.FLAT_TABLE;
                }
            }

            // No default branch: an unlisted tableType does nothing, and syncDone keeps its
            // initial value.
            switch (syncDBObject.tableType) {
            case SyncConstants.FLAT_TABLE:
                syncDone = processFlatTableSync(syncDBObject, tableIdList, tableId, isStatusAlone);
                break;
            case SyncConstants.RELATIONAL_TABLE:
            case SyncConstants.RELATIONAL_TABLE_PARTIAL:
                syncDone = processRelationTableSync(syncDBObject, tableIdList, tableId, isStatusAlone);
                break;
            case SyncConstants.QUERY_TABLE:
                syncDone = processQueryTableSync(syncDBObject, tableIdList, tableId, isStatusAlone);
                break;
            // These four kinds all go through processInvolvedTableSync, which may retag tableType
            // as QUERY_TABLE.
            case SyncConstants.INITIAL_QUERY_TABLE_QUERY:
            case SyncConstants.RELATED_TABLES_SYNC:
            case SyncConstants.RELATIONAL_QUERY_TABLE:
            case SyncConstants.INVOLVED_TABLES_ALONE:
                syncDone = processInvolvedTableSync(syncDBObject, tableIdList, tableId, isStatusAlone);
            }
        } catch (Exception ex) {
            // On failure, the response is set from the message before the adapters are closed, so
            // the caller always sees an error status.
            setSyncResponseWhileException(ex.getMessage(), syncDBObject);
            log(ex);
            ex.printStackTrace();
            syncDBObject.closeAll();
        } finally {
            // Closes the adapters only after a status answer. Queued work keeps them open.
            if (syncDone) {
                syncDBObject.closeAll();
            }
        }
    }

    /**
     * Builds the flat table's sync object from its current modification details. The decision on
     * whether to answer or queue is left to checkSyncStatusAndAddToQueue.
     */
    public static boolean processFlatTableSync(SyncDBObject syncDBObject, List<Long> tableIdList, long tableId, boolean isStatusAlone) throws Exception {
        boolean syncDone = isStatusAlone;
        TableModDetails tableModDetails = RelationalUtil.getTableModDetails(tableId, syncDBObject.userRowStoreAdapter, syncDBObject.adminAdapter);
        syncDBObject.syncTableObject = new SyncTableObject(tableId, tableModDetails);
        int subSyncType = syncDBObject.syncTableObject.getSyncSubType();
        log("Flat Table - sub sync type before delay data checking is " + subSyncType);
        // Only an existing-table sync (EXIST_SYNC) is marked as DML and checked for delayed or old
        // data. New syncs and resyncs skip that check.
        if(subSyncType==SyncConstants.EXIST_SYNC) {
            syncDBObject.isDML = true;
            syncDone = syncDBObject.isSyncDelayedDataOrOldData(tableId, tableModDetails.getLastSyncTimeIfOld());
        }
        // The sync log object is per thread and may be absent, so the operation is recorded only
        // when one exists.
        if (LogColDBSyncThreadLocal.getColDBSyncLogObj() != null) {
            LogColDBSyncThreadLocal.getColDBSyncLogObj().setOperation(subSyncType);
        }
        // The result of this call is the method's return value, whatever the delayed-data check
        // returned above.
        syncDone = checkSyncStatusAndAddToQueue(syncDBObject, tableId, subSyncType, new String[]{"flat table", String.valueOf(tableId)}, false, isStatusAlone);
        return syncDone;
    }

    /**
     * Same flow as processFlatTableSync, but the sync sub-type comes from the relational sync
     * object that constructSyncRelationalObject builds.
     */
    public static boolean processRelationTableSync(SyncDBObject syncDBObject, List<Long> tableIdList, long tableId, boolean isStatusAlone) throws Exception {
        boolean syncDone = isStatusAlone;
        TableModDetails dbTableModDetails = RelationalUtil.getTableDBModObject(tableId, syncDBObject.dbId, syncDBObject.userRowStoreAdapter, syncDBObject.adminAdapter);
        log("after table db creation :" + dbTableModDetails.getSyncSubType());

        constructSyncRelationalObject(tableId, syncDBObject, dbTableModDetails);

        int subSyncType = syncDBObject.syncRelObject.getSyncSubType();
        if(subSyncType==SyncConstants.EXIST_SYNC) {
            log("Relational Tables - sub sync type before delay data checking is " + subSyncType);
            syncDBObject.isDML = true;
            syncDone = syncDBObject.isSyncDelayedDataOrOldData(tableId, dbTableModDetails.getLastSyncTimeIfOld());
        }
        if (LogColDBSyncThreadLocal.getColDBSyncLogObj() != null) {
            LogColDBSyncThreadLocal.getColDBSyncLogObj().setOperation(subSyncType);
        }
        syncDone = checkSyncStatusAndAddToQueue(syncDBObject, tableId, subSyncType, new String[]{"relation table", String.valueOf(tableId)}, false, isStatusAlone);

        return syncDone;
    }

    /**
     * The relation is treated as a new sync when the database-level details report NEW_SYNC. The
     * last DDL time selects which schema version is synced.
     */
    public static void constructSyncRelationalObject(long tableId, SyncDBObject syncDBObject, TableModDetails dbTableModDetails) throws Exception {
        boolean isNewSync = dbTableModDetails.getSyncSubType() == SyncConstants.NEW_SYNC;
        if (syncDBObject.tableType == SyncConstants.RELATIONAL_TABLE_PARTIAL) {
            syncDBObject.syncRelObject = RelationalUtil.getPartialSyncRelObject(tableId, syncDBObject.dbId, dbTableModDetails.getLastDDLModTime(), isNewSync, syncDBObject.userRowStoreAdapter, syncDBObject.adminAdapter);
            // The partial relation is retagged as RELATIONAL_TABLE after its object is built.
            // getSyncTableSet and the other tableType switches have no partial case, so without
            // this they would fall into the query-table default.
            syncDBObject.tableType = SyncConstants.RELATIONAL_TABLE;
        }
        else {
            syncDBObject.syncRelObject = RelationalUtil.getSyncRelObject(tableId, syncDBObject.dbId, dbTableModDetails.getLastDDLModTime(), isNewSync, syncDBObject.userRowStoreAdapter, syncDBObject.adminAdapter);
        }
    }

    /**
     * Builds the query table's sync object from the cached database object, decides
     * materialization and fallback, and then hands the resulting sub-type to
     * checkSyncStatusAndAddToQueue.
     */
    public static boolean processQueryTableSync(SyncDBObject syncDBObject, List<Long> tableIdList, long tableId, boolean isStatusAlone) throws Exception {
        boolean syncDone = isStatusAlone;
        TableModDetails tdm = RelationalUtil.getQueryTableDBModObject(tableId, syncDBObject.dbId, syncDBObject.userRowStoreAdapter, syncDBObject.adminAdapter);
        int syncSubType = tdm.getSyncSubType();
        if (LogColDBSyncThreadLocal.getColDBSyncLogObj() != null) {
            LogColDBSyncThreadLocal.getColDBSyncLogObj().setOperation(syncSubType);
        }
        DBObject dbObject = DBObjectCache.getDBObject(syncDBObject.dbId, syncDBObject.userRowStoreAdapter);
        syncDBObject.syncQueryTableObject = RelationalUtil.getSyncQueryTableObject(dbObject.getRelQueryObject(tableId, syncDBObject.userRowStoreAdapter), tableId, syncDBObject.userRowStoreAdapter, syncDBObject.adminAdapter);
        // A query table with no depending tables, or whose only depending table is itself, is
        // rejected with UnsupportedQueryTableException before any queueing.
        if (syncDBObject.syncQueryTableObject.getDependingSet() == null || (syncDBObject.syncQueryTableObject.getDependingSet().size() == 1 && syncDBObject.syncQueryTableObject.getDependingSet().contains(tableId))) {
            throw new UnsupportedQueryTableException("Query Tables (" + tableId + ")with plain text columns alone are not supported", "No depending tables as no columns other than plain text are selected in SELECT clause of query");
        }
        boolean[] materializeAllowArr = SyncUtil.isMaterializedQueryTable(dbObject, syncDBObject.syncQueryTableObject.getQueryTableList(), syncDBObject.dbId, syncDBObject.zuId);
        syncDBObject.isMaterialize = materializeAllowArr[0];
        // Fallback is always disabled when emailSchedulerResponseTimeOut is set. Otherwise it
        // follows the second flag from isMaterializedQueryTable.
        syncDBObject.isFallbackAllow = syncDBObject.emailSchedulerResponseTimeOut != null ? false : materializeAllowArr[1];
        syncDBObject.syncQueryTableObject.setDependentTablesSubSyncType(tdm.getLastSyncTime(), syncDBObject.isMaterialize);
        RelationalQueryObject rqo = syncDBObject.syncQueryTableObject.getRelQueryObject();
        log("Query Table - sub sync type before delay data checking is "+syncDBObject.syncQueryTableObject.getSubSyncType());
        if (syncDBObject.syncQueryTableObject.getSubSyncType() == SyncConstants.EXIST_SYNC) {
            boolean isSyncDelayedOrOldData = syncDBObject.isSyncDelayedDataOrOldData(tableId, tdm.getLastSyncTimeIfOld());
            // An existing sync stays a DML sync when the data is delayed or old, or when the
            // relational query has no cyclic list. When cyclic relations exist and the data is
            // current, it is promoted to RE_SYNC.
            if (isSyncDelayedOrOldData || (rqo == null || rqo.getCyclicList() == null || rqo.getCyclicList().isEmpty())) {
                syncDBObject.isDML = true;
            }
            else {
                syncDBObject.syncQueryTableObject.syncSubType = SyncConstants.RE_SYNC;
            }
        }
        // Re-read from the object because the block above may have changed it to RE_SYNC.
        syncSubType = syncDBObject.syncQueryTableObject.syncSubType;
        syncDone = checkSyncStatusAndAddToQueue(syncDBObject, tableId, syncSubType, new String[]{"query table", String.valueOf(tableId)}, true, isStatusAlone);

        return syncDone;
    }

    /**
     * Handles the involved, related, initial-query and relational-query kinds by building one
     * query sync object that covers a set of tables.
     */
    public static boolean processInvolvedTableSync(SyncDBObject syncDBObject, List<Long> tableIdList, long tableId, boolean isStatusAlone) throws Exception {
        boolean syncDone = isStatusAlone;
        List<Long> tableIdsList = tableIdList;
        DBObject dbObject = DBObjectCache.getDBObject(syncDBObject.dbId, syncDBObject.userRowStoreAdapter);
        // For relational query tables, the id list is widened to every table in their relations
        // before the relational query object is built.
        if(syncDBObject.tableType == SyncConstants.RELATIONAL_QUERY_TABLE) {
            tableIdsList = RelationalUtil.getAllTablesInvolvedInRelation(tableIdList, syncDBObject.userRowStoreAdapter);
        }
        RelationalQueryObject rqo = getRelatedTablesForRelatedTableSync(tableIdsList, syncDBObject, dbObject);
        int tableType = syncDBObject.tableType;
        // Every kind except INVOLVED_TABLES_ALONE is retagged as QUERY_TABLE, so startTableSync
        // later runs it through the query-table path.
        syncDBObject.tableType = tableType != SyncConstants.INVOLVED_TABLES_ALONE ? SyncConstants.QUERY_TABLE : tableType;
        syncDBObject.syncQueryTableObject = RelationalUtil.getSyncQueryTableObject(rqo, tableId, syncDBObject.userRowStoreAdapter, syncDBObject.adminAdapter);
        boolean[] materializeAllowArr = SyncUtil.isMaterializedQueryTable(dbObject, syncDBObject.syncQueryTableObject.getQueryTableList(), syncDBObject.dbId, syncDBObject.zuId);
        syncDBObject.isMaterialize = materializeAllowArr[0];
        syncDBObject.isFallbackAllow = syncDBObject.emailSchedulerResponseTimeOut != null ? false : materializeAllowArr[1];
        syncDBObject.syncQueryTableObject.setSubSyncType(syncDBObject.isMaterialize);
        log("Involved Tables - sub sync type before delay data checking is " + syncDBObject.syncQueryTableObject.getSubSyncType());

        // Related-tables syncs skip the delayed-data check. Other existing syncs compare against
        // the oldest last sync time among the depending tables and are always marked as DML.
        if (tableType != SyncConstants.RELATED_TABLES_SYNC && (syncDBObject.syncQueryTableObject.getSubSyncType() == SyncConstants.EXIST_SYNC)) {
            syncDBObject.isSyncDelayedDataOrOldData(tableId, getLastSyncTimeForTableList(syncDBObject));
            syncDBObject.isDML = true;
        }
        // The log message carries the original id list, not the widened one.
        syncDone = checkSyncStatusAndAddToQueue(syncDBObject, tableId, syncDBObject.syncQueryTableObject.getSubSyncType(), new String[]{"initial query tables", tableIdList.toString()}, true, isStatusAlone);

        return syncDone;
    }

    /**
     * Builds the relational query object for the given tables. For related tables sync (table type 5) with
     * relatedTablesWithQueryTableSyncMode other than 0, the dependent query tables are used instead when the mode
     * is 1, when they are not materialized or when the request is outside the user's active hours.
     * */
    public static RelationalQueryObject getRelatedTablesForRelatedTableSync(List<Long> tableIdsList, SyncDBObject syncDBObject, DBObject dbObject) throws Exception {
        RelationalQueryObject rqo = dbObject.getRelQueryObjectforInitial(tableIdsList, syncDBObject.userRowStoreAdapter);
        if (relatedTablesWithQueryTableSyncMode != 0 && syncDBObject.tableType == SyncConstants.RELATED_TABLES_SYNC) {
            List<Long> dependentQueryTablesList = RelationalUtil.getDependentQueryTablesListForRelatedTablesSync(rqo.getCompleteDepList(), syncDBObject.userRowStoreAdapter);
            if (dependentQueryTablesList != null && !dependentQueryTablesList.isEmpty()) {
                RelationalQueryObject rqoNew = dbObject.getRelQueryObjectforInitial(dependentQueryTablesList, syncDBObject.userRowStoreAdapter);
                boolean isMaterialize = SyncUtil.isMaterializedQueryTable(dbObject, rqoNew.getQueryTableListAsListObj(), syncDBObject.dbId, syncDBObject.zuId)[0];
                if (ChangeDataController.relatedTablesWithQueryTableSyncMode == 1 || !isMaterialize
                        || !UserActiveHoursInfoUtil.isRequestTimeWithinUserActiveHours(syncDBObject.zuId)) {
                    rqo = rqoNew;
                }
                // Only drops the local reference. rqo already points to the new object when it was
                // chosen.
                rqoNew = null;
            }
        }
        return rqo;
    }

    /**
     * Returns true when a physical lookup migration is running for the user and one of the depending tables
     * is listed in the blocking property or in the redis lock set.
     * */
    public static boolean checkWhetherAnyMigrationsRunningForTables(SyncDBObject syncDBObject, long tableId) {
        // Properties are matched as "#"-delimited id lists: for example, "#101#202#" contains
        // "#202#", so user 202 matches, while 20 does not match because "#20#" is absent.
        Long zuid = syncDBObject.zuId;
        String zuidRunningMig = System.getProperty("physical.lookup.mig.running.users","");
        if (zuidRunningMig.contains("#"+zuid.toString()+"#")) {
            List<Long> depTableList = syncDBObject.getDependingTablesList(true);
            // The checks run only when the sync has depending tables. With none, the method
            // returns false even for a listed user.
            if (depTableList != null && !depTableList.isEmpty()) {
                String disabledTables = System.getProperty("physical.lookup.mig.running.users.tableslist","");
                if (!disabledTables.isEmpty()) {
                    // A table-list property of "*" blocks every table of a listed user.
                    if (disabledTables.equals("*")) {
                        return true;
                    }
                    for (Long tableIdLong : depTableList) {
                        if (disabledTables.contains("#"+tableIdLong.toString()+"#")) {
                            LOGGER.log(Level.INFO,"isStatusAlone flag changed to true due to physical migration for tableId (from prop check)::",tableId);
                            return true;
                        }
                    }
                }
                // With no property match, or an empty property, the Redis set of locked object ids
                // is checked. Each member is parsed as a Long and looked up in the depending-table
                // list.
                Set<String> tableListForPhysicalLookup = RedisQueryAPI.smembers("PHYSICAL_LOOKUP_LOCK_OBJIDS");
                String depList = depTableList != null ? depTableList.toString() : "is empty"; // NO I18N
                String redisList = tableListForPhysicalLookup != null ? tableListForPhysicalLookup.toString() : "is empty";
                LOGGER.log(Level.INFO,"The list of tables in physical lookup migration :: from sync - {0} :: from redis - {1}", new Object[] {depList, redisList}); // NO I18N
                for (String tabId : tableListForPhysicalLookup) {
                    LOGGER.log(Level.INFO,"{0} contains check is {1}", new Object[] {tabId, depTableList.contains(Long.parseLong(tabId))}); // NO I18N
                    if (depTableList.contains(Long.parseLong(tabId))) {
                        LOGGER.log(Level.INFO,"isStatusAlone flag changed to true due to physical migration for tableId::",tableId);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Decides the outcome for every process*Sync method. A status-only request, or one blocked by
     * a running migration, only gets a status. Sub-type 0 means already synchronized. An
     * acceptable delay ends the request as is. Anything else is queued, and the method returns
     * false.
     */
    public static boolean checkSyncStatusAndAddToQueue(SyncDBObject syncDBObject, long tableId, int syncSubType, String[] message, boolean isInvolvedOrQueryTables, boolean isStatusAlone) throws Exception {
        boolean syncDone = isStatusAlone;
        if (!isStatusAlone) {
            // A migration on a depending table turns a real request into a status-only one,
            // without queueing.
            isStatusAlone = checkWhetherAnyMigrationsRunningForTables(syncDBObject, tableId);
        }
        if (isStatusAlone) {
            processSyncStatusAlone(syncDBObject, syncSubType, message);
            syncDone = true;
        }
        else {
            if (syncSubType == 0) {
                syncDBObject.setResponse(SyncConstants.SYNCHRONIZED);
                syncDone = true;
                // The String[] is passed as the parameter array, so {0} becomes the table kind and
                // {1} the id text.
                LOGGER.log(Level.INFO, "{0} already synced {1}", message);
            }
            else {
                // Reads the response that the delayed-data check may have set earlier on this
                // object. If it is the acceptable-delay value, nothing is queued.
                if (syncDBObject.getResponse() == SyncConstants.SYNCHRONIZED_DELAY_DATA) { // delayed data is within an acceptable delay
                    syncDone = true;
                    LOGGER.log(Level.INFO, "{0} is within an acceptable delay so returning now {1} ", message);
                }
                else {
                    LOGGER.log(Level.INFO, "{0} needs refresh so adding into queue for {1} ", message);
                    // Query and involved tables go through QueryTableIssueChecker, which either
                    // queues them or throws. Flat and relational tables are queued directly.
                    if (isInvolvedOrQueryTables) {
                        QueryTableIssueChecker.addTableToQueueOrThrowError(syncDBObject, tableId);
                    }
                    else {
                        syncQueue.addTable(syncDBObject);
                    }
                }
            }
        }
        return syncDone;
    }

    /**
     * Maps a sub-type to a status without syncing: 0 gives SYNCHRONIZED, the new-sync, resync and
     * partial-new kinds give a DDL fallback, and every other sub-type gives a DML fallback.
     */
    public static void processSyncStatusAlone(SyncDBObject syncDBObject, int syncSubType, String[] message) {
        switch (syncSubType) {
        case 0:
            syncDBObject.setResponse(SyncConstants.SYNCHRONIZED);
            LOGGER.log(Level.INFO, "{0} already synced {1}", message);
            break;
        case SyncConstants.NEW_SYNC:
        case SyncConstants.RE_SYNC:
        case SyncConstants.PARTIAL_NEW_SYNC:
            syncDBObject.setResponse(SyncConstants.FALLBACK_DDL_MODIFIED);
            LOGGER.log(Level.INFO, "{0} ddl modified {1}", message);
            break;
        default:
            syncDBObject.setResponse(SyncConstants.FALLBACK_DML_MODIFIED);
            LOGGER.log(Level.INFO, "{0} dml modified {1}", message);
            break;
        }
    }

    /**
     * Keeps retrying the lock insert while the exception is a duplicate SyncLock insert and the
     * request may wait. With syncTimeout 10, each wait lasts 10000 ms and the budget is 60000 ms,
     * so up to six waits run before the exception is rethrown.
     */
    private static boolean isSyncLocksAcquired(SyncDBObject syncDBObject, boolean isSyncWithFlag) throws Exception {
        boolean isSyncLock = false;
        // Computed in int arithmetic before widening to long. syncTimeout must stay small enough
        // that syncTimeout * 6000 fits in an int.
        long totalWaitTime = ChangeDataController.syncTimeout * 6 * 1000;
        long waitTime = ChangeDataController.syncTimeout * 1000;
        long totalElapsedTime = 0;
        Object lockObj = new Object();
        // When no lock is needed, the method returns false at once, so startTableSync later skips
        // any lock removal.
        if (syncDBObject.isSyncLockNeeded) {
            do {
                try {
                    isSyncLock = SyncLockTable.insertIntoSyncLockTable(syncDBObject, isSyncWithFlag);
                }
                catch (Exception ex) {
                    boolean throwException = true;
                    // Waiting is allowed only for materializing syncs or when waitForSyncLock is
                    // set. Every other failure, or one that occurs after the budget is spent, is
                    // rethrown.
                    if (ex.getMessage().contains("insert into SyncLock values") && (syncDBObject.isMaterialize || syncDBObject.waitForSyncLock)) {
                        LOGGER.log(Level.INFO, "Exception caught while inserting into SyncLock Table for dbId = {0} ", syncDBObject.dbId);
                        if (totalElapsedTime < totalWaitTime) {
                            // The monitor is a fresh local object that no other thread can notify,
                            // so each wait is a timed pause of the full waitTime.
                            synchronized (lockObj) {
                                LOGGER.log(Level.INFO, "put into wait state as SyncLock exception caught and flag set to true for dbId = {0}", syncDBObject.dbId);
                                lockObj.wait(waitTime);
                                LOGGER.log(Level.INFO, "resuming from wait state off SyncLock wait and repeat SyncLock table insert again for dbId = {0}", syncDBObject.dbId);
                                totalElapsedTime += waitTime;
                                throwException = false;
                            }
                        }
                    }
                    if (throwException) {
                        throw ex;
                    }
                }
            }
            while (!isSyncLock);
            log("sync lock is made:" + syncDBObject.dbId);
        }
        else {
            log("sync lock is not made as it is not needed : " + syncDBObject.dbId);
        }
        return isSyncLock;
    }

    /**
     * Cyclic relations are synced by table ids alone. Non-cyclic ones pass the whole relational
     * object. Both receive the grid-sync start time.
     */
    private static void startRelationalTableSync(SyncDBObject syncDBObject, ChangeDataApplier cda) throws Exception {
        if (syncDBObject.syncRelObject.isCyclic) {
            LOGGER.log(Level.INFO, "cyclic sync start");
            cda.syncCyclicTable(syncDBObject.syncRelObject.tableIds, syncDBObject.drSyncInitiatedTime);
            LOGGER.log(Level.INFO, "cyclic sync end");
        }
        else {
            LOGGER.log(Level.INFO, "relational sync start");
            cda.syncRelationalTable(syncDBObject.syncRelObject, false, syncDBObject.drSyncInitiatedTime);
            LOGGER.log(Level.INFO, "relational sync end");
        }
    }

    /**
     * Collects the ids whose modification details are compared during regeneration. Relational
     * syncs combine the relation's tables with its flat tables, and every other kind uses the
     * query object's depending set.
     */
    private static Set<Long> getSyncTableSet(SyncDBObject syncDBObject) throws Exception {
        Set<Long> tableSet = new HashSet<Long>();
        switch (syncDBObject.tableType) {
        case SyncConstants.FLAT_TABLE: {
            tableSet.add(syncDBObject.syncTableObject.tableId);
            break;
        }
        case SyncConstants.RELATIONAL_TABLE: {
            if(syncDBObject.syncRelObject.tableIds != null) {
                tableSet.addAll(syncDBObject.syncRelObject.tableIds);
            }
            if(syncDBObject.syncRelObject.syncFlatList != null)
            {
                for (SyncTableObject so : syncDBObject.syncRelObject.syncFlatList)
                {
                    tableSet.add(so.tableId);
                }
            }
            break;
        }
        default:
            tableSet = syncDBObject.syncQueryTableObject.getDependingSet();
        }
        return tableSet;
    }

    /**
     * Builds the old id-to-details map in the same shape as getSyncTableSet. Entries with null
     * details are skipped, and flat-list entries overwrite same-id entries from the relation map
     * because they are put afterwards.
     */
    private static Map<Long, TableModDetails> getSyncTableModTimeMap(SyncDBObject syncDBObject) throws Exception {
        Map<Long, TableModDetails> timeMap = new HashMap<Long, TableModDetails>();
        switch (syncDBObject.tableType) {
        case SyncConstants.FLAT_TABLE: {
            if (syncDBObject.syncTableObject.tableModDetails != null) {
                timeMap.put(syncDBObject.syncTableObject.tableId, syncDBObject.syncTableObject.tableModDetails);
            }
            break;
        }
        case SyncConstants.RELATIONAL_TABLE: {
            if(syncDBObject.syncRelObject.tableModDetailsMap!= null && !syncDBObject.syncRelObject.tableModDetailsMap.isEmpty())
            {
                timeMap.putAll(syncDBObject.syncRelObject.tableModDetailsMap);
            }
            if(syncDBObject.syncRelObject.syncFlatList != null)
            {
                for (SyncTableObject so : syncDBObject.syncRelObject.syncFlatList)
                {
                    if (so.tableModDetails != null) {
                        timeMap.put(so.tableId, so.tableModDetails);
                    }
                }
            }
            break;
        }
        default:
            timeMap = syncDBObject.syncQueryTableObject.getTableModDetailsMap();
        }
        return timeMap;
    }

    /**
     * Rebuilds the sync object for the current table kind from the fresh details map, keeping its
     * ids, relation object and query table. The sub-types are then recomputed from the new times.
     */
    private static void resetSyncObjectBasedOnTableType(SyncDBObject syncDBObject, Map<Long, TableModDetails> tableModDetailsMapNew) throws Exception {
        switch (syncDBObject.tableType) {
        case SyncConstants.FLAT_TABLE:
            syncDBObject.syncTableObject = RelationalUtil.getSyncTableObject(syncDBObject.syncTableObject.tableId, tableModDetailsMapNew.get(syncDBObject.syncTableObject.tableId));
            break;
        case SyncConstants.RELATIONAL_TABLE:
            syncDBObject.syncRelObject = RelationalUtil.getSyncRelObject(syncDBObject.syncRelObject.tableIds, false, syncDBObject.syncRelObject.isCyclic, syncDBObject.userRowStoreAdapter, syncDBObject.syncRelObject.relObject, syncDBObject.adminAdapter, tableModDetailsMapNew);
            break;
        default:
            syncDBObject.syncQueryTableObject = RelationalUtil.getSyncQueryTableObject(syncDBObject.syncQueryTableObject.getRelQueryObject(), syncDBObject.syncQueryTableObject.getQueryTableId(), syncDBObject.userRowStoreAdapter, syncDBObject.adminAdapter, tableModDetailsMapNew);
        }
    }

    /**
     * Reads the sub-type from whichever sync object matches tableType. Every kind other than flat
     * or relational uses the query sync object.
     */
    private static int getNewSyncSubType(SyncDBObject syncDBObject) throws Exception {
        switch (syncDBObject.tableType) {
        case SyncConstants.FLAT_TABLE:
            return syncDBObject.syncTableObject.getSyncSubType();
        case SyncConstants.RELATIONAL_TABLE:
            return syncDBObject.syncRelObject.getSyncSubType();
        default:
            return syncDBObject.syncQueryTableObject.getSubSyncType();
        }
    }

    /**
     * Checks whether the depending tables were synced, DDL modified or truncate-added since the sync object
     * was created, and regenerates the sync object if so.
     * */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void regenerateDependentTablesModifiedTimeMapIfAlreadySynced (SyncDBObject syncDBObject) throws Exception {
        // The sync object is rebuilt when any table that has both old and new details shows one of
        // three things: a last sync newer than its old DDL or truncate-add time, a newer DDL time,
        // or a newer truncate-add time.
        boolean isRegen = false;
        Set tableIds = getSyncTableSet(syncDBObject);
        Map<Long, TableModDetails> timeModMap = getSyncTableModTimeMap(syncDBObject);
        long startTime = System.currentTimeMillis();
        Map<Long, TableModDetails> tableModDetailsMapNew = RelationalUtil.getTableModDetailsMap(tableIds, syncDBObject.userRowStoreAdapter, syncDBObject.adminAdapter);
        // A null or empty fresh map means nothing can be compared, so the existing sync object is
        // kept.
        if (tableModDetailsMapNew != null && !tableModDetailsMapNew.isEmpty())
        {
            for (Iterator i = tableIds.iterator(); i.hasNext();)
            {
                long tableId = (Long)i.next();
                if(timeModMap.get(tableId) != null && tableModDetailsMapNew.get(tableId) != null) {
                    long oldDDLTime = timeModMap.get(tableId).getLastDDLModTime();
                    long oldTruncateAddTime = timeModMap.get(tableId).getLastTruncateAddTime();
                    // Example: old DDL 100 and old truncate-add 200 give a maxTime of 200, so a
                    // new last sync time of 250 triggers regeneration even when neither of the
                    // other two times changed.
                    long maxTime = oldDDLTime > oldTruncateAddTime ? oldDDLTime : oldTruncateAddTime;
                    long newDDLTime = tableModDetailsMapNew.get(tableId).getLastDDLModTime();
                    long newTruncateAddTime = tableModDetailsMapNew.get(tableId).getLastTruncateAddTime();
                    long newSyncTime = tableModDetailsMapNew.get(tableId).getLastSyncTime();
                    if (maxTime < newSyncTime) {
                        isRegen = true;
                        break;
                    }
                    if (oldDDLTime < newDDLTime) {
                        isRegen = true;
                        break;
                    }
                    if (oldTruncateAddTime < newTruncateAddTime) {
                        isRegen = true;
                        break;
                    }
                }
            }
        }
        if (isRegen) {
            resetSyncObjectBasedOnTableType(syncDBObject, tableModDetailsMapNew);
            long diff = System.currentTimeMillis() - startTime;
            LOGGER.log(Level.INFO, "Time taken for regenerating sync details (Sync Query Table): {0}  in millis", diff);
        }
    }

    /**
     * Syncs the flat tables under the query table one at a time, in list order, before the
     * relational and query-table stages.
     */
    private static void startSyncOfFlatTablesUsedInQueryTable(SyncDBObject syncDBObject, ChangeDataApplier cda) throws Exception {
        LOGGER.log(Level.INFO, "query table's depending flat table sync start");
        long startTime = System.currentTimeMillis();
        List<SyncTableObject> syncTableList=syncDBObject.syncQueryTableObject.getSyncTableObjectList();
        if(syncTableList!=null)
        {
            for(int i=0;i<syncTableList.size();i++)
            {
                cda.syncFlatTable(syncTableList.get(i), false, syncDBObject.drSyncInitiatedTime);
            }
        }
        long diff = System.currentTimeMillis() - startTime;
        LOGGER.log(Level.INFO, "query table's depending flat table sync ended in {0} millis" ,diff);
    }

    /**
     * Relations under the query table are synced in list order, with the cyclic or non-cyclic call
     * chosen for each.
     */
    private static void startSyncOfRelationalTablesUsedInQueryTable(SyncDBObject syncDBObject, ChangeDataApplier cda) throws Exception {
        LOGGER.log(Level.INFO, "query table's depending relational table sync start");
        long startTime = System.currentTimeMillis();
        List<SyncRelObject> syncRelObjects=syncDBObject.syncQueryTableObject.getSyncRelObjectList();
        if(syncRelObjects!=null)
        {
            for(int i=0;i<syncRelObjects.size();i++)
            {
                if(syncRelObjects.get(i).isCyclic)
                {
                    cda.syncCyclicTable(syncRelObjects.get(i).tableIds, syncDBObject.drSyncInitiatedTime);
                }
                else
                {
                    cda.syncRelationalTable(syncRelObjects.get(i), false, syncDBObject.drSyncInitiatedTime);
                }
            }
        }
        long diff = System.currentTimeMillis() - startTime;
        LOGGER.log(Level.INFO, "query table's depending relational table sync ended in {0} millis" ,diff);
    }

    private static void startSyncOfQueryTablesUsedInQueryTable(SyncDBObject syncDBObject, ChangeDataApplier cda) throws Exception {
        long startTime = System.currentTimeMillis();
        // Starts from the last-sync map captured when the sync object was built.
        Map<Long, Long> dependingTablesLastSyncMap = syncDBObject.syncQueryTableObject.getDependentTblSyncMap();
        // Under a sync lock, the map is re-read, because the flat and relational stages that just
        // ran in startQueryTableSync may have moved the depending tables' last sync times.
        if (syncDBObject.isSyncLockNeeded) {
            Set<Long> dependingSet = syncDBObject.syncQueryTableObject.getDependingSet();
            if (dependingSet != null && !dependingSet.isEmpty()) {
                dependingTablesLastSyncMap = RelationalUtil.getLastSyncTimeMap(dependingSet);
            }
        }
        List<Long> queryTableList=syncDBObject.syncQueryTableObject.getQueryTableList();
        if(queryTableList!=null)
        {
            LOGGER.log(Level.INFO, "query table's depending query Table Sync start");
            Set<Long> errorWhileSyncSet = null;
            // For a related-tables sync, the applier continues past per-table errors, and the
            // failing ids are gathered in errorWhileSyncSet. Otherwise the set stays null.
            if(syncDBObject.isRelatedTablesSync)
            {
                cda.setContinueWhileException(syncDBObject.isRelatedTablesSync);
                errorWhileSyncSet = new HashSet<Long>();
            }
            cda.syncQueryTables(queryTableList, dependingTablesLastSyncMap, false, syncDBObject.isMaterialize, syncDBObject.isSyncLockNeeded, syncDBObject.allowToUpdateThreadCount, false, syncDBObject.dbId, syncDBObject.clusterIp, syncDBObject.requestTime, syncDBObject.syncQueryTableObject.getRelQueryObject().getDependentQueryTableLevelMap(), syncDBObject.getDependingTablesList(true), errorWhileSyncSet, syncDBObject.drSyncInitiatedTime);
            long diff = System.currentTimeMillis() - startTime;
            LOGGER.log(Level.INFO, "query table's depending query Table Sync ended in {0} millis" ,diff);
        }

    }

    /**
     * Order matters: the base flat and relational tables are synced under the lock, the lock is
     * released, and only then are the dependent query tables synced.
     */
    private static boolean startQueryTableSync(SyncDBObject syncDBObject, ChangeDataApplier cda, boolean isSyncWithFlag) throws Exception {
        boolean isSyncLockRemoved = false;
        startSyncOfFlatTablesUsedInQueryTable(syncDBObject, cda);
        startSyncOfRelationalTablesUsedInQueryTable(syncDBObject, cda);
        // Returned to startTableSync so its finally-block removal call knows the lock was already
        // released.
        isSyncLockRemoved = SyncLockTable.removeFromSyncLockTable(syncDBObject, isSyncWithFlag);
        startSyncOfQueryTablesUsedInQueryTable(syncDBObject, cda);
        return isSyncLockRemoved;
    }

    /**
     * Starts the table sync for a flat table, a relation or a query table, based on the table type
     * of the sync object.
     * @param syncDBObject -object which is send from client to initate the sync call
     * @throws Exception
     */
    public static void startTableSync(SyncDBObject syncDBObject) throws Exception
    {
        // Tracked outside the try so the finally block can release exactly what was taken.
        boolean isSyncLock = false;
        boolean isSyncLockRemoved = false;
        SyncFlagType syncFlagType = SyncFlagType.getSyncFlagType(syncDBObject.zuId, syncDBObject.dbId, ChangeDataController.isSyncWithFlagEnabled());

        try {
            // Refuses to start while a sync-queue cleanup is running. In that case nothing has
            // been locked yet, and the finally block still closes the adapters.
            SyncQueueCleanupUtil.throwErrorifSyncQueueCleanupInProgress();
            long startTime = System.currentTimeMillis();
            isSyncLock = isSyncLocksAcquired(syncDBObject, syncFlagType.isSyncWithFlag());

            // The database's current time is recorded as the grid-sync start and passed to every
            // applier sync call below.
            long syncInitiateTime = (Long)SQLQueryAPI.getFirstValue(QueryUtil.getSQLString("GetCurrentTime", true), syncDBObject.adminAdapter);
            syncDBObject.drSyncInitiatedTime = syncInitiateTime;

            ChangeDataApplier cda = new ChangeDataApplier(syncFlagType, syncDBObject.adminAdapter, syncDBObject.userRowStoreAdapter, syncDBObject.userRowStoreAdapterOtherGrid, syncDBObject.colStoreAdapter, syncDBObject.zuId, syncDBObject.dbId, SyncFlagBitPositionConfig.getBitPosition(syncDBObject.zuId, syncDBObject.dbId));
            cda.setPregenSyncReq(syncDBObject.getPregenSyncClusterID());
            cda.setDMLForcedSyncBool(syncDBObject.isDMLForcedSync);
            // The column-store insert mode is configured only on the Vectorwise engine.
            if (isVectorwiseEngine) {
                cda.setColDBInsertMode();
            }
            log("depending tables list "+syncDBObject.getDependingTablesList(true).toString());
            // Refreshes the sync object when its tables were synced or changed after it was
            // queued, so the sub-type read next reflects the current state.
            regenerateDependentTablesModifiedTimeMapIfAlreadySynced(syncDBObject);
            int subTypeNew = getNewSyncSubType(syncDBObject);
            // When an old-data response has already been sent and the refreshed sub-type is a new
            // sync or a resync, the sync is dropped with reason REGEN_DDL_MODIFIED. The finally
            // block still releases the lock and closes the adapters. Setting
            // coldb.skip.sync.regen.ddl to false disables the skip.
            if (Boolean.valueOf(System.getProperty("coldb.skip.sync.regen.ddl","true")) && syncDBObject.isOldDataResponseSent && (subTypeNew == SyncConstants.NEW_SYNC || subTypeNew == SyncConstants.RE_SYNC)) { //No I18N
                LOGGER.log(Level.INFO, "Sync Process has been skipped as there are DDL changes in it. Will be processed on next request");
                syncDBObject.syncFailureReason = "REGEN_DDL_MODIFIED";
                return;
            }
            if (syncDBObject.tableType == SyncConstants.FLAT_TABLE)
            {
                log("flat table sync start");
                cda.syncFlatTable(syncDBObject.syncTableObject, false, syncDBObject.drSyncInitiatedTime);
            }
            else if (syncDBObject.tableType == SyncConstants.RELATIONAL_TABLE)
            {
                startRelationalTableSync(syncDBObject, cda);
            }
            else if (syncDBObject.tableType == SyncConstants.QUERY_TABLE || syncDBObject.tableType == SyncConstants.INVOLVED_TABLES_ALONE)
            {
                isSyncLockRemoved = startQueryTableSync(syncDBObject, cda, syncFlagType.isSyncWithFlag());
            }
            long diff = System.currentTimeMillis() - startTime;
            LOGGER.log(Level.INFO, "Table sync ended in {0} millis" ,diff);
        }
        finally {
            // Always runs, releasing the lock only if it was taken and not already removed, then
            // closing the adapters.
            SyncLockTable.removeFromSyncLockTable(isSyncLock, isSyncLockRemoved, syncDBObject, syncFlagType.isSyncWithFlag());
            syncDBObject.closeAll();
        }
    }
    /**
     * Convenience overload that queues without waiting for the result.
     */
    public static void dbSync(SyncDBObject syncDBObject) {
        dbSync(syncDBObject, false);
    }
    /**
     * Decides whether a whole database needs syncing and queues it, or answers SYNCHRONIZED,
     * READONLY_NOT_SYNC or ERROR_WHILE_SYNCHRONIZING. The adapters are closed in every case.
     */
    public static void dbSync(SyncDBObject syncDBObject, boolean waitForResponse) {
        try {
            DBServerIpCred userRowStoreCred = RowStoreUtil.getUserCredentials(syncDBObject.zsoId);
            DBServerIpCred userRowStoreCredOtherGrid = null;
            syncDBObject.clusterIp = userRowStoreCred.ipAddr;
            syncDBObject.userRowStoreAdapter = new ReUseRowStoreAdapter(userRowStoreCred);
            if (DataGridInstanceFetchUtil.isReadOnlyDataGrid()) {
                userRowStoreCredOtherGrid = RowStoreUtil.getOtherGridUserCredentials(syncDBObject.zsoId);
                syncDBObject.userRowStoreAdapterOtherGrid = new ReUseRowStoreAdapter(userRowStoreCredOtherGrid);
            }

            Long zuid = syncDBObject.zuId;
            String zuidRunningMig = System.getProperty("physical.lookup.mig.running.users","");
            // A user listed in the physical-migration property is skipped entirely, and no
            // response is set on the object.
            if (zuidRunningMig.contains("#"+zuid.toString()+"#")) {
                log("ZUID::"+zuid+" present in blocking property as physical migration is running. Hence DB not synced.");
                return;
            }

            // A read-write grid always proceeds. A read-only grid proceeds only when every grid is
            // in sync; otherwise the request is only logged.
            if (DataGridInstanceFetchUtil.isReadWriteDataGrid() || SyncUtil.isAllDataGridsSynced(syncDBObject.dbId, userRowStoreCred, userRowStoreCredOtherGrid))
            {
                if (!SyncUtil.isDBSynced(syncDBObject.dbId, userRowStoreCred)) {
                    log("DB is not synced");
                    // In read-only mode or during queue cleanup, an unsynced database is reported,
                    // not queued.
                    if (isVWReadOnly || toBeCleanupSyncQueue) {
                        syncDBObject.setResponse(SyncConstants.READONLY_NOT_SYNC);
                    }
                    else {
                        List<Long> dbQueryTableList = RelationalAPI.getDBQueryTableList(syncDBObject.dbId, syncDBObject.userRowStoreAdapter);
                        // The materialization and fallback flags are set only when the database
                        // has query tables and materialization is enabled. Otherwise they keep
                        // whatever the caller set.
                        if (dbQueryTableList != null && isMaterializationNeeded)
                        {
                            DBObject dbObject = DBObjectCache.getDBObject(syncDBObject.dbId, syncDBObject.userRowStoreAdapter);
                            boolean[] materializeAllowArr = SyncUtil.isMaterializedQueryTable(dbObject, dbQueryTableList, syncDBObject.dbId, syncDBObject.zuId);
                            syncDBObject.isMaterialize = materializeAllowArr[0];
                            syncDBObject.isFallbackAllow = syncDBObject.emailSchedulerResponseTimeOut != null ? false : materializeAllowArr[1];
                        }
                        // The blocking variant waits on the queue for the result, and the other
                        // only enqueues.
                        if (waitForResponse) {
                            log("waiting for response");
                            syncQueue.addDBAndWaitForResponse(syncDBObject);
                        }
                        else {
                            syncQueue.addDB(syncDBObject);
                        }
                    }
                }
                else {
                    syncDBObject.setResponse(SyncConstants.SYNCHRONIZED);
                }
            }
            else {
                log("Data GRIDS are not in SYNC so skipped DBSYNC for DBID " + syncDBObject.dbId);
            }
        }
        catch (Exception ex) {
            syncDBObject.setResponse(SyncConstants.ERROR_WHILE_SYNCHRONIZING);
            log(ex);
            syncDBObject.closeAll();
        }
        finally {
            syncDBObject.closeAll();
        }
    }

    /**
     * Private overload for plain messages. String arguments bind here rather than to
     * log(Exception), because a String is not an Exception.
     */
    private static void log(Object obj)
    {
        LOGGER.log(Level.INFO, obj.toString());
    }

    /**
     * Always sets ERROR_WHILE_SYNCHRONIZING first. For a query table whose exception message
     * matches a configured type, it is replaced by the no-fallback variant.
     */
    public static void setSyncResponseWhileException(String exceptionMessage, SyncDBObject syncDBObject) {
        syncDBObject.setResponse(SyncConstants.ERROR_WHILE_SYNCHRONIZING);
        if (syncDBObject.tableType == SyncConstants.QUERY_TABLE && SyncConfigurationUtil.isExceptionTypeAvailable(exceptionMessage)) {
            syncDBObject.setResponse(SyncConstants.ERROR_WHILE_SYNCHRONIZING_NO_NEED_FALLBACK);
            log("exception type available so returning no need fallback response");
        }
    }

    public static boolean isDefaultSchedulerAllowed() {
        // True only when both scheduler switches are on, no queue cleanup is pending and the node
        // is not read-only.
        if (isDefaultSchedulerAllowed && isSchedulerAllowed && !toBeCleanupSyncQueue && !isVWReadOnly) {
            return true;
        }
        return false;
    }

    /**
     * Example: with newExistSyncModelType at 2, table types 1 and 2 return true and type 3 returns
     * false.
     */
    public static boolean isNewSyncModelAllowed(int tableType) {
        if (newExistSyncModelType >= tableType) {
            return true;
        }
        return false;
    }

    /**
     * Returns the smallest last-sync time among the depending tables, or -1 when there are none.
     * For example, times 300, 150 and 400 give 150.
     */
    private static long getLastSyncTimeForTableList(SyncDBObject syncDBObject) {
        long lastSyncTime = -1;
        Map<Long, TableModDetails> tdmMap = syncDBObject.syncQueryTableObject.getTableModDetailsMap();
        if (tdmMap != null && !tdmMap.isEmpty())
        {
            // Smallest last sync time across all depending tables
            for (Map.Entry temp : tdmMap.entrySet()) {
                TableModDetails tdm = (TableModDetails) temp.getValue();
                long tempTime = tdm.getLastSyncTimeIfOld();
                if(lastSyncTime == -1 || (lastSyncTime > tempTime))
                {
                    lastSyncTime = tempTime;
                }
            }
        }
        return lastSyncTime;
    }

    /**
     * Maps a sync exception to an error-type string, starting from QUERY_SYNTAX_ERROR. Any
     * exception raised while classifying, such as one from a null SQL state, is logged, and the
     * type chosen so far is returned.
     */
    public static String getSyncFailureReason(Exception e) {
        String errorType = "QUERY_SYNTAX_ERROR";// By default we consider it as query syntax error
        try {
            if (e instanceof QueryConversionException) {
                errorType = "QUERY_PARSING_TIMED_OUT_ERROR";
            }
            else if (e instanceof QueryKilledException) {
                errorType = "QUERY_EXECUTION_TIMED_OUT_ERROR";
            }
            else if (e instanceof QueryParseException) {
                errorType = "QUERY_PARSING_FAILED_ERROR";
            }
            else if (e instanceof TableStructureModifiedException) {
                errorType = "TABLE_DATA_LOAD_ERROR";
            }
            // A separate if rather than an else-if, so for an SQLException the SQL-based checks
            // below can replace a type chosen above.
            if (e instanceof SQLException) {
                SQLException sqlEx = (SQLException) e;
                int errorCode = sqlEx.getErrorCode();
                String sqlState = sqlEx.getSQLState();
                // The text is taken from the exception's cause, not from the exception itself. It
                // is empty when there is no cause.
                String message = sqlEx.getCause() != null ? sqlEx.getCause().getMessage() : "";
                // On the Postgres engine, the message checks run first, and a matching SQL state
                // in the switch then overrides them. States not listed keep the message-based or
                // default type.
                if ( ChangeDataController.isPostgresEngine) {
                    if (message.contains("value too long for type character varying")) {
                        errorType = "TABLE_DATA_LOAD_ERROR";
                    } else if (message.contains("function") && (message.contains("does not exist") || message.contains("is not unique"))) {
                        errorType = "FUNCTION_MISMATCH_ERROR";
                    }
                    switch (sqlState) {
                        case "42803":
                            errorType = "QUERY_COMMON_ERROR";
                            break;
                        case "42P10":
                            if (message.contains("ORDER BY expressions must appear in select list")) {
                                errorType = "QUERY_NON_SELECT_IN_ORDERBY_ERROR";
                            }
                            break;
                        case "42804":
                            if (message.contains("cannot be matched")) {
                                errorType = "QUERY_DATATYPE_MISMATCH_COMPARISION_ERROR";
                            }
                            break;
                        case "42883":
                        case "22007":
                        case "22008":
                            errorType = "QUERY_DATATYPE_MISMATCH_COMPARISION_ERROR";
                            break;
                        case "57P01":
                            if (message.contains("terminating connection due to administrator command")) {
                                errorType = "QUERY_TIME_EXCEEDED_ERROR";
                            }
                            break;
                        case "42703":
                            errorType = "QUERY_NON_GROUPING_IN_HAVING";
                            break;
                        case "21000":
                            errorType = "SUBQUERY_RETURNS _MORETHAN_1ROW_ERROR";
                            break;
                        case "42601":
                            if(message.contains("subquery has too many columns") || message.contains("subquery must return only one column")) {
                                errorType = "SUBQUERY_ER_OPERAND_COLUMNS_ERROR";
                            }
                            break;
                        case "22P02":
                            errorType = "QUERY_STRING_TO_NUMERIC_ERROR";
                            break;
                        case "53200":
                            errorType = "SERVER_BUSY";
                            break;
                    }
                } else {
                    // On other engines, the first matching branch of the chain wins, so SQL state
                    // 08004 takes precedence over every error-code test below it.
                    if (sqlState.equals("08004")) {
                        errorType = "QUERY_TIME_EXCEEDED_ERROR";
                    }
                    else if( errorCode == 2915 ||
                            errorCode == 2184) {
                        errorType = "QUERY_COMMON_ERROR";
                    }
                    else if( errorCode == 4111) {
                        errorType = "QUERY_STRING_TO_NUMERIC_ERROR";
                    }
                    else if(sqlState.equals("42501") ) {
                        errorType = "QUERY_INVALID_MIX_OF_GROUP_FUNC_AND_FIELDS";
                    }
                    else if( errorCode == 2916 ) {
                        errorType = "SUBQUERY_ER_OPERAND_COLUMNS_ERROR";
                    }
                    else if( errorCode == 2907
                            || errorCode == 2908
                            || errorCode == 4322 ) {
                        errorType = "QUERY_INVALID_DATE_STRINGLITERAL_ERROR";
                    }
                    else if( sqlState.equals("22008") || sqlState.equals("22007")) {// 22007 Invalid datetime format
                        errorType = "QUERY_INVALID_DATE_COLUMN_ERROR";
                    }
                    else if( errorCode == 328801 ) {
                        errorType = "QUERY_INVALID_COLUMN_OPERATION_ERROR";
                    }
                    else if( sqlState.contains("5000B") && message.contains("Not enough memory")) {
                        errorType = "QUERY_OUT_OF_MEMORY_ERROR";
                    }
                }
            }
        }
        catch (Exception excep) {
            LOGGER.log(Level.SEVERE, "Exception while logging failure reason", e);
        }
        return errorType;
    }
}
