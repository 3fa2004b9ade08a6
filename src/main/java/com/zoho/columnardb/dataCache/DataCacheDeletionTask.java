/*
 * Runs one data cache deletion on a pool thread: parse the job JSON, take the cache key and
 * database id, and pass them to DataCacheController.deleteDataCache.
 */
package com.zoho.columnardb.dataCache;

import com.zoho.logs.logclient.LogClientThreadLocal;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Deletes the data cache named by one deletion job (JSON with DC_KEY and DBID, the same keys as
 * a creation job). Failures are logged, never thrown, so the pool thread carries on.
 */
public class DataCacheDeletionTask implements Runnable {
	private static final Logger LOGGER = Logger.getLogger(DataCacheDeletionTask.class.getName());
	String job;
	DataCacheDeletionTask(String job) {
		this.job = job;
	}

	@Override
	public void run() {
		try {
			LogClientThreadLocal.setRequestID(DataCacheController.getDCReqID());
			LOGGER.log(Level.INFO, "DC Deletion started for Job : {0} ", new Object[] {job});
			JSONObject json = new JSONObject(job);
			String cacheKey = json.getString("DC_KEY");
			// DBID may arrive as a JSON number or a string, since toString takes either; DC_KEY
			// must be a string or getString throws, and the catch logs that.
			String dbId = json.get("DBID").toString();
			DataCacheController.deleteDataCache(cacheKey, dbId);
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in DC Deletion for Job : " + job, e);
		}
	}
}
