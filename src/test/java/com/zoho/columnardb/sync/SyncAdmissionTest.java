/*
 * Tests how sync requests are admitted and ordered while another sync is held up. The main tool is
 * holdSyncLock: an open admin transaction holding an uncommitted SyncLock row. A competing sync
 * blocks until the test rolls that transaction back, so requests can be watched while in flight.
 * Requests run on background futures through async, and their progress is read from controller log
 * lines that HANDLER copies into LOG, cleared before each scenario. Static ChangeDataController
 * limits and system properties are changed for one test and restored in finally.
 */
package com.zoho.columnardb.sync;

import com.zoho.columnardb.TestController;
import com.zoho.columnardb.controller.util.SyncConfigurationUtil;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.subethamail.smtp.server.SMTPServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.*;

/** Admission of sync requests (issue 12): duplicates, related-tables sync, lock order, retry, queue alert. */
class SyncAdmissionTest
{
	/**
	 * The list is thread-safe because worker threads log into it while the test reads it.
	 */
	static final List<String> LOG = new CopyOnWriteArrayList<>();
	/**
	 * A handler on this package logger receives records from the loggers beneath it, which pass
	 * records to their parents by default.
	 */
	static final Logger CONTROLLER = Logger.getLogger("com.zoho.columnardb");
	static final Handler HANDLER = TestController.logHandler(LOG);

	@BeforeAll
	static void start() throws Exception
	{
		TestController.start();
		CONTROLLER.addHandler(HANDLER);
	}

	@AfterAll
	static void stop()
	{
		CONTROLLER.removeHandler(HANDLER);
	}

	/** A table sync's request in the background. */
	static CompletableFuture<String> async(long dbId, String params)
	{
		// Checked exceptions are wrapped so the supplier compiles. get then throws an
		// ExecutionException that carries the cause.
		return CompletableFuture.supplyAsync(() -> {
			try
			{
				return TestController.sync(dbId, params);
			}
			catch(Exception e)
			{
				throw new IllegalStateException(e);
			}
		});
	}

	/** An uncommitted SyncLock row of another node: a sync of the table waits at its own insert until rollback. */
	static Connection holdSyncLock(long dbId, long tableId) throws Exception
	{
		Connection c = TestController.adminConnection();
		// With auto-commit off the insert stays uncommitted until rollback or close, and
		// try-with-resources closes the connection in every test.
		c.setAutoCommit(false);
		TestController.sql(c, "INSERT INTO SyncLock VALUES (?, ?, -1, -1, ?)", dbId, tableId, System.currentTimeMillis());
		return c;
	}

	/** Waits until the controller logged a line containing the text. */
	static void awaitLog(String text) throws Exception
	{
		// The log is polled for up to 15 s.
		TestController.await(15000, () -> assertTrue(LOG.stream().anyMatch(l -> l.contains(text)), "no log " + text));
	}

	/** Waits until the columnar T_id holds the rows of the row store. */
	static void awaitSameRows(long tableId) throws Exception
	{
		TestController.await(30000, () -> FlatTableSyncTest.assertSameRows(tableId));
	}

	/** Check 1: two identical requests at once run one sync; the second waits for it as a duplicate. */
	@Test
	void identicalRequestsRunOneSync() throws Exception
	{
		FlatTableSyncTest.newSyncedTables(1200, 12000);
		FlatTableSyncTest.changeRows(12000);
		CompletableFuture<String> first, second;
		LOG.clear();
		try(Connection lock = holdSyncLock(1200, 12000))
		{
			first = async(1200, "TABLETYPE=1&TABLEIDS=12000");
			// The second request is sent only after the first has entered run, so it finds the
			// first already queued.
			awaitLog("Inside run:DBID:1200 ");
			second = async(1200, "TABLETYPE=1&TABLEIDS=12000");
			awaitLog("this object is already in queue");
			// Rollback releases the row, letting the first sync finish and the waiting duplicate
			// return with it.
			lock.rollback();
		}
		assertEquals("SyncStatus:1", first.get(20, TimeUnit.SECONDS));
		assertEquals("SyncStatus:1", second.get(20, TimeUnit.SECONDS));
		// A single run line for DB 1200 shows the duplicate started no sync of its own.
		assertEquals(1, LOG.stream().filter(l -> l.startsWith("Inside run:DBID:1200 ")).count());
		FlatTableSyncTest.assertSameRows(12000);
	}

