/*
 * Builds small customer databases in the row store and checks that a sync request, or the
 * SyncScheduler on its own, leaves the columnar copies equal row by row. newDB writes each table
 * with its rows, then its ZDBColumn rows, then the relations, and finally the ZDBTable rows.
 * assertSame compares a table's rows as text across both stores. The tests cover a whole-DB sync,
 * a parent delete, a cyclic pair, a partial relation sync and a failing child insert that must
 * keep the parent's change out too. Every DB and table ID belongs to one test only, so the tests
 * share one started controller without clashing.
 */
package com.zoho.columnardb.sync;

import com.zoho.columnardb.TestController;
import com.zoho.columnardb.controller.util.SyncScheduler;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Whole-DB sync, relational and cyclic table sync, and the periodic SyncScheduler (issue 10). */
class DBSyncTest
{
	@BeforeAll
	static void start() throws Exception
	{
		TestController.start();
	}

	/** Customer DB dbId: T_id (__ZDBID, NAME, REF) with rows 1..3 (REF 1, 2, NULL) per id; rel = {parent, child} pairs joined on child.REF = parent.__ZDBID. */
	static void newDB(long dbId, long[] ids, long[][] rel) throws Exception
	{
		// One timestamp serves as both modified times of the database and of every table.
		long now = System.currentTimeMillis();
		TestController.row("INSERT INTO ZDBDatabase (ID, OWNER_ZUID, STATUS, LAST_DDL_MODIFIED_TIME, LAST_DATA_MODIFIED_TIME) VALUES (?, ?, 1, ?, ?)", dbId, TestController.ZUID, now, now);
		for(long id : ids)
		{
			// REF is 1, 2 and NULL, so in a relation child rows 1 and 2 point at the parent rows
			// with the same ID and child row 3 has no parent.
			TestController.row("CREATE TABLE T_" + id + " (__ZDBID BIGINT NOT NULL PRIMARY KEY, NAME VARCHAR(20), REF BIGINT); INSERT INTO T_" + id + " VALUES (1, 'a', 1), (2, 'b', 2), (3, 'c', NULL)");
			TestController.row("INSERT INTO ZDBColumn (TABLE_ID, COLUMN_NAME) VALUES (?, '__ZDBID'), (?, 'NAME'), (?, 'REF')", id, id, id);
		}
		for(long[] r : rel)
		{
			// Written as (parent, '__ZDBID', child, 'REF', 1), so the child's REF joins the
			// parent's __ZDBID; relation type 1 is the one DBObjectTest shows forming relations.
			TestController.row("INSERT INTO ZDBRelation VALUES (?, '__ZDBID', ?, 'REF', 1)", r[0], r[1]);
		}
		for(long id : ids)
		{
			// ZDBTable rows are written last, after the columns and relations of every table.
			TestController.row("INSERT INTO ZDBTable (ID, DBID, TABLE_TYPE, STATUS, LAST_DDL_MODIFIED_TIME, LAST_DATA_MODIFIED_TIME) VALUES (?, ?, 0, 1, ?, ?)", id, dbId, now, now);
		}
	}

	/**
	 * Declared in this class, this varargs assertSame shadows the statically imported JUnit
	 * assertSame for every call in the file.
	 */
	static void assertSame(long... ids) throws Exception
	{
		for(long id : ids)
		{
			String q = "SELECT __ZDBID, NAME, REF FROM T_" + id + " ORDER BY __ZDBID";
			// Both stores' rows go through FlatTableSyncTest.text, so decimals and timestamps
			// compare equal whatever Java type each driver returns.
			assertEquals(FlatTableSyncTest.text(TestController.row(q)), FlatTableSyncTest.text(TestController.col(q)), "T_" + id);
		}
	}

	/** Check 1: two flat tables, a parent/child pair, a cyclic pair and a query table, synced as one DB. */
	@Test
	void wholeDBSyncWaitsAndThenAnswersSynchronized() throws Exception
	{
		// 10002 is the parent of 10003, 10004 and 10005 point at each other, and 10000 and 10001
		// are in no relation.
		newDB(1000, new long[]{10000, 10001, 10002, 10003, 10004, 10005}, new long[][]{{10002, 10003}, {10004, 10005}, {10005, 10004}});
		String sql = "select `NAME`, count(*) from `T_10000` group by `NAME`";
		QueryTableSyncTest.newQueryTable(1000, 10010, sql, 10000);
		// WAITFOR makes the request return only when the whole DB has synced, and 1 means it did.
		assertEquals("SyncStatus:1", TestController.sync(1000, "DBSYNC=true&WAITFOR=true"));
		assertSame(10000, 10001, 10002, 10003, 10004, 10005);
		// The query table must hold what the query gives on the row store, both sides ordered by
		// the first column.
		assertEquals(FlatTableSyncTest.text(TestController.row(sql + " order by 1")), FlatTableSyncTest.text(TestController.col("SELECT * FROM T_10010 ORDER BY 1")));
		assertEquals(1, ((Number) TestController.admin("SELECT STATUS FROM ColDBSyncStatus WHERE DBID = 1000").get(0).get(0)).intValue());
		// Nothing changed since the first sync, so the second one answers 0.
		assertEquals("SyncStatus:0", TestController.sync(1000, "DBSYNC=true&WAITFOR=true"));
	}

