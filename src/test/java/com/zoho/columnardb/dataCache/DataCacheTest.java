/*
 * Drives the data-cache controller over HTTP and the DataCacheScheduler through Redis, with this
 * node registered as a cache node in the admin DB for the length of a step. The first test shows
 * POPULATE refused on an ordinary node. On a cache node it builds T_dc14000 from a SQL text kept
 * in Redis under DC_CONV_SQL_ plus SELQUERYKEY, rebuilds it, drops it with DELETE, and loads a
 * table from batch files. The second test queues jobs in a sorted set and checks the result
 * recorded for each, then a deletion queue. asNode restores the node type even when a step fails,
 * and dropRedisKeys removes every key the tests wrote.
 */
package com.zoho.columnardb.dataCache;

import com.zoho.columnardb.TestController;
import com.zoho.columnardb.admin.ControllerRegister;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.controller.vw.load.ParallelFastLoader;
import com.zoho.columnardb.metadata.redis.cache.RedisQueryAPI;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import redis.clients.jedis.Jedis;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Set;

import static com.zoho.columnardb.TestController.col;
import static org.junit.jupiter.api.Assertions.*;

class DataCacheTest
{
	/**
	 * An addition queue name is this prefix plus the node ID and a DBTYPE::DBID suffix, here
	 * ::2::1400 to match the jobs; the deletion queue name adds only the node ID.
	 */
	private static final String ADDITION_QUEUE = "PREGENERATION_QUEUEDC_COLUMNAR_ADDITION::", DELETION_QUEUE = "PREGENERATION_QUEUEDC_COLUMNAR_DELETION";
	/**
	 * Ends in c1400, the CLUSTERID that job() puts in every job.
	 */
	private static final String RESULTS = "PREGENERATION_QUEUEDATACACHE_SUCCESS_ENTRYc1400";
	/**
	 * CACHEKEY dc14000 names the cache table T_dc14000 that the checks read.
	 */
	private static final String REQUEST = "/DataCacheController?DBID=1400&ZUID=1001&ZSOID=2001&VWREQID=r1400&HOSTDBIP=127.0.0.1&CACHEKEY=dc14000";

