/*
 * Brings up a controller node: start() checks settings and registration in the admin store and the
 * column database server, and main then starts the background jobs and an HTTP server. start()
 * loads properties, checks the other grid when this grid is read-only, and resolves the node ID
 * from this host's IP address. It then loads credentials and settings, and reads the instance ID
 * from the column database server. When no instance ID exists, it registers a new one in the admin
 * store, records it on the server and marks the node. In both cases it publishes the instance,
 * node and parent node IDs through ChangeDataController's static fields, clears this node's sync
 * locks and runs the startup tasks.
 */
package com.zoho.columnardb.admin;

import com.zoho.columnardb.controller.framework.ReUseRowStoreAdapter;
import com.zoho.columnardb.controller.util.ClusterWiseJobScheduler;
import com.zoho.columnardb.controller.util.ConsoleOut;
import com.zoho.columnardb.controller.util.DataGridInstanceFetchUtil;
import com.zoho.columnardb.controller.util.QueryUtil;
import com.zoho.columnardb.controller.util.SyncConfigurationUtil;
import com.zoho.columnardb.controller.util.SyncScheduler;
import com.zoho.columnardb.controller.util.SyncedFilesCleaner;
import com.zoho.columnardb.controller.util.TableRewriteScheduler;
import com.zoho.columnardb.controller.util.TableStatsGenerationScheduler;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.columnardb.dataCache.DataCacheController;
import com.zoho.columnardb.dataCache.DataCacheScheduler;
import com.zoho.columnardb.sync.commands.ScriptUtil;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSlaveAdapter;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

