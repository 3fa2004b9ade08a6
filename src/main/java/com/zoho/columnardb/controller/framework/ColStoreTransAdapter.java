package com.zoho.columnardb.controller.framework;

import com.adventnet.zoho.db.sas.DBServerIpCred;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.RptSlaveAdapter;

import java.sql.Connection;

/**
 * Adapter whose statements run in the thread's columnar-store transaction
 * (ColStoreTransHandler). Outside a transaction each statement gets a connection of its own, as
 * with RptSlaveAdapter.
 */
public class ColStoreTransAdapter extends RptSlaveAdapter {

    public ColStoreTransAdapter(DBServerIpCred cred, TransactionOption transactionOption) {
        super(cred);
    }

    @Override
    public Connection getConnection() throws Exception {
        Connection con = ColStoreTransHandler.INST.getTransConnection(credForGetConn);
        return con != null ? con : super.getConnection();
    }
}
