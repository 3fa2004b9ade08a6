/*
 * Exercises ThreadCountLock's core-thread accounting. One test checks an ADD/SUB counter bounded
 * by SyncConfigurationUtil.maximumCoreThreadsAllowed. The other checks how the sync queue's pool
 * grows and shrinks around a job that waits on a table lock.
 */
package com.zoho.columnardb.sync.lock.thread;

import com.zoho.columnardb.TestController;
import com.zoho.columnardb.controller.util.SyncConfigurationUtil;
import com.zoho.columnardb.sync.SyncQueue;
import com.zoho.columnardb.sync.lock.table.DependingTablesSyncLock;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.jupiter.api.Assertions.*;

class ThreadCountLockTest
{
	@BeforeAll
	static void start() throws Exception
	{
		TestController.start();
	}

	/** Jobs beyond maximumCoreThreadsAllowed find no core thread; the count is held still meanwhile. */
	@Test
	void jobsCountAgainstTheCoreThreads()
	{
		int saved = SyncConfigurationUtil.maximumCoreThreadsAllowed;
		// Holding the class monitor keeps other code synchronized on ThreadCountLock.class out for
		// the whole test; monitors are reentrant, so calls in here that take it still run.
		synchronized(ThreadCountLock.class)
		{
			try
			{
				SyncConfigurationUtil.maximumCoreThreadsAllowed = 2;
				ThreadCountLock.resetThreadCount();
				assertTrue(ThreadCountLock.updateThreadCount("ADD"));
				assertTrue(ThreadCountLock.updateThreadCount("ADD"));
				// With the limit set to 2, the third ADD finds no core thread;
				// cleanupThreadCount(true) frees none, as the next ADD still fails.
				assertFalse(ThreadCountLock.updateThreadCount("ADD"));
				ThreadCountLock.cleanupThreadCount(true);
				assertFalse(ThreadCountLock.updateThreadCount("ADD"));
				assertTrue(ThreadCountLock.updateThreadCount("SUB"));
			}
			finally
			{
				SyncConfigurationUtil.maximumCoreThreadsAllowed = saved;
				ThreadCountLock.resetThreadCount();
			}
		}
	}

	/** A job waiting for a table lock adds a core thread to the sync pool until it is notified. */
	@Test
	void aWaitingJobGrowsThePoolUntilItIsWoken() throws Exception
	{
		ThreadPoolExecutor pool = SyncQueue.getQueue().getThreadPoolExecutor();
		int core = pool.getCorePoolSize();
		DependingTablesSyncLock lock = new DependingTablesSyncLock(502L);
		Thread waiter = new Thread(() -> {
			synchronized(lock)
			{
				try
				{
					ThreadCountLock.addCoreThreadWhileWaitingForLock(null, lock, "TableLock", true, 1L);
				}
				catch(Exception e)
				{
					throw new IllegalStateException(e);
				}
			}
		});
		waiter.start();
		TestController.await(10000, () -> assertEquals(core + 1, pool.getCorePoolSize()));
		synchronized(lock)
		{
			// notifyAll needs the lock's monitor, which the main thread only gets once the waiter
			// releases it.
			lock.notifyAll();
		}
		waiter.join(10000);
		assertFalse(waiter.isAlive());
		assertEquals(core, pool.getCorePoolSize());
	}
}