	/** Check 3: TABLETYPE=5 answers 5 at once; the related-tables workers sync the table afterwards. */
	@Test
	void relatedTablesSyncAnswersAtOnceAndSyncsLater() throws Exception
	{
		FlatTableSyncTest.newSyncedTables(1201, 12010);
		FlatTableSyncTest.changeRows(12010);
		assertEquals("SyncStatus:5", TestController.sync(1201, "TABLETYPE=5&TABLEIDS=12010"));
		awaitSameRows(12010);
	}

	/**
	 * Check 2 and the alert mail: while a sync of T_12020 is held, one of T_12021 (no shared table)
	 * runs, and being the second in flight it passes the alert size; a DB sync needing T_12020 waits
	 * for the held sync and runs after it.
	 */
	@Test
	void disjointTablesRunTogetherOverlappingOnesInTurn() throws Exception
	{
		FlatTableSyncTest.newSyncedTables(1202, 12020, 12021);
		FlatTableSyncTest.changeRows(12020);
		FlatTableSyncTest.changeRows(12021);
		List<String> mails = new CopyOnWriteArrayList<>();
		// Port 0 lets the SMTP server choose a free port, and each message body is kept for the
		// checks below.
		SMTPServer smtp = SMTPServer.port(0).messageHandler((context, from, to, data) -> mails.add(new String(data))).build();
		smtp.start();
		int alertQueueSize = ChangeDataController.alertQueueSize;
		System.setProperty("zdb.columnardb.notification.smtp.port", String.valueOf(smtp.getPortAllocated()));
		LOG.clear();
		try(Connection lock = holdSyncLock(1202, 12020))
		{
			// The threshold is set two above the current queue size: one sync in flight stays
			// under it, and a second one reaches it.
			ChangeDataController.alertQueueSize = SyncQueue.queueSet.size() + 2;
			CompletableFuture<String> held = async(1202, "TABLETYPE=1&TABLEIDS=12020");
			awaitLog("Inside run:DBID:1202 ");
			// The short pause gives a mail time to arrive before checking that one sync in flight
			// sent none.
			Thread.sleep(300);
			assertTrue(mails.isEmpty());
			assertEquals("SyncStatus:1", TestController.sync(1202, "TABLETYPE=1&TABLEIDS=12021"));
			FlatTableSyncTest.assertSameRows(12021);
			CompletableFuture<String> dbSync = async(1202, "DBSYNC=true&WAITFOR=true");
			// The DB sync needs T_12020 as well and logs that it could not take the table lock.
			awaitLog("failed to Acquire Table Lock for dbId : 1202");
			Thread.sleep(300);
			// Neither the held sync nor the DB sync may finish while the row is held.
			assertFalse(held.isDone() || dbSync.isDone());
			lock.rollback();
			assertEquals("SyncStatus:1", held.get(20, TimeUnit.SECONDS));
			assertEquals("SyncStatus:1", dbSync.get(20, TimeUnit.SECONDS));
			FlatTableSyncTest.assertSameRows(12020);
			TestController.await(10000, () -> assertFalse(mails.isEmpty(), "no alert mail"));
			assertTrue(mails.get(0).contains("sync queue alert"), mails.get(0));
		}
		finally
		{
			ChangeDataController.alertQueueSize = alertQueueSize;
			System.clearProperty("zdb.columnardb.notification.smtp.port");
			smtp.stop();
		}
	}

