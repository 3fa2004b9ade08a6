/*
 * Calls each maintenance job directly against tables prepared through FlatTableSyncTest, then
 * checks the row store, the columnar store and the admin tables through TestController's row, col
 * and admin queries. The jobs are CleanUpUtil's cleanups and the SyncedFilesCleaner,
 * SyncScheduler, TableStatsGenerationScheduler, TableRewriteScheduler and ClusterWiseJobScheduler
 * runs. Jobs gated by time are made due by writing their private static timestamps through
 * reflection instead of waiting. Jobs that loop run on a thread of their own and are interrupted
 * once the expected state is reached. Each test uses its own DB and table ids, so the tests do not
 * see one another's rows.
 */
package com.zoho.columnardb.sync;

import com.zoho.columnardb.TestController;
import com.zoho.columnardb.controller.framework.ReUseRowStoreAdapter;
import com.zoho.columnardb.controller.util.CleanUpUtil;
import com.zoho.columnardb.controller.util.ClusterWiseJobScheduler;
import com.zoho.columnardb.controller.util.RowStoreUtil;
import com.zoho.columnardb.controller.util.SyncScheduler;
import com.zoho.columnardb.controller.util.SyncedFilesCleaner;
import com.zoho.columnardb.controller.util.TableRewriteScheduler;
import com.zoho.columnardb.controller.util.TableStatsGenerationScheduler;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.sync.commands.ScriptUtil;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.zoho.columnardb.TestController.*;
import static org.junit.jupiter.api.Assertions.*;

/** The maintenance jobs (issue 13): CDC cleanup, unused-table cleanup, synced files, statistics, rewrite, cluster-wise jobs. */
class MaintenanceJobsTest
{
	@BeforeAll
	static void start() throws Exception
	{
		TestController.start();
	}

	/**
	 * Asserts that every trace of the table is gone. That covers the columnar tables named t_id
	 * and anything starting with it (the escaped underscore is literal in LIKE), the row store's
	 * T_id_dml_cdc table, the triggers on T_id, and its ColTableSyncStatus row.
	 */
	static void assertAllGone(long id) throws Exception
	{
		assertEquals(List.of(), col("SELECT table_name FROM information_schema.tables WHERE table_name LIKE 't\\_" + id + "%'"));
		assertEquals(List.of(), row("SELECT TABLE_NAME FROM information_schema.TABLES WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = 'T_" + id + "_dml_cdc' UNION ALL SELECT TRIGGER_NAME FROM information_schema.TRIGGERS WHERE EVENT_OBJECT_SCHEMA = DATABASE() AND EVENT_OBJECT_TABLE = 'T_" + id + "'"));
		assertEquals(List.of(), admin("SELECT 1 FROM ColTableSyncStatus WHERE TABLEID = ?", id));
	}

