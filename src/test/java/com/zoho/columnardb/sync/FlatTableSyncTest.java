/*
 * Helpers and tests for syncing single flat tables. newTable writes a table, its rows and its
 * metadata to the row store, the sync helpers request a sync over HTTP and wait for the columnar
 * copy, and text turns rows from either store into one comparable string. The other sync tests of
 * the package build on these helpers. The tests here cover a first sync with its audit line,
 * triggers and change table, an exist sync of changed rows, a structure change, a truncate-add, an
 * unknown table, and a sync with the sync flag turned off.
 */
package com.zoho.columnardb.sync;

import com.zoho.columnardb.TestController;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.*;

public class FlatTableSyncTest
{
	/**
	 * One list serves both as the ZDBColumn rows written by newTable and as the select list of
	 * assertSameRows.
	 */
	static final String COLS = "__ZDBID, NAME, AMOUNT, CREATED, QTY";
	/**
	 * The row store's name for the date-time column type differs between on-premise and other
	 * setups.
	 */
	static final String DATETIME = TestController.ONPREMISE ? "TIMESTAMP" : "DATETIME";

	@BeforeAll
	static void start() throws Exception
	{
		TestController.start();
	}

	/** A customer DB and flat table T_id with three rows in the row store, as the application writes them. */
	public static void newTable(long dbId, long tableId) throws Exception
	{
		long now = System.currentTimeMillis();
		TestController.row("INSERT INTO ZDBDatabase (ID, OWNER_ZUID, STATUS, LAST_DDL_MODIFIED_TIME, LAST_DATA_MODIFIED_TIME) VALUES (?, ?, 1, ?, ?)", dbId, TestController.ZUID, now, now);
		TestController.row("CREATE TABLE T_" + tableId + " (__ZDBID BIGINT NOT NULL PRIMARY KEY, NAME VARCHAR(50), AMOUNT DECIMAL(10,2), CREATED " + DATETIME + ", QTY INT)");
		// Row 2's name holds a comma, quotes, a backslash and a newline, and NULLs appear in every
		// nullable column, so the copy must carry such values unchanged.
		TestController.row("INSERT INTO T_" + tableId + " VALUES (1, 'a', 1.50, '2024-01-02 03:04:05', 7), (2, 'b,\"q\\\\z\n2', NULL, NULL, -1), (3, NULL, 99999.99, '1999-12-31 23:59:59', NULL)");
		for(String c : COLS.split(", "))
		{
			TestController.row("INSERT INTO ZDBColumn (TABLE_ID, COLUMN_NAME) VALUES (?, ?)", tableId, c);
		}
		TestController.row("INSERT INTO ZDBTable (ID, DBID, TABLE_TYPE, STATUS, LAST_DDL_MODIFIED_TIME, LAST_DATA_MODIFIED_TIME) VALUES (?, ?, 0, 1, ?, ?)", tableId, dbId, now, now);
	}

	/** New tables of one DB (newTable), each synced on request and loaded. */
	static void newSyncedTables(long dbId, long... tableIds) throws Exception
	{
		for(long tableId : tableIds)
		{
			// Deleting the database row first lets newTable insert it again for each table of the
			// same DB.
			TestController.row("DELETE FROM ZDBDatabase WHERE ID = ?", dbId);
			newTable(dbId, tableId);
			// 7 means the first sync runs in the background, so the rows are awaited rather than
			// compared at once.
			assertEquals("SyncStatus:7", TestController.sync(dbId, "TABLETYPE=1&TABLEIDS=" + tableId));
			awaitColumnarRows(tableId, 3);
		}
	}

	/** Checks 1 and 2 without the audit: a new table synced on request, then changed rows. */
	static void newAndChangedTable(long dbId, long tableId) throws Exception
	{
		newSyncedTables(dbId, tableId);
		assertSameRows(tableId);
		changeRowsAndSync(dbId, tableId);
	}

