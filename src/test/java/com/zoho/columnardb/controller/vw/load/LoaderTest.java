package com.zoho.columnardb.controller.vw.load;

import com.maverick.ssh.SshException;
import com.zoho.columnardb.TestController;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.jupiter.api.Assertions.*;

class LoaderTest
{
	@BeforeAll
	static void start() throws Exception
	{
		TestController.start();
	}

	/**
	 * The row-store host is an SSH server on loopback whose files live under a folder of their own;
	 * its commands run in /bin/sh. A batch file of sourceFileDir there arrives in destinationFileDir
	 * here and goes to the loader; remote commands run there, and SSH failures are SshExceptions.
	 */
	@Test
	void scpCopiesABatchFileToTheLoaderAndRunsRemoteCommands() throws Exception
	{
		Path remoteRoot = Files.createTempDirectory("hunit-scp");
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(0);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		sshd.setPasswordAuthenticator((user, password, session) -> "grid".equals(user) && "secret".equals(password));
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(remoteRoot));
		sshd.setCommandFactory(new ScpCommandFactory.Builder().withDelegate((channel, command) -> new ProcessShellFactory(command, "/bin/sh", "-c", command).createShell(channel)).build());
		sshd.start();
		Map<Integer, String> loaded = new ConcurrentHashMap<>();
		ParallelFastLoader loader = new ParallelFastLoader()
		{
			@Override
			public void consume(Object data) throws Exception
			{
				loaded.put((Integer) data, Files.readString(Path.of(getFileName((Integer) data))));
			}
		};
		loader.setTableName("T_6000");
		loader.setThreadId("6000");
		ParallelScpData scp = new ParallelScpData(sshd.getPort(), "127.0.0.1", "grid", "secret", "secret", 10, loader, "T_6000");
		Path remoteFile = remoteRoot.resolve(ChangeDataController.sourceFileDir.substring(1) + loader.getFileNameWithoutDir(0));
		try
		{
			Files.createDirectories(remoteFile.getParent());
			Files.writeString(remoteFile, "1,\"a\"\n2,\"b,c\"\n");
			scp.consume(0);
			scp.dataFinished();
			assertEquals(Map.of(0, "1,\"a\"\n2,\"b,c\"\n"), loaded);

			scp.exec("rm " + remoteFile, false);
			assertFalse(Files.exists(remoteFile));
			scp.exec("exit 3", true);
			RuntimeException exit = assertThrows(RuntimeException.class, () -> scp.exec("exit 3", false));
			assertTrue(exit.getMessage().contains("exit value is 3"), exit.getMessage());
			assertThrows(SshException.class, () -> scp.consume(1));
			ParallelScpData wrongPassword = new ParallelScpData(sshd.getPort(), "127.0.0.1", "grid", "wrong", "wrong", 10, loader, "T_6000");
			assertThrows(SshException.class, () -> wrongPassword.exec("true", true));
		}
		finally
		{
			scp.close();
			sshd.stop(true);
			Files.deleteIfExists(Path.of(loader.getFileName(0)));
			Files.deleteIfExists(remoteFile);
			for(Path dir = remoteFile.getParent(); dir.startsWith(remoteRoot); dir = dir.getParent())
			{
				Files.delete(dir);
			}
		}
	}

	/** The JDBC path: a source result set already on its first row goes into the insert in batches. */
	@Test
	void jdbcBatchLoadCopiesEveryRowInBatches() throws Exception
	{
		TestController.row("DROP TABLE IF EXISTS T_6001");
		TestController.row("CREATE TABLE T_6001 (__ZDBID BIGINT NOT NULL PRIMARY KEY, NAME VARCHAR(20), AMOUNT DECIMAL(10,2), CREATED DATETIME)");
		TestController.row("INSERT INTO T_6001 VALUES (1, 'a', 1.50, '2024-01-02 03:04:05'), (2, NULL, NULL, NULL), (3, 'c''d', -2.00, '1999-12-31 23:59:59'), (4, 'e', 0, NULL), (5, 'f', 5.25, '2024-02-29 00:00:00')");
		TestController.col("DROP TABLE IF EXISTS T_6001");
		TestController.col("CREATE TABLE T_6001 (__ZDBID BIGINT, NAME VARCHAR(20), AMOUNT NUMERIC(10,2), CREATED TIMESTAMP)");
		String batch = System.getProperty("zdb.columnardb.jdbc.batch.size");
		System.setProperty("zdb.columnardb.jdbc.batch.size", "2");
		String q = "SELECT __ZDBID, NAME, AMOUNT, CAST(CREATED AS CHAR(19)) FROM T_6001 ORDER BY __ZDBID";
		try(Connection row = TestController.rowConnection(); Connection col = TestController.colConnection();
				ResultSet rs = row.createStatement().executeQuery("SELECT * FROM T_6001 ORDER BY __ZDBID"); PreparedStatement insert = col.prepareStatement("INSERT INTO T_6001 VALUES (?, ?, ?, ?)"))
		{
			assertTrue(rs.next());
			assertEquals(5, new ParallelLoader(insert, rs, 4).batchUpdate());
		}
		finally
		{
			if(batch == null)
			{
				System.clearProperty("zdb.columnardb.jdbc.batch.size");
			}
			else
			{
				System.setProperty("zdb.columnardb.jdbc.batch.size", batch);
			}
		}
		assertEquals(TestController.row(q), TestController.col(q));
	}
}