	/** Check 1 (13001 marked deleted, 13002's row gone), then cleanupDB of the same DB. */
	@Test
	void cdcCleanupTrimsOldChangesAndDropsDeletedTablesThenCleanupDBDropsTheRest() throws Exception
	{
		FlatTableSyncTest.newSyncedTables(1300, 13000, 13001, 13002);
		// CDC rows a minute before and after the cut-off: the sync's start less zdb.transaction.timeout.
		long cutOff = (Long) admin("SELECT START_TIME FROM ColTableSyncStatus WHERE TABLEID = 13000").get(0).get(0) - ChangeDataController.transTime * 1000L;
		// The insert adds CDC rows with row_id 10 and 11. Table 13001 gets status 0 and 13002
		// loses its ZDBTable row, which are the two deleted-table cases.
		row("INSERT INTO T_13000 (__ZDBID) VALUES (10), (11); UPDATE ZDBTable SET STATUS = 0 WHERE ID = 13001; DELETE FROM ZDBTable WHERE ID = 13002");
		// Row 10 is dated cutOff − 60000 ms and row 11 cutOff + 60000 ms. The division by 1000
		// gives the seconds FROM_UNIXTIME takes, so only row 10 is older than the cut-off.
		row("UPDATE T_13000_dml_cdc SET MODIFIED_TIME = FROM_UNIXTIME((? + IF(row_id = 10, -60000, 60000)) / 1000)", cutOff);
		String report = CleanUpUtil.doCDCTableCleanup(1300, ZUID, ZSOID);
		assertTrue(report.startsWith("CleanUp - DBID1300\n") && report.contains("Cleanup count 1 for table T_13000_dml_cdc\n")
				&& report.contains("Table ID : 13002 is already deleted by user"), report);
		assertEquals(List.of(List.of(11L)), row("SELECT row_id FROM T_13000_dml_cdc"));
		assertAllGone(13001);
		assertAllGone(13002);
		// A DB with no synced tables still yields the header line alone.
		assertEquals("CleanUp - DBID1399\n", CleanUpUtil.doCDCTableCleanup(1399, ZUID, ZSOID));

		// Each adapter reuses one connection, so both are closed in finally even when cleanupDB
		// throws.
		ReUseRowStoreAdapter user = new ReUseRowStoreAdapter(RowStoreUtil.getUserCredentials(ZSOID)), adm = new ReUseRowStoreAdapter(ChangeDataController.adminCredential);
		try
		{
			CleanUpUtil.cleanupDB(1300, user, adm);
		}
		finally
		{
			user.closeReUsedCon();
			adm.closeReUsedCon();
		}
		assertAllGone(13000);
		assertEquals(List.of(), admin("SELECT 1 FROM ColDBSyncStatus WHERE DBID = 1300"));
	}

