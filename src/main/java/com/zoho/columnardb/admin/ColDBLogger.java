package com.zoho.columnardb.admin;

import com.zoho.columnardb.controller.vw.ChangeDataController;

import java.io.File;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Sets up the "ColDBSyncLogger" logger that ColDBSyncLog writes one CSV row per sync request to:
 * rotating files coldbsync&lt;n&gt;.csv in coldb.sync.log.dir (default &lt;server.dir&gt;/logs), the row
 * text alone on each line, and nothing passed on to the parent (console) handlers.
 */
public class ColDBLogger {

    private static final Logger LOGGER = Logger.getLogger(ColDBLogger.class.getName());
    private static final Logger COLDBSYNCLOGGER = Logger.getLogger("ColDBSyncLogger");

    public static void loadColDBLoggerProps() throws Exception {
        String logDir = System.getProperty("coldb.sync.log.dir", ChangeDataController.serverDir + "logs");
        new File(logDir).mkdirs();
        int fileSize = Integer.parseInt(System.getProperty("coldb.sync.log.file.size", "10485760"));
        int fileCount = Integer.parseInt(System.getProperty("coldb.sync.log.file.count", "10"));
        FileHandler handler = new FileHandler(logDir + File.separator + "coldbsync%g.csv", fileSize, fileCount, true);
        handler.setFormatter(new Formatter() {
            @Override
            public String format(LogRecord record) {
                return record.getMessage() + System.lineSeparator();
            }
        });
        // A second call (a restart within the JVM) replaces the earlier file handler.
        for (Handler old : COLDBSYNCLOGGER.getHandlers()) {
            COLDBSYNCLOGGER.removeHandler(old);
            old.close();
        }
        COLDBSYNCLOGGER.addHandler(handler);
        COLDBSYNCLOGGER.setUseParentHandlers(false);
        COLDBSYNCLOGGER.setLevel(Level.ALL);
        LOGGER.log(Level.INFO, "Sync request log is written to {0}", logDir);
    }
}
