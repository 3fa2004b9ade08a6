package com.zoho.columnardb.sync.commands;

/**
 * The operating-system command lines that ScriptUtil runs with Runtime.exec. Runtime.exec splits a
 * command line on white space and starts no shell, so a command holds no shell syntax and no
 * argument holds a space.
 */
public interface OSCommands {

    /**
     * Removes the stale X100 table x100TableName (given quoted, e.g. '_sasSt_5F12345_temp') of the
     * Vectorwise table tableId.
     */
    String getX100TableDeleteCommand(String tableId, String x100TableName);

    /**
     * Deletes the sync file at path, or every sync file (*.txt) directly in the folder path.
     */
    String getFindAndDeleteCommand(String path);

    /**
     * Deletes the export files tableName_&lt;millis&gt;.txt of a table in the source folder.
     */
    String getFindAndDeleteWithPrefixCommand(String tableName);

    /**
     * Vectorwise: removes files of dropped tables from the database's data location.
     */
    String getCleanUpDiskCommand();

    /**
     * Deletes sync files left in the destination folder for more than 12 hours.
     */
    String getSyncedFilesCleanerCommand();

    /**
     * Loads the CSV file fileName (a path, or a name in the destination folder) into the
     * Vectorwise table tableName.
     */
    String getLoadScriptCommand(String tableName, String fileName, boolean isLoadWithoutBackSlashEscaping);

    /**
     * Strips the time zone offset that PostgreSQL appends to timestamps in a file of the
     * destination folder.
     */
    String getSedCommandToReplaceTimezone(String fileName);

    /**
     * Blanks the zero dates and date-times (0000-00-00...) that Vectorwise rejects in a file of the
     * destination folder, so they load as NULL.
     */
    String getSedCommandToReplaceInvalidDateTime(String tableName, String fileName);
}
