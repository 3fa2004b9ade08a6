/*
 * Every overload funnels into the four-argument one. That method picks the template name and
 * passes it, with the placeholder data, to SQLQueryAPI.
 */
package com.zoho.columnardb.controller.util;

import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.reports.framework.query.SQLQueryAPI;

/**
 * Looks up the named SQL templates that TemplateAPI loaded from conf/ZohoDB/CdcQueries.xml and
 * fills their ${KEY} placeholders. A trailing true asks for the dialect-specific text: on a
 * Postgres build that is the template named name + "_PG", otherwise the template itself (MySQL).
 */
public class QueryUtil {

    public static String getSQLString(String name) throws Exception {
        return getSQLString(name, null, false);
    }

    public static String getSQLString(String name, boolean isDialectSpecific) throws Exception {
        return getSQLString(name, null, isDialectSpecific);
    }

    public static String getSQLString(String name, Object[][] data) throws Exception {
        return getSQLString(name, data, false);
    }

    public static String getSQLString(String name, Object[][] data, boolean isDialectSpecific) throws Exception {
        // For example, GetReadOnlyStatus with true becomes GetReadOnlyStatus_PG on a Postgres
        // build. With false, the plain name is used on every build.
        String templateName = isDialectSpecific && ChangeDataController.isPostgresBuild ? name + "_PG" : name;
        return SQLQueryAPI.getSQLString(templateName, data);
    }
}
