package com.zoho.reports.integ;

import com.adventnet.zoho.db.sas.DBServerIpCred;
import com.zoho.reports.framework.query.Adapter;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the reporting framework's plain adapter over one database credential: every
 * getConnection() opens a new autocommit connection from credForGetConn, and SQLQueryAPI closes
 * it again when the statement is done (releaseConnection).
 *
 * Only connections opened by this class's own getConnection() are closed on release, so a
 * subclass that overrides getConnection() to hand out a kept or transactional connection is
 * never closed behind its back.
 */
public class RptSlaveAdapter implements Adapter
{
    private static final Logger LOGGER = Logger.getLogger(RptSlaveAdapter.class.getName());

    public final DBServerIpCred credForGetConn;

    private final Set<Connection> perCallConnections = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Connection, Boolean>()));

    public RptSlaveAdapter(DBServerIpCred cred)
    {
        this.credForGetConn = cred;
    }

    @Override
    public Connection getConnection() throws Exception
    {
        Connection con = credForGetConn.getConnection();
        perCallConnections.add(con);
        return con;
    }

    @Override
    public void releaseConnection(Connection con)
    {
        if (con != null && perCallConnections.remove(con)) {
            try {
                con.close();
            } catch (SQLException e) {
                LOGGER.log(Level.WARNING, "Could not close a connection to " + credForGetConn.ipAddr, e);
            }
        }
    }
}
