/*
 * Pairs a request with a delay; the queue's worker sleeps that long before running the request's
 * table sync.
 */
package com.zoho.columnardb.sync.related.tables;

import com.zoho.columnardb.sync.SyncDBObject;

/**
 * A table sync to run later from RelatedTablesOrReSyncQueue: a related-tables sync (type 5)
 * answered before it ran, or a retry of a failed table sync.
 */
public class RelatedTablesOrReSyncObject {

	/**
	 * Fixed when the job is created, while the delay can still be set afterwards.
	 */
	public final SyncDBObject syncDBObject;

	/**
	 * Milliseconds to wait before the sync starts.
	 */
	public long sleepWaitTime = 0;

	public RelatedTablesOrReSyncObject(SyncDBObject syncDBObject) {
		this.syncDBObject = syncDBObject;
	}
}
