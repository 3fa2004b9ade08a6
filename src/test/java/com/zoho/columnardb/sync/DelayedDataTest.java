/*
 * Checks the sync answers when delayed data or old data is configured, and that DMLFORCEDSYNC
 * overrides the delay. The settings come from system properties read by
 * SyncDelayChecker.loadDelayedDataUserConfigMap and OldDataChecker.loadOldDataConfiguredDetails.
 * Each test sets them and reloads, then in finally clears them and reloads again so later tests
 * run without a delay. One test instead builds a SyncDBObject by hand and fills SyncDelayChecker's
 * static maps to check the delay rule for a query table.
 */
package com.zoho.columnardb.sync;

import com.zoho.columnardb.TestController;
import com.zoho.columnardb.sync.delayed.SyncDelayChecker;
import com.zoho.columnardb.sync.old.OldDataChecker;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Delayed-data (18) and old-data (17) answers and the forced DML sync (issue 12). */
class DelayedDataTest
{
	@BeforeAll
	static void start() throws Exception
	{
		TestController.start();
	}

	/** The answer when the last sync is served: the start time of that sync. */
	private static String oldCacheAnswer(int status, long tableId) throws Exception
	{
		// Status line, then SERVING_OLD_CACHE with the START_TIME of the table's last sync as
		// recorded in the admin DB.
		return "SyncStatus:" + status + "\nSERVING_OLD_CACHE:" + TestController.admin("SELECT START_TIME FROM ColTableSyncStatus WHERE TABLEID = ?", tableId).get(0).get(0);
	}

	/**
	 * Check 5: delayed data on for everyone, 600 s for the user, 1 s common and for DB 1211. Within
	 * the delay a changed table answers 18 and stays as it was; DMLFORCEDSYNC syncs it. DB 1211's own
	 * 1 s delay beats the user's and is over by its request, so that one syncs (with dbId and zuId
	 * passed the wrong way round, the user's 600 s won there). The user was disabled by an earlier
	 * load of the config and is no longer.
	 */
	@Test
	void changedTableWithinTheDelayServesTheLastSync() throws Exception
	{
		// Saved so the finally block can put the global switch back.
		boolean enabled = SyncDelayChecker.isSyncDelayEnabled;
		// Loading once with the user disabled and then clearing that property makes the next load
		// prove it drops the disabled state.
		System.setProperty("sync.delay.disabled.users", "#" + TestController.ZUID + "#");
		SyncDelayChecker.loadDelayedDataUserConfigMap();
		System.clearProperty("sync.delay.disabled.users");
		// Entries between # marks are ID@seconds: 600 for the user and 1 for DB 1211.
		System.setProperty("sync.delay.enabled.users", "#" + TestController.ZUID + "@600#1211@1#");
		System.setProperty("common.sync.delay.time", "1");
		SyncDelayChecker.isSyncDelayEnabled = true;
		SyncDelayChecker.loadDelayedDataUserConfigMap();
		try
		{
			FlatTableSyncTest.newSyncedTables(1210, 12100);
			FlatTableSyncTest.newSyncedTables(1211, 12110);
			// After 1.5 s the 1 s delay of DB 1211 is over, while the user's 600 s still covers DB
			// 1210.
			Thread.sleep(1500);
			FlatTableSyncTest.changeRows(12100);
			FlatTableSyncTest.changeRows(12110);
			assertEquals(oldCacheAnswer(18, 12100), TestController.sync(1210, "TABLETYPE=1&TABLEIDS=12100"));
			// Still three rows: the columnar table keeps the state of the first sync.
			assertEquals(List.of(List.of(3L)), TestController.col("SELECT count(*) FROM T_12100"));
			assertEquals("SyncStatus:1", TestController.sync(1210, "TABLETYPE=1&TABLEIDS=12100&DMLFORCEDSYNC=true"));
			FlatTableSyncTest.assertSameRows(12100);

			assertEquals("SyncStatus:1", TestController.sync(1211, "TABLETYPE=1&TABLEIDS=12110"));
			FlatTableSyncTest.assertSameRows(12110);
		}
		finally
		{
			System.clearProperty("sync.delay.enabled.users");
			System.clearProperty("common.sync.delay.time");
			SyncDelayChecker.isSyncDelayEnabled = enabled;
			SyncDelayChecker.loadDelayedDataUserConfigMap();
		}
	}

	/** A query table is not within the delay when any of its relational groups is past it, the last one or not. */
	@Test
	void queryTableWithAStaleRelationalGroupIsNotWithinTheDelay()
	{
		SyncDBObject sync = new SyncDBObject(1213, TestController.ZUID, TestController.ZSOID, 1, 3);
		sync.syncQueryTableObject = new SyncQueryTableObject(12135);
		sync.syncQueryTableObject.addSyncRelObject(new SyncRelObject(List.of(12130L), null, 1, null, null, true));
		sync.syncQueryTableObject.addSyncRelObject(new SyncRelObject(List.of(12131L), null, 1, null, null, true));
		// 12130 was last synced at time 1, long past the 600 s of DB 1213, and 12131 just now; the
		// stale first group alone makes the answer false.
		SyncDelayChecker.tableSyncedTimeMap.put(12130L, 1L);
		SyncDelayChecker.tableSyncedTimeMap.put(12131L, System.currentTimeMillis());
		SyncDelayChecker.delayedDataEnabledUsersMap.put(1213L, 600);
		try
		{
			assertFalse(sync.isLastSyncedDataInAcceptableDelayIfConfigured());
		}
		finally
		{
			// Removed in finally because the map is static and shared with the other tests.
			SyncDelayChecker.delayedDataEnabledUsersMap.remove(1213L);
		}
	}

	/** Check 6: old data on for the user: 17 with the last sync at once, and the sync still runs. */
	@Test
	void oldDataIsServedWhileTheSyncRuns() throws Exception
	{
		System.setProperty("olddata.enabled.users", "#" + TestController.ZUID + "#");
		OldDataChecker.loadOldDataConfiguredDetails();
		try
		{
			FlatTableSyncTest.newSyncedTables(1212, 12120);
			FlatTableSyncTest.changeRows(12120);
			// The answer comes at once with 17 while the sync goes on, so the rows are awaited
			// afterwards.
			assertEquals(oldCacheAnswer(17, 12120), TestController.sync(1212, "TABLETYPE=1&TABLEIDS=12120"));
			SyncAdmissionTest.awaitSameRows(12120);
		}
		finally
		{
			// Clearing and reloading turns old data off again for the tests that follow.
			System.clearProperty("olddata.enabled.users");
			OldDataChecker.loadOldDataConfiguredDetails();
		}
	}
}
