/*
 * Moves batch files from a remote row-store host to this host over SSH and feeds them to a
 * ParallelFastLoader. As a ParallelConsumer it receives batch numbers in consume. For each number
 * it copies the matching file with the SCP protocol over an exec channel, then passes the number
 * on with addNewProduce. dataFinished waits on the loader. exec runs other shell commands on the
 * same host. Both paths share one lazily opened JSch session, which is reopened if it drops, and
 * close ends that session.
 */
package com.zoho.columnardb.controller.vw.load;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.maverick.ssh.SshException;
import com.zoho.columnardb.controller.vw.ChangeDataController;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sits between RowStoreFetcher and ParallelFastLoader when the row store is on another host. Each
 * queued item is an Integer batch number: the batch file is copied over SCP from sourceFileDir on
 * the row-store host to destinationFileDir here (same file name), then handed to the loader.
 * Commands passed to exec run on the row-store host. SSH failures are thrown as SshException.
 */
public class ParallelScpData extends ParallelConsumer {

	private static final Logger LOGGER = Logger.getLogger(ParallelScpData.class.getName());

	private final String host;
	private final int port;
	private final String user;
	private final String password;
	private final int timeoutMillis;
	private final ParallelFastLoader loader;
	private final String tableName;
	private String requestThreadId = "";
	/**
	 * Shared by exec and copyFromRemote; getSession creates it and replaces it, and close clears
	 * it.
	 */
	private Session session;

	/**
	 * port 0 means the SSH port of the row-store hosts (zdb.scp.port, default 22). timeout is in seconds (zdb.scp.timeout) and bounds the
	 * connect and every socket read. Callers pass the grid password twice; one login password is
	 * enough, so the second is not kept.
	 */
	public ParallelScpData(int port, String host, String user, String password, String password2, int timeout, ParallelFastLoader loader, String tableName) {
		super("ScpData");
		// Example: a port of 0 with no zdb.scp.port property gives 22.
		this.port = port == 0 ? Integer.parseInt(System.getProperty("zdb.scp.port", "22")) : port;
		this.host = host;
		this.user = user;
		this.password = password;
		// Example: a timeout of 30 becomes 30000 ms, used for channel connects, the session
		// connect, the socket reads and the exit wait in exec.
		this.timeoutMillis = timeout * 1000;
		this.loader = loader;
		this.tableName = tableName;
	}

	@Override
	public void consume(Object data) throws Exception {
		// Data must be an Integer batch number. The names match RowStoreFetcher.getFileName.
		int count = ((Integer) data).intValue();
		// The remote and local files share a name and differ only in directory, so the loader
		// later finds the copied file under its own path.
		String remoteFile = ChangeDataController.sourceFileDir + loader.getFileNameWithoutDir(count);
		long time = System.currentTimeMillis();
		copyFromRemote(remoteFile, loader.getFileName(count));
		LOGGER.log(Level.INFO, "Table {0} : copied {1} from {2} in {3} ms", new Object[]{tableName, remoteFile, host, System.currentTimeMillis() - time});
		// Called only after the copy finished without an exception, so the loader never sees a
		// partly written file.
		loader.addNewProduce(data);
	}

	/**
	 * Returns after the loader has loaded every batch.
	 */
	@Override
	public void dataFinished() throws Exception {
		loader.finished();
	}

	/**
	 * Runs cmd on the row-store host. A non-zero exit is a failure unless ignoreException is set,
	 * as in ScriptUtil.executeCommandTask; SSH failures always throw.
	 */
	@Override
	public void exec(String cmd, boolean ignoreException) throws Exception {
		LOGGER.log(Level.INFO, "Executing on {0} :: {1}", new Object[]{host, cmd});
		ChannelExec channel = openExecChannel(cmd);
		try {
			ByteArrayOutputStream err = new ByteArrayOutputStream();
			// Remote stderr is captured so that it appears in the failure message.
			channel.setErrStream(err);
			InputStream in = channel.getInputStream();
			channel.connect(timeoutMillis);
			// Blocks until the remote side closes stdout, so the command has normally finished by
			// the time the exit status is read.
			String output = new String(in.readAllBytes());
			long waitUntil = System.currentTimeMillis() + timeoutMillis;
			// Waits up to the timeout for the channel to close, because JSch reports an exit
			// status of -1 until it has received the real one.
			while (!channel.isClosed() && System.currentTimeMillis() < waitUntil) {
				Thread.sleep(50);
			}
			// A -1 left after the wait is non-zero, so it counts as a failure unless
			// ignoreException is set.
			int exitStatus = channel.getExitStatus();
			if (exitStatus != 0 && !ignoreException) {
				// Exit failures throw RuntimeException, while I/O and SSH failures are wrapped as
				// SshException below.
				throw new RuntimeException("The exit value is " + exitStatus + "\n" + output + err + " for remote cmd ::" + cmd);
			}
			LOGGER.log(Level.INFO, "remote command finished with exit status {0}", exitStatus);
		} catch (JSchException | IOException e) {
			throw new SshException("Remote command failed on " + host + " :: " + cmd, e);
		} finally {
			channel.disconnect();
		}
	}

