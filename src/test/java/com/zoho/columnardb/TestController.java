/*
 * Shared static fixture for integration tests. setUpDatabases drops and recreates the stores
 * through external mariadb, psql and setup.sh commands, then sets the system properties the
 * controller reads. start launches ControllerRegister.main on a daemon thread and polls its HTTP
 * port. The helpers send HTTP requests or run SQL against each store. port is shared state:
 * setUpDatabases sets it, start tests it, and get and isServing use it. ONPREMISE chooses which
 * databases and JDBC URLs are used.
 */
package com.zoho.columnardb;

import com.zoho.columnardb.admin.ControllerRegister;
import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 * Test fixture: a fresh setup (admin DB, columnar database, one customer's row store, made by
 * scripts/setup.sh from conf/schema/), then the controller started once per JVM the way
 * ControllerRegister.main starts it. Database names start with the system property
 * coldb.test.prefix (default "coldbtest"), so that two runs on one machine keep apart.
 */
public final class TestController
{
	public static final String PREFIX = System.getProperty("coldb.test.prefix", "coldbtest");
	public static final String ADMIN_DB = PREFIX + "_admin";
	public static final String COL_DB = PREFIX + "_reports";
	public static final String ROW_DB = PREFIX + "_rs";
	/**
	 * Ends with a slash; the same directory is the source and the destination dir and is also
	 * passed to setup.sh.
	 */
	public static final String LOAD_DIR = "/tmp/" + PREFIX + "-load/";
	/**
	 * The one customer that start registers and that every sync request sends.
	 */
	public static final long ZUID = 1001, ZSOID = 2001;
	/**
	 * The JVM's working directory; scripts and conf are found relative to it, so tests must run
	 * from the project root.
	 */
	public static final String ROOT = new File("").getAbsolutePath();
	/** The on-premise Postgres build (a JVM started with -Dcoldb.onpremise.build=true -Dcoldb.postgres.build=true): admin DB, row store and, in schema COL_DB, the columnar store in one PostgreSQL database ADMIN_DB. */
	public static final boolean ONPREMISE = Boolean.getBoolean("coldb.onpremise.build");
	/**
	 * Stays 0 until setUpDatabases picks a port; start reads 0 as "nothing started yet".
	 */
	private static int port;

	private TestController()
	{
	}

	/** A step of a test that may throw: a check that await repeats, or work done around a setting. */
	public interface Step
	{
		void run() throws Exception;
	}

