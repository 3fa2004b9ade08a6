package com.zoho.columnardb.controller.framework;

import com.adventnet.zoho.db.sas.DBServerIpCred;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.RptSlaveAdapter;

import java.sql.Connection;

/**
 * Adapter whose statements run in the thread's row-store transaction (RowStoreTransHandler), on
 * the connection to its own credential's database (a customer row store or the admin DB).
 * Outside a transaction each statement gets a connection of its own, as with RptSlaveAdapter.
 */
public class RowStoreTransAdapter extends RptSlaveAdapter {

    public RowStoreTransAdapter(DBServerIpCred cred, TransactionOption transactionOption) {
        super(cred);
    }

    @Override
    public Connection getConnection() throws Exception {
        Connection con = RowStoreTransHandler.INST.getTransConnection(credForGetConn);
        return con != null ? con : super.getConnection();
    }
}
