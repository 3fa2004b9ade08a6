/*
 * Checks how query tables are carried into the columnar store. A query table is a ZDBQueryTable
 * row built over ordinary tables, and it becomes a view when auto materialization is off for its
 * DB or a foreign table when it is materialized. The tests also cover converted LIMIT, ORDER BY
 * and UNION queries and the error and kill handling. Each case registers the query table through
 * newQueryTable, calls TestController.sync with TABLETYPE=3, and compares the columnar T_id with
 * the same SQL run on the row store through assertSameResult. Static ChangeDataController switches
 * and properties read by SyncConfigurationUtil are changed only inside try and restored in
 * finally.
 */
package com.zoho.columnardb.sync;

import com.zoho.columnardb.TestController;
import com.zoho.columnardb.controller.util.SyncConfigurationUtil;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.sync.lock.SyncLockTable;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.*;

class QueryTableSyncTest
{
	@BeforeAll
	static void start() throws Exception
	{
		TestController.start();
	}

	/** Query table qtId of dbId in the row store's metadata; a new table moves the DB's DDL time. */
	static void newQueryTable(long dbId, long qtId, String sql, long... dependencies) throws Exception
	{
		// One timestamp serves as the table's DDL and data time. The DB's DDL time is set one
		// millisecond later, so it is newer than the table's.
		long now = System.currentTimeMillis();
		TestController.row("INSERT INTO ZDBQueryTable (TABLE_ID, QUERY_STRING) VALUES (?, ?)", qtId, sql);
		for(long d : dependencies)
		{
			// A dependency on the query table itself gets type 6 and any other dependency gets 0.
			// The self-dependency case is what the error test relies on.
			TestController.row("INSERT INTO ZDBQueryTableDependency VALUES (?, ?, ?)", qtId, d, d == qtId ? 6 : 0);
		}
		TestController.row("INSERT INTO ZDBTable (ID, DBID, TABLE_TYPE, STATUS, LAST_DDL_MODIFIED_TIME, LAST_DATA_MODIFIED_TIME) VALUES (?, ?, 6, 1, ?, ?)", qtId, dbId, now, now);
		TestController.row("UPDATE ZDBDatabase SET LAST_DDL_MODIFIED_TIME = ? WHERE ID = ?", now + 1, dbId);
	}

	/** A sync request while auto materialization is off for the DB, so that query tables become views. */
	static String syncAsView(long dbId, long qtId) throws Exception
	{
		String disabled = ChangeDataController.autoQTMaterializationDisabledDBs;
		// The DB id is wrapped in # to match the delimited list, for example #1100#.
		ChangeDataController.autoQTMaterializationDisabledDBs = "#" + dbId + "#";
		try
		{
			return TestController.sync(dbId, "TABLETYPE=3&TABLEIDS=" + qtId);
		}
		finally
		{
			ChangeDataController.autoQTMaterializationDisabledDBs = disabled;
		}
	}

	static void assertSameResult(String rowSql, long qtId) throws Exception
	{
		// Both sides go through FlatTableSyncTest.text so that values compare as text. NULLS FIRST
		// on the columnar side matches where the row store's ascending order by 1 places NULLs.
		assertEquals(FlatTableSyncTest.text(TestController.row(rowSql)), FlatTableSyncTest.text(TestController.col("SELECT * FROM T_" + qtId + " ORDER BY 1 NULLS FIRST")));
	}

	@Test
	void queryTableIsAViewOfTheConvertedQuery() throws Exception
	{
		FlatTableSyncTest.newSyncedTables(1100, 11000);
		String sql = "select `QTY`, count(*) from `T_11000` group by `QTY`";
		newQueryTable(1100, 11500, sql, 11000);
		assertEquals("SyncStatus:1", syncAsView(1100, 11500));
		assertEquals("VIEW", TestController.col("SELECT table_type FROM information_schema.tables WHERE table_name = 't_11500'").get(0).get(0));
		assertSameResult(sql + " order by 1", 11500);
		// A ColQueryTableSyncStatus row for 11500 must record the sync.
		assertFalse(TestController.admin("SELECT 1 FROM ColQueryTableSyncStatus WHERE TABLEID = 11500").isEmpty());
		// New rows plus a newer data time on the base table make the next sync see a change, and
		// the view must show the added rows.
		TestController.row("INSERT INTO T_11000 (__ZDBID, QTY) VALUES (4, 7), (5, 100)");
		FlatTableSyncTest.touch(11000, "LAST_DATA_MODIFIED_TIME");
		assertEquals("SyncStatus:1", syncAsView(1100, 11500));
		assertSameResult(sql + " order by 1", 11500);
	}

