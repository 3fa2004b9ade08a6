package com.zoho.columnardb.admin;

import com.zoho.columnardb.controller.util.QueryUtil;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSlaveAdapter;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Loads this node's properties (the ColDBProperty rows of its node id in the admin DB) into the
 * System properties, over the values of conf/coldb.properties, before
 * ChangeDataController.loadStaticVariables reads them.
 */
public class ColDBPropsUtil {

    private static final Logger LOGGER = Logger.getLogger(ColDBPropsUtil.class.getName());

    public static void loadColDBPropsUtil(long nodeID) throws Exception {
        HashMap<String, String> nodeProps = new HashMap<String, String>();
        String query = QueryUtil.getSQLString("GetColDBNodeProperties", new Object[][]{{"NODEID", nodeID}});
        SQLQueryAPI.getAsHashmap(query, nodeProps, 1, 2, false, new RptSlaveAdapter(ChangeDataController.adminCredential));
        for (Map.Entry<String, String> prop : nodeProps.entrySet()) {
            if (prop.getValue() != null) {
                System.setProperty(prop.getKey(), prop.getValue());
            }
        }
        LOGGER.log(Level.INFO, "Loaded {0} properties of node {1}", new Object[]{nodeProps.size(), nodeID});
    }
}
