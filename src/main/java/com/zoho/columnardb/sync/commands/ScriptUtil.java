package com.zoho.columnardb.sync.commands;

import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.sync.exception.TableStructureModifiedException;
import com.zoho.logs.apache.commons.lang3.SystemUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Picks the shell command set once per JVM and hands it to every caller.
 */
public class ScriptUtil {

    private static final Logger LOGGER = Logger.getLogger(ScriptUtil.class.getName());
    private static OSCommands command = null;

    static {
        // Linux commands are the default; only a Windows host swaps in the Windows set.
        command = new LinuxCommands();
        if (SystemUtils.IS_OS_WINDOWS) {
            command = new WindowsCommands();
        }
    }

    public static OSCommands getOSScript() {
        return command;
    }

    public static boolean executeX100TableDeleteCommandTask(String tableId, String x100TableName) throws Exception {
        return executeCommandTask(command.getX100TableDeleteCommand(tableId, x100TableName), false, false);
    }

    public static boolean executeCommandTask(String commandTask) throws Exception {
        return executeCommandTask(commandTask, false, false);
    }

    /**
     * The exit code is ignored here, and any exception becomes false, so a failed cleanup never
     * stops startup.
     */
    public static boolean executeSyncedFilesDeleteStartupTask() {
        try {
            return executeCommandTask(command.getFindAndDeleteCommand(ChangeDataController.destinationFileDir), false, true);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Waits up to script.process.runtime.mins minutes (default 60), then kills a command still
     * running, which gives a non-zero exit. Returns true or throws. A non-zero exit is a failure
     * unless ignoreException is set; its text holds the command's output and errors. It throws
     * TableStructureModifiedException only when throwTableException is set and this is not a data
     * cache engine, and RuntimeException otherwise.
     */
    public static boolean executeCommandTask(String commandTask, boolean throwTableException, boolean ignoreException) throws Exception {
        LOGGER.log(Level.INFO, "Executing shell command :: {0}", commandTask);
        StringBuilder sb = new StringBuilder();
        long startTime = System.currentTimeMillis();
        // Split at white space as Runtime.exec does. Output and errors share one pipe, read while
        // the command runs, so a full pipe never blocks it and the text reaches the failure.
        Process p = new ProcessBuilder(commandTask.trim().split("\\s+")).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(p.getInputStream())).lines().forEach(l -> sb.append(l).append("\n")));
        reader.start();
        boolean status = p.waitFor(Long.valueOf(System.getProperty("script.process.runtime.mins", "60")), TimeUnit.MINUTES);
        if (!status) {
            // Timed out: stop the command and what it started, so that its exit value is read.
            p.descendants().forEach(ProcessHandle::destroyForcibly);
            p.destroyForcibly().waitFor();
        }
        reader.join();
        if (p.exitValue() != 0 && !ignoreException) {
            if (throwTableException && !ChangeDataController.isDataCacheEngine) {
                throw new TableStructureModifiedException("Table Structure Got Modified Without Proper DDL Meta Update", "The exit value is " + p.exitValue() + "\n" + sb.toString() + " for cmd ::" + commandTask);
            }
            throw new RuntimeException("The exit value is " + p.exitValue() + "\n status is " + status + "\n" + sb.toString());
        }
        LOGGER.log(Level.INFO, "command executed successfully in {0} millis, exit status {1}", new Object[]{System.currentTimeMillis() - startTime, String.valueOf(status)});
        return true;
    }
}
