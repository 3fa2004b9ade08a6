package com.zoho.columnardb.admin;

import com.zoho.columnardb.controller.util.QueryUtil;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.controller.vw.SyncMetaDataCreator;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.SQLQueryAPI;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Vectorwise keeps tables created WITH ENCRYPTION locked after a server restart until they get
 * their passphrase again. At controller start, with coldb.tables.encryption.enable on, this gives
 * every encrypted table the passphrase the tables were created with
 * (SyncMetaDataCreator.getPassphrase). Other engines and settings need nothing.
 */
public class ServerRestartDecrypt {

    private static final Logger LOGGER = Logger.getLogger(ServerRestartDecrypt.class.getName());

    public static void decryptAllTable(Adapter colStoreAdapter) throws Exception {
        if (!ChangeDataController.isVectorwiseEngine || !ChangeDataController.encryptionAtRestEnabled) {
            return;
        }
        List<?> encryptedTables = SQLQueryAPI.getAsList(QueryUtil.getSQLString("GetEncryptedTablesList_VW"), 1, colStoreAdapter);
        int count = 0;
        // A table that fails stays locked and is logged; the others and the start go on.
        for (Object table : encryptedTables) {
            String tableName = table.toString().trim();
            try {
                String query = QueryUtil.getSQLString("EnableTablePassphrase_VW", new Object[][]{{"TABLENAME", tableName}, {"PASSPHRASE", SyncMetaDataCreator.getPassphrase()}});
                SQLQueryAPI.executeUpdate(query, colStoreAdapter);
                count++;
            } catch (Exception e) {
                // The failure's own message holds the statement and so the passphrase; only the
                // driver's message is logged.
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                LOGGER.log(Level.SEVERE, "Could not give the passphrase to table {0}: {1}", new Object[]{tableName, cause.getMessage()});
            }
        }
        LOGGER.log(Level.INFO, "Passphrase given to {0} of {1} encrypted tables", new Object[]{count, encryptedTables.size()});
    }
}
