/*
 * Runs the shared new-and-changed table scenario once on the on-premise build, then expects three
 * triggers on t_9030 in the row store, found under its lowercase name.
 */
package com.zoho.columnardb.sync;

import com.zoho.columnardb.TestController;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Checks 1 and 2 on the on-premise Postgres build. ChangeDataController reads the build once per
 * JVM, so this runs in its own JVM (the surefire execution "onpremise" of pom.xml).
 */
class OnPremiseSyncTest
{
	@Test
	void newTableThenChangedRowsOverHttp() throws Exception
	{
		TestController.start();
		FlatTableSyncTest.newAndChangedTable(930, 9030);
		assertEquals(3, TestController.row("SELECT 1 FROM information_schema.triggers WHERE event_object_table = 't_9030'").size());
	}
}