	/**
	 * SCP download ("scp -f"): acknowledge, read the "C<mode> <size> <name>" header, acknowledge,
	 * read size bytes, check the status byte, acknowledge.
	 */
	private void copyFromRemote(String remoteFile, String localFile) throws Exception {
		// The path is wrapped in single quotes so that the remote shell passes it to scp as one
		// argument.
		ChannelExec channel = openExecChannel("scp -f '" + remoteFile + "'");
		try {
			OutputStream out = channel.getOutputStream();
			InputStream in = channel.getInputStream();
			channel.connect(timeoutMillis);
			// The first zero byte tells the remote scp to start sending.
			sendAck(out);
			// 'C' starts a file header; in SCP, 1 and 2 mean a warning and an error, and the rest
			// of that line is the message.
			int type = in.read();
			String header = readLine(in, remoteFile);
			if (type != 'C') {
				throw new SshException("scp of " + remoteFile + " from " + host + " failed : " + header);
			}
			// The header read after the 'C' byte is "<mode> <size> <name>", so field 1 is the byte
			// count; for example, "0644 1234 f" gives 1234.
			long remaining = Long.parseLong(header.split(" ")[1]);
			// This acknowledgement asks the remote side for the file contents.
			sendAck(out);
			try (FileOutputStream fos = new FileOutputStream(localFile)) {
				byte[] buf = new byte[65536];
				while (remaining > 0) {
					// Never reads past the announced size, so the status byte that follows the
					// data is not swallowed. Example: 100000 bytes are read as 65536 and then
					// 34464.
					int read = in.read(buf, 0, (int) Math.min(buf.length, remaining));
					if (read < 0) {
						throw new SshException("scp of " + remoteFile + " from " + host + " ended early");
					}
					fos.write(buf, 0, read);
					remaining -= read;
				}
			}
			// 0 means the transfer ended well; a positive value comes with a message line, and -1
			// means the stream ended without a status.
			int status = in.read();
			if (status != 0) {
				throw new SshException("scp of " + remoteFile + " from " + host + " failed : " + (status > 0 ? readLine(in, remoteFile) : "no status"));
			}
			// The final acknowledgement lets the remote scp exit cleanly.
			sendAck(out);
		} catch (JSchException | IOException e) {
			throw new SshException("scp of " + remoteFile + " from " + host + " failed", e);
		} finally {
			channel.disconnect();
		}
	}

	private static void sendAck(OutputStream out) throws IOException {
		out.write(0);
		out.flush();
	}

	private String readLine(InputStream in, String remoteFile) throws Exception {
		StringBuilder sb = new StringBuilder();
		int c;
		// Reads one byte at a time up to the newline and leaves the newline out; an end of stream
		// before it throws and includes what was read so far.
		while ((c = in.read()) != '\n') {
			if (c < 0) {
				throw new SshException("scp of " + remoteFile + " from " + host + " got no reply : " + sb);
			}
			sb.append((char) c);
		}
		return sb.toString();
	}

	private ChannelExec openExecChannel(String cmd) throws Exception {
		try {
			ChannelExec channel = (ChannelExec) getSession().openChannel("exec");
			channel.setCommand(cmd);
			return channel;
		} catch (JSchException e) {
			throw new SshException("Opening an SSH channel to " + host + " failed", e);
		}
	}

	/**
	 * One session serves both the fetcher thread (exec) and the loader thread (copies); it is
	 * opened on first use and again if it dropped.
	 */
	private synchronized Session getSession() throws Exception {
		// Also reconnects when the old session dropped, so a long load survives a lost connection.
		if (session == null || !session.isConnected()) {
			try {
				Session newSession = new JSch().getSession(user, host, port);
				newSession.setPassword(password);
				newSession.setConfig("StrictHostKeyChecking", "no");
				// This sets the socket read timeout, which bounds each blocking read in exec and
				// copyFromRemote.
				newSession.setTimeout(timeoutMillis);
				newSession.connect(timeoutMillis);
				// The field is assigned only after connect succeeds, so a failed attempt leaves
				// the previous session in place.
				session = newSession;
			} catch (JSchException e) {
				throw new SshException("SSH connection to " + user + "@" + host + ":" + port + " failed", e);
			}
		}
		return session;
	}

	/**
	 * Closes the SSH session; safe to call more than once.
	 */
	public synchronized void close() {
		if (session != null) {
			session.disconnect();
			// Clearing the field lets a later getSession open a new session.
			session = null;
		}
	}

	public void setThreadId(String requestThreadId) {
		this.requestThreadId = requestThreadId;
	}

	@Override
	public String getThreadId() {
		return this.requestThreadId;
	}

}
