package com.zoho.reports.framework.query;

import com.adventnet.zoho.db.sas.ZDBSQLException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the reporting framework's SQL helper: static JDBC calls that run one statement on
 * the connection of the given Adapter, and getSQLString, which fills in the named templates loaded
 * by TemplateAPI.
 *
 * - Values are the raw ResultSet.getObject results (callers cast to Long or Integer).
 * - getFirstValue and getFirstResultAsArray give null when there is no row; getAsListOfArray and
 *   getAsList give an empty list, never null.
 * - A failing statement throws ZDBSQLException: its message holds the SQL text, its SQLState and
 *   error code are the driver's, and its cause is the driver's exception.
 * - The connection is handed back to the adapter (Adapter.releaseConnection) after each call, so a
 *   per-call connection is closed while a reused or transactional one stays open.
 */
public final class SQLQueryAPI
{
    private static final Logger LOGGER = Logger.getLogger(SQLQueryAPI.class.getName());

    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]*)\\}");

    /** Gets the still open ResultSet of executeQuery; what it returns is executeQuery's result. */
    public interface ResultSetHandler
    {
        Object handleResult(ResultSet rs, Object callBackData) throws Exception;
    }

    private interface StatementWork
    {
        Object run(Statement st) throws SQLException;
    }

    private interface RowsReader
    {
        Object read(ResultSet rs) throws SQLException;
    }

    private SQLQueryAPI()
    {
    }

    /** Runs any DDL or DML and returns its update count (0 for a statement without one). */
    public static int executeUpdate(String sql, Adapter adapter) throws Exception
    {
        return (Integer) run(sql, adapter, st -> {
            boolean hasResultSet = st.execute(sql);
            int count = hasResultSet ? 0 : st.getUpdateCount();
            return count < 0 ? 0 : count;
        });
    }

    public static boolean execute(String sql, Adapter adapter) throws Exception
    {
        return (Boolean) run(sql, adapter, st -> st.execute(sql));
    }

    /**
     * Runs a query and gives its open ResultSet to the handler; returns what the handler returns.
     * On MySQL the rows are streamed rather than read into memory first. Exceptions thrown by the
     * handler pass through unchanged.
     */
    public static Object executeQuery(String sql, ResultSetHandler handler, Object callBackData, Adapter adapter) throws Exception
    {
        Connection con = null;
        Statement st = null;
        ResultSet rs = null;
        try {
            try {
                con = adapter.getConnection();
                st = con.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                if (con.getMetaData().getURL().startsWith("jdbc:mysql:")) {
                    st.setFetchSize(Integer.MIN_VALUE);
                }
                rs = st.executeQuery(sql);
            } catch (SQLException e) {
                throw wrap(sql, e);
            }
            return handler.handleResult(rs, callBackData);
        } finally {
            close(rs, st, con, adapter);
        }
    }

    /** Runs a MySQL SELECT ... INTO OUTFILE and returns the number of rows written. */
    public static int executeSelectIntoOutQuery(String sql, Adapter adapter) throws Exception
    {
        return executeUpdate(sql, adapter);
    }

    /** Column 1 of the first row, or null when there is no row. */
    public static Object getFirstValue(String sql, Adapter adapter) throws Exception
    {
        return query(sql, adapter, rs -> rs.next() ? rs.getObject(1) : null);
    }

    /** The first row, or null when there is no row. */
    public static Object[] getFirstResultAsArray(String sql, Adapter adapter) throws Exception
    {
        return (Object[]) query(sql, adapter, rs -> rs.next() ? readRow(rs) : null);
    }

    /** Every row as an Object[] (index 0 is column 1); an empty list when there is no row. */
    @SuppressWarnings("unchecked")
    public static List<Object[]> getAsListOfArray(String sql, Adapter adapter) throws Exception
    {
        return (List<Object[]>) query(sql, adapter, rs -> {
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                rows.add(readRow(rs));
            }
            return rows;
        });
    }

    /** The values of column col (1-based) over all rows; an empty list when there is no row. */
    @SuppressWarnings("rawtypes")
    public static ArrayList getAsList(String sql, int col, Adapter adapter) throws Exception
    {
        return (ArrayList) query(sql, adapter, rs -> {
            ArrayList<Object> values = new ArrayList<>();
            while (rs.next()) {
                values.add(rs.getObject(col));
            }
            return values;
        });
    }

    /** The same as getAsList(sql, col, adapter); the flag changes nothing. */
    @SuppressWarnings("rawtypes")
    public static ArrayList getAsList(String sql, int col, boolean flag, Adapter adapter) throws Exception
    {
        return getAsList(sql, col, adapter);
    }

    /**
     * Puts column keyCol to column valCol (1-based) of every row into the caller's map; the flag
     * changes nothing.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void getAsHashmap(String sql, Map map, int keyCol, int valCol, boolean flag, Adapter adapter) throws Exception
    {
        query(sql, adapter, rs -> {
            while (rs.next()) {
                map.put(rs.getObject(keyCol), rs.getObject(valCol));
            }
            return null;
        });
    }

    /**
     * The named template with each ${KEY} replaced by the text of its value: the elements of an
     * Object[] or a Collection joined with ",", anything else String.valueOf(value). Keys not used
     * are ignored; an unknown template or a ${KEY} without a value throws IllegalArgumentException.
     */
    public static String getSQLString(String templateName, Object[][] data) throws Exception
    {
        String template = TemplateAPI.getTemplate(templateName);
        if (template == null) {
            throw new IllegalArgumentException("No SQL template named " + templateName);
        }
        Map<String, Object> values = new HashMap<>();
        if (data != null) {
            for (Object[] pair : data) {
                values.put(String.valueOf(pair[0]), pair[1]);
            }
        }
        Matcher matcher = PLACEHOLDER.matcher(template);
        StringBuilder sql = new StringBuilder();
        while (matcher.find()) {
            String key = matcher.group(1);
            if (!values.containsKey(key)) {
                throw new IllegalArgumentException("SQL template " + templateName + " needs a value for ${" + key + "}");
            }
            matcher.appendReplacement(sql, Matcher.quoteReplacement(toText(values.get(key))));
        }
        matcher.appendTail(sql);
        return sql.toString();
    }

    private static String toText(Object value)
    {
        Collection<?> elements;
        if (value instanceof Object[]) {
            elements = Arrays.asList((Object[]) value);
        } else if (value instanceof Collection) {
            elements = (Collection<?>) value;
        } else {
            return String.valueOf(value);
        }
        StringJoiner joined = new StringJoiner(",");
        for (Object element : elements) {
            joined.add(String.valueOf(element));
        }
        return joined.toString();
    }

    // Closing the statement closes its result set.
    private static Object query(String sql, Adapter adapter, RowsReader reader) throws Exception
    {
        return run(sql, adapter, st -> reader.read(st.executeQuery(sql)));
    }

    private static Object run(String sql, Adapter adapter, StatementWork work) throws Exception
    {
        Connection con = null;
        Statement st = null;
        try {
            con = adapter.getConnection();
            st = con.createStatement();
            return work.run(st);
        } catch (SQLException e) {
            throw wrap(sql, e);
        } finally {
            close(null, st, con, adapter);
        }
    }

    private static Object[] readRow(ResultSet rs) throws SQLException
    {
        Object[] row = new Object[rs.getMetaData().getColumnCount()];
        for (int i = 0; i < row.length; i++) {
            row[i] = rs.getObject(i + 1);
        }
        return row;
    }

    private static ZDBSQLException wrap(String sql, SQLException e)
    {
        LOGGER.log(Level.FINE, "SQL failed: " + sql, e);
        return new ZDBSQLException(sql, e);
    }

    private static void close(ResultSet rs, Statement st, Connection con, Adapter adapter)
    {
        try {
            if (rs != null) {
                rs.close();
            }
        } catch (SQLException e) {
            LOGGER.log(Level.WARNING, "Could not close a result set", e);
        }
        try {
            if (st != null) {
                st.close();
            }
        } catch (SQLException e) {
            LOGGER.log(Level.WARNING, "Could not close a statement", e);
        }
        if (con != null) {
            adapter.releaseConnection(con);
        }
    }
}
