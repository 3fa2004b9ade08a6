/*
 * Collects the details of one sync request and writes them as one comma-separated line to the
 * "ColDBSyncLogger" logger. The constructor sets the request and database identifiers. The setters
 * fill in counts, status codes, times and any error text, in any order, before logData is called.
 * logData builds the line with fillReqInfo, logs it at SEVERE and then calls
 * LogColDBSyncThreadLocal.clear().
 */
package com.zoho.columnardb.admin;

import com.zoho.columnardb.controller.vw.ChangeDataController;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Log the details of a ColumnarDB sync request
 */
public class ColDBSyncLog 
{
	private String vwReqID = "";
	private String reqID = "";
	private long zuID = 0;
	private long dbID = 0;
	private String tblList = "";
	private String clientIP = "";
	private long totalRecordUpdatecount = 0;
	private long insertRecordUpdatecount = 0;
	private long deleteRecordUpdatecount = 0;
	/**
	 * The -1 defaults match no case in fillReqInfo, so a code that is never set is written as an
	 * empty quoted field "".
	 */
	private int operation = -1;
	private int syncStatus = -1;
	private int syncType = -1;
	
	private long reqStartTime = 0;
	private long reqEndTime = 0;
	private long totSyncTime = 0;
	private String exception = "";
	
	private static final Logger COLDBSYNCLOGGER = Logger.getLogger("ColDBSyncLogger");
	
	public ColDBSyncLog(String vwReqID, String reqID, long zuID, long dbID, String clientIP)
	{
		this.vwReqID= vwReqID;
		this.reqID= reqID;
		this.zuID = zuID;
		this.dbID = dbID;
		this.clientIP = clientIP;
	}
	public void setTblList(String tblList)
	{
		this.tblList = tblList;
	}
	public String getTblList()
	{
		return this.tblList;
	}
	public void setRecordUpdatecount(long totalRecordUpdatecount, long insertRecordUpdatecount, long deleteRecordUpdatecount)
	{
		this.totalRecordUpdatecount = totalRecordUpdatecount;
		this.insertRecordUpdatecount = insertRecordUpdatecount;
		this.deleteRecordUpdatecount = deleteRecordUpdatecount;
	}
	public void setOperation(int operation)
	{
		this.operation = operation;
	}
	public void setSyncType(int syncType)
	{
		this.syncType = syncType;
	}
	public void setSyncStatus(int syncStatus)
	{
		this.syncStatus = syncStatus;
	}
	public void setException(String exception)
	{
		this.exception = exception;
	}
	
	public void setReqStartTime(long reqStartTime)
	{
		this.reqStartTime = reqStartTime;
	}
	public void setReqEndtime(long reqEndTime)
	{
		this.reqEndTime = reqEndTime;
	}
	public void setTotSynctime(long totSyncTime)
	{
		this.totSyncTime = totSyncTime;
	}
	
	
	/**
	 * Appends 17 fields in this fixed order: start time, both request IDs, client IP, server IP,
	 * zuID, dbID, table list, the three counts, the operation, status and type labels, end time,
	 * total time and the error text. Text fields are wrapped in double quotes and numbers are not.
	 */
	private void fillReqInfo(StringBuffer sb)
	{
		sb.append(reqStartTime + ",");
		sb.append(vwReqID + ",");
		sb.append(reqID + ",");
		sb.append("\"" + clientIP + "\",");
		// The server IP is read from ChangeDataController's static colDBServerIpCred at the moment
		// of logging, not stored in this object.
		sb.append("\"" + ChangeDataController.colDBServerIpCred.ipAddr + "\",");
		sb.append(zuID + ",");
		sb.append(dbID + ","); 
		sb.append("\"" + tblList + "\",");
		
		sb.append(totalRecordUpdatecount + ",");
		sb.append(insertRecordUpdatecount + ",");
		sb.append(deleteRecordUpdatecount + ",");
		
		// Turns the numeric code into a quoted label. For example, operation 3 writes "DML", and
		// any code outside 0 to 4 writes "".
		switch(operation)
		{
			case 0: sb.append("\"SYNCHRONIZED\","); break;
			case 1: sb.append("\"NEW_SYNC\","); break;
			case 2: sb.append("\"DDL\","); break;
			case 3: sb.append("\"DML\","); break;
			case 4: sb.append("\"PARTIAL_NEW_SYNC\","); break;
			default: sb.append("\"\","); break;
		}
		
		switch(syncStatus)
		{
			case 0: sb.append("\"SYNCHRONIZED\","); break;
			case 1: sb.append("\"WAS_IN_QUEUE_NOW_SYNCHRONIZED\","); break;
			case 2: sb.append("\"DB_QUEUE_IS_FULL\","); break;
			case 3: sb.append("\"DB_ALREADY_IN_QUEUE\","); break;
			case 4: sb.append("\"DB_SYNC_TIME_OUT\","); break;
			case 5: sb.append("\"SYNC_TIME_OUT\","); break;
			case 6: sb.append("\"ERROR_WHILE_SYNCHRONIZING\","); break;
			case 7: sb.append("\"DDL_MODIFIED\","); break;
			case 8: sb.append("\"ALREADY_IN_QUEUE_DML\","); break;
			case 9: sb.append("\"ALREADY_IN_QUEUE_DDL\","); break;
			case 10: sb.append("\"QUEUE_FULL_AND_DML\","); break;
			case 11: sb.append("\"QUEUE_FULL_AND_DDL\","); break;
			case 12: sb.append("\"FALLBACK_DML_MODIFIED\","); break;
			case 13: sb.append("\"FALLBACK_DDL_MODIFIED\","); break;
			case 14: sb.append("\"READONLY_NOT_SYNC\","); break;
			case 15: sb.append("\"MATERIALIZE_VIEW_FALLBACK\","); break;
			case 16: sb.append("\"ERROR_WHILE_SYNCHRONIZING_NO_NEED_FALLBACK\","); break;
			default: sb.append("\"\","); break;
		}
		
		switch(syncType)
		{
			case 0: sb.append("\"DBSYNC\","); break;
			case 1: sb.append("\"FLAT_TABLE\","); break;
			case 2: sb.append("\"RELATIONAL_TABLE\","); break;
			case 3: sb.append("\"QUERY_TABLE\","); break;
			default: sb.append("\"\","); break;
		}
		
		sb.append(reqEndTime + ",");
		sb.append(totSyncTime + ",");
		// Double quotes become backticks and each newline becomes two spaces, so the error text
		// stays one quoted field on one log line. For example, a"b followed by a newline and c is
		// written as a`b  c. The error text must not be null, or the replaceAll call throws.
		sb.append("\"" + exception.replaceAll("\"", "`").replaceAll("\n", "  ") + "\"");
	}
	
	/**
	 * Logs at SEVERE whatever the sync status is, so successful syncs are written at that level
	 * too.
	 */
	public void logData()
	{
		StringBuffer sb = new StringBuffer();
		fillReqInfo(sb);
		COLDBSYNCLOGGER.log(Level.SEVERE, sb.toString());
		
		LogColDBSyncThreadLocal.clear();
	}
}