import java.util.Timer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ControllerRegister{
	
	private static final Logger LOGGER= Logger.getLogger(ControllerRegister.class.getName());

		
	public static void start() throws Exception
	{
		String ipAddress = System.getProperty("coldb.ipaddress","127.0.0.1");
		if(ipAddress == null)
		{
			ConsoleOut.println("Controller IPAddress is not assigned");
			throw new Exception("Controller IPAddress is not assigned");
		}
				
		ChangeDataController.loadColDBProperties();
		String controllerName = "";
		// A read-only grid may start only when the other grid's database address is set and that
		// grid passes the read-write master check. Otherwise an exception is thrown, and main
		// prints it and exits with status 1.
		if(DataGridInstanceFetchUtil.isReadOnlyDataGrid())
		{
			controllerName = "DR - ";
			String otherGridJbossdbIp = System.getProperty("zdb.rowstore.othergrid.jbossDBIpAddr");
			if(otherGridJbossdbIp == null || otherGridJbossdbIp.isEmpty())
			{
				ConsoleOut.println("Currently configured mysql cluster in DR. Please give Main Grid JbossDB IP Address, User name & Password ");
				throw new Exception("Currently configured mysql cluster in DR. Please give Main Grid JbossDB IP Address, User name & Password");
			}
			
			boolean isRWMasterCluster= DataGridInstanceFetchUtil.isRWMasterCluster("OtherGrid");
			if(!isRWMasterCluster)
			{
				ConsoleOut.println("Please Enter proper Main mysql cluster IP for DR. ");
				throw new Exception("Please Enter proper Main mysql cluster IP for DR. ");
			}
		}
		
		long nodeID = checkNodeID(ipAddress);
		
		ChangeDataController.loadColDBServerCred();
		
		ColDBPropsUtil.loadColDBPropsUtil(nodeID);
		
		ChangeDataController.loadStaticVariables();
		
		long instanceID = checkInstanceID();
		// A zero here is what checkInstanceID returns when the server holds no instance row, which
		// marks a first start.
		if(instanceID == 0L) 
		{
			//New controller register
			ConsoleOut.println(controllerName + " New controller registration..");
			log(controllerName + " New controller registration..");
			// The new ID comes from the admin store. It is then written to the column database
			// server so that the next start takes the restart branch.
			instanceID = registerController();
			updateInstnaceID(instanceID);
			updateNodeStatus(nodeID, instanceID);
		}
		else 
		{
			//Controller restart
			ConsoleOut.println(controllerName + " Controller restart");
			log(controllerName + " Controller restart");
			updateNodeStatus(nodeID, instanceID);
		}
		
		ConsoleOut.println(controllerName + " Controller Started.");
		if(ChangeDataController.isVWReadOnly)
		{
			ConsoleOut.println("Controller starts with Read Only Mode");
		}
		log(controllerName + " Controller started..");
		ChangeDataController.instanceID = instanceID;
		ChangeDataController.nodeID = nodeID;
		
		// coldb.parent.nodeid defaults to this node's own ID. For example, nodeID 7 gives "7",
		// which parses back to 7.
		ChangeDataController.parentNodeID = Long.parseLong(System.getProperty("coldb.parent.nodeid",nodeID+""));
		
		SyncConfigurationUtil.loadSyncConfigurationUtil();
		
		ColDBLogger.loadColDBLoggerProps();
		
		// Deletes the sync lock rows held by this node in the admin store, so locks left from an
		// earlier run do not stay in place.
		removeSyncLock(nodeID);
		
		ScriptUtil.executeSyncedFilesDeleteStartupTask();
		
		ServerRestartDecrypt.decryptAllTable(new RptSlaveAdapter(ChangeDataController.colDBServerIpCred));
		
		
	}
	
	
	/**
	 * Runs the DeleteSyncLock statement with NODEID bound to nodeID, using the admin credential.
	 */
	public static void removeSyncLock(long nodeID) throws Exception 
	{
		String updateStatusStr = QueryUtil.getSQLString("DeleteSyncLock", new Object[][] {{"NODEID", nodeID}});
		
		SQLQueryAPI.executeUpdate(updateStatusStr, new RptSlaveAdapter(ChangeDataController.adminCredential));
	}
	
	
	/**
	 * The start: registers the controller, schedules the timer jobs and serves the servlets over
	 * HTTP on coldb.http.port. A failed registration stops the program with its message.
	 */
	public static void main(String[] args) throws Exception {
		try
		{
			// Any failure in start() ends the process before any timer, thread or HTTP server is
			// created.
			start();
		}
		catch(Exception e)
		{
			ConsoleOut.println(e.getMessage());
			System.exit(1);
		}
		// The sync job first runs after syncTimeInterval minutes and repeats at that interval; for
		// example, 5 gives 300000 ms. The cleaner runs at once and then hourly, and the rewrite
		// job runs after 86400000 ms and then daily.
		long minute = 60 * 1000L;
		new Timer("SyncScheduler").schedule(new SyncScheduler(), ChangeDataController.syncTimeInterval * minute, ChangeDataController.syncTimeInterval * minute);
		new Timer("SyncedFilesCleaner").schedule(new SyncedFilesCleaner(), 0, 60 * minute);
		new Timer("TableRewriteScheduler").schedule(new TableRewriteScheduler(), 24 * 60 * minute, 24 * 60 * minute);
		// With statistics off its loop never sleeps, so it is not started then.
		if(ChangeDataController.isOptimizedbAllowed || ChangeDataController.isDataCacheEngine)
		{
			new Thread(new TableStatsGenerationScheduler(), "TableStatsGenerationScheduler").start();
		}
		// Unlike the statistics thread, this thread is started under every configuration.
		new Thread(new ClusterWiseJobScheduler(), "ClusterWiseJobScheduler").start();
		if(ChangeDataController.isDataCacheEngine)
		{
			// Both cache jobs start at once. Creation repeats every second and deletion every
			// minute.
			new Timer("DataCacheCreation").schedule(new DataCacheScheduler(DataCacheScheduler.TYPE_CREATE), 0, 1000L);
			new Timer("DataCacheDeletion").schedule(new DataCacheScheduler(DataCacheScheduler.TYPE_DELETE), 0, minute);
		}
		// coldb.http.port defaults to 8088. join() blocks the main thread until the server stops.
		Server server = new Server(Integer.parseInt(System.getProperty("coldb.http.port", "8088")));
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(SyncStatusChecker.class, "/SyncStatusChecker");
		context.addServlet(SessionProcessListFetcher.class, "/SessionProcessListFetcher");
		context.addServlet(DataCacheController.class, "/DataCacheController");
		server.setHandler(context);
		server.start();
		ConsoleOut.println("Serving HTTP on port " + server.getURI().getPort());
		server.join();
	}
	

	
	/**
	 * Column 0 of the first row is the node ID and column 1 is stored as
	 * ChangeDataController.dbType. A missing row or a null node ID throws, and column 1 must be
	 * non-null when a row is found.
	 */
	public static long checkNodeID(String ipAddress) throws Exception
	{
		String checkNodeID = QueryUtil.getSQLString("GetNodeID",new Object[][]{{"IPADDRESS",ipAddress}});
		
		Object[] nodeRow = SQLQueryAPI.getFirstResultAsArray(checkNodeID, new RptSlaveAdapter(ChangeDataController.adminCredential));

		if(nodeRow != null && nodeRow[0] != null)
		{
			ChangeDataController.dbType = nodeRow[1].toString();
			return Long.parseLong(nodeRow[0].toString());
		}
		else
		{
			ConsoleOut.println("IP address is not mapped with node ID. Please assign using ControllerMgmt.jsp page before proceed");
			throw new Exception("IP address is not mapped with node ID. Please assign using ControllerMgmt.jsp page before proceed");
		}
	}
	
	/**
	 * Writes the instance ID to the column database server, which is where checkInstanceID reads
	 * it back.
	 */
	public static void updateInstnaceID(long instanceID) throws Exception
	{
		String insertStr = QueryUtil.getSQLString("InsertIntoInstance", new Object[][]{{"INSTANCEID",instanceID}});

		Adapter coldbAdapter = new RptSlaveAdapter(ChangeDataController.colDBServerIpCred);
		SQLQueryAPI.executeUpdate(insertStr, coldbAdapter);
	}
	/**
	 * Returns the first value of GetInstanceID parsed as a long, or 0 when the query yields no
	 * value.
	 */
	public static long checkInstanceID() throws Exception
	{
		String checkInstanceID = QueryUtil.getSQLString("GetInstanceID");
		Adapter coldbAdapter = new RptSlaveAdapter(ChangeDataController.colDBServerIpCred);
		Object insID = SQLQueryAPI.getFirstValue(checkInstanceID, coldbAdapter);
		if(insID != null)
		{
			return Long.parseLong(insID.toString());
		}
		return 0L;
	}
	
	
	/**
	 * The insert and the ID query go through one ReUseRowStoreAdapter, so both statements run on
	 * the same reused connection. That connection is closed in finally, whether registration
	 * succeeds or throws.
	 */
	public static long registerController() throws Exception
	{
		ReUseRowStoreAdapter reuseRowStoreAdapter = new ReUseRowStoreAdapter(ChangeDataController.adminCredential);
		
		try								
		{
			log("Admin IP Credential in registercontroller"+reuseRowStoreAdapter.credForGetConn.ipAddr);
			String insertStr = QueryUtil.getSQLString("InsertIntoColDBInstance",true);
			SQLQueryAPI.executeUpdate(insertStr, reuseRowStoreAdapter);
			
			
			String getControllerID = QueryUtil.getSQLString("GetLastInserID", true);
			Object insID = SQLQueryAPI.getFirstValue(getControllerID, reuseRowStoreAdapter);
			if(insID == null)
			{
				ConsoleOut.println("Registration failure");
				throw new Exception("Registration failure");
			}
			return Long.parseLong(insID.toString());
		}
		finally	
		{
			reuseRowStoreAdapter.closeReUsedCon();
		}
	}
	
	/**
	 * Binds both IDs into UpdateNodeStatus and runs it against the admin store on every start.
	 */
	public static void updateNodeStatus(long nodeID, long instanceID) throws Exception 
	{
		String updateStatusStr = QueryUtil.getSQLString("UpdateNodeStatus", new Object[][] {{"INSTANCEID", instanceID}, {"NODEID", nodeID}});
		
		SQLQueryAPI.executeUpdate(updateStatusStr, new RptSlaveAdapter(ChangeDataController.adminCredential));
	}
	
	/**
	 * Logs at INFO using msg.toString().
	 */
	private static void log(Object msg)
	{
		LOGGER.log(Level.INFO, msg.toString());
	}
}