	/** Inserts two rows, updates one and deletes one in the row store, and marks the data changed. */
	static void changeRows(long tableId) throws Exception
	{
		// Afterwards the table holds rows 1 (now A2 with QTY 8), 3, 4 and 5.
		TestController.row("INSERT INTO T_" + tableId + " VALUES (4, 'd', 4.00, '2024-02-03 00:00:00', 4), (5, 'e', 5.00, NULL, 5); UPDATE T_" + tableId + " SET NAME = 'A2', QTY = 8 WHERE __ZDBID = 1; DELETE FROM T_" + tableId + " WHERE __ZDBID = 2");
		touch(tableId, "LAST_DATA_MODIFIED_TIME");
	}

	/** changeRows; the next request waits for the exist-sync. */
	static void changeRowsAndSync(long dbId, long tableId) throws Exception
	{
		changeRows(tableId);
		// 1 means the request waited for the exist sync, so the rows can be compared at once.
		assertEquals("SyncStatus:1", TestController.sync(dbId, "TABLETYPE=1&TABLEIDS=" + tableId));
		assertSameRows(tableId);
	}

	/** Marks the table's data as changed now, as the application does after a DML. */
	static void touch(long tableId, String column) throws Exception
	{
		// Now plus one millisecond keeps the new time after anything recorded in the same
		// millisecond.
		TestController.row("UPDATE ZDBTable SET " + column + " = ? WHERE ID = ?", System.currentTimeMillis() + 1, tableId);
	}

	public static void assertSameRows(long tableId) throws Exception
	{
		String q = "SELECT " + COLS + " FROM T_" + tableId + " ORDER BY __ZDBID";
		assertEquals(text(TestController.row(q)), text(TestController.col(q)));
	}

	static String text(List<List<Object>> rows)
	{
		StringBuilder sb = new StringBuilder();
		for(List<Object> r : rows)
		{
			for(Object o : r)
			{
				// Decimals drop trailing zeros and timestamps print as LocalDateTime, so 1.50 and
				// 1.5 both give 1.5 whatever scale the driver returns; null prints as null, and
				// every value ends with | and every row with a newline.
				sb.append(o instanceof java.math.BigDecimal ? ((java.math.BigDecimal) o).stripTrailingZeros().toPlainString() : o instanceof java.sql.Timestamp ? String.valueOf(((java.sql.Timestamp) o).toLocalDateTime()) : String.valueOf(o)).append('|');
			}
			sb.append('\n');
		}
		return sb.toString();
	}

	/** Waits until the columnar T_id holds n rows and the table's sync status row is written. */
	public static void awaitColumnarRows(long tableId, int n) throws Exception
	{
		// Both checks sit in one block, so they are retried together for up to 30 s.
		TestController.await(30000, () -> {
			assertEquals(n, ((Number) TestController.col("SELECT count(*) FROM T_" + tableId).get(0).get(0)).intValue(), "rows of T_" + tableId);
			assertFalse(TestController.admin("SELECT 1 FROM ColTableSyncStatus WHERE TABLEID = ?", tableId).isEmpty(), "sync status of T_" + tableId);
		});
	}

