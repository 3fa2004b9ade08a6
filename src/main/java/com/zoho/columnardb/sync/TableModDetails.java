/*
 * Holds one table's sync and modification timestamps and derives from them which kind of sync is
 * due. getSyncSubType compares lastSyncTime with the DDL, DML and truncate times and with the
 * refresh interval, checking a never-synced table first and a schema change before data changes.
 * The update methods move these timestamps after a sync or a change, so later calls re-evaluate
 * against the new values.
 */
package com.zoho.columnardb.sync;

import java.util.Calendar;

public class TableModDetails
{
  private long lastSyncTime; 
  private long lastDDLModTime;
  private long lastDMLModTime;

  /**
   * Not set by the constructor, so it starts at 0 until setLastDesignModTime; no sync decision
   * here reads it.
   */
  private long lastDesignModTime;
  
  /**
   * -1 means once per calendar day and a positive value is a period in seconds; see
   * isCurrentDateQueriesNeedsRefresh.
   */
  private long refreshTimeInterval;
  private long lastTruncateAddTime;
  private int lastSyncFlag;
  
  public TableModDetails(long lastSyncTime, int lastSyncFlag, long lastDDLModTime, long lastDMLModTime,long lastTruncateAddTime, long refreshTimeInterval)
  {   
	 this.lastSyncTime = lastSyncTime;
	 this.lastSyncFlag = lastSyncFlag;
	 this.lastDDLModTime = lastDDLModTime;
	 this.lastDMLModTime = lastDMLModTime;
	 this.lastTruncateAddTime = lastTruncateAddTime;
	 this.refreshTimeInterval = refreshTimeInterval;	 
  }
  
  private boolean isNewTable()
  {
    // A lastSyncTime of 0 marks a table that was never synced.
    if(lastSyncTime == 0)
    {
      return true;
    }    	
    return false;    
  }
  
  private boolean isDDLModified()
  {
    if(lastSyncTime < lastDDLModTime)
    {
      return true;
    }
    return false;
  }
  
  private boolean isDMLModified()
  {
    if(lastSyncTime < lastDMLModTime)
    {
      return true;
    }    
    return false;
  }
  
  public int getSyncSubType()
  {
	  if(isNewTable())
	  {
	      return SyncConstants.NEW_SYNC;
	  }	  
	  
	  return getSyncSubTypeExceptNew();
  }
  
  public int getSyncSubTypeExceptNew()
  {  
    // A schema change wins over data changes: with lastSyncTime 100, DDL time 150 and DML time 200
    // the result is RE_SYNC.
    if(isDDLModified())
    {
      return SyncConstants.RE_SYNC;
    }  
    
    if(isTruncateAdded() || isDMLModified() || isCurrentDateQueriesNeedsRefresh())
    {
      return SyncConstants.EXIST_SYNC;
    }
    
    // 0 means no sync is due.
    return 0;
  }
  
  public void updateDDLModTime(long lastDDLModTime)
  {
  	  this.lastDDLModTime = lastDDLModTime;
  }
  
  public void updateDMLModTime(long lastDMLModTime)
  {
	  this.lastDMLModTime = lastDMLModTime;
  }

  public void updateLastSyncFlag(int lastSyncFlag)
  {
    this.lastSyncFlag = lastSyncFlag;
  }
  
  public void updateLastSyncTime(long lastSyncTime)
  {
	  this.lastSyncTime = lastSyncTime;	  
  }
  
  public void updateTableSyncInfo(long lastSyncTime, int lastSyncFlag)
  {
	  this.lastSyncTime = lastSyncTime;
	  this.lastSyncFlag = lastSyncFlag;    
  }
  
  public long getLastSyncTime()
  {
    return lastSyncTime;
  }

  public long getLastSyncTimeIfOld()
  {  
    // Returns -1 when no DML change is newer than the last sync, otherwise the last sync time.
    if(lastSyncTime < lastDMLModTime)
    {
      return lastSyncTime;
    }	    
    return -1;  }
  
  public int getLastSyncFlag()
  {
    return lastSyncFlag;	  
  }
  
  public long getLastDDLModTime()
  {
    return lastDDLModTime;	  
  }
  
  public long getLastDMLModTime()
  {
    return lastDMLModTime;	  
  }
  
  public void setLastDesignModTime(long lastDesignModTime)
  {  
    this.lastDesignModTime = lastDesignModTime;
  }
  
  public long getLastDesignModTime()
  {  
    return lastDesignModTime;
  }
  
  public long getLastTruncateAddTime()
  {
	  return lastTruncateAddTime;
  }
  
  public void setLastTruncateAddTime(long lastTruncateAddTime)
  {  
	 this.lastTruncateAddTime = lastTruncateAddTime; 
  }
  
  public boolean isTruncateAddedWithoutDDL()
  {
	  if(!isDDLModified() && isTruncateAdded())
	  {
	    return true;  
	  }
	  return false;
  }
  
  private boolean isTruncateAdded()
  {
	  if(lastSyncTime < lastTruncateAddTime)
	  {
		return true;  
	  }
	  return false;
  }
  
  public boolean isCurrentDateQueriesNeedsRefresh()
  {
	  if(refreshTimeInterval != 0) {  // zero interval means no periodic refresh
		  try {
			 // Both modes measure from lastSyncTime, so a table with lastSyncTime 0 counts as due
			 // in either mode.
			 long millisDifference = System.currentTimeMillis()-lastSyncTime;
			 Calendar currentDayIns = Calendar.getInstance();
			 Calendar lastSyncDayIns = Calendar.getInstance();
			 
			 currentDayIns.setTimeInMillis(System.currentTimeMillis());
			 lastSyncDayIns.setTimeInMillis(lastSyncTime);
			 
			  // Calendar.MONTH is zero-based, but both strings use it, so equality still means the
			  // same day in the default time zone.
			  String currentDay = String.valueOf(currentDayIns.get(Calendar.YEAR))+"-"+String.valueOf(currentDayIns.get(Calendar.MONTH))+"-"+String.valueOf(currentDayIns.get(Calendar.DATE));
			  String syncedDay  = String.valueOf(lastSyncDayIns.get(Calendar.YEAR))+"-"+String.valueOf(lastSyncDayIns.get(Calendar.MONTH))+"-"+String.valueOf(lastSyncDayIns.get(Calendar.DATE));
			  if(refreshTimeInterval == -1 && !currentDay.equals(syncedDay)) {
				  return true;
			  }
			  else if(refreshTimeInterval > 0 && millisDifference >= refreshTimeInterval*1000) {
				  return true;
			  }
			  return false;
		  }
		  catch(Exception e) {
			  // Any failure while computing is treated as no refresh needed.
			  return false;
		  }		  
	  }
	  return false;
  }
}