	@Test
	void populateFillsTheCacheTableAgainAndDeleteDropsItOnlyOnACacheNode() throws Exception
	{
		TestController.start();
		// Columnar source for the DBTYPE=2 populates; T_14001 below lives in the row store and
		// feeds the DBTYPE=0 populate.
		col("DROP TABLE IF EXISTS T_14000");
		col("CREATE TABLE T_14000 (id int, name varchar(20))");
		col("INSERT INTO T_14000 VALUES (1, 'a'), (2, 'b'), (3, 'c')");
		TestController.row("DROP TABLE IF EXISTS T_14001");
		TestController.row("CREATE TABLE T_14001 (id int, n bigint)");
		TestController.row("INSERT INTO T_14001 VALUES (7, 70)");
		try(Jedis redis = RedisQueryAPI.getColDBRedisConnection())
		{
			// The WHERE keeps rows 2 and 3, so the first cache holds (2, b) and (3, c).
			redis.set("DC_CONV_SQL_k14000", "select id, name from T_14000 where id > 1");
			redis.set("DC_CONV_SQL_k14001", "select id, n from T_14001");
		}
		// Outside asNode the node is an ordinary one, and POPULATE answers with a refusal in the
		// body.
		String body = TestController.get(REQUEST + "&ACTION=POPULATE&DBTYPE=2&SELQUERYKEY=k14000");
		assertTrue(body.contains("It is not a data cache node"), body);
		asNode("CStore_Cache", () -> {
			assertEquals("DATA_CACHE_OUTPUT:SUCCESS", TestController.get(REQUEST + "&ACTION=POPULATE&DBTYPE=2&SELQUERYKEY=k14000"));
			assertEquals(List.of(List.of(2, "b"), List.of(3, "c")), col("SELECT id, name FROM T_dc14000 ORDER BY id"));
			// Deleting row 3 and populating again leaves only row 2, so the cache table is rebuilt
			// from the query, not added to.
			col("DELETE FROM T_14000 WHERE id = 3");
			assertEquals("DATA_CACHE_OUTPUT:SUCCESS", TestController.get(REQUEST + "&ACTION=POPULATE&DBTYPE=2&SELQUERYKEY=k14000"));
			assertEquals(List.of(List.of(2, "b")), col("SELECT id, name FROM T_dc14000"));
			// From the customer's row store (MySQL) over JDBC; the new structure recreates the table.
			assertEquals("DATA_CACHE_OUTPUT:SUCCESS", TestController.get(REQUEST + "&ACTION=POPULATE&DBTYPE=0&SELQUERYKEY=k14001"));
			assertEquals(List.of(List.of(7, 70L)), col("SELECT id, n FROM T_dc14000"));
			assertEquals("DATA_CACHE_OUTPUT:SUCCESS", TestController.get(REQUEST + "&ACTION=DELETE"));
			// to_regclass gives null when no such table exists, which is what shows the drop.
			assertNull(col("SELECT to_regclass('t_dc14000')").get(0).get(0));
			// A truncate-and-load of two batch files keeps the rows of both.
			ParallelFastLoader loader = new ParallelFastLoader();
			// Truncate-and-load empties T_14000 first, which is why its earlier rows are gone
			// afterwards.
			loader.setTableName("T_14000");
			loader.setThreadId("dc14000");
			loader.setTruncateAndLoad(true);
			for(int batch = 0; batch < 2; batch++)
			{
				// Batch 0 writes id 7 with name x0 and batch 1 id 8 with name x1, each to the file
				// name the loader gives for that batch, before the batch is announced.
				Files.writeString(Path.of(loader.getFileName(batch)), (batch + 7) + ",\"x" + batch + "\"\n");
				loader.addNewProduce(batch);
			}
			loader.finished();
			assertEquals(List.of(List.of(7, "x0"), List.of(8, "x1")), col("SELECT id, name FROM T_14000 ORDER BY id"));
		});
		// asNode has put the node back to CStore and reloaded the register, so the flag is false
		// again.
		assertFalse(ChangeDataController.isDataCacheEngine);
	}

	@Test
	void schedulersBuildQueuedCachesRecordEachResultAndDropQueuedDeletions() throws Exception
	{
		TestController.start();
		col("DROP TABLE IF EXISTS T_14002");
		col("CREATE TABLE T_14002 (id int)");
		col("INSERT INTO T_14002 VALUES (5)");
		try(Jedis redis = RedisQueryAPI.getColDBRedisConnection())
		{
			redis.set("DC_CONV_SQL_k14002", "select id from T_14002");
		}
		asNode("CStore_Cache", () -> {
			String queue = ADDITION_QUEUE + ChangeDataController.nodeID + "::2::1400";
			long now = System.currentTimeMillis();
			// Started 61 minutes before now; after the run it is the one job left in the queue, so
			// the scheduler passes over a job this old.
			String old = job("dc14004", "k14002", now - 61 * 60000L);
			try(Jedis redis = RedisQueryAPI.getGeneralRedisConnection())
			{
				// Removing what an earlier run left makes the result set hold only this run's
				// entries.
				redis.del(queue, RESULTS);
				// Registers 2::1400 in the key set that the scheduler is expected to read to reach
				// this queue.
				redis.sadd("PREGEN_DC_COLUMNAR_ADDITION_KEYS", "2::1400");
				redis.zadd(queue, now, job("dc14002", "k14002", now));
				// No SQL is stored under k14003missing, so this job must be answered with STATUS
				// false.
				redis.zadd(queue, now, job("dc14003", "k14003missing", now));
				redis.zadd(queue, now - 61 * 60000L, old);
				ChangeDataController.dcCreationRestartTime = 0;
				new DataCacheScheduler(DataCacheScheduler.TYPE_CREATE).run();
				// Each result is a JSON string; reducing it to DC_KEY plus STATUS makes the check
				// independent of arrival order.
				TestController.await(20000, () -> assertEquals(Set.of("dc14002true", "dc14003false"),
						Set.of(redis.zrange(RESULTS, 0, -1).stream().map(JSONObject::new).map(j -> j.getString("DC_KEY") + j.getBoolean("STATUS")).toArray())));
				assertEquals(List.of(List.of(5)), col("SELECT id FROM T_dc14002"));
				// Both handled jobs have left the queue and only the old one remains.
				assertEquals(Set.of(old), redis.zrange(queue, 0, -1));
				// A job that cannot be read is answered as failed too.
				redis.zadd(queue, now, job("dc14005", null, now));
				new DataCacheScheduler(DataCacheScheduler.TYPE_CREATE).run();
				TestController.await(20000, () -> assertTrue(redis.zrange(RESULTS, 0, -1).stream().anyMatch(j -> j.contains("\"DC_KEY\":\"dc14005\"") && j.contains("\"STATUS\":false"))));

				// A deletion job for dc14002 on this node's deletion queue; the check then waits
				// for T_dc14002 to be gone.
				redis.zadd(DELETION_QUEUE + ChangeDataController.nodeID, now, job("dc14002", "k14002", now));
				new DataCacheScheduler(DataCacheScheduler.TYPE_DELETE).run();
				TestController.await(20000, () -> assertNull(col("SELECT to_regclass('t_dc14002')").get(0).get(0)));
			}
		});
	}

