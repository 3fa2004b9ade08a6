/*
 * Builds each command as one string that Runtime.exec splits on spaces, so every argument, regex
 * included, is written without spaces. Any quote characters reach the program unchanged. Relative
 * file names go through getFilePath.
 */
package com.zoho.columnardb.sync.commands;

import com.zoho.columnardb.controller.vw.ChangeDataController;

import java.io.File;

/**
 * GNU find and sed, and the Vectorwise scripts in ChangeDataController.scriptDir.
 */
public class LinuxCommands implements OSCommands {

    @Override
    public String getX100TableDeleteCommand(String tableId, String x100TableName) {
        return "/bin/sh " + ChangeDataController.scriptDir + "x100tabledelete.sh " + ChangeDataController.colDBDatabase + " " + tableId + " " + x100TableName;
    }

    @Override
    public String getFindAndDeleteCommand(String path) {
        // With no shell, *.txt reaches find unexpanded and find matches it itself; -maxdepth 1
        // keeps subfolders out.
        return "find " + path + " -maxdepth 1 -type f -name *.txt -delete";
    }

    @Override
    public String getFindAndDeleteWithPrefixCommand(String tableName) {
        // The glob needs a digit right after the underscore, so sales_12345.txt is deleted but
        // sales_old.txt is not.
        return "find " + ChangeDataController.sourceFileDir + " -maxdepth 1 -type f -name " + tableName + "_[0-9]*.txt -delete";
    }

    @Override
    public String getCleanUpDiskCommand() {
        return "/bin/sh " + ChangeDataController.scriptDir + "cleanupdisk.sh " + ChangeDataController.colDBDatabase;
    }

    @Override
    public String getSyncedFilesCleanerCommand() {
        // -mmin +720 selects files last modified more than 720 minutes ago.
        return "find " + ChangeDataController.destinationFileDir + " -maxdepth 1 -type f -name *.txt -mmin +720 -delete";
    }

    @Override
    public String getLoadScriptCommand(String tableName, String fileName, boolean isLoadWithoutBackSlashEscaping) {
        return "/bin/sh " + ChangeDataController.scriptDir + "loadscript.sh " + ChangeDataController.colDBDatabase + " " + tableName + " " + getFilePath(fileName) + " " + isLoadWithoutBackSlashEscaping;
    }

    @Override
    public String getSedCommandToReplaceTimezone(String fileName) {
        // 2024-01-31 10:20:30.5+05:30 becomes 2024-01-31 10:20:30.5, quoted or not, at the end of a field.
        return "sed -i -E s/([0-9]{2}:[0-9]{2}:[0-9]{2}(\\.[0-9]+)?)[+-][0-9]{2}(:[0-9]{2})?(\"?)(,|$)/\\1\\4\\5/g " + getFilePath(fileName);
    }

    @Override
    public String getSedCommandToReplaceInvalidDateTime(String tableName, String fileName) {
        // Fields "0000-00-00", "0000-00-00 00:00:00" and "0000-00-00 00:00:00.000", quoted or not,
        // become empty. A match takes the comma after it, so a second pass catches the next field.
        String expression = "s/(^|,)\"?0000-00-00(.00:00:00(\\.0+)?)?\"?(,|$)/\\1\\4/g";
        // Two passes: in a,0000-00-00,0000-00-00,b the first pass blanks the first field but takes
        // the comma before the second, giving a,,0000-00-00,b; the second pass gives a,,,b.
        return "sed -i -E -e " + expression + " -e " + expression + " " + getFilePath(fileName);
    }

    private String getFilePath(String fileName) {
        // Joins by plain concatenation, so destinationFileDir has to end with a separator;
        // isAbsolute follows the host's path rules.
        return new File(fileName).isAbsolute() ? fileName : ChangeDataController.destinationFileDir + fileName;
    }
}