	/** ClusterLock: with one connection allowed per row-store host, a sync of another DB there waits for the held one. */
	@Test
	void syncsBeyondTheClusterLimitWaitTheirTurn() throws Exception
	{
		FlatTableSyncTest.newSyncedTables(1204, 12040);
		FlatTableSyncTest.newSyncedTables(1205, 12050);
		FlatTableSyncTest.changeRows(12040);
		FlatTableSyncTest.changeRows(12050);
		int limit = ChangeDataController.defaultClusterConnectionCount;
		// One connection per row-store host, so the second DB must wait for the first.
		ChangeDataController.defaultClusterConnectionCount = 1;
		LOG.clear();
		try(Connection lock = holdSyncLock(1204, 12040))
		{
			CompletableFuture<String> held = async(1204, "TABLETYPE=1&TABLEIDS=12040");
			awaitLog("Inside run:DBID:1204 ");
			CompletableFuture<String> other = async(1205, "TABLETYPE=1&TABLEIDS=12050");
			awaitLog("failed to add cluster ip (127.0.0.1) on set for db 1205");
			Thread.sleep(300);
			assertFalse(held.isDone() || other.isDone());
			lock.rollback();
			assertEquals("SyncStatus:1", held.get(20, TimeUnit.SECONDS));
			assertEquals("SyncStatus:1", other.get(20, TimeUnit.SECONDS));
			FlatTableSyncTest.assertSameRows(12050);
		}
		finally
		{
			ChangeDataController.defaultClusterConnectionCount = limit;
		}
	}

	/** The qtAlone pool, for query table jobs while the default pool's core threads are busy, is resized past its maximum and back. */
	@Test
	void qtAlonePoolGrowsAndShrinks()
	{
		int size = ChangeDataController.noOfWorkerThread;
		// Grows both sizes two past the configured count, then returns them. The test passes only
		// if neither resize throws.
		SyncQueue.getQueue().setQtAloneThreadExcecutorPoolSize(size + 2, size + 2);
		SyncQueue.getQueue().setQtAloneThreadExcecutorPoolSize(size, size);
	}

	/** FallbackControllerLock: a materialized query table that may fall back answers 15 at once while its table is held, and is refreshed after. */
	@Test
	void queryTableThatMayFallBackAnswersAtOnceWhileItsTableIsHeld() throws Exception
	{
		FlatTableSyncTest.newSyncedTables(1206, 12060);
		String sql = "select `QTY`, count(*) from `T_12060` group by `QTY`";
		QueryTableSyncTest.newQueryTable(1206, 12065, sql, 12060);
		boolean waitAllowed = ChangeDataController.isWaitAllowedForQueryTableSync;
		// Sets this query table's materialization configuration and loads it before the first
		// sync; finally clears and reloads it.
		System.setProperty("coldb.materialize.querytable.config", "12065:0");
		SyncConfigurationUtil.loadSyncConfigurationUtil();
		try
		{
			assertEquals("SyncStatus:1", TestController.sync(1206, "TABLETYPE=3&TABLEIDS=12065"));
			FlatTableSyncTest.changeRows(12060);
			// Changes every QTY so the materialized result must differ after the refresh.
			TestController.row("UPDATE T_12060 SET QTY = 5");
			LOG.clear();
			try(Connection lock = holdSyncLock(1206, 12060))
			{
				CompletableFuture<String> held = async(1206, "TABLETYPE=1&TABLEIDS=12060");
				awaitLog("Inside run:DBID:1206 ");
				// With waiting disallowed, the query table request cannot wait for the held table.
				ChangeDataController.isWaitAllowedForQueryTableSync = false;
				assertEquals("SyncStatus:15", TestController.sync(1206, "TABLETYPE=3&TABLEIDS=12065"));
				lock.rollback();
				assertEquals("SyncStatus:1", held.get(20, TimeUnit.SECONDS));
			}
			// The refresh follows the held sync, so T_12065 is polled for up to 20 s until it
			// equals the row-store query.
			TestController.await(20000, () -> assertEquals(FlatTableSyncTest.text(TestController.row(sql)), FlatTableSyncTest.text(TestController.col("SELECT * FROM T_12065")), "T_12065 not refreshed"));
		}
		finally
		{
			ChangeDataController.isWaitAllowedForQueryTableSync = waitAllowed;
			System.clearProperty("coldb.materialize.querytable.config");
			SyncConfigurationUtil.loadSyncConfigurationUtil();
		}
	}

