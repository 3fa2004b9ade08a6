package com.zoho.reports.framework.query;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the reporting framework's SQL template store: scanAndLoadSQLFiles reads named SQL
 * templates from XML files such as conf/ZohoDB/CdcQueries.xml, in the form
 * <pre>
 * &lt;queries&gt;
 *   &lt;query name="GetCurrentTime"&gt;&lt;![CDATA[ select ... ]]&gt;&lt;/query&gt;
 * &lt;/queries&gt;
 * </pre>
 * Each text is trimmed. Loading a file again replaces the templates of the same name.
 * SQLQueryAPI.getSQLString fills them in.
 */
public final class TemplateAPI
{
    private static final Logger LOGGER = Logger.getLogger(TemplateAPI.class.getName());

    private static final Map<String, String> TEMPLATES = new ConcurrentHashMap<>();

    private TemplateAPI()
    {
    }

    public static void scanAndLoadSQLFiles(String[] files) throws Exception
    {
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        for (String file : files) {
            Document doc = builder.parse(new File(file));
            NodeList queries = doc.getElementsByTagName("query");
            for (int i = 0; i < queries.getLength(); i++) {
                Element query = (Element) queries.item(i);
                TEMPLATES.put(query.getAttribute("name"), query.getTextContent().trim());
            }
            LOGGER.log(Level.INFO, "Loaded {0} SQL templates from {1}", new Object[]{queries.getLength(), file});
        }
    }

    /** The loaded template of this name, or null. */
    static String getTemplate(String name)
    {
        return TEMPLATES.get(name);
    }
}
