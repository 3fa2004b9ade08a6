/*
 * Tests sync-flag bookkeeping against the running test controller. The first test builds T_5020
 * and its CDC table, then runs SyncFlagType's marking, row queries, reset and post-load update in
 * that order, checking the SYNC_FLAG values after each step. The second starts the first syncs of
 * two DBs for a new customer while a ColDBSyncBitLock row is held, and uses a log handler and
 * thread states to check that both end up with one bit position.
 */
package com.zoho.columnardb.sync.flag;

import com.zoho.columnardb.TestController;
import com.zoho.columnardb.controller.framework.ReUseRowStoreAdapter;
import com.zoho.columnardb.controller.util.QueryUtil;
import com.zoho.columnardb.controller.util.RowStoreUtil;
import com.zoho.columnardb.sync.FlatTableSyncTest;
import com.zoho.reports.framework.query.SQLQueryAPI;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.*;

class SyncWithFlagTest
{
	@BeforeAll
	static void start() throws Exception
	{
		TestController.start();
	}

	/**
	 * This controller owns bit position 2 (bits 4 and 8); others hold bits 1, 2 and 32. After a
	 * round with last flag 1 the new flag is 2, as ChangeDataApplier.syncExisting computes it.
	 * CDC rows (row_id: SYNC_FLAG): 1: 0 changed; 2: 33 changed, others' bits set; 3: 4 read by the
	 * last round; 4: 8 marked by a failed round with this flag; 5: 14 synced; 6: 0 deleted row.
	 */
	@Test
	void marksOwnBitsReadsMarkedRowsAndResetsTheLastRoundsMarks() throws Exception
	{
		TestController.row("DROP TABLE IF EXISTS T_5020, T_5020_dml_cdc");
		TestController.row("CREATE TABLE T_5020 (__ZDBID BIGINT NOT NULL PRIMARY KEY, NAME VARCHAR(10))");
		TestController.row(QueryUtil.getSQLString("ZDBCreateCDCTable", new Object[][]{{"TABLENAME", "T_5020"}}));
		TestController.row("INSERT INTO T_5020 VALUES (1, 'a'), (2, 'b'), (3, 'c'), (4, 'd'), (5, 'e')");
		// Row 6 is stamped a day ahead and has no T_5020 row: a deleted row changed after the full
		// load below starts.
		TestController.row("INSERT INTO T_5020_dml_cdc VALUES (1, NOW(3), 0), (2, NOW(3), 33), (3, NOW(3), 4), (4, NOW(3), 8), (5, NOW(3), 14), (6, NOW(3) + INTERVAL 1 DAY, 0)");
		ReUseRowStoreAdapter user = new ReUseRowStoreAdapter(RowStoreUtil.getUserCredentials(TestController.ZSOID));
		try
		{
			// Flags alternate: 1 % 2 + 1 = 2 and 2 % 2 + 1 = 1.
			int lastSyncFlag = 1, newSyncFlag = lastSyncFlag % 2 + 1;
			// Position 2 gives 4^1 = 4, so this pair is bits 4 and 8, and 4 * 3 = 12 covers both.
			int controllerBit = (int) Math.pow(4.0, 2 - 1), bitOprWhere = controllerBit * 3;
			SyncFlagType flag = SyncFlagType.getSyncFlagType(TestController.ZUID, 500, true);
			Timestamp now = new Timestamp(System.currentTimeMillis());
			// 1073741823 - 12 is the low 30 bits except 4 and 8; 4 * 2 = 8 is the new round's
			// mark.
			flag.setAllFields("T_5020", controllerBit, controllerBit * newSyncFlag, 1073741823 - bitOprWhere, bitOprWhere, lastSyncFlag, now, now);
			flag.markRowsForExistSync(user);
			// The pair bits (flag & 12) are 0, 0, 4, 8, 12, 0. Rows 1, 2 and 6 are unread and row
			// 4 already holds 8, so those are taken; row 3 (last round's 4) and row 5 (12) are
			// not.
			assertEquals(List.of(1L, 2L, 4L, 6L), SQLQueryAPI.getAsList(flag.getDeleteRowsIdQueryString() + " ORDER BY 1", 1, user));
			// Id 6 drops out because T_5020 has no row 6.
			assertEquals(List.of(1L, 2L, 4L), SQLQueryAPI.getAsList(flag.getInsertRowsIdQueryString() + " ORDER BY 1", 1, user));
			assertEquals(List.of("a", "b", "d"), SQLQueryAPI.getAsList(flag.getRowsToInsertQueryString() + " ORDER BY 1", 2, user));
			assertEquals(4, SQLQueryAPI.getAsListOfArray(flag.getRowsToTempTableQueryString(), user).size());
			SQLQueryAPI.executeUpdate(flag.getResetOldMarkedRowsQueryString(), user);
			// Rows 1, 2 and 6 gained 8 (33 → 41), row 3's 4 became 12, and rows 4 and 5 kept
			// theirs; bits 1, 2 and 32 stay.
			assertFlags("8,41,12,8,14,8");

			// After a full load that started now: rows changed up to then get flag 1 in this pair only.
			flag.updateCDCTable(2, "T_5020", String.valueOf(System.currentTimeMillis()), user);
			// Rows 1 to 5 get 4 in this pair whatever it held (41 → 37, 14 → 6); row 6, stamped
			// after the load start, keeps 8.
			assertFlags("4,37,4,4,6,8");
		}
		finally
		{
			user.closeReUsedCon();
		}
	}