	@Test
	void materializedQueryTableIsATableRefreshedAfterARowChange() throws Exception
	{
		FlatTableSyncTest.newTable(1101, 11001);
		String sql = "select `QTY`, sum(`AMOUNT`) from `T_11001` group by `QTY`";
		newQueryTable(1101, 11501, sql, 11001);
		assertEquals("SyncStatus:1", TestController.sync(1101, "TABLETYPE=3&TABLEIDS=11501"));
		assertEquals("FOREIGN", TestController.col("SELECT table_type FROM information_schema.tables WHERE table_name = 't_11501'").get(0).get(0));
		assertSameResult(sql + " order by 1", 11501);
		TestController.row("UPDATE T_11001 SET QTY = 9, AMOUNT = 2 WHERE __ZDBID = 3");
		FlatTableSyncTest.touch(11001, "LAST_DATA_MODIFIED_TIME");
		// The sync lock is removed once, before the query tables are refreshed, and not again at the end.
		List<String> log = new CopyOnWriteArrayList<>();
		Handler handler = TestController.logHandler(log);
		Logger.getLogger(SyncLockTable.class.getName()).addHandler(handler);
		try
		{
			assertEquals("SyncStatus:1", TestController.sync(1101, "TABLETYPE=3&TABLEIDS=11501"));
		}
		finally
		{
			Logger.getLogger(SyncLockTable.class.getName()).removeHandler(handler);
		}
		// Exactly one removal line for DB 1101 shows that the lock rows were removed once.
		assertEquals(1, log.stream().filter(l -> l.startsWith("sync lock rows removed for dbId 1101 ")).count(), log.toString());
		assertSameResult(sql + " order by 1", 11501);
	}

	@Test
	void limitOrderByAndUnionConvert() throws Exception
	{
		FlatTableSyncTest.newTable(1102, 11002);
		TestController.row("INSERT INTO T_11002 (__ZDBID, NAME, QTY) VALUES (4, 'd', 4), (5, 'e', 5), (6, 'f', 6)");
		String limit = "select `__ZDBID`, `QTY` from `T_11002` order by `__ZDBID` desc limit 2,3";
		String orderBy = "select `NAME`, `QTY` from `T_11002` order by `QTY` desc";
		String union = "select `NAME` from `T_11002` where `QTY` > 4 union select `QTY` from `T_11002` union all select 'x'";
		newQueryTable(1102, 11502, limit, 11002);
		newQueryTable(1102, 11503, orderBy, 11002);
		newQueryTable(1102, 11504, union, 11002);
		// All three query tables are synced without the view switch.
		for(int qt = 11502; qt <= 11504; qt++)
		{
			assertEquals("SyncStatus:1", TestController.sync(1102, "TABLETYPE=3&TABLEIDS=" + qt));
		}
		// Each comparison wraps the query and sorts by the first column, because the columnar
		// table has no order of its own.
		assertSameResult("select * from (" + limit + ") q order by 1", 11502);
		// The descending sort is replaced by order by 1 to match the ascending order
		// assertSameResult applies to the columnar side.
		assertSameResult(orderBy.replace("`QTY` desc", "1"), 11503);
		assertSameResult("select * from (" + union + ") q order by 1", 11504);
		// As a view, the LIMIT query table loses its ORDER BY and LIMIT.
		newQueryTable(1102, 11507, limit, 11002);
		assertEquals("SyncStatus:1", syncAsView(1102, 11507));
		// The expected query keeps all six rows in ascending order, with neither the LIMIT nor the
		// descending sort.
		assertSameResult("select `__ZDBID`, `QTY` from `T_11002` order by 1", 11507);
	}

