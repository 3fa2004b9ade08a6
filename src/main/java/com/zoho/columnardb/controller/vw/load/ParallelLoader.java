/*
 * Copies a JDBC result set into the column store row by row through a prepared insert, sending
 * batches of a configurable size, and returns the row count.
 */
package com.zoho.columnardb.controller.vw.load;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * JDBC load path (zdb.columnardb.loadmethod=1): copies every row of a source result set into an
 * insert statement on the column store and runs it in batches. Commit is left to the caller's
 * transaction.
 */
public class ParallelLoader {

	private static final Logger LOGGER = Logger.getLogger(ParallelLoader.class.getName());

	private final PreparedStatement insertStmt;
	private final ResultSet rs;
	private final int colCount;
	/**
	 * Used only in log lines; it stays empty unless setThreadId is called.
	 */
	private String requestThreadId = "";

	/**
	 * rs must already be on its first row; insertStmt takes colCount parameters.
	 */
	public ParallelLoader(PreparedStatement insertStmt, ResultSet rs, int colCount) {
		this.insertStmt = insertStmt;
		this.rs = rs;
		this.colCount = colCount;
	}

	/**
	 * Returns the number of rows added, counting the current row first. A batch is sent every
	 * zdb.columnardb.jdbc.batch.size rows (default 1000) and once more for the rest.
	 */
	public int batchUpdate() throws Exception {
		// The batch size must be positive, because it is used as a modulus below.
		int batchSize = Integer.getInteger("zdb.columnardb.jdbc.batch.size", 1000);
		int rowCount = 0;
		long time = System.currentTimeMillis();
		// A do-while loop, because the caller has already moved rs onto its first row; a while
		// loop would skip that row.
		do {
			for (int i = 1; i <= colCount; i++) {
				insertStmt.setObject(i, rs.getObject(i));
			}
			insertStmt.addBatch();
			rowCount++;
			// Example: with a batch size of 1000 and 2500 rows, batches are sent at rows 1000 and
			// 2000, and the remaining 500 are sent after the loop.
			if (rowCount % batchSize == 0) {
				insertStmt.executeBatch();
				LOGGER.log(Level.INFO, "Thread {0} : rows loaded {1}", new Object[]{requestThreadId, rowCount});
			}
		} while (rs.next());
		// Skipped when the count is an exact multiple of the batch size (for example 2000), since
		// the last full batch was already sent.
		if (rowCount % batchSize != 0) {
			insertStmt.executeBatch();
		}
		LOGGER.log(Level.INFO, "Thread {0} : batch load of {1} rows took {2} ms", new Object[]{requestThreadId, rowCount, System.currentTimeMillis() - time});
		return rowCount;
	}

	public void setThreadId(String requestThreadId) {
		this.requestThreadId = requestThreadId;
	}

}
