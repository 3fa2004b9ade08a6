/*
 * Runs ControllerRegister against the live fixture. The first start must leave one node and
 * instance record that agree across the admin and columnar stores and must answer a sync. A second
 * start must report a restart and keep the instance id. A start from an IP with no node row must
 * fail.
 */
package com.zoho.columnardb.admin;

import com.zoho.columnardb.TestController;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ControllerRegisterTest
{
	@Test
	void firstStartRegistersRestartKeepsTheInstanceAndAnUnmappedHostStops() throws Exception
	{
		TestController.start();
		long instanceId = ChangeDataController.instanceID;
		assertTrue(instanceId > 0);
		List<List<Object>> node = TestController.admin("SELECT NODEID, INSTANCEID FROM ColDBNode WHERE IPADDRESS = '127.0.0.1'");
		assertEquals(instanceId, ((Number) node.get(0).get(1)).longValue());
		assertEquals(1, TestController.admin("SELECT * FROM ColDBInstance WHERE INSTANCEID = ?", instanceId).size());
		assertEquals(instanceId, ((Number) TestController.col("SELECT INSTANCEID FROM ColDBInstanceInfo").get(0).get(0)).longValue());
		assertTrue(TestController.sync(800, "TABLETYPE=1&TABLEIDS=8000").startsWith("SyncStatus:"));

		// The restart messages are checked on System.out, so console captures it while start runs.
		String restart = console(ControllerRegister::start);
		assertTrue(restart.contains("Controller restart"), restart);
		assertTrue(restart.contains("Controller Started."), restart);
		assertEquals(instanceId, ChangeDataController.instanceID);

		System.setProperty("coldb.ipaddress", "127.0.0.2");
		try
		{
			Exception e = assertThrows(Exception.class, ControllerRegister::start);
			assertTrue(e.getMessage().startsWith("IP address is not mapped with node ID"));
		}
		finally
		{
			// Puts the address back and starts again, so later tests in this JVM find a running
			// controller.
			System.setProperty("coldb.ipaddress", "127.0.0.1");
			ControllerRegister.start();
		}
	}

	private static String console(TestController.Step step) throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try
		{
			step.run();
		}
		finally
		{
			// Restored in finally, so a failing step does not leave System.out redirected.
			System.setOut(out);
		}
		return buffer.toString();
	}
}
