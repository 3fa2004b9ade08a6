/*
 * Builds the same commands in PowerShell or cmd form. Paths sit in single quotes, which PowerShell
 * takes literally. Regex edits go through getReplaceCommand, which rewrites a whole file.
 */
package com.zoho.columnardb.sync.commands;

import com.zoho.columnardb.controller.vw.ChangeDataController;

import java.io.File;

/**
 * PowerShell for files, and the Vectorwise batch scripts in ChangeDataController.scriptDir.
 * PowerShell joins the words after -Command back into one script.
 */
public class WindowsCommands implements OSCommands {

    private static final String POWERSHELL = "powershell -NoProfile -NonInteractive -Command ";

    @Override
    public String getX100TableDeleteCommand(String tableId, String x100TableName) {
        // cmd /c runs the batch script and exits, so the process ends when the script does.
        return "cmd /c " + ChangeDataController.scriptDir + "x100tabledelete.bat " + ChangeDataController.colDBDatabase + " " + tableId + " " + x100TableName;
    }

    @Override
    public String getFindAndDeleteCommand(String path) {
        return POWERSHELL + "Get-ChildItem -Path '" + path + "' -File -Filter *.txt | Remove-Item -Force";
    }

    @Override
    public String getFindAndDeleteWithPrefixCommand(String tableName) {
        // Only digits may sit between the underscore and .txt, so sales_12345.txt matches and
        // sales_12a.txt does not.
        return POWERSHELL + "Get-ChildItem -Path '" + ChangeDataController.sourceFileDir + "' -File | Where-Object { $_.Name -match '^" + tableName + "_[0-9]+\\.txt$' } | Remove-Item -Force";
    }

    @Override
    public String getCleanUpDiskCommand() {
        return "cmd /c " + ChangeDataController.scriptDir + "cleanupdisk.bat " + ChangeDataController.colDBDatabase;
    }

    @Override
    public String getSyncedFilesCleanerCommand() {
        // Twelve hours back from now, the same window as the 720 minutes used with find.
        return POWERSHELL + "Get-ChildItem -Path '" + ChangeDataController.destinationFileDir + "' -File -Filter *.txt | Where-Object { $_.LastWriteTime -lt (Get-Date).AddHours(-12) } | Remove-Item -Force";
    }

    @Override
    public String getLoadScriptCommand(String tableName, String fileName, boolean isLoadWithoutBackSlashEscaping) {
        return "cmd /c " + ChangeDataController.scriptDir + "loadscript.bat " + ChangeDataController.colDBDatabase + " " + tableName + " " + getFilePath(fileName) + " " + isLoadWithoutBackSlashEscaping;
    }

    @Override
    public String getSedCommandToReplaceTimezone(String fileName) {
        return getReplaceCommand(getFilePath(fileName), "([0-9]{2}:[0-9]{2}:[0-9]{2}(\\.[0-9]+)?)[+-][0-9]{2}(:[0-9]{2})?(\\x22?)(,|$)", "$1$4$5");
    }

    @Override
    public String getSedCommandToReplaceInvalidDateTime(String tableName, String fileName) {
        // The lookahead leaves the trailing comma unconsumed, so a single pass turns
        // a,0000-00-00,0000-00-00,b into a,,,b.
        return getReplaceCommand(getFilePath(fileName), "(^|,)\\x22?0000-00-00(.00:00:00(\\.0+)?)?\\x22?(?=,|$)", "$1");
    }

    /**
     * Rewrites the file with every match of regex replaced, line by line. The regex writes a
     * double quote as \x22, because a quote would end the argument on the command line.
     */
    private String getReplaceCommand(String filePath, String regex, String replacement) {
        // The parentheses make Get-Content read the whole file before Set-Content opens the same
        // path for writing; -replace then applies to each line.
        return POWERSHELL + "(Get-Content -LiteralPath '" + filePath + "') -replace '" + regex + "','" + replacement + "' | Set-Content -LiteralPath '" + filePath + "'";
    }

    private String getFilePath(String fileName) {
        // Concatenates with no separator, so destinationFileDir must end with one.
        return new File(fileName).isAbsolute() ? fileName : ChangeDataController.destinationFileDir + fileName;
    }
}