	@AfterAll
	static void dropRedisKeys()
	{
		// The speed statistics keys are the current date in RedisQueryAPI.DATE_FORMAT, then
		// PREGEN_SPEED_STATS, then the queue name.
		String stats = RedisQueryAPI.DATE_FORMAT.format(new Date()) + "PREGEN_SPEED_STATS";
		String addition = ADDITION_QUEUE + ChangeDataController.nodeID + "::2::1400", deletion = DELETION_QUEUE + ChangeDataController.nodeID;
		try(Jedis colDB = RedisQueryAPI.getColDBRedisConnection(); Jedis general = RedisQueryAPI.getGeneralRedisConnection())
		{
			colDB.del("DC_CONV_SQL_k14000", "DC_CONV_SQL_k14001", "DC_CONV_SQL_k14002");
			general.srem("PREGEN_DC_COLUMNAR_ADDITION_KEYS", "2::1400");
			general.del(addition, deletion, RESULTS, stats + addition, stats + deletion, "DC_CREATETABLEKEY_VS_DCKEY1400");
		}
	}

	private static String job(String cacheKey, String sqlKey, long startTime)
	{
		// One job as the scheduler reads it: the same cluster, user, DB 1400 and DBTYPE 2 for all,
		// with the cache key, SQL key and start time varying.
		return new JSONObject().put("START_TIME", startTime).put("CLUSTERID", "c1400").put("ZSOID", TestController.ZSOID).put("OWNER_ZUID", TestController.ZUID)
				.put("DBID", 1400).put("DBTYPE", 2).put("HOSTDBIP", "127.0.0.1").put("DC_KEY", cacheKey).put("SELQUERYKEY", sqlKey).toString();
	}

	/** Runs step with this node registered as dbType in the admin DB, then restores CStore (start() reloads it). */
	private static void asNode(String dbType, TestController.Step step) throws Exception
	{
		// Changing the admin row alone does not change the node; ControllerRegister.start()
		// rereads it and sets isDataCacheEngine, which the next line checks.
		TestController.admin("UPDATE ColDBNode SET DBTYPE = ? WHERE NODEID = ?", dbType, ChangeDataController.nodeID);
		try
		{
			ControllerRegister.start();
			assertTrue(ChangeDataController.isDataCacheEngine);
			step.run();
		}
		finally
		{
			// Runs even when the step fails, so later tests find the node registered as CStore
			// again.
			TestController.admin("UPDATE ColDBNode SET DBTYPE = 'CStore' WHERE NODEID = ?", ChangeDataController.nodeID);
			ControllerRegister.start();
		}
	}
}
