package com.zoho.columnardb.admin;

import com.zoho.columnardb.TestController;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.Statement;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.*;

class SessionProcessListFetcherTest
{
	@Test
	void listedColumnarSessionIsKilledAndANonNumericIdIsNotClosed() throws Exception
	{
		TestController.start();
		try(Connection c = TestController.colConnection(); Statement st = c.createStatement())
		{
			long pid = ((Number) TestController.sql(c, "select pg_backend_pid()").get(0).get(0)).longValue();
			Thread sleeper = new Thread(() -> {
				try
				{
					st.execute("select pg_sleep(600)");
				}
				catch(Exception ignored)
				{
				}
			});
			sleeper.start();
			String list = waitForList(body -> body.contains("<td>select pg_sleep(600)</td>"));
			assertTrue(list.startsWith("Status:<table"), list);
			assertTrue(list.contains("-" + pid + "'></td><td>" + pid + "</td>"), list);

			assertEquals("Status:Session ID-" + pid + " is closed successfully%0A", TestController.get("/SessionProcessListFetcher?ACTION=KILL&SESSIONID=" + pid));
			waitForList(body -> !body.contains("-" + pid + "'>"));
		}
		assertEquals("Status:Session ID-x1 is not closed", TestController.get("/SessionProcessListFetcher?ACTION=KILL&SESSIONID=x1"));
	}

	private static String waitForList(Predicate<String> done) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		String body = TestController.get("/SessionProcessListFetcher?ACTION=SESSIONLIST");
		while(!done.test(body) && System.currentTimeMillis() < end)
		{
			Thread.sleep(100);
			body = TestController.get("/SessionProcessListFetcher?ACTION=SESSIONLIST");
		}
		assertTrue(done.test(body), body);
		return body;
	}
}