	/** Check 2. */
	@Test
	void cleanupAllDropsColumnarTablesNoActiveTableNeeds() throws Exception
	{
		FlatTableSyncTest.newSyncedTables(1301, 13010);
		col("CREATE FOREIGN TABLE T_13099 (__ZDBID BIGINT) SERVER cstore_server");
		col("CREATE FOREIGN TABLE T_13099_temp (__ZDBID BIGINT) SERVER cstore_server");
		String report = CleanUpUtil.cleanupAll();
		// The report uses <br> separators, and the two counts are captured as groups 1 and 2.
		Matcher m = Pattern.compile("Total tables deleted is (\\d+)<br> Including associate tables (\\d+)<br>").matcher(report);
		assertTrue(m.find() && report.contains("Sync directory cleanup --> true<br>") && report.contains("table T_13099 ::"), report);
		// Each deleted table must come with exactly seven associated tables. For example, 2
		// deleted tables must report 14.
		assertEquals(7 * Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
		assertEquals(List.of(), col("SELECT table_name FROM information_schema.tables WHERE table_name LIKE 't\\_13099%'"));
		// The active table 13010 must survive the cleanup with its rows unchanged.
		FlatTableSyncTest.assertSameRows(13010);
	}

	/** Check 3: the stored time moved back by reflection stands in for 12 hours passing. */
	@Test
	void syncedFilesCleanerFirstRecordsTheTimeThenDeletesOldFilesTwelveHoursLater() throws Exception
	{
		// lastCleanupTime is static, so setLong and getLong take null as the instance.
		Field last = SyncedFilesCleaner.class.getDeclaredField("lastCleanupTime");
		last.setAccessible(true);
		File old = new File(LOAD_DIR, "h13_old.txt"), fresh = new File(LOAD_DIR, "h13_new.txt");
		long twelveHours = 12 * 3600 * 1000L;
		try
		{
			// The old file is dated 13 hours back, one hour past the twelve-hour limit. The fresh
			// file keeps the current time.
			assertTrue(old.createNewFile() && fresh.createNewFile() && old.setLastModified(System.currentTimeMillis() - twelveHours - 3600000));
			// With the stored time at 0, the first run only records the time and deletes nothing.
			last.setLong(null, 0);
			new SyncedFilesCleaner().run();
			long first = last.getLong(null);
			assertTrue(first > 0 && old.exists());
			// A second run straight away falls inside the twelve-hour wait and leaves the old
			// file.
			new SyncedFilesCleaner().run();
			assertTrue(old.exists());
			// Moving the stored time back by twelve hours makes the next run due. It must delete
			// only the old file and store a time not earlier than the first.
			last.setLong(null, first - twelveHours);
			new SyncedFilesCleaner().run();
			assertFalse(old.exists());
			assertTrue(fresh.exists() && last.getLong(null) >= first);
		}
		finally
		{
			old.delete();
			fresh.delete();
		}
	}

	/**
	 * The SyncScheduler's cleanup of removed DB-alone entries, a week after the last one (the stored
	 * times moved back by reflection); the owner's ZUID stands for its ZSOID. The run closes every
	 * row-store connection it opened.
	 */
	@Test
	void schedulerDropsARemovedDBAloneAWeekAfterTheLastCleanup() throws Exception
	{
		FlatTableSyncTest.newSyncedTables(1305, 13050);
		// Inserts one DB-alone row per node in ColDBNode, with status 0 and ZSOID placed in the
		// ZUID column too.
		admin("INSERT INTO ColDBDBAlone (DBID, ZUID, ZSOID, NODEID, SCHEDULER_TYPE, STATUS) SELECT 1305, ?, ?, NODEID, 1, 0 FROM ColDBNode", ZSOID, ZSOID);
		String sessions = "SELECT COUNT(*) FROM information_schema.PROCESSLIST WHERE DB = DATABASE()";
		// This is the number of sessions on the row-store schema before the run; afterwards the
		// count may not be higher.
		long before = (Long) row(sessions).get(0).get(0);
		for(String name : new String[]{"lastSyncTime", "lastRemovedDBsCleanupTime"})
		{
			Field last = SyncScheduler.class.getDeclaredField(name);
			last.setAccessible(true);
			// Eight days back is past the one-week gap for both stored times.
			last.setLong(null, System.currentTimeMillis() - 8 * 24 * 3600 * 1000L);
		}
		new SyncScheduler().run();
		assertAllGone(13050);
		// Connections may close a little after run returns, so the count is polled for up to 5 s.
		await(5000, () -> assertTrue((Long) row(sessions).get(0).get(0) <= before, "row-store connections left open"));
	}

	/** The shell commands of these jobs: long output does not block one, and a failure carries its errors. */
	@Test
	void shellCommandWithLongOutputEndsAndItsFailureCarriesTheErrors()
	{
		// 1 MB of output must not stall the command on a full pipe. The preemptive timeout fails
		// the test after 20 s instead of hanging.
		assertTimeoutPreemptively(Duration.ofSeconds(20), () -> assertTrue(ScriptUtil.executeCommandTask("head -c 1000000 /dev/zero", false, false)));
		// A failing ls must surface as a RuntimeException whose message names the missing path.
		RuntimeException e = assertThrows(RuntimeException.class, () -> ScriptUtil.executeCommandTask("ls /h25-missing", false, false));
		assertTrue(e.getMessage().contains("h25-missing"), e.getMessage());
	}

	/**
	 * reltuples is Postgres's row estimate in pg_class, set when statistics are gathered, so it
	 * shows whether statistics ran.
	 */
	static double rowEstimate(long id) throws Exception
	{
		return ((Number) col("SELECT reltuples FROM pg_class WHERE relname = ?", "t_" + id).get(0).get(0)).doubleValue();
	}

	/** Check 4: a new table gets its statistics at once, changed rows queue them for the scheduler. */
	@Test
	void changedRowsQueueStatisticsThatTheSchedulerGenerates() throws Exception
	{
		String disabled = ChangeDataController.tableStatsCollectionDisabledUsers;
		// An empty list leaves no user out of statistics collection for this test.
		ChangeDataController.tableStatsCollectionDisabledUsers = "";
		try
		{
			FlatTableSyncTest.newSyncedTables(1302, 13020);
			assertEquals(List.of(), col("SELECT 1 FROM OptimizeTableInfo WHERE TABLEID = 13020"));
			// The estimate of 3 equals the new table's three rows, so its statistics came with the
			// first sync and nothing was queued.
			assertEquals(3, rowEstimate(13020));
			FlatTableSyncTest.changeRowsAndSync(1302, 13020);
		}
		finally
		{
			ChangeDataController.tableStatsCollectionDisabledUsers = disabled;
		}
		assertFalse(col("SELECT 1 FROM OptimizeTableInfo WHERE TABLEID = 13020").isEmpty());
		// optimizeTables runs on its own thread so the test can stop waiting once the queue row is
		// gone.
		Thread round = new Thread(() -> new TableStatsGenerationScheduler().optimizeTables());
		round.start();
		try
		{
			await(20000, () -> assertEquals(List.of(), col("SELECT 1 FROM OptimizeTableInfo WHERE TABLEID = 13020"), "OptimizeTableInfo row stays"));
		}
		finally
		{
			// Interrupts are repeated with 100 ms joins until the thread ends, in case one
			// interrupt is absorbed by the job.
			while(round.isAlive())
			{
				round.interrupt();
				round.join(100);
			}
		}
		// The estimate of 4 matches the row count after the change, so the scheduler produced
		// fresh statistics.
		assertEquals(4, rowEstimate(13020));
	}

	/** Check 5. */
	@Test
	void tableRewriteVacuumsSyncedTablesAndRecordsTheTime() throws Exception
	{
		FlatTableSyncTest.newSyncedTables(1303, 13030);
		long before = System.currentTimeMillis();
		// The previous value is kept and restored with compute, which removes the property again
		// if it was unset.
		String day = System.setProperty("coldb.table.rewrite.day", "0");
		try
		{
			new TableRewriteScheduler().run();
		}
		finally
		{
			System.getProperties().compute("coldb.table.rewrite.day", (k, v) -> day);
		}
		List<List<Object>> rewritten = col("SELECT ZUID, DBID, TIME FROM CustomerColTableRewriteStatus WHERE TABLEID = 13030");
		// ZUID and DBID are the first two columns; 1303L is a long so that List.equals matches the
		// column's type.
		assertEquals(List.of(ZUID, 1303L), rewritten.get(0).subList(0, 2));
		assertTrue((Long) rewritten.get(0).get(2) >= before);
		// Both admin tables must show a vacuum at or after the run started. before is in
		// milliseconds, hence the division for to_timestamp.
		assertEquals(2, col("SELECT 1 FROM pg_stat_user_tables WHERE relname IN ('optimizetableinfo', 'customercoltablerewritestatus') AND last_vacuum >= to_timestamp(? / 1000.0)", before).size());
	}

	/** Check 6: a scheduler of its own, ended by an interrupt, as the started one sleeps 5 minutes between rounds. */
	@Test
	void queuedClusterWiseJobSyncsItsDB() throws Exception
	{
		FlatTableSyncTest.newTable(1304, 13040);
		// addJob must accept the job before the scheduler thread starts.
		assertTrue(ClusterwiseSyncQueue.getClusterwiseSyncQueue().addJob(new SyncDBObject(1304, ZUID, ZSOID, 0)));
		Thread scheduler = new Thread(new ClusterWiseJobScheduler());
		scheduler.start();
		try
		{
			FlatTableSyncTest.awaitColumnarRows(13040, 3);
		}
		finally
		{
			// The interrupt ends the scheduler thread. The later checks confirm the rows match and
			// the job left every queue.
			scheduler.interrupt();
		}
		FlatTableSyncTest.assertSameRows(13040);
		assertTrue(ClusterwiseSyncQueue.getClusterwiseSyncQueue().isAllQueueEmpty());
	}
}