	/**
	 * A new customer's first syncs of two DBs, while another controller holds its bit lock: one
	 * waits on the lock, the other on it; once the lock is freed, the first assigns the
	 * customer's bit and the second uses it.
	 */
	@Test
	void firstSyncsOfANewCustomerTogetherShareOneBit() throws Exception
	{
		long zuid = 5030;
		TestController.admin("INSERT INTO ColDBCustomer (ZUID, ZSOID, NODEID, SCHEDULER_TYPE) SELECT ?, ?, NODEID, 1 FROM ColDBNode", zuid, TestController.ZSOID);
		// This lock row stands for the other controller's hold, so both syncs must wait.
		TestController.admin("INSERT INTO ColDBSyncBitLock VALUES (?, ?)", zuid, System.currentTimeMillis());
		Set<Long> waiting = ConcurrentHashMap.newKeySet();
		Handler handler = new Handler()
		{
			public void publish(LogRecord r)
			{
				if(r.getMessage().startsWith("put into wait state"))
				{
					waiting.add(r.getLongThreadID());
				}
			}

			public void flush()
			{
			}

			public void close()
			{
			}
		};
		Logger logger = Logger.getLogger(SyncFlagBitPositionConfig.class.getName());
		logger.addHandler(handler);
		try
		{
			List<CompletableFuture<String>> answers = new ArrayList<>();
			for(long dbId = 5031; dbId <= 5032; dbId++)
			{
				FlatTableSyncTest.newTable(dbId, dbId * 10);
				String request = "/SyncStatusChecker?DBID=" + dbId + "&ZUID=" + zuid + "&ZSOID=" + TestController.ZSOID + "&TABLETYPE=1&TABLEIDS=" + dbId * 10;
				answers.add(CompletableFuture.supplyAsync(() -> {
					try
					{
						return TestController.get(request);
					}
					catch(Exception e)
					{
						throw new IllegalStateException(e);
					}
				}));
			}
			// BLOCKED means waiting to enter a monitor: one sync has logged its wait on the lock
			// row while the other queues inside assignBitPosition.
			TestController.await(15000, () -> assertTrue(waiting.size() == 1 && Thread.getAllStackTraces().entrySet().stream().anyMatch(t -> t.getKey().getState() == Thread.State.BLOCKED
					&& Arrays.stream(t.getValue()).anyMatch(f -> f.getMethodName().equals("assignBitPosition")))));
			TestController.admin("DELETE FROM ColDBSyncBitLock WHERE ID = ?", zuid);
			for(CompletableFuture<String> answer : answers)
			{
				assertEquals("SyncStatus:7", answer.get(20, TimeUnit.SECONDS));
			}
			for(long tableId = 50310; tableId <= 50320; tableId += 10)
			{
				FlatTableSyncTest.awaitColumnarRows(tableId, 3);
				FlatTableSyncTest.assertSameRows(tableId);
			}
			// One mapping row means both DBs share one bit, and one waiting id means the second
			// sync never waited on the lock row itself.
			assertEquals(1, TestController.admin("SELECT * FROM NodeSyncFlagMapping WHERE ID = ?", zuid).size());
			assertTrue(TestController.admin("SELECT * FROM ColDBSyncBitLock").isEmpty());
			assertEquals(1, waiting.size());
		}
		finally
		{
			logger.removeHandler(handler);
		}
	}

	private static void assertFlags(String flags) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		for(List<Object> r : TestController.row("SELECT SYNC_FLAG FROM T_5020_dml_cdc ORDER BY row_id"))
		{
			sb.append(sb.length() == 0 ? "" : ",").append(r.get(0));
		}
		assertEquals(flags, sb.toString());
	}
}
