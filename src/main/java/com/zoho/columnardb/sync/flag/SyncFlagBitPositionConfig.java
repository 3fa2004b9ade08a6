/*
 * Caches which sync flag bit position (1 to 15) belongs to each customer ID on this node, and
 * hands out a bit position for a user, assigning a free one when none is stored. getBitPosition
 * tries the cache first, then the stored assignments for this node, and only then assigns a new
 * position. The cache is reloaded whenever a stored update time is newer than the last load.
 * Assignment takes a database lock row for the customer ID, picks the lowest unused position and
 * writes the position and its node mapping in one transaction, then deletes the lock row. On
 * on-premise builds the node ID itself is the bit position and no database work is done.
 */
package com.zoho.columnardb.sync.flag;

import com.zoho.columnardb.controller.framework.RowStoreTransAdapter;
import com.zoho.columnardb.controller.framework.RowStoreTransHandler;
import com.zoho.columnardb.controller.util.QueryUtil;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.sync.exception.SyncFlagBitUnAssignedException;
import com.zoho.reports.framework.common.Task;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.RptSlaveAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SyncFlagBitPositionConfig
{
    private static final Logger LOGGER = Logger.getLogger(SyncFlagBitPositionConfig.class.getName());

    /**
     * Shared cache of customer ID to bit position; it is cleared and reloaded, and reloads and
     * lookups synchronize on this same instance.
     */
    private static HashMap<Long, Integer> syncFlagBitPositionMap = null;
    /**
     * Clock time of the last successful load, compared against the stored update time to decide
     * when to reload; it stays 0 until a load succeeds.
     */
    private static long lastUpdatedTime = 0;

    /**
     * Runs once at class load, so the map exists and is filled before any lookup.
     */
    static
    {
        syncFlagBitPositionMap = new HashMap<Long, Integer>();
        initializeCustomerSyncFlagBitPosition();
    }

    /**
     * Loads the sync flag bit positions of this node's customers into the map
     */
    public static void initializeCustomerSyncFlagBitPosition()
    {
        // On-premise builds keep the map empty, since getBitPosition returns the node ID without
        // consulting it.
        if(!ChangeDataController.isOnPremiseBuild)
        {
            try
            {
                String query = QueryUtil.getSQLString("GetNodeWiseCustomerSyncFlagBitPosition", new Object[][]{{"NODEID", ChangeDataController.nodeID}});
                // Fills the shared map directly from this node's query result, adding to whatever
                // entries it already holds.
                SQLQueryAPI.getAsHashmap(query, syncFlagBitPositionMap, 1, 2, false, new RptSlaveAdapter(ChangeDataController.adminCredential));

                // Set only after the query succeeds, so a failed load leaves the old time and the
                // next lookup tries the reload again.
                lastUpdatedTime = System.currentTimeMillis();

                log("Sync flag bit position map initialized time in millis :: " +lastUpdatedTime);
            }
            catch (Exception e)
            {
                LOGGER.log(Level.SEVERE, "Exception while initializing sync flag bit configurations", e);
            }
        }
    }

    /**
     * Get the cached bit flag position of a particular user, reloading the map when the configuration was updated
     *
     * @return the bit position, or null if it is not cached
     */
    private static Integer getBitPositionFromMap(long userZuid, long dbaloneUserId) throws Exception
    {
        String sql = QueryUtil.getSQLString("GetColDBSyncBitFlagUpdatedTime");

        Object updatedTime = SQLQueryAPI.getFirstValue(sql, new RptSlaveAdapter(ChangeDataController.adminCredential));

        // Example: a stored time of 1000 against a lastUpdatedTime of 900 clears and reloads the
        // map, and lastUpdatedTime becomes the current clock time. A null stored time never
        // triggers a reload.
        if(updatedTime != null && Long.parseLong(updatedTime.toString()) > lastUpdatedTime)
        {
            synchronized (syncFlagBitPositionMap)
            {
                // Clearing first drops entries whose assignment no longer exists in the database
                // before the fresh rows are added.
                syncFlagBitPositionMap.clear();

                initializeCustomerSyncFlagBitPosition();
            }
        }

        // The ZUID entry takes precedence over the workspace user ID entry. The map is read under
        // the monitor that a reload holds.
        Integer bitPosition;

        synchronized (syncFlagBitPositionMap)
        {
            bitPosition = syncFlagBitPositionMap.get(userZuid);

            if(bitPosition == null)
                bitPosition = syncFlagBitPositionMap.get(dbaloneUserId);
        }

        return bitPosition;
    }

    /**
     * Get the bit flag position of a particular user, assigning a free one if none exists yet
     *
     * @return the bit position
     */
    public static int getBitPosition(long userZuid, long dbaloneUserId) throws Exception
    {
        if(ChangeDataController.isOnPremiseBuild)
        {
            // The node ID is converted through its string form, so it must parse as an int.
            return Integer.parseInt(ChangeDataController.nodeID + "");
        }

        Integer bitPosition = getBitPositionFromMap(userZuid, dbaloneUserId);

        if(bitPosition == null)
        {
            // A cache miss is checked against the database before assigning, so an existing
            // assignment is reused rather than duplicated.
            Object result = getStoredBitPosition(userZuid, dbaloneUserId);

            if(result == null)
            {
                bitPosition = assignBitPosition(userZuid, dbaloneUserId);
            }
            else
            {
                bitPosition = Integer.parseInt(result.toString());
            }
        }

        log("Sync Flag Bit Position is " + bitPosition);

        return bitPosition.intValue();
    }

    /**
     * @return the stored bit position of either ID on this node, or null if none is assigned
     */
    private static Object getStoredBitPosition(long userZuid, long dbaloneUserId) throws Exception
    {
        String query = QueryUtil.getSQLString("GetSyncFlagBitID", new Object[][]{{"IDS", new Object[]{userZuid, dbaloneUserId}}, {"NODEID", ChangeDataController.nodeID}});

        return SQLQueryAPI.getFirstValue(query, new RptSlaveAdapter(ChangeDataController.adminCredential));
    }

    /**
     * get the available sync flag bit position based on the existing bit position
     *
     * One assignment at a time in this controller; the lock row serializes the controllers.
     *
     * @return bit position available
     */
    private static synchronized int assignBitPosition(long userZuid, long dbaloneUserId) throws Exception
    {
        // Being static synchronized, this lets only one assignment run at a time in this process
        // and starts the attempt count at 1.
        return assignBitPosition(userZuid, dbaloneUserId, 1);
    }

    /**
     * get the available sync flag bit position based on the existing bit position
     *
     * @param count the current attempt, up to 15
     * @return bit position available
     */
    private static int assignBitPosition(long userZuid, long dbaloneUserId, int count) throws Exception
    {
        int position = 0;

        boolean isLocked = false;

        // Lock contention is retried every 1000 ms while the elapsed total is under 60000 ms,
        // which allows up to 60 waits.
        long totalWaitTime = 60*1000;
        long waitTime = 1000;
        long totalElapsedTime = 0;

        Object lockObj = new Object();

        String query = QueryUtil.getSQLString("GetColDBUserOrDBAloneUserID", new Object[][]{{"ZUID", userZuid}, {"DBID", dbaloneUserId}});

        Object customerID = SQLQueryAPI.getFirstValue(query, new RptSlaveAdapter(ChangeDataController.adminCredential));

        // Assignment needs a customer ID to lock and record against, so a user with none fails
        // here before any lock is taken.
        if(customerID == null)
        {
            throw new RuntimeException("User / Workspace is not in ColStore Engine... Might be downgraded");
        }

        Long ID = Long.parseLong(customerID.toString());

        do
        {
            try
            {
                // The insert succeeds only if no other holder has a lock row for this ID, so the
                // insert itself acts as the lock.
                SQLQueryAPI.executeUpdate(QueryUtil.getSQLString("InsertIntoSyncFlagBitLock", new Object[][]{{"ID", ID}}), new RptSlaveAdapter(ChangeDataController.adminCredential));

                isLocked = true;
            }
            catch (Exception e)
            {
                boolean throwException = true;

                // Only a failure whose message contains the lock insert statement counts as lock
                // contention and may be retried. Any other failure, or contention after 60
                // seconds, goes to the stale lock cleanup below.
                if (e.getMessage().contains("INSERT INTO ColDBSyncBitLock values"))
                {
                    log("Exception caught while inserting into ColDBSyncBitLock Table for ID = "+ID);

                    if(totalElapsedTime < totalWaitTime)
                    {
                        synchronized (lockObj)
                        {
                            log("put into wait state as ColDBSyncBitLock exception caught and flag set to true for ID = "+ID);
                            // The monitor is a local object that nothing notifies, so this simply
                            // pauses for waitTime before the insert is retried.
                            lockObj.wait(waitTime);
                            log("resuming from wait state off ColDBSyncBitLock wait and repeat ColDBSyncBitLock table insert again for ID = "+ID);

                            totalElapsedTime += waitTime;
                            throwException = false;
                        }
                    }
                }

                if(throwException)
                {
                    // If the cleanup query deletes a lock row for this ID, the loop retries the
                    // insert. If it deletes nothing, the lock is treated as held elsewhere and the
                    // call fails.
                    int deletedCount = SQLQueryAPI.executeUpdate(QueryUtil.getSQLString("DeleteFromSyncFlagBitLockOver30Mins", new Object[][]{{"ID", ID}}), new RptSlaveAdapter(ChangeDataController.adminCredential));

                    if(deletedCount <= 0)
                    {
                        throw new SyncFlagBitUnAssignedException("SyncFlagBit is locked by some other controller .. Will be cleared in 30 mins if it is locked for ID :: "+ID ,e);
                    }
                }
            }
        }
        while (!isLocked);

        try
        {
            // A request that waited on the lock uses the bit that its holder assigned meanwhile.
            Object assignedBitPosition = getStoredBitPosition(userZuid, dbaloneUserId);

            if(assignedBitPosition != null)
            {
                return Integer.parseInt(assignedBitPosition.toString());
            }

            synchronized (ID)
            {
                query = QueryUtil.getSQLString("GetAssignedBitPositionsForUser", new Object[][]{{"IDS", new Object[]{userZuid, dbaloneUserId}}});

                List assignedBitPositionsList = SQLQueryAPI.getAsList(query, 1, new RptSlaveAdapter(ChangeDataController.adminCredential));

                // Picks the lowest position from 1 to 15 that is not yet in use; for example, used
                // positions [1, 2, 4] give 3. If all 15 are taken or the list is null, position
                // stays 0.
                for (int i = 1; i <= 15; i++)
                {
                    if(assignedBitPositionsList != null && !assignedBitPositionsList.contains(i))
                    {
                        position = i;

                        break;
                    }
                }

                if(position > 0)
                {
                    try
                    {
                        int freePosition = position;

                        RowStoreTransAdapter rowStoreTransAdapter = new RowStoreTransAdapter(ChangeDataController.adminCredential, TransactionOption.EXISTING_OR_CREATE_TXN);

                        // The handler's transaction state is reset before the three statements run
                        // together in one transaction.
                        RowStoreTransHandler.INST.setRowStoreTransState(null);

                        RowStoreTransHandler.INST.invokeInTransaction(new Task()
                        {
                            @Override
                            public Object execute(Object callBackData) throws Exception
                            {
                                String query = QueryUtil.getSQLString("InsertIntoSyncFlagBitPosition", new Object[][]{{"ID", ID}, {"BIT_POSITION", freePosition}});

                                SQLQueryAPI.executeUpdate(query, rowStoreTransAdapter);

                                // The mapping row references the ID of the position row just
                                // inserted, so that ID is read back within the same transaction.
                                query = QueryUtil.getSQLString("GetLastInserID", true);

                                Object activeBitId = SQLQueryAPI.getFirstValue(query, rowStoreTransAdapter);

                                query = QueryUtil.getSQLString("InsertIntoNodeSyncFlagMapping", new Object[][]{{"ID", ID}, {"NODEID", ChangeDataController.nodeID}, {"BIT_ID", Long.parseLong(activeBitId.toString())}});

                                SQLQueryAPI.executeUpdate(query, rowStoreTransAdapter);

                                log("SyncFlagBitPosition assigned :: "+freePosition +" for ID ::"+ID);

                                return null;
                            }
                        }, null);
                    }
                    catch (Exception e)
                    {
                        // A failed insert frees this call's lock and restarts the assignment with the
                        // next attempt count. The 15th failure throws.
                        if(count == 15)
                        {
                            throw new SyncFlagBitUnAssignedException("Sync Flag Bit Position couldn't be assigned ... Due to all 15 positions were already assigned .. Please check the SyncFlagBitPosition table for ID .."+ID , e);
                        }

                        SQLQueryAPI.executeUpdate(QueryUtil.getSQLString("DeleteFromSyncFlagBitLock", new Object[][]{{"ID", ID}}), new RptSlaveAdapter(ChangeDataController.adminCredential));
                        // Marking the lock as released stops the finally block from deleting a
                        // lock row that the recursive attempt below takes and releases itself.
                        isLocked = false;

                        position = assignBitPosition(userZuid, dbaloneUserId, count + 1);
                    }
                }
                else
                {
                    // Reached when no position from 1 to 15 is free for these IDs.
                    throw new SyncFlagBitUnAssignedException("Sync Flag Bit Position couldn't be assigned .... " ,"Please check the SyncFlagBitPosition table for further analysis for ID..."+ID);
                }

                return position;
            }
        }
        finally
        {
            // Every exit after the lock is acquired, including the early return and any thrown
            // exception, deletes the lock row so other controllers can proceed.
            if(isLocked)
            {
                SQLQueryAPI.executeUpdate(QueryUtil.getSQLString("DeleteFromSyncFlagBitLock", new Object[][]{{"ID", ID}}), new RptSlaveAdapter(ChangeDataController.adminCredential));
            }
        }
    }

    /**
     * Writes every message at INFO level.
     */
    private static void log(Object msg)
    {
        LOGGER.log(Level.INFO, msg.toString());
    }
}
