/*
 * Drains one RedisQueryAPI creation queue key in batches of up to jobCount jobs, polling once a
 * second while the queue is empty. Each job runs through DataCacheController.populateDataCache
 * under a fresh DC_ request ID. Its result, success or failure, is pushed onto the success queue
 * of the cluster the job names. The worker stops at the first batch boundary after
 * dcCreationRestartTime minutes have passed since construction, so a long job can run past that
 * limit.
 */
package com.zoho.columnardb.dataCache;

import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.metadata.redis.cache.RedisQueryAPI;
import com.zoho.logs.logclient.LogClientThreadLocal;

import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DataCacheCreationTask implements Runnable {
	private static final Logger LOGGER = Logger.getLogger(DataCacheCreationTask.class.getName());
	String key;
	int jobCount;
	int threadID;
	boolean timeExceeds = false;
	/**
	 * Taken at construction, not when run starts, so any delay before the thread starts counts
	 * against the limit.
	 */
	long startTime;
	/**
	 * Counts attempted jobs, including failed ones, because createDC catches its own exceptions.
	 */
	int completedCount = 0;
	DataCacheCreationTask(String key, int jobCount, int threadID) {
		this.key = key;
		this.jobCount = jobCount;
		this.startTime = System.currentTimeMillis();
		this.threadID = threadID;
	}
	
	@Override
	public void run() {
		try {
			LOGGER.log(Level.INFO, "Data Cache creation part started for key {0} for thread ID {1}", new Object[] {key, threadID});
			do {
				Set<String> jobs = RedisQueryAPI.getDCCreationJobsToPrcoess(key, jobCount);
				while(jobs == null || jobs.size() < 1) {
					Thread.sleep(1000);
					// Checked inside the empty-queue wait so that an idle worker can still exit
					// once its time is up.
					if(isTimeExceeds()) {
						break;
					}
					jobs = RedisQueryAPI.getDCCreationJobsToPrcoess(key, jobCount);
				}
				
				for(String job : jobs) {
					String reqId = DataCacheController.getDCReqID();
					// Set before createDC so that the populator and every log line for this job
					// share the ID.
					LogClientThreadLocal.setRequestID(reqId);
					createDC(job, reqId);
					completedCount++;
				}
			} while(!isTimeExceeds());
			
			LOGGER.log(Level.INFO, "Time Exceeds for key : {0} so exiting. Started at : {1} Time taken : {2}. Completed {3} Jobs", new Object[] {key, startTime, System.currentTimeMillis() - startTime, completedCount});
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception ", e);
		}
		
	}
	/**
	 * Every JSON field read below is required, and a missing one throws before population starts.
	 * TIME_TAKEN is measured from the job's own START_TIME, so it covers everything since that
	 * moment, not only this population.
	 */
	private void createDC(String job, String reqId) {
		JSONObject json = null;
		try {
			LOGGER.log(Level.INFO, "DC Creation started forJob : {0} ",new Object[] {job});
			json = new JSONObject(job);
			Long jobStartTime = json.getLong("START_TIME");
			String clusterId = json.getString("CLUSTERID");
			String zsoId =  json.get("ZSOID").toString();
			String zuId = json.get("OWNER_ZUID").toString();
			String dbId = json.get("DBID").toString();
			int dbType = json.getInt("DBTYPE");
			String hostDBIP = json.getString("HOSTDBIP");
			String cacheKey = json.getString("DC_KEY");
			String sqlKey = json.getString("SELQUERYKEY");
			boolean status = DataCacheController.populateDataCache(zsoId, zuId, dbId, dbType, hostDBIP, cacheKey, sqlKey, reqId, job);
			long timeTaken = System.currentTimeMillis() - jobStartTime;
			json.put("STATUS", status);
			json.put("START_TIME", jobStartTime);
			json.put("TIME_TAKEN", timeTaken);
			RedisQueryAPI.addToDCSuccessQueue(json.toString(), clusterId);
		} 
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in DC Creation", e);
			// A job that names its cluster is answered as failed, as when the population fails.
			if(json != null && json.has("CLUSTERID")) {
				RedisQueryAPI.addToDCSuccessQueue(json.put("STATUS", false).toString(), json.get("CLUSTERID").toString());
			}
		}
	}
	
	/**
	 * With dcCreationRestartTime of 5 the limit is 300,000 ms, and the product is computed as a
	 * long.
	 */
	private boolean isTimeExceeds() {
		return (((System.currentTimeMillis() - startTime)) > (ChangeDataController.dcCreationRestartTime)*(60*1000L));
	}
}
