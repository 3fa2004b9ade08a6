package com.zoho.columnardb.controller.framework;

import com.adventnet.zoho.db.sas.DBServerIpCred;
import com.zoho.reports.framework.common.Task;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Per-thread transactions of one kind of store, shared by ColStoreTransHandler and
 * RowStoreTransHandler. invokeInTransaction runs a Task in the thread's transaction: a call inside
 * a running one joins it, an outermost call opens it, commits when the task returns and rolls back
 * when it throws, rethrowing the task's exception as it is. The transaction adapters take their
 * connection from here: the first statement for a database opens a non-autocommit connection
 * that the transaction then keeps until its end.
 */
abstract class StoreTransHandler {

    private static final Logger LOGGER = Logger.getLogger(StoreTransHandler.class.getName());

    private final ThreadLocal<TransState> currentTransState = new ThreadLocal<TransState>();

    public Object invokeInTransaction(Task task, Object callBackData) throws Exception {
        if (currentTransState.get() != null) {
            return task.execute(callBackData);
        }
        return runInOwnTransaction(task, callBackData);
    }

    /**
     * Runs the task in a transaction of its own even when one is running; the running one is set
     * aside until the task is done.
     */
    protected Object invokeInOwnTransaction(Task task, Object callBackData) throws Exception {
        TransState outer = currentTransState.get();
        try {
            return runInOwnTransaction(task, callBackData);
        } finally {
            setTransState(outer);
        }
    }

    protected void setTransState(Object transState) {
        if (transState == null) {
            currentTransState.remove();
        } else {
            currentTransState.set((TransState) transState);
        }
    }

    /**
     * The running transaction's connection to the credential's database, or null when no
     * transaction is running on this thread.
     */
    Connection getTransConnection(DBServerIpCred cred) throws Exception {
        TransState state = currentTransState.get();
        return state == null ? null : state.getConnection(cred);
    }

    private Object runInOwnTransaction(Task task, Object callBackData) throws Exception {
        TransState state = new TransState();
        currentTransState.set(state);
        boolean committed = false;
        try {
            Object result = task.execute(callBackData);
            state.commit();
            committed = true;
            return result;
        } finally {
            currentTransState.remove();
            if (!committed) {
                state.rollback();
            }
            state.close();
        }
    }

    private static final class TransState {

        private final Map<String, Connection> connections = new LinkedHashMap<String, Connection>();

        Connection getConnection(DBServerIpCred cred) throws Exception {
            String key = cred.getClass().getName() + "|" + cred.ipAddr + "|" + cred.dbName + "|" + cred.userName;
            Connection con = connections.get(key);
            if (con == null) {
                con = cred.getConnection();
                connections.put(key, con);
                con.setAutoCommit(false);
            }
            return con;
        }

        void commit() throws SQLException {
            for (Connection con : connections.values()) {
                con.commit();
            }
        }

        void rollback() {
            for (Connection con : connections.values()) {
                try {
                    con.rollback();
                } catch (SQLException e) {
                    LOGGER.log(Level.WARNING, "Rollback failed", e);
                }
            }
        }

        void close() {
            for (Connection con : connections.values()) {
                try {
                    con.close();
                } catch (SQLException e) {
                    LOGGER.log(Level.WARNING, "Closing a transaction connection failed", e);
                }
            }
        }
    }
}
