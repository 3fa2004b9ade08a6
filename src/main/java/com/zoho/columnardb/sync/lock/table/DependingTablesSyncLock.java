package com.zoho.columnardb.sync.lock.table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class DependingTablesSyncLock
{
    //To store the tableId of the tables which are all added in this object
    private Set<Long> dependingTablesSyncLockNotifySet ;

    //To store the lock requests which were waiting for the locks on this table
    //Key is the request time stored when acquiring the lock and value will contain the list of depending tables
    private Map<Long, List<Long>> waitingListNotifyMap ;

    //To store the notifyStatus
    private String notifyStatus;

    //To store the request times of the requests which already acquired lock for this table
    private Set<Long> tableLockAcquiredBySet ;

    // To store the fallback tables to be synced
    private Set<Long> fallbackTablesSet;

    // To store the request times of the waiting objects for which the sync lock is not needed
    private Set<Long> syncLockNotNeededSet;

    //To store the DBId
    private Long dbId;
    
    public DependingTablesSyncLock(Long dbId)
    {
        this.init(dbId, null);
    }

    public DependingTablesSyncLock(Long dbId, List<Long> dependingTablesList)
    {
        this.init(dbId, dependingTablesList);
    }

    private void init(Long dbId, List<Long> dependingTablesList)
    {
        this.dbId = dbId;
        this.notifyStatus = "Waiting";
        this.dependingTablesSyncLockNotifySet = new HashSet<Long>();
        this.waitingListNotifyMap = new HashMap<Long, List<Long>>();
        this.tableLockAcquiredBySet = new HashSet<Long>();
        this.fallbackTablesSet = new HashSet<Long>();
        this.syncLockNotNeededSet = new HashSet<Long>();
        // Tables passed to the constructor always go to the sync lock set, and a null list leaves
        // it empty.
        this.addAll(dependingTablesList, 1);
    }

    // mode 1 targets the sync lock tables, any other mode the fallback tables
    public void addAll(List<Long> dependingTablesList, int mode)
    {
        if(dependingTablesList != null)
        {
            if(mode == 1)
            {
                this.dependingTablesSyncLockNotifySet.addAll(dependingTablesList);
            }
            else
            {
                this.fallbackTablesSet.addAll(dependingTablesList);
            }
        }
    }

    /**
     * Mode 1 removes from the sync lock tables and any other mode from the fallback tables. A null
     * list changes nothing.
     */
    public void removeAll(List<Long> dependingTablesList, int mode)
    {
        if(dependingTablesList != null)
        {
            if(mode == 1)
            {
                this.dependingTablesSyncLockNotifySet.removeAll(dependingTablesList);
            }
            else
            {
                this.fallbackTablesSet.removeAll(dependingTablesList);
            }
        }
    }

    public boolean isDependingTablesSetEmpty()
    {
        return this.dependingTablesSyncLockNotifySet == null || this.dependingTablesSyncLockNotifySet.isEmpty();
    }

    public boolean isWaitingListMapEmpty()
    {
        return this.waitingListNotifyMap == null || this.waitingListNotifyMap.isEmpty() ;
    }

    /**
     * This returns the live set, so changes made by the caller change this object's state.
     */
    public Set<Long> getDependingTablesSyncLockedKeySet()
    {
        return this.dependingTablesSyncLockNotifySet;
    }
    
    public SortedSet<Long> getWaitingListKeySet()
    {
        return this.getSortedWaitingKeySet();
    }
    
    /**
     * A request time already in the map has its table list replaced. The list is stored as given,
     * not copied.
     */
    public void addToWaitingListMap(Long requestTime, List<Long> dependingTablesList)
    {
        this.waitingListNotifyMap.put(requestTime, dependingTablesList);
    }

    public void removeWaitingObject(Long requestTime)
    {
        this.waitingListNotifyMap.remove(requestTime);
    }

    public List<Long> getWaitingObjectDependingTablesList(Long requestTime)
    {
        return this.waitingListNotifyMap.get(requestTime);
    }

    public String getNotifyStatus()
    {
        return this.notifyStatus;
    }

    public void setNotifyStatus(String notifyStatus)
    {
        this.notifyStatus = notifyStatus;
    }

    /**
     * This returns a new set in ascending request time, so waiting objects can be removed from the
     * map while iterating it.
     */
    public SortedSet<Long> getSortedWaitingKeySet()
    {
        SortedSet<Long> sortedKeySet = new TreeSet<Long>();
        Set<Long> waitingSet = this.waitingListNotifyMap.keySet();
        if(waitingSet != null)
        {
            sortedKeySet.addAll(waitingSet);
        }
        return sortedKeySet;
    }
    
    public Set<Long> getSyncLockNotNeededSet()
    {
    	return this.syncLockNotNeededSet;
    }
    
    // Picks the oldest waiting requests whose tables do not clash with locked tables or with each other,
    // limited to maxConnection requests that need the sync lock
    public Set<Long> getLongestWaitingObject(int maxConnection)
    {
    	// Insertion order is kept, so the result lists the chosen requests oldest first.
    	Set<Long> longestWaitingObjectSet = new LinkedHashSet<Long>();
    	SortedSet<Long> waitingSet = this.getWaitingListKeySet() ;
    	// Collects the tables of the requests picked so far, so a later request that shares any of
    	// them is skipped in this pass.
    	Set<Long> dependingTablesSyncLockSet = new HashSet<Long>();
    	// Set again for each request: a request with a null or empty table list clashes with none.
    	boolean isThisLongestWaitingObject = false;
    	Long waitingObjectRequestTime;
    	List<Long> waitingObjectDependingTablesList;
        int count = 0 ;
    	// The keys are a sorted copy in ascending request time, so older requests are considered
    	// first.
    	for(Iterator<Long> iterator = waitingSet.iterator(); iterator.hasNext();)
    	{
            waitingObjectRequestTime = iterator.next();
            waitingObjectDependingTablesList = this.getWaitingObjectDependingTablesList(waitingObjectRequestTime);
            isThisLongestWaitingObject = true;
            if(waitingObjectDependingTablesList != null && waitingObjectDependingTablesList.size() > 0)
            {
                for(Long dependingTableId : waitingObjectDependingTablesList)
                {
                    if((!this.isDependingTablesSetEmpty() && this.dependingTablesSyncLockNotifySet.contains(dependingTableId)) || dependingTablesSyncLockSet.contains(dependingTableId))
                    {
                        isThisLongestWaitingObject = false;
                        break;
                    }
                    else
                    {
                        isThisLongestWaitingObject = true;
                    }
                }
            }

            if(isThisLongestWaitingObject)
            {
                boolean isSyncLockNotNeeded = this.syncLockNotNeededSet.contains(waitingObjectRequestTime);
                // Requests in the not-needed set are still added after the cap is reached and do
                // not count toward it. Example: with maxConnection 1 and disjoint tables for 10,
                // 20 and 30, where only 20 is not-needed, 10 and 20 are picked and 30 is not.
                if(!(count >= maxConnection && !isSyncLockNotNeeded))
                {
                    longestWaitingObjectSet.add(waitingObjectRequestTime);
                    if(waitingObjectDependingTablesList != null)
                    {
                        dependingTablesSyncLockSet.addAll(waitingObjectDependingTablesList);
                    }
                    if(!isSyncLockNotNeeded)
                    {
                        count++;
                    }
                }
            }
    	}
    	return longestWaitingObjectSet ;
    }

    public void addTableLockAcquiredBy(Long requestTime)
    {
        this.tableLockAcquiredBySet.add(requestTime);
    }

    public void removeTableLockAcquiredBy(Long requestTime)
    {
        this.tableLockAcquiredBySet.remove(requestTime);
    }

    /**
     * This returns the live set, not a copy.
     */
    public Set<Long> getTableLockAcquiredBySet()
    {
        return this.tableLockAcquiredBySet;
    }

    public boolean isTableLockAlreadyAcquired(Long requestTime)
    {
        return this.tableLockAcquiredBySet.contains(requestTime);
    }

    public void addToSyncLockNotNeededSet(Long requestTime)
    {
        this.syncLockNotNeededSet.add(requestTime);
    }
    public void removeFromSyncLockNotNeededSet(Long requestTime)
    {
        this.syncLockNotNeededSet.remove(requestTime);
    }
    
    // mode 2 checks the fallback tables: true when any given table is still present;
    // otherwise true when none of the given tables is still sync locked
    public boolean isSyncLockRemoved(List<Long> dependingTablesList, int mode)
    {
        boolean isSyncLockRemoved = true;
        Set<Long> dependingTableSet = dependingTablesSyncLockNotifySet;
        if(mode == 2)
        {
            // In mode 2 the default is inverted, so an empty or null list gives false instead of
            // true.
            isSyncLockRemoved = false;
            dependingTableSet = fallbackTablesSet;
        }
        
        if(dependingTablesList != null && dependingTableSet != null)
        {
            for(Long dependingTableId : dependingTablesList)
            {
                if(dependingTableSet.contains(dependingTableId))
                {
                    if(mode == 2)
                    {
                        isSyncLockRemoved = true;
                    }
                    else
                    {
                        isSyncLockRemoved = false;
                    }
                    // The first matching table decides the result, so the remaining tables are not
                    // checked.
                    break;
                }
            }  
        }
        return isSyncLockRemoved;
    }

    public boolean isDependingTablesWaitingSetEmpty(List<Long> dependingTablesList)
    {
        boolean isWaitingSetEmpty = true;
        // A copy of the map values is walked, not the map's own view.
        List<List<Long>> waitingList = new ArrayList<List<Long>>(this.waitingListNotifyMap.values());
        if(waitingList != null)
        {
            outer: for(List<Long>waitList : waitingList)
            {
                for(Long dependingTableId : dependingTablesList)
                {
                    if(waitList.contains(dependingTableId))
                    { 
                        isWaitingSetEmpty = false;
                        // One table shared with any waiting request is enough to return false.
                        break outer;
                    }
                }
            }
        }
        return isWaitingSetEmpty;
    }
}
