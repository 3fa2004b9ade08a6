package com.zoho.columnardb.controller.framework;

import com.zoho.reports.framework.query.SQLQueryAPI;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import javax.sql.rowset.RowSetMetaDataImpl;

/**
 * Returns the column metadata of a query's result. The parts the callers read (count, name, type,
 * display size, precision, scale) are copied, because they read them after the result set and its
 * connection are closed.
 */
public class MetaDataResultSetHandler implements SQLQueryAPI.ResultSetHandler {

    @Override
    public Object handleResult(ResultSet rs, Object callBackData) throws Exception {
        ResultSetMetaData source = rs.getMetaData();
        int colCount = source.getColumnCount();
        RowSetMetaDataImpl copy = new RowSetMetaDataImpl();
        copy.setColumnCount(colCount);
        for (int i = 1; i <= colCount; i++) {
            copy.setColumnName(i, source.getColumnName(i));
            copy.setColumnType(i, source.getColumnType(i));
            // The copy refuses negative sizes, which some drivers report for unknown ones.
            copy.setColumnDisplaySize(i, Math.max(0, source.getColumnDisplaySize(i)));
            copy.setPrecision(i, Math.max(0, source.getPrecision(i)));
            copy.setScale(i, Math.max(0, source.getScale(i)));
        }
        return copy;
    }
}
