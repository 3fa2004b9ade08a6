/*
 * Runs the synced-files cleaner command returned by the OS script at most once every 12 hours; the
 * first run only records the time. The static timestamp is shared by all instances, and exceptions
 * are logged rather than thrown, so an uncaught exception does not cancel the Timer thread.
 */
package com.zoho.columnardb.controller.util;

import com.zoho.columnardb.sync.commands.ScriptUtil;

import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SyncedFilesCleaner extends TimerTask
{
    private static final Logger LOGGER = Logger.getLogger(SyncedFilesCleaner.class.getName());

    private static long lastCleanupTime = 0;

    @Override
    public void run()
    {
        try
        {
            if(lastCleanupTime == 0)
            {
                lastCleanupTime = System.currentTimeMillis();
            }
            else
            {
                long currentTime = System.currentTimeMillis();
                // 12 * 60 * 60 * 1000 = 43,200,000 ms, computed in int arithmetic without
                // overflow.
                if(currentTime - lastCleanupTime >= 12 * 60 * 60 * 1000)
                {
                    log("Synced Files Cleaner : Clean up started !!!");
                    // The time is stamped before the command runs, so a failed cleanup waits a
                    // full 12 hours before the next attempt.
                    lastCleanupTime = currentTime;
                    ScriptUtil.executeCommandTask( ScriptUtil.getOSScript().getSyncedFilesCleanerCommand() );
                    log("Synced Files Cleaner : Clean up ended !!!");
                }
            }
        } 
        catch (Exception e)
        { 
            log(e);
        }
        
    } 
    
    private static void log(Object msg)
    {
        LOGGER.log(Level.INFO, msg.toString());
    }
    
    public static void log(Exception e) 
    {
        LOGGER.log(Level.SEVERE , "Exception Caught on Synced Files Clean Up Scheduler " , e);
    }

}
