package com.zoho.reports.framework.common;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the reporting framework's settings loader: loadSystemProperties reads a properties
 * file (such as conf/coldb.properties) into the System properties, which the code then reads with
 * System.getProperty. A property that is already set (for example with -D on the command line)
 * keeps its value.
 */
public final class LoadSystemProperty
{
    private static final Logger LOGGER = Logger.getLogger(LoadSystemProperty.class.getName());

    private LoadSystemProperty()
    {
    }

    public static void loadSystemProperties(String propertiesFilePath) throws Exception
    {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(propertiesFilePath)) {
            props.load(in);
        }
        for (String key : props.stringPropertyNames()) {
            if (System.getProperty(key) == null) {
                System.setProperty(key, props.getProperty(key));
            }
        }
        LOGGER.log(Level.INFO, "Loaded {0} properties from {1}", new Object[]{props.size(), propertiesFilePath});
    }
}
