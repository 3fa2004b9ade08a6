package com.zoho.columnardb.controller.framework;

import com.adventnet.zoho.db.sas.DBServerIpCred;
import com.zoho.reports.integ.ReUseRptSlaveAdapter;

/**
 * Adapter that keeps one connection to the credential's database open for all its statements
 * until closeReUsedCon(); used for the admin DB, the row stores and the columnar store alike.
 */
public class ReUseRowStoreAdapter extends ReUseRptSlaveAdapter {

    public ReUseRowStoreAdapter(DBServerIpCred cred) {
        super(cred);
    }
}
