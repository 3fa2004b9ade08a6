package com.zoho.logs.apache.commons.lang3;

/**
 * Stand-in for the relocated copy of commons-lang3's SystemUtils that the log client ships: only
 * IS_OS_WINDOWS, true when the JVM runs on Windows (from the os.name system property).
 */
public final class SystemUtils
{
    public static final boolean IS_OS_WINDOWS = System.getProperty("os.name", "").startsWith("Windows");

    private SystemUtils()
    {
    }
}