	/** A physical lookup migration covering the table makes a request status-only: it answers at once and keeps no connection open. */
	@Test
	void tableInAPhysicalLookupMigrationAnswersStatusOnlyAndClosesItsConnections() throws Exception
	{
		FlatTableSyncTest.newSyncedTables(1207, 12070);
		FlatTableSyncTest.changeRows(12070);
		String sessions = "SELECT COUNT(*) FROM information_schema.PROCESSLIST WHERE DB = DATABASE()";
		long before = (Long) TestController.row(sessions).get(0).get(0);
		// Both properties list ids wrapped in #: the owner's ZUID and the table id.
		System.setProperty("physical.lookup.mig.running.users", "#" + TestController.ZUID + "#");
		System.setProperty("physical.lookup.mig.running.users.tableslist", "#12070#");
		try
		{
			// Three requests in a row, so any connection left open per request would show up as a
			// higher session count.
			for(int i = 0; i < 3; i++)
			{
				assertEquals("SyncStatus:12", TestController.sync(1207, "TABLETYPE=1&TABLEIDS=12070"));
			}
		}
		finally
		{
			System.clearProperty("physical.lookup.mig.running.users");
			System.clearProperty("physical.lookup.mig.running.users.tableslist");
		}
		TestController.await(5000, () -> assertTrue((Long) TestController.row(sessions).get(0).get(0) <= before, "row-store connections left open"));
	}

	/**
	 * Check 4: a sync fails for reasons the code retries: T_12030 is held by a SyncLock row of
	 * another node, T_12031's load script exits with an error. Each request answers 6 and is retried
	 * once, later; the causes gone by then, the retries sync both tables.
	 */
	@Test
	void failedSyncsAreRetriedOnce() throws Exception
	{
		FlatTableSyncTest.newSyncedTables(1203, 12030, 12031);
		FlatTableSyncTest.changeRows(12030);
		FlatTableSyncTest.changeRows(12031);
		// Builds a script directory laid out like the real one, holding a removeslash.sh that
		// exits with status 3, so the load step fails.
		Path scripts = Files.createDirectories(Path.of(TestController.ROOT, "target", "failing-scripts", "cstorescripts"));
		Files.writeString(scripts.resolve("removeslash.sh"), "exit 3\n");
		String scriptDir = ChangeDataController.scriptDir;
		LOG.clear();
		// This SyncLock row is committed through the admin call, with time 0, and holds 12030
		// until finally deletes it.
		TestController.admin("INSERT INTO SyncLock VALUES (1203, 12030, -1, -1, 0)");
		try
		{
			assertEquals("SyncStatus:6", TestController.sync(1203, "TABLETYPE=1&TABLEIDS=12030"));
			// scriptDir changes only after the first request, so only T_12031's sync meets the
			// failing script.
			ChangeDataController.scriptDir = scripts.getParent() + "/";
			assertEquals("SyncStatus:6", TestController.sync(1203, "TABLETYPE=1&TABLEIDS=12031"));
			awaitLog("retry enabled for this table sync 12030");
			awaitLog("retry enabled for this table sync 12031");
		}
		finally
		{
			// Both causes are removed here, before the retries run, so the retries can succeed.
			ChangeDataController.scriptDir = scriptDir;
			TestController.admin("DELETE FROM SyncLock WHERE TABLEID = 12030");
		}
		awaitSameRows(12030);
		awaitSameRows(12031);
		// Exactly two retry lines appear, one for each table, so each sync was retried only once.
		assertEquals(2, LOG.stream().filter(l -> l.contains("retry enabled")).count());
	}
}
