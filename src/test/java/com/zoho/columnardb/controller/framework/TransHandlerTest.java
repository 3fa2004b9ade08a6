package com.zoho.columnardb.controller.framework;

import com.zoho.columnardb.TestController;
import com.zoho.columnardb.controller.util.RowStoreUtil;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TransactionOption;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class TransHandlerTest
{
	@BeforeAll
	static void start() throws Exception
	{
		TestController.start();
	}

	/** Column store (PostgreSQL) and row store (MariaDB): a failing task leaves nothing, a returning one commits. */
	@Test
	void aTransactionCommitsWhenTheTaskReturnsAndRollsBackWhenItThrows() throws Exception
	{
		TestController.col("DROP TABLE IF EXISTS T_4000");
		TestController.col("CREATE TABLE T_4000 (ID INT)");
		runTwice(ColStoreTransHandler.INST, new ColStoreTransAdapter(ChangeDataController.colDBServerIpCred, TransactionOption.EXISTING_OR_CREATE_TXN), "T_4000");
		assertEquals(List.of(List.of(2), List.of(3)), TestController.col("SELECT ID FROM T_4000 ORDER BY ID"));

		TestController.row("DROP TABLE IF EXISTS T_4001");
		TestController.row("CREATE TABLE T_4001 (ID INT) ENGINE=InnoDB");
		runTwice(RowStoreTransHandler.INST, new RowStoreTransAdapter(RowStoreUtil.getUserCredentials(TestController.ZSOID), TransactionOption.EXISTING_OR_CREATE_TXN), "T_4001");
		assertEquals(List.of(List.of(2), List.of(3)), TestController.row("SELECT ID FROM T_4001 ORDER BY ID"));
	}

	private static void runTwice(StoreTransHandler handler, Adapter adapter, String table) throws Exception
	{
		IllegalStateException failure = new IllegalStateException("task failed");
		assertSame(failure, assertThrows(IllegalStateException.class, () -> handler.invokeInTransaction(data -> {
			SQLQueryAPI.executeUpdate("INSERT INTO " + table + " VALUES (1)", adapter);
			throw failure;
		}, null)));
		assertEquals("done", handler.invokeInTransaction(data -> {
			SQLQueryAPI.executeUpdate("INSERT INTO " + table + " VALUES (2)", adapter);
			SQLQueryAPI.executeUpdate("INSERT INTO " + table + " VALUES (3)", adapter);
			return data;
		}, "done"));
	}
}
