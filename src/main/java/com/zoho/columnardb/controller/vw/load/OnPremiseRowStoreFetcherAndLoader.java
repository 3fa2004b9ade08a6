/*
 * Exports a query result from a PostgreSQL connection into one local file by passing straight
 * through to RowStoreFetcher.copyOut, returning its row count.
 */
package com.zoho.columnardb.controller.vw.load;

import java.sql.Connection;

/**
 * Export step of the on-premise load (and of a data cache from a PostgreSQL host): the whole
 * result goes into one file, which the caller then loads.
 */
public class OnPremiseRowStoreFetcherAndLoader {

	/**
	 * Same job as a RowStoreFetcher batch: streams the COPY output of query into fileName and
	 * returns the row count. conn must be the raw PostgreSQL connection.
	 */
	public static long copyOut(Connection conn, String fileName, String query) throws Exception {
		return RowStoreFetcher.copyOut(conn, fileName, query);
	}

}
