package com.zoho.reports.integ;

import com.adventnet.zoho.db.sas.DBServerIpCred;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the reporting framework's reusing adapter: the first getConnection() opens one
 * autocommit connection from credForGetConn, and every later call hands out that same connection
 * (so, for example, an insert and the following LAST_INSERT_ID() see one session) until
 * closeReUsedCon() closes it. A closed connection is opened again on the next call.
 */
public class ReUseRptSlaveAdapter extends RptSlaveAdapter
{
    private static final Logger LOGGER = Logger.getLogger(ReUseRptSlaveAdapter.class.getName());

    private Connection reUsedCon;

    public ReUseRptSlaveAdapter(DBServerIpCred cred)
    {
        super(cred);
    }

    @Override
    public synchronized Connection getConnection() throws Exception
    {
        if (reUsedCon == null || reUsedCon.isClosed()) {
            reUsedCon = credForGetConn.getConnection();
        }
        return reUsedCon;
    }

    public synchronized void closeReUsedCon()
    {
        if (reUsedCon != null) {
            try {
                reUsedCon.close();
            } catch (SQLException e) {
                LOGGER.log(Level.WARNING, "Could not close the reused connection to " + credForGetConn.ipAddr, e);
            }
            reUsedCon = null;
        }
    }
}
