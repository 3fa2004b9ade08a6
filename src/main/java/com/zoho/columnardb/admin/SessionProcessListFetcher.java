/*
 * Serves an admin page that lists the database engine's open sessions as an HTML table and
 * terminates the sessions chosen on it. ChangeDataController.isVectorwiseEngine picks the backend
 * for both jobs. The VW methods open a fresh JDBC connection to imadb on colDBHost with the grid
 * system credentials and call stored procedures. The PSQL methods take a connection from
 * colDBServerIpCred and query pg_stat_activity or call pg_terminate_backend. doGet picks listing
 * or killing from the ACTION parameter, escapes the result through encodeChars and writes it after
 * a "Status:" prefix. Every database step catches and logs its own failures, so callers get an
 * empty list or a "not closed" message instead of an exception.
 */
package com.zoho.columnardb.admin;

import com.adventnet.iam.xss.IAMEncoder;
import com.zoho.columnardb.controller.vw.ChangeDataController;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Holds no instance state; all the work is in static methods, so the listing and kill helpers can
 * also be called without a servlet instance.
 */
public class SessionProcessListFetcher extends HttpServlet{

    private static final Logger LOGGER = Logger.getLogger(SessionProcessListFetcher.class.getName());

    public SessionProcessListFetcher() {
    }

    /**
     * Any ACTION other than SESSIONLIST is treated as a kill request, and ACTION must be present
     * because equals is called on it directly.
     */
    public void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        String action = request.getParameter("ACTION");

        LOGGER.log(Level.INFO, "SessionProcessListFetcher - ACTION"+action);

        PrintWriter out = response.getWriter();

