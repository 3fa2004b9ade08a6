package com.zoho.columnardb.controller.util;

import com.zoho.columnardb.TestController;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.subethamail.smtp.server.SMTPServer;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.*;

class ControllerUtilTest
{
	@BeforeAll
	static void start() throws Exception
	{
		TestController.start();
	}

	/** The trailing true picks name_PG on a Postgres build only. */
	@Test
	void queryUtilPicksThePostgresTextOnAPostgresBuildOnly() throws Exception
	{
		assertTrue(QueryUtil.getSQLString("GetCurrentTime", true).contains("UNIX_TIMESTAMP"));
		boolean postgres = ChangeDataController.isPostgresBuild;
		ChangeDataController.isPostgresBuild = true;
		try
		{
			assertTrue(QueryUtil.getSQLString("GetCurrentTime", true).contains("clock_timestamp()"));
			assertTrue(QueryUtil.getSQLString("GetCurrentTime", false).contains("UNIX_TIMESTAMP"));
		}
		finally
		{
			ChangeDataController.isPostgresBuild = postgres;
		}
	}

	@Test
	void fifoMapKeepsOnlyTheNewestEntriesUpToItsCapacity()
	{
		LimitedFIFOMap map = new LimitedFIFOMap(2);
		map.put(4006L, 1L);
		map.put(4007L, 2L);
		map.put(4008L, 3L);
		assertEquals(List.of(4007L, 4008L), List.copyOf(map.keySet()));
	}

	/** Auto materialization types 1 first level, 2 order by, 3 limit, 4 union get their own kill times. */
	@Test
	void autoMaterializationKillTimeFollowsTheType()
	{
		int[] saved = {ChangeDataController.autoMaterializationLevelQueryKillTime, ChangeDataController.autoMaterializationOrderByQueryKillTime,
				ChangeDataController.autoMaterializationLimitQueryKillTime, ChangeDataController.autoMaterializationUnionQueryKillTime};
		try
		{
			ChangeDataController.autoMaterializationLevelQueryKillTime = 11;
			ChangeDataController.autoMaterializationOrderByQueryKillTime = 12;
			ChangeDataController.autoMaterializationLimitQueryKillTime = 13;
			ChangeDataController.autoMaterializationUnionQueryKillTime = 14;
			for(int type = 1; type <= 4; type++)
			{
				assertEquals(10 + type, SyncConfigurationUtil.getQueryTableKillTime(400L, TestController.ZUID, type));
			}
		}
		finally
		{
			ChangeDataController.autoMaterializationLevelQueryKillTime = saved[0];
			ChangeDataController.autoMaterializationOrderByQueryKillTime = saved[1];
			ChangeDataController.autoMaterializationLimitQueryKillTime = saved[2];
			ChangeDataController.autoMaterializationUnionQueryKillTime = saved[3];
		}
	}

	/** The queue alert goes to ChangeDataController.email over SMTP, at most once per interval. */
	@Test
	void queueAlertIsMailedAtMostOncePerInterval() throws Exception
	{
		List<String> mails = new CopyOnWriteArrayList<>();
		SMTPServer smtp = SMTPServer.port(0).messageHandler((context, from, to, data) -> mails.add(to + "\n" + new String(data, StandardCharsets.UTF_8))).build();
		smtp.start();
		String port = System.setProperty("zdb.columnardb.notification.smtp.port", String.valueOf(smtp.getPortAllocated()));
		String interval = System.setProperty("zdb.sync.alert.mail.interval.mins", "0");
		try
		{
			MailUtil.sendMail();
			System.setProperty("zdb.sync.alert.mail.interval.mins", "30");
			MailUtil.sendMail();
			System.setProperty("zdb.sync.alert.mail.interval.mins", "0");
			MailUtil.sendMail();
			TestController.await(20000, () -> assertEquals(2, mails.size(), mails.toString()));
			assertTrue(mails.get(0).startsWith(ChangeDataController.email + "\n") && mails.get(0).contains("sync queue alert"), mails.get(0));
		}
		finally
		{
			System.getProperties().compute("zdb.columnardb.notification.smtp.port", (k, v) -> port);
			System.getProperties().compute("zdb.sync.alert.mail.interval.mins", (k, v) -> interval);
			smtp.stop();
		}
	}
}