	/** Repeats check every 100 ms until it passes; after millis its last failure is thrown. */
	public static void await(long millis, Step check) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while(true)
		{
			try
			{
				check.run();
				return;
			}
			catch(AssertionError | Exception e)
			{
				// Checked only after a failure, so check runs at least once even with millis 0,
				// and the last real failure is thrown, not a timeout.
				if(System.currentTimeMillis() > end)
				{
					throw e;
				}
			}
			Thread.sleep(100);
		}
	}

	/** A log handler that adds the message of each record, parameters filled in, to messages. */
	public static Handler logHandler(List<String> messages)
	{
		return new Handler()
		{
			public void publish(LogRecord r)
			{
				// formatMessage fills {0}-style parameters from the record, so the stored text
				// matches what the log shows.
				messages.add(new SimpleFormatter().formatMessage(r));
			}

			public void flush()
			{
			}

			public void close()
			{
			}
		};
	}

	/** A started SSH server on a free loopback port for one user: scp serves its files, other commands run in /bin/sh. */
	public static SshServer sshServer(String user, String password) throws IOException
	{
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		sshd.setPasswordAuthenticator((u, p, session) -> user.equals(u) && password.equals(p));
		// scp commands go to ScpCommandFactory; any other command line goes to the delegate, which
		// runs it through /bin/sh -c.
		sshd.setCommandFactory(new ScpCommandFactory.Builder().withDelegate((channel, command) -> new ProcessShellFactory(command, "/bin/sh", "-c", command).createShell(channel)).build());
		sshd.start();
		return sshd;
	}

	/** Drops and creates the databases, registers the customer, and sets the settings. */
	public static synchronized void setUpDatabases() throws Exception
	{
		if(ONPREMISE)
		{
			// On-premise one PostgreSQL database holds admin, row store and columnar schema, so
			// one drop clears all three; WITH (FORCE) ends sessions still connected.
			run("psql", "-h", "127.0.0.1", "-U", "postgres", "-q", "-c", "DROP DATABASE IF EXISTS " + ADMIN_DB + " WITH (FORCE)");
			setup("onpremise", String.valueOf(ZSOID));
		}
		else
		{
			// Both MariaDB databases are dropped in one mariadb -e call; the columnar database
			// lives in PostgreSQL and is dropped separately.
			mariadb("DROP DATABASE IF EXISTS " + ADMIN_DB + "; DROP DATABASE IF EXISTS " + ROW_DB);
			run("psql", "-h", "127.0.0.1", "-U", "postgres", "-q", "-c", "DROP DATABASE IF EXISTS " + COL_DB + " WITH (FORCE)");
			setup();
			setup("rowstore", ROW_DB, String.valueOf(ZSOID));
		}
		System.setProperty("server.dir", ROOT);
		System.setProperty("script.dir", ROOT + "/scripts/");
		System.setProperty("zdb.rowstore.jbossDBName", ADMIN_DB);
		System.setProperty("coldb_dbname", COL_DB);
		System.setProperty("source.dir", LOAD_DIR);
		System.setProperty("destination.dir", LOAD_DIR);
		// Port 0 makes the OS choose a free port; the socket closes at once so the controller can
		// bind that port.
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		System.setProperty("coldb.http.port", String.valueOf(port));
	}

	/** Runs scripts/setup.sh with this run's database names. */
	public static void setup(String... args) throws Exception
	{
		// List.of is immutable, so the script path is copied into an ArrayList before the
		// arguments are added.
		List<String> cmd = new ArrayList<>(List.of(ROOT + "/scripts/setup.sh"));
		cmd.addAll(List.of(args));
		ProcessBuilder pb = new ProcessBuilder(cmd);
		// The database names reach the script through the environment, not through arguments.
		pb.environment().put("COLDB_ADMIN_DB", ADMIN_DB);
		pb.environment().put("COLDB_DBNAME", COL_DB);
		pb.environment().put("COLDB_LOAD_DIR", LOAD_DIR);
		run(pb);
	}

	/** A fresh setup and the controller started as ControllerRegister.main starts it; once per JVM. */
	public static synchronized void start() throws Exception
	{
		// A controller already started in this JVM is reused while its port still accepts
		// connections.
		if(port != 0 && isServing())
		{
			return;
		}
		setUpDatabases();
		// INSERT ... SELECT adds one customer row for each node row the setup made.
		admin("INSERT INTO ColDBCustomer (ZUID, ZSOID, NODEID, SCHEDULER_TYPE) SELECT ?, ?, NODEID, 1 FROM ColDBNode", ZUID, ZSOID);
		Thread main = new Thread(() -> {
			try
			{
				ControllerRegister.main(new String[0]);
			}
			catch(Exception e)
			{
				// The failure ends only this thread; start sees it through isAlive and throws its
				// own exception.
				throw new IllegalStateException(e);
			}
		}, "ControllerRegister.main");
		// Daemon, so the JVM can exit after the tests while the controller still runs.
		main.setDaemon(true);
		main.start();
		// Waits up to 60 seconds, polling every 200 ms, and stops early if the main thread has
		// died.
		long end = System.currentTimeMillis() + 60000;
		while(!isServing())
		{
			if(System.currentTimeMillis() > end || !main.isAlive())
			{
				throw new IllegalStateException("controller did not start");
			}
			Thread.sleep(200);
		}
	}

	private static boolean isServing()
	{
		// Only checks that something accepts TCP connections on the port, not that the controller
		// answers HTTP.
		try(java.net.Socket s = new java.net.Socket("127.0.0.1", port))
		{
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}

	/** GET http://127.0.0.1:port/path and the body of the answer. */
	public static String get(String pathAndQuery) throws Exception
	{
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + pathAndQuery).openConnection();
		// Read timeout of 5 minutes for long syncs; the connect timeout keeps its default.
		con.setReadTimeout(300000);
		// Codes of 400 and up are read from the error stream, so a failing request returns its
		// body instead of throwing. A missing stream gives "".
		try(InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream())
		{
			return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
		}
	}

	/** A sync request of the application: /SyncStatusChecker?DBID=..&ZUID=..&ZSOID=..&params. */
	public static String sync(long dbId, String params) throws Exception
	{
		return get("/SyncStatusChecker?DBID=" + dbId + "&ZUID=" + ZUID + "&ZSOID=" + ZSOID + "&" + params);
	}

	public static Connection adminConnection() throws Exception
	{
		// On-premise the admin tables share the row store's PostgreSQL database, so the same
		// connection serves both.
		return ONPREMISE ? rowConnection() : DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/" + ADMIN_DB, "root", "");
	}

	public static Connection rowConnection() throws Exception
	{
		// allowMultiQueries lets one MariaDB statement string hold several statements.
		return DriverManager.getConnection(ONPREMISE ? "jdbc:postgresql://127.0.0.1:5432/" + ADMIN_DB : "jdbc:mysql://127.0.0.1:3306/" + ROW_DB + "?allowMultiQueries=true", "root", "");
	}

	public static Connection colConnection() throws Exception
	{
		// On-premise the columnar store is a schema of ADMIN_DB, chosen by currentSchema.
		return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + (ONPREMISE ? ADMIN_DB + "?currentSchema=" + COL_DB : COL_DB), "root", "");
	}

	public static List<List<Object>> admin(String sql, Object... args) throws Exception
	{
		try(Connection c = adminConnection())
		{
			return sql(c, sql, args);
		}
	}

	public static List<List<Object>> row(String sql, Object... args) throws Exception
	{
		try(Connection c = rowConnection())
		{
			return sql(c, sql, args);
		}
	}

	public static List<List<Object>> col(String sql, Object... args) throws Exception
	{
		try(Connection c = colConnection())
		{
			return sql(c, sql, args);
		}
	}

	/** Runs one statement with bind parameters: the rows of a query, or [[update count]]. */
	public static List<List<Object>> sql(Connection c, String sql, Object... args) throws Exception
	{
		try(PreparedStatement ps = c.prepareStatement(sql))
		{
			for(int i = 0; i < args.length; i++)
			{
				// JDBC parameters are 1-based, so args[0] binds to the first ?.
				ps.setObject(i + 1, args[i]);
			}
			List<List<Object>> rows = new ArrayList<>();
			// execute returns false for an update count; an INSERT of one row, for example, gives
			// [[1]].
			if(!ps.execute())
			{
				rows.add(List.of(ps.getUpdateCount()));
				return rows;
			}
			try(ResultSet rs = ps.getResultSet())
			{
				int n = rs.getMetaData().getColumnCount();
				while(rs.next())
				{
					List<Object> r = new ArrayList<>();
					for(int i = 1; i <= n; i++)
					{
						r.add(rs.getObject(i));
					}
					rows.add(r);
				}
			}
			return rows;
		}
	}

	private static void mariadb(String sql) throws Exception
	{
		run("mariadb", "-h", "127.0.0.1", "-u", "root", "-e", sql);
	}

	private static void run(String... cmd) throws Exception
	{
		run(new ProcessBuilder(cmd));
	}

	private static void run(ProcessBuilder pb) throws Exception
	{
		pb.redirectErrorStream(true);
		Process p = pb.start();
		// All output is read before waitFor so the child cannot block on a full pipe; stderr is
		// merged in, so a failure message includes it.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if(p.waitFor() != 0)
		{
			throw new IllegalStateException(pb.command() + " failed: " + out);
		}
	}
}
