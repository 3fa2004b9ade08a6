/*
 * Runs syncs with ChangeDataController.canUseRedisMeta switched on and reads the Redis hashes and
 * sorted set the controller keeps, through the two Jedis connections RedisQueryAPI returns. The
 * first test checks that a sync stores its start time and a flag and queues a cache-generation job
 * for the cluster. It also checks that a later request takes the table's data time from Redis
 * rather than from ZDBTable. The second test checks that clearing the sync cache empties the
 * object sync hashes.
 */
package com.zoho.columnardb.sync;

import com.zoho.columnardb.TestController;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.metadata.redis.cache.RedisQueryAPI;
import org.junit.jupiter.api.Test;
import redis.clients.jedis.Jedis;

import static org.junit.jupiter.api.Assertions.*;

class RedisMetadataTest
{
	/** With coldb.canuse.redis.metadata the sync writes its time and flag to Redis and later requests read the table times from there. */
	@Test
	void syncWritesRedisAndLaterRequestsReadTheTimesFromIt() throws Exception
	{
		TestController.start();
		boolean canUse = ChangeDataController.canUseRedisMeta;
		// The previous setting is restored in finally, and both connections close through
		// try-with-resources.
		ChangeDataController.canUseRedisMeta = true;
		try(Jedis meta = RedisQueryAPI.getColDBRedisConnection(); Jedis general = RedisQueryAPI.getGeneralRedisConnection())
		{
			// Leftovers of an earlier run would make the table look synced: one missing field sends the request to SQL.
			meta.hdel("VWOBJDDL", "9020_DDL");
			general.del("PREGENERATION_QUEUEPROCESS_SYNCEDh9c");
			FlatTableSyncTest.newTable(920, 9020);
			// With a CLUSTERID the first sync answers 7, and the columnar rows are awaited
			// afterwards instead of being checked at once.
			assertEquals("SyncStatus:7", TestController.sync(920, "TABLETYPE=1&TABLEIDS=9020&CLUSTERID=h9c"));
			FlatTableSyncTest.awaitColumnarRows(9020, 3);
			// Fields in the sync hashes are keyed as instanceID_tableId_ followed by SYNC or FLAG.
			String member = ChangeDataController.instanceID + "_9020_";
			TestController.await(10000, () -> assertTrue(general.zcard("PREGENERATION_QUEUEPROCESS_SYNCEDh9c") > 0, "no cache-generation job"));
			// The sync time in Redis must equal START_TIME in ColTableSyncStatus.
			assertEquals(TestController.admin("SELECT START_TIME FROM ColTableSyncStatus WHERE TABLEID = 9020").get(0).get(0).toString(), meta.hget("VWOBJSYNC", member + "SYNC"));
			assertEquals("1", meta.hget("VWOBJSYNCFLAG", member + "FLAG"));
			assertTrue(general.zrange("PREGENERATION_QUEUEPROCESS_SYNCEDh9c", 0, -1).iterator().next().contains("\"TABLEIDS\":\"9020\""));

			// The row store's ZDBTable keeps its old times: only Redis tells of the change.
			TestController.row("DELETE FROM T_9020 WHERE __ZDBID = 3");
			// A DML time one millisecond ahead is newer than the last sync, so the next request
			// must sync again.
			meta.hset("VWOBJDML", "9020_DML", String.valueOf(System.currentTimeMillis() + 1));
			assertEquals("SyncStatus:1", TestController.sync(920, "TABLETYPE=1&TABLEIDS=9020"));
			FlatTableSyncTest.assertSameRows(9020);
			// The flag goes from 1 to 2 after the second sync.
			assertEquals("2", meta.hget("VWOBJSYNCFLAG", member + "FLAG"));
		}
		finally
		{
			ChangeDataController.canUseRedisMeta = canUse;
		}
	}

	/** Clearing the sync cache reaches every sync hash, though the first ones are empty. */
	@Test
	void clearingTheSyncCacheEmptiesEverySyncHash() throws Exception
	{
		TestController.start();
		try(Jedis meta = RedisQueryAPI.getColDBRedisConnection())
		{
			// Deletes the DB-level sync hashes, so the clear meets them with no fields.
			meta.del("VWDBSYNC", "VWDBSYNCSTATUS");
			meta.hset("VWOBJSYNC", "h25_SYNC", "1");
			meta.hset("VWQOBJSYNC", "h25_SYNC", "1");
			// clearSyncDetailsCache must return 1, and both object hashes must end with no fields.
			assertEquals(1, RedisQueryAPI.clearSyncDetailsCache());
			assertEquals(0, meta.hlen("VWOBJSYNC") + meta.hlen("VWQOBJSYNC"));
		}
	}
}