        String responseStatus = "";
        if(action.equals("SESSIONLIST")){
            responseStatus= getProcessListAsHtml();
        }
        else {
            // SESSIONID is a comma-separated list of ids; when it is absent nothing is killed and
            // the reply is just "Status:".
            String connectionIds = request.getParameter("SESSIONID");
            LOGGER.log(Level.INFO, "SESSIONIDS = "+connectionIds);
            if(connectionIds != null) { responseStatus= killSessions(connectionIds); }
        }
        try {
            // Escaping applies to both the HTML table and the kill report, so newlines in the
            // report arrive as %0A; if anything throws, a fixed error text is sent instead.
            responseStatus =encodeChars("" + responseStatus);
        }catch(Exception e)
        {
            responseStatus="Unknown Error Happenend while encoding";
        }
        out.print("Status:"+responseStatus);
        out.close();
    }

    /**
     * Either branch returns one Object array per session, holding values in result-set column
     * order, and an empty list when the query fails.
     */
    public static ArrayList<Object[]> getProcessList(){
        if(ChangeDataController.isVectorwiseEngine) {
            return getVWProcessList();
        } else  {
            return getPSQLProcessList();
        }
    }

    public static ArrayList<Object[]> getVWProcessList(){
        CallableStatement st=null;
        ResultSet rs=null;
        Connection con=null;
        ArrayList<Object[]> processlist =new ArrayList<Object[]>();
        try{
            // Opens its own connection on every call, which the finally block closes.
            con = DriverManager.getConnection("jdbc:ingres://" + ChangeDataController.colDBHost + ":V97/imadb", ChangeDataController.gridSystemUserName, ChangeDataController.gridSystemPassword);
            st = con.prepareCall("{call show_sessions}");
            if(st!=null){
                rs = st.executeQuery();
                if (rs != null) {
                    // The row width comes from the result metadata, so it follows whatever columns
                    // show_sessions returns rather than a fixed layout.
                    int size = rs.getMetaData().getColumnCount();
                    Object[] temp=null;
                    while(rs.next()) {
                        // A new array per row is needed; reusing one would make every list entry
                        // point at the last row's values.
                        temp = new Object[size];
                        for(int i=0;i<size;i++){
                            // JDBC columns are 1-based, hence i+1, while array slot 0 holds the
                            // first column.
                            temp[i]=rs.getObject(i+1);
                        }
                        processlist.add(temp);
                    }
                }
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, null, e);
        }
        finally{
            // Each resource is closed in its own try, in the order result set, statement,
            // connection, so a failure closing one still lets the others close.
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, null, ex);
                }
            }
            if (st != null) {
                try {
                    st.close();
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, null, ex);
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, null, ex);
                }
            }
        }
        return processlist;
    }

    public static ArrayList<Object[]> getPSQLProcessList() {
        Statement st = null;
        ResultSet rs = null;
        Connection con = null;
        ArrayList<Object[]> processlist = new ArrayList<Object[]>();
        try {
            con = ChangeDataController.colDBServerIpCred.getConnection();
            // Returns eight columns that line up with the eight labelled headers in
            // getProcessListAsHtml; pid != pg_backend_pid() leaves out the session running this
            // query, and time is whole seconds since the current query started.
            String query = "select pid,client_addr,datname,usename,application_name,state, (extract(epoch from (current_timestamp - query_start))::bigint) as time,query from pg_stat_activity where pid != pg_backend_pid()";
            st = con.createStatement();

            if (st != null) {
                rs = st.executeQuery(query);

                if (rs != null) {
                    int size = rs.getMetaData().getColumnCount();
                    Object[] temp = null;
                    while (rs.next()) {
                        temp = new Object[size];
                        for (int i = 0; i < size; i++) {
                            temp[i] = rs.getObject(i + 1);
                        }
                        processlist.add(temp);
                    }
                }
            }
        } catch (Exception e) {
            // After a failure processlist keeps whatever rows were read so far, possibly none, and
            // is still returned.
            LOGGER.log(Level.SEVERE, null, e);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, null, ex);
                }
            }
            if (st != null) {
                try {
                    st.close();
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, null, ex);
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, null, ex);
                }
            }
        }
        return processlist;
    }

    /**
     * Builds one table row per session: a checkbox cell first, then one cell per column value,
     * with everything escaped by IAMEncoder.encodeHTML.
     */
    public static String getProcessListAsHtml(){
        String VWIP=ChangeDataController.colDBHost;
        StringBuilder processListHtml = new StringBuilder("");
        List processList = getProcessList();
        processListHtml.append("<table cellpadding=5 cellspacing=5 border=2>")
                        .append("<tr><td></td><td>Session ID</td><td>Client Host</td><td> Database</td><td> User</td><td> Terminal </td><td>State</td><td> Elapsed Time(s)</td><td> Session  Query</td></tr>");
        for(int i=0; i<processList.size();i++) {
            Object[] rowList = (Object[]) processList.get(i);
            String row = "";
            for(int j=0; j<rowList.length;j++){
                if(j == 0) {
                    // The checkbox value joins the host and the first column, e.g. host db1 and
                    // pid 4821 give "db1-4821"; the first column still gets its own visible cell
                    // below.
                    String checkboxValue = VWIP + "-" + rowList[j];
                    row = "<td><input type='checkbox' name='SESSION_TO_DELETE' value='"+IAMEncoder.encodeHTML(checkboxValue)+"'></td>";
                }
                // String.valueOf turns a null column into the text "null" before escaping.
                row += "<td>" +IAMEncoder.encodeHTML(String.valueOf(rowList[j])) + "</td>";
            }
            processListHtml.append("<tr>").append(row).append("</tr>");
        }
        processListHtml.append("</table>");
        return processListHtml.toString();
    }

    /**
     * Kills each id in turn and concatenates the per-session messages, e.g. "12,13" becomes the
     * ids "12" and "13"; an empty input still yields one empty id.
     */
    public static String killSessions(String connectionIds) {
        StringBuilder status = new StringBuilder("");
        String[] connectionIdArr = connectionIds.split(",");
        if(connectionIdArr != null) {
            for(String sessionId: connectionIdArr) {
                status.append(killSession(sessionId));
            }
        }
        return status.toString();
    }

    public static String killSession(String connectionId){
        if(ChangeDataController.isVectorwiseEngine) {
            return killVWSession(connectionId);
        } else  {
            return killPSQLSession(connectionId);
        }
    }

    public static String killVWSession(String connectionId){
        // Success messages end with a newline but failure messages do not, so after encodeChars a
        // report can read "Session ID-7 is not closedSession ID-8 is closed successfully%0A".
        String result = "Session ID-"+connectionId;
        Connection con = null;
        CallableStatement cs = null;
        try
        {
            con = DriverManager.getConnection("jdbc:ingres://" + ChangeDataController.colDBHost + ":V97/imadb", ChangeDataController.gridSystemUserName, ChangeDataController.gridSystemPassword);
            // The id is bound as a string to kill_session; any exception from connecting,
            // preparing or executing produces the "is not closed" text.
            cs = con.prepareCall("callproc kill_session (?)");
            cs.setString(1,connectionId);
            cs.executeUpdate();
            result+=" is closed successfully\n";
        }
        catch(Exception ex)
        {
            LOGGER.log(Level.SEVERE,"Stack Trace : ", ex);
            result+=" is not closed";
        }
        finally
        {
            if(cs!=null)
            {
                try
                {
                    cs.close();
                }
                catch(SQLException ex)
                {
                    LOGGER.log(Level.SEVERE, null, ex);
                }
            }
            if(con!=null)
            {
                try
                {
                    con.close();
                }
                catch(SQLException ex)
                {
                    LOGGER.log(Level.SEVERE, null, ex);
                }
            }
        }
        return result;
    }

    public static String killPSQLSession(String connectionId){
        String result = "Session ID-"+connectionId;
        Connection con = null;
        PreparedStatement ps = null;
        try
        {
            con = ChangeDataController.colDBServerIpCred.getConnection();
            ps = con.prepareStatement("select pg_terminate_backend(?)");
            // The id must parse as an int after trimming, so " 4821" works while "abc" throws
            // NumberFormatException and is reported as not closed.
            ps.setInt(1,Integer.parseInt(connectionId.trim()));
            // The boolean returned by pg_terminate_backend is not read, so success here only means
            // the call ran without an exception.
            ps.executeQuery();
            result+=" is closed successfully\n";
        }
        catch(Exception ex)
        {
            LOGGER.log(Level.SEVERE,"Stack Trace : ", ex);
            result+=" is not closed";
        }
        finally
        {
            if(ps!=null)
            {
                try
                {
                    ps.close();
                }
                catch(SQLException ex)
                {
                    LOGGER.log(Level.SEVERE, null, ex);
                }
            }
            if(con!=null)
            {
                try
                {
                    con.close();
                }
                catch(SQLException ex)
                {
                    LOGGER.log(Level.SEVERE, null, ex);
                }
            }
        }
        return result;
    }

    /**
     * Keeps printable ASCII from space (0x20) through '~' (0x7E) unchanged and URL-encodes every
     * other char as UTF-8, e.g. a newline becomes "%0A" and 'é' becomes "%C3%A9".
     */
    private static String encodeChars(String input)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < input.length(); i++)
        {
            char c=input.charAt(i);
            if(c>=0x20 && c<0x7f)
            {
                sb.append(c);
                continue;
            }
            String str;
            try {
                str = URLEncoder.encode(String.valueOf(c), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // The Java platform always supports UTF-8, so this fallback to a space is not
                // expected to run.
                str = " ";
            }
            sb.append(str);

        }
        return sb.toString();
    }
}