	@Test
	void newTableThenChangedRowsOverHttp() throws Exception
	{
		newTable(900, 9000);
		// A CopyOnWriteArrayList lets the handler add lines from another thread while the test
		// reads them.
		List<String> audit = new java.util.concurrent.CopyOnWriteArrayList<>();
		Handler handler = TestController.logHandler(audit);
		Logger.getLogger("ColDBSyncLogger").addHandler(handler);
		try
		{
			assertEquals("SyncStatus:7", TestController.sync(900, "TABLETYPE=1&TABLEIDS=9000"));
		}
		finally
		{
			Logger.getLogger("ColDBSyncLogger").removeHandler(handler);
		}
		assertEquals(1, audit.size(), audit.toString());
		// The one audit line must carry the DB and table IDs and the NEW_SYNC, DDL_MODIFIED and
		// FLAT_TABLE markers.
		assertTrue(audit.get(0).contains(",1001,900,\"9000\",") && audit.get(0).contains("\"NEW_SYNC\",\"DDL_MODIFIED\",\"FLAT_TABLE\""), audit.get(0));
		awaitColumnarRows(9000, 3);
		assertSameRows(9000);
		// The first sync leaves three triggers on the row-store table and a T_9000_dml_cdc table
		// beside it.
		assertEquals(3, TestController.row("SELECT TRIGGER_NAME FROM information_schema.TRIGGERS WHERE EVENT_OBJECT_SCHEMA = DATABASE() AND EVENT_OBJECT_TABLE = 'T_9000'").size());
		assertEquals(1, TestController.row("SELECT 1 FROM information_schema.TABLES WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = 'T_9000_dml_cdc'").size());

		changeRowsAndSync(900, 9000);
		// Nothing changed since the exist sync, so this request answers 0.
		assertEquals("SyncStatus:0", TestController.sync(900, "TABLETYPE=1&TABLEIDS=9000"));
		assertEquals(2, ((Number) TestController.admin("SELECT LAST_SYNC_FLAG FROM ColTableSyncStatus WHERE TABLEID = 9000").get(0).get(0)).intValue());
		// The user must by now have a flag bit position assigned.
		assertFalse(TestController.admin("SELECT BIT_POSITION FROM SyncFlagBitPosition WHERE ID = ?", TestController.ZUID).isEmpty());
	}

	@Test
	void structureChangeResyncsAndTruncateAddKeepsOnlyTheNewRows() throws Exception
	{
		newSyncedTables(901, 9001);

		// The new column goes into the data and into ZDBColumn alike; only row 3 gets a value.
		TestController.row("ALTER TABLE T_9001 ADD COLUMN NOTE VARCHAR(10); UPDATE T_9001 SET NOTE = 'n' WHERE __ZDBID = 3; INSERT INTO ZDBColumn (TABLE_ID, COLUMN_NAME) VALUES (9001, 'NOTE')");
		// Moving the DDL time makes this a structure change, answered with 7 like a first sync.
		touch(9001, "LAST_DDL_MODIFIED_TIME");
		assertEquals("SyncStatus:7", TestController.sync(901, "TABLETYPE=1&TABLEIDS=9001"));
		// Names are lowercase in the columnar catalog.
		TestController.await(30000, () -> assertFalse(TestController.col("SELECT 1 FROM information_schema.columns WHERE table_name = 't_9001' AND column_name = 'note'").isEmpty(), "no column NOTE"));
		awaitColumnarRows(9001, 3);
		String q = "SELECT __ZDBID, NOTE FROM T_9001 ORDER BY __ZDBID";
		assertEquals(text(TestController.row(q)), text(TestController.col(q)));

		TestController.row("DELETE FROM T_9001; INSERT INTO T_9001 (__ZDBID, NAME) VALUES (7, 'x'), (8, 'y')");
		// The truncate-add time lies just after now, and afterwards only rows 7 and 8 must remain.
		TestController.admin("INSERT INTO ColTableTruncateAddInfo (TABLEID, TRUNCATE_ADD_TIME) VALUES (9001, ?)", System.currentTimeMillis() + 1);
		assertEquals("SyncStatus:1", TestController.sync(901, "TABLETYPE=1&TABLEIDS=9001"));
		assertSameRows(9001);
	}

	@Test
	void tableUnknownToTheRowStoreIsAnErrorAndCreatesNothing() throws Exception
	{
		assertEquals("SyncStatus:6", TestController.sync(902, "TABLETYPE=1&TABLEIDS=9099"));
		// Not even a table whose name starts with t_9099 may exist after the failed request.
		assertTrue(TestController.col("SELECT 1 FROM information_schema.tables WHERE table_name LIKE 't_9099%'").isEmpty());
	}

	/** coldb.sync.without.flag.enable (also the DR grid): no SyncLock row and no flag bits, the CDC rows read by time. */
	@Test
	void existSyncWithoutSyncFlag() throws Exception
	{
		// A static flag, so it is reset in finally for the other tests.
		ChangeDataController.isSyncWithoutFlagEnabled = true;
		try
		{
			newAndChangedTable(903, 9003);
		}
		finally
		{
			ChangeDataController.isSyncWithoutFlagEnabled = false;
		}
	}
}
