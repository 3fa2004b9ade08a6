package com.zoho.columnardb.controller.vw.load;

import com.maverick.ssh.SshException;
import com.zoho.columnardb.TestController;
import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class LoaderTest
{
	@BeforeAll
	static void start() throws Exception
	{
		TestController.start();
	}

	/**
	 * The row-store host is an SSH server on loopback (the copy itself runs in LoadingModeTest):
	 * remote commands run there, a failing one is an error unless ignored, and SSH failures (a
	 * batch file that is not there, a wrong password) are SshExceptions.
	 */
	@Test
	void remoteCommandsRunOnTheRowStoreHostAndFailuresAreErrors() throws Exception
	{
		SshServer sshd = TestController.sshServer("grid", "secret");
		ParallelFastLoader loader = new ParallelFastLoader();
		loader.setTableName("T_6000");
		loader.setThreadId("6000");
		ParallelScpData scp = new ParallelScpData(sshd.getPort(), "127.0.0.1", "grid", "secret", "secret", 10, loader, "T_6000");
		Path remoteFile = Files.createTempFile("hunit-scp", ".txt");
		try
		{
			scp.exec("rm " + remoteFile, false);
			assertFalse(Files.exists(remoteFile));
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
			Files.deleteIfExists(remoteFile);
		}
	}
}
