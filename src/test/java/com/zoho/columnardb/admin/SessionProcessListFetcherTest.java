/*
 * Opens a PostgreSQL session with markup in its application name and keeps it busy with pg_sleep
 * in another thread. It then checks that the session list shows the session escaped, that KILL by
 * pid closes it and removes it from the list, and that a non-numeric id is refused.
 */
package com.zoho.columnardb.admin;

import com.zoho.columnardb.TestController;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.Statement;

import static org.junit.jupiter.api.Assertions.*;

class SessionProcessListFetcherTest
{
	private static final String LIST = "/SessionProcessListFetcher?ACTION=SESSIONLIST";

	@Test
	void listedColumnarSessionIsKilledAndANonNumericIdIsNotClosed() throws Exception
	{
		TestController.start();
		try(Connection c = TestController.colConnection(); Statement st = c.createStatement())
		{
			// Puts markup in the application name so the list can be checked for HTML escaping.
			st.execute("SET application_name = '<b>report</b>'");
			// The backend pid is the session id that the list shows and that KILL takes.
			long pid = ((Number) TestController.sql(c, "select pg_backend_pid()").get(0).get(0)).longValue();
			Thread sleeper = new Thread(() -> {
				try
				{
					// Throws once the session is killed; ignored, as the kill is checked through
					// the list.
					st.execute("select pg_sleep(600)");
				}
				catch(Exception ignored)
				{
				}
			});
			sleeper.start();
			// Polled, because the sleeper thread may not have started its query yet.
			TestController.await(10000, () -> {
				String list = TestController.get(LIST);
				assertTrue(list.contains("<td>select pg_sleep(600)</td>"), list);
				assertTrue(list.startsWith("Status:<table"), list);
				assertTrue(list.contains("-" + pid + "'></td><td>" + pid + "</td>"), list);
				assertTrue(list.contains("<td>&lt;b&gt;report&lt;/b&gt;</td>") && !list.contains("<b>"), list);
			});

			assertEquals("Status:Session ID-" + pid + " is closed successfully%0A", TestController.get("/SessionProcessListFetcher?ACTION=KILL&SESSIONID=" + pid));
			TestController.await(10000, () -> {
				String list = TestController.get(LIST);
				assertFalse(list.contains("-" + pid + "'>"), list);
			});
		}
		// A non-numeric session id closes nothing and is answered with "is not closed".
		assertEquals("Status:Session ID-x1 is not closed", TestController.get("/SessionProcessListFetcher?ACTION=KILL&SESSIONID=x1"));
	}
}
