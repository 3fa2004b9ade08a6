/*
 * Runs FlatTableSyncTest's new-then-changed table scenario under two loading setups other than the
 * default. Each test flips static ChangeDataController switches and system properties before the
 * run and restores them in finally, so later tests in the same JVM see the defaults. The JDBC test
 * forces batches of two rows. The SCP test points the source directory at a temporary directory
 * and starts an SSH server that uses the grid system credentials.
 */
package com.zoho.columnardb.sync;

import com.zoho.columnardb.TestController;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import static org.junit.jupiter.api.Assertions.*;

/** The loading modes other than files on one host (which FlatTableSyncTest runs with the settings file). */
class LoadingModeTest
{
	@BeforeAll
	static void start() throws Exception
	{
		TestController.start();
	}

	/** Batches of two rows, so that the three rows of the new table fill one and leave one over. */
	@Test
	void jdbcBatches() throws Exception
	{
		ChangeDataController.isJDBC = true;
		// setProperty returns the previous value, or null if the property was unset, and the
		// finally block puts that value back.
		String batchSize = System.setProperty("zdb.columnardb.jdbc.batch.size", "2");
		try
		{
			FlatTableSyncTest.newAndChangedTable(910, 9010);
		}
		finally
		{
			ChangeDataController.isJDBC = false;
			// compute with a function that returns null removes the key, so a property that was
			// unset before ends up cleared; setProperty would throw on null.
			System.getProperties().compute("zdb.columnardb.jdbc.batch.size", (k, v) -> batchSize);
		}
	}

	/** Cloud mode: the row store writes the batch files on its host, ParallelScpData copies them over SSH. */
	@Test
	void filesCopiedOverScpFromTheRowStoreHost() throws Exception
	{
		File source = Files.createTempDirectory("h9-rowstore-host").toFile();
		// Every user may read and write here, so batch files can be written into and copied out of
		// this directory.
		Files.setPosixFilePermissions(source.toPath(), PosixFilePermissions.fromString("rwxrwxrwx"));
		SshServer sshd = TestController.sshServer(ChangeDataController.gridSystemUserName, ChangeDataController.gridSystemPassword);
		String sourceDir = ChangeDataController.sourceFileDir;
		System.setProperty("zdb.scp.port", String.valueOf(sshd.getPort()));
		ChangeDataController.sourceFileDir = source.getPath() + "/";
		ChangeDataController.isDevBuildWithoutScp = false;
		try
		{
			FlatTableSyncTest.newAndChangedTable(911, 9011);
			// No file whose name contains T_9011 may remain in the destination directory once the
			// copied batches are loaded.
			assertEquals(0, new File(ChangeDataController.destinationFileDir).list((d, n) -> n.contains("T_9011")).length);
		}
		finally
		{
			ChangeDataController.isDevBuildWithoutScp = true;
			ChangeDataController.sourceFileDir = sourceDir;
			System.clearProperty("zdb.scp.port");
			sshd.stop();
			// The directory's files are deleted first, because File.delete fails on a directory
			// that is not empty.
			for(File f : source.listFiles())
			{
				f.delete();
			}
			source.delete();
		}
	}
}
