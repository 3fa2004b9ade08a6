/*
 * Checks SyncLock bookkeeping in two ways. One test takes locks for a single-table sync and a
 * whole-DB sync of the same DB, and checks that a clashing lock is refused entirely, leaving no
 * partial rows. The other checks which waiters DependingTablesSyncLock picks while tables are
 * held. locked() reads the current lock rows for DB 501 so each state can be compared as one list.
 */
package com.zoho.columnardb.sync.lock;

import com.zoho.columnardb.TestController;
import com.zoho.columnardb.controller.framework.ReUseRowStoreAdapter;
import com.zoho.columnardb.controller.util.RowStoreUtil;
import com.zoho.columnardb.sync.SyncDBObject;
import com.zoho.columnardb.sync.SyncTableObject;
import com.zoho.columnardb.sync.lock.table.DependingTablesSyncLock;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class SyncLockTableTest
{
	@BeforeAll
	static void start() throws Exception
	{
		TestController.start();
	}

	/** A table sync holds 5031; a DB sync of DB 501 (5030, 5031) then fails and leaves no row of its own. */
	@Test
	void aSecondLockOfTheSameTablesFailsWholeUntilTheFirstIsRemoved() throws Exception
	{
		// Clears lock rows that a failed earlier run may have left, since the finally block
		// removes only the table and database rows.
		TestController.admin("DELETE FROM SyncLock WHERE DBID = 501");
		TestController.row("DELETE FROM ZDBTable WHERE DBID = 501");
		// INSERT IGNORE keeps the test running when DB 501 already exists.
		TestController.row("INSERT IGNORE INTO ZDBDatabase (ID, OWNER_ZUID, STATUS, LAST_DDL_MODIFIED_TIME) VALUES (501, ?, 1, 1)", TestController.ZUID);
		TestController.row("INSERT INTO ZDBTable (ID, DBID, TABLE_TYPE, STATUS) VALUES (5030, 501, 0, 1), (5031, 501, 0, 1)");
		SyncDBObject tableSync = new SyncDBObject(501, TestController.ZUID, TestController.ZSOID, 1, 1);
		tableSync.syncTableObject = new SyncTableObject(5031, null);
		SyncDBObject dbSync = new SyncDBObject(501, TestController.ZUID, TestController.ZSOID, 0);
		dbSync.userRowStoreAdapter = new ReUseRowStoreAdapter(RowStoreUtil.getUserCredentials(TestController.ZSOID));
		try
		{
			assertTrue(SyncLockTable.insertIntoSyncLockTable(tableSync, true));
			// The DB sync needs 5030 and 5031; 5031 is held, so it throws, and the check after it
			// shows that no row for 5030 was kept.
			Exception e = assertThrows(Exception.class, () -> SyncLockTable.insertIntoSyncLockTable(dbSync, true));
			assertTrue(e.getMessage().contains("insert into SyncLock values"), e.getMessage());
			assertEquals(List.of(List.of(5031L)), locked());

			SyncLockTable.removeFromSyncLockTable(true, false, tableSync, true);
			assertTrue(SyncLockTable.insertIntoSyncLockTable(dbSync, true));
			assertEquals(List.of(List.of(5030L), List.of(5031L)), locked());
			SyncLockTable.removeFromSyncLockTable(true, false, dbSync, true);
			assertEquals(List.of(), locked());
		}
		finally
		{
			dbSync.userRowStoreAdapter.closeReUsedCon();
			TestController.row("DELETE FROM ZDBTable WHERE DBID = 501");
			TestController.row("DELETE FROM ZDBDatabase WHERE ID = 501");
		}
	}

	/** Waiters for DB 503's tables while 1 is held: one needing 1 stays, ones without tables clash with none and are picked. */
	@Test
	void waitersWithoutTablesArePickedWhateverTheWaiterBefore()
	{
		DependingTablesSyncLock lock = new DependingTablesSyncLock(503L, List.of(1L));
		lock.addToWaitingListMap(10L, List.of(1L));
		lock.addToWaitingListMap(20L, List.of());
		lock.addToWaitingListMap(30L, null);
		// Waiter 10 needs the held table 1 and is skipped; 20 with an empty list and 30 with null
		// need nothing and are both returned, though 10 was added first.
		assertEquals(Set.of(20L, 30L), lock.getLongestWaitingObject(3));
	}

	private static List<List<Object>> locked() throws Exception
	{
		return TestController.admin("SELECT TABLEID FROM SyncLock WHERE DBID = 501 ORDER BY TABLEID");
	}
}
