/*
 * Wraps one flat table id with its mod details and caches the sub type derived from them. Identity
 * stays tied to the id, so the details and sub type may change while the object is in a set.
 */
package com.zoho.columnardb.sync;

/**
 * One flat table to sync. The sub type comes from the table's mod details and is kept until
 * resetSyncSubType is called after tableModDetails was replaced. Equality and hashing use only the
 * table id, so two requests for the same table are the same sync.
 */
public class SyncTableObject {

	public final long tableId;

	/**
	 * May be null when no details were found; the sub type is then 0.
	 */
	public TableModDetails tableModDetails;

	private int syncSubType;

	private int hash;

	public SyncTableObject(long tableId, TableModDetails tableModDetails) {
		this.tableId = tableId;
		this.tableModDetails = tableModDetails;
		resetSyncSubType();
	}

	/**
	 * 0 none, 1 new, 2 DDL, 3 DML, truncate-add or refresh.
	 */
	public int getSyncSubType() {
		return syncSubType;
	}

	public void resetSyncSubType() {
		syncSubType = tableModDetails == null ? 0 : tableModDetails.getSyncSubType();
	}

	@Override
	public int hashCode() {
		if (hash == 0) {
			final int prime = 31;
			int result = 1;
			// Folds the 64-bit id into 32 bits the way Long.hashCode does; for id 5 the result is
			// 31 + 5 = 36.
			result = prime * result + (int) (tableId ^ (tableId >>> 32));
			hash = result;
		}
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SyncTableObject other = (SyncTableObject) obj;
		return tableId == other.tableId;
	}
}