	/** Check 2: a deleted parent row takes the columnar child rows that referred to it along (the parent-change apply). */
	@Test
	void parentDeleteIsAppliedToTheChildTable() throws Exception
	{
		newDB(1001, new long[]{10020, 10021}, new long[][]{{10020, 10021}});
		assertEquals("SyncStatus:1", TestController.sync(1001, "DBSYNC=true&WAITFOR=true"));
		TestController.row("DELETE FROM T_10020 WHERE __ZDBID = 1");
		// touch sets the modified time to just after now, so the next request sees the table as
		// changed.
		FlatTableSyncTest.touch(10020, "LAST_DATA_MODIFIED_TIME");
		// Only the parent is requested.
		assertEquals("SyncStatus:1", TestController.sync(1001, "TABLETYPE=2&TABLEIDS=10020"));
		assertSame(10020);
		// Child row 1, whose REF pointed at the deleted parent row, is gone from the columnar
		// child while rows 2 and 3 stay; the row-store child still holds it, so the child is not
		// compared with assertSame.
		assertEquals("2|b|2|\n3|c|null|\n", FlatTableSyncTest.text(TestController.col("SELECT __ZDBID, NAME, REF FROM T_10021 ORDER BY __ZDBID")));
	}

	/**
	 * Check 6: the SyncScheduler syncs the customer's DBs without a request. The start schedules it
	 * every zdb.scheduler.timeinterval minutes; a JVM started with that set to 1 waits for its timer,
	 * otherwise (default 60, first run an hour after the start) the test runs the timer's task itself.
	 */
	@Test
	void schedulerSyncsTheDBWithoutARequest() throws Exception
	{
		newDB(1005, new long[]{10050}, new long[0][]);
		assertEquals("SyncStatus:1", TestController.sync(1005, "DBSYNC=true&WAITFOR=true"));
		// Kept to prove that a later sync ran: its status row must start after this time.
		long firstStart = ((Number) TestController.admin("SELECT START_TIME FROM ColDBSyncStatus WHERE DBID = 1005").get(0).get(0)).longValue();
		TestController.row("UPDATE T_10050 SET NAME = 's' WHERE __ZDBID = 3");
		FlatTableSyncTest.touch(10050, "LAST_DATA_MODIFIED_TIME");
		// Starting the controller must have created the timer thread named SyncScheduler.
		assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("SyncScheduler")), "no SyncScheduler timer");
		Thread run = new Thread(new SyncScheduler(), "SyncScheduler-run");
		run.setDaemon(true);
		// With an interval of 1 the real timer runs within about a minute; otherwise the test runs
		// the task itself on a daemon thread.
		if(ChangeDataController.syncTimeInterval != 1)
		{
			run.start();
		}
		// Up to 120 s leaves room for a one-minute timer to fire.
		TestController.await(120000, () -> assertSame(10050));
		TestController.await(10000, () -> assertTrue(((Number) TestController.admin("SELECT START_TIME FROM ColDBSyncStatus WHERE DBID = 1005 AND STATUS = 1").get(0).get(0)).longValue() > firstStart, "no new DB sync status"));
		// join returns at once when run was never started.
		run.join(60000);
	}

	/** Check 3: a change in each table of a cyclic pair, one request on one of them. */
	@Test
	void cyclicPairIsResyncedTogether() throws Exception
	{
		newDB(1002, new long[]{10030, 10031}, new long[][]{{10030, 10031}, {10031, 10030}});
		assertEquals("SyncStatus:1", TestController.sync(1002, "DBSYNC=true&WAITFOR=true"));
		// Each table of the pair is changed, yet the request names only 10030.
		TestController.row("UPDATE T_10030 SET NAME = 'x' WHERE __ZDBID = 1; INSERT INTO T_10031 VALUES (4, 'y', 1)");
		FlatTableSyncTest.touch(10030, "LAST_DATA_MODIFIED_TIME");
		FlatTableSyncTest.touch(10031, "LAST_DATA_MODIFIED_TIME");
		// A cyclic group is re-synced in full in the background, so the request does not wait for it.
		assertEquals("SyncStatus:7", TestController.sync(1002, "TABLETYPE=2&TABLEIDS=10030"));
		TestController.await(30000, () -> assertSame(10030, 10031));
	}

	/** Check 5 and the status row written in the finally block: a DB the row store does not know, and a DB whose table fails. */
	@Test
	void failedDBSyncAnswersErrorAndRecordsStatusZero() throws Exception
	{
		// 1099 was never built with newDB, so the row store does not know it: the answer is 6 and
		// no status row is written.
		assertEquals("SyncStatus:6", TestController.sync(1099, "DBSYNC=true&WAITFOR=true"));
		assertTrue(TestController.admin("SELECT 1 FROM ColDBSyncStatus WHERE DBID = 1099").isEmpty());
		newDB(1006, new long[]{10070}, new long[0][]);
		// ZDBTable still lists T_10070 but the table itself is gone, so the DB sync fails and a
		// status of 0 is recorded.
		TestController.row("DROP TABLE T_10070");
		assertEquals("SyncStatus:6", TestController.sync(1006, "DBSYNC=true&WAITFOR=true"));
		assertEquals(0, ((Number) TestController.admin("SELECT STATUS FROM ColDBSyncStatus WHERE DBID = 1006").get(0).get(0)).intValue());
	}

	/** TABLETYPE=7: on a table of a relation the partial relation sync, on a table in no relation a flat sync. */
	@Test
	void partialRelationSync() throws Exception
	{
		// 10040 is the parent of 10041, and 10042 is in no relation.
		newDB(1003, new long[]{10040, 10041, 10042}, new long[][]{{10040, 10041}});
		assertEquals("SyncStatus:1", TestController.sync(1003, "DBSYNC=true&WAITFOR=true"));
		TestController.row("INSERT INTO T_10041 VALUES (4, 'd', 2); UPDATE T_10040 SET NAME = 'p'; DELETE FROM T_10042 WHERE __ZDBID = 3");
		for(long id : new long[]{10040, 10041, 10042})
		{
			FlatTableSyncTest.touch(id, "LAST_DATA_MODIFIED_TIME");
		}
		// Requesting only the child 10041 brings its parent 10040 in line too, because the whole
		// relation is synced.
		assertEquals("SyncStatus:1", TestController.sync(1003, "TABLETYPE=7&TABLEIDS=10041"));
		assertSame(10040, 10041);
		assertEquals("SyncStatus:1", TestController.sync(1003, "TABLETYPE=7&TABLEIDS=10042"));
		// 10042 was changed but not requested by the first call; this flat sync brings its delete
		// over.
		assertSame(10042);
	}

	/** A relation's changes are applied in one columnar transaction: a failing child apply keeps the parent's changes out too, and the next sync brings both. */
	@Test
	void relationChangesApplyAllOrNothing() throws Exception
	{
		newDB(1004, new long[]{10060, 10061}, new long[][]{{10060, 10061}});
		assertEquals("SyncStatus:1", TestController.sync(1004, "DBSYNC=true&WAITFOR=true"));
		// The trigger rejects, in the columnar store only, any insert whose name is bad, so the
		// child apply fails while the row store accepted the row.
		TestController.col("CREATE OR REPLACE FUNCTION reject_bad_row() RETURNS trigger LANGUAGE plpgsql AS $$ BEGIN IF NEW.name = 'bad' THEN RAISE EXCEPTION 'bad row'; END IF; RETURN NEW; END $$");
		TestController.col("CREATE TRIGGER reject_bad_row BEFORE INSERT ON t_10061 FOR EACH ROW EXECUTE FUNCTION reject_bad_row()");
		// The parent's row 2 becomes p and the child gets the rejected row 4.
		TestController.row("UPDATE T_10060 SET NAME = 'p' WHERE __ZDBID = 2; INSERT INTO T_10061 VALUES (4, 'bad', 2)");
		FlatTableSyncTest.touch(10060, "LAST_DATA_MODIFIED_TIME");
		FlatTableSyncTest.touch(10061, "LAST_DATA_MODIFIED_TIME");
		try
		{
			assertEquals("SyncStatus:6", TestController.sync(1004, "TABLETYPE=2&TABLEIDS=10060"));
			// The parent still reads b, so its change was kept out along with the failed child
			// row.
			assertEquals("b", TestController.col("SELECT NAME FROM T_10060 WHERE __ZDBID = 2").get(0).get(0));
			assertTrue(TestController.col("SELECT 1 FROM T_10061 WHERE __ZDBID = 4").isEmpty());
		}
		finally
		{
			// Dropping the trigger in finally keeps it from breaking the retry below or any later
			// test.
			TestController.col("DROP TRIGGER reject_bad_row ON t_10061");
			TestController.col("DROP FUNCTION reject_bad_row()");
		}
		// With the trigger gone the same request brings both tables' changes in.
		assertEquals("SyncStatus:1", TestController.sync(1004, "TABLETYPE=2&TABLEIDS=10060"));
		assertSame(10060, 10061);
	}
}