	/** Check 6, then check 5 (a configured error type gives 16; the gate answers without running the query). */
	@Test
	void selfDependentOrFailingQueryTableIsAnErrorAndTheErrorRowGatesIt() throws Exception
	{
		FlatTableSyncTest.newTable(1105, 11005);
		newQueryTable(1105, 11506, "select 'a'", 11506);
		// Status 6 is expected for a query table that depends on itself.
		assertEquals("SyncStatus:6", TestController.sync(1105, "TABLETYPE=3&TABLEIDS=11506"));
		newQueryTable(1105, 11505, "select `NOSUCH` from `T_11005`", 11005);
		// Registers error type 7 for failures whose message contains "does not exist".
		// loadSyncConfigurationUtil must be called for the property to take effect.
		System.setProperty("coldb.querytable.exception.types", "7:does not exist");
		try
		{
			SyncConfigurationUtil.loadSyncConfigurationUtil();
			assertEquals("SyncStatus:16", syncAsView(1105, 11505));
			// The missing column is recorded in QueryTableError as error id 7.
			assertEquals(7, ((Number) TestController.admin("SELECT ERRORID FROM QueryTableError WHERE ID = 11505").get(0).get(0)).intValue());
			TestController.row("UPDATE ZDBQueryTable SET QUERY_STRING = 'select `QTY` from `T_11005`' WHERE TABLE_ID = 11505");
			// Correcting the query alone does not help: the error row still gates the sync, so it
			// answers 16 and no table is created.
			assertEquals("SyncStatus:16", syncAsView(1105, 11505));
			assertTrue(TestController.col("SELECT 1 FROM information_schema.tables WHERE table_name = 't_11505'").isEmpty());
			// A newer DDL time lifts the gate. The sync then succeeds and removes the error row.
			FlatTableSyncTest.touch(11505, "LAST_DDL_MODIFIED_TIME");
			assertEquals("SyncStatus:1", syncAsView(1105, 11505));
			assertTrue(TestController.admin("SELECT 1 FROM QueryTableError WHERE ID = 11505").isEmpty());
		}
		finally
		{
			System.clearProperty("coldb.querytable.exception.types");
			// Reloading after the property is cleared gives the other tests the configuration
			// without the error type.
			SyncConfigurationUtil.loadSyncConfigurationUtil();
		}
	}

	/** Check 4: kill times are whole minutes, so the query sleeps 90 s and is killed after 1 minute. */
	@Test
	void slowAutoMaterializationIsKilledAndBecomesAView() throws Exception
	{
		FlatTableSyncTest.newTable(1104, 11004);
		// The join with pg_sleep(90) keeps the materializing insert running past the one-minute
		// kill time.
		newQueryTable(1104, 11508, "select `QTY` from `T_11004`, (select pg_sleep(90)) `s`", 11004);
		int killTime = ChangeDataController.autoMaterializationLevelQueryKillTime;
		ChangeDataController.autoMaterializationLevelQueryKillTime = 1;
		try
		{
			// The request still answers 1, because the killed materialization falls back to a
			// view.
			assertEquals("SyncStatus:1", TestController.sync(1104, "TABLETYPE=3&TABLEIDS=11508"));
		}
		finally
		{
			ChangeDataController.autoMaterializationLevelQueryKillTime = killTime;
		}
		assertEquals("VIEW", TestController.col("SELECT table_type FROM information_schema.tables WHERE table_name = 't_11508'").get(0).get(0));
		// The kill may land a moment after the sync returns, so the session list is polled for up
		// to 5 s.
		TestController.await(5000, () -> assertTrue(TestController.col("SELECT 1 FROM pg_stat_activity WHERE query LIKE 'INSERT INTO T_11508 %'").isEmpty(), "the materializing session was not killed"));
		// The table is excluded from first-level materialization in the admin table under the
		// owner's ZUID and in the in-memory set.
		assertEquals(List.of(List.of(TestController.ZUID)), TestController.admin("SELECT ZUID FROM QTAutoMaterializationExclusion WHERE TABLEID = 11508"));
		assertTrue(SyncConfigurationUtil.firstLevelQTMaterializationExcludedSet.contains(11508L));
		// Nothing else should sleep in this view.
		TestController.row("UPDATE ZDBTable SET STATUS = 0 WHERE ID = 11508");
		TestController.col("DROP VIEW T_11508");
	}
}
