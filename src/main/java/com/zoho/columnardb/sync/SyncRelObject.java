/*
 * Describes one unit of relation sync. The table ids and cyclic flag fix its identity for hash
 * sets and maps. The sub type and mod details map may be swapped through the update methods
 * without changing that identity.
 */
package com.zoho.columnardb.sync;

import com.zoho.columnardb.controller.relmodel.RelationalObject;

import java.util.List;
import java.util.Map;

/**
 * A relation or a cyclic group to sync. Sub types are 0 none, 1 new, 2 DDL, 3 DML and 4 partial
 * new (a flat table of the relation forces it). Equality and hashing use the table ids and the
 * cyclic flag, which do not change after construction.
 */
public class SyncRelObject {

	/**
	 * The relation's sync order, or the cyclic group's tables. May be null.
	 */
	public final List<Long> tableIds;
	public final boolean isCyclic;
	/**
	 * Null for a cyclic group.
	 */
	public final RelationalObject relObject;
	/**
	 * May be null.
	 */
	public final List<SyncTableObject> syncFlatList;
	/**
	 * May be null.
	 */
	public Map<Long, TableModDetails> tableModDetailsMap;

	/**
	 * Not part of equality, so updateSyncSubType can run while the object sits in a set.
	 */
	private int syncSubType;

	/**
	 * Cached hash, where 0 means not yet computed; a list whose hash works out to 0 is recomputed
	 * on each call.
	 */
	private int hash;

	public SyncRelObject(List<Long> tableIds, Map<Long, TableModDetails> tableModDetailsMap, int syncSubType, RelationalObject relObject, List<SyncTableObject> syncFlatList, boolean isCyclic) {
		this.tableIds = tableIds;
		this.tableModDetailsMap = tableModDetailsMap;
		this.syncSubType = syncSubType;
		this.relObject = relObject;
		this.syncFlatList = syncFlatList;
		this.isCyclic = isCyclic;
	}

	public int getSyncSubType() {
		return syncSubType;
	}

	public void updateSyncSubType(int syncSubType) {
		this.syncSubType = syncSubType;
	}

	public void updateTableModDetailsMap(Map<Long, TableModDetails> tableModDetailsMap) {
		this.tableModDetailsMap = tableModDetailsMap;
	}

	@Override
	public int hashCode() {
		if (hash == 0) {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((tableIds == null) ? 0 : tableIds.hashCode());
			// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
			result = prime * result + (isCyclic ? 1231 : 1237);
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
		SyncRelObject other = (SyncRelObject) obj;
		if (isCyclic != other.isCyclic)
			return false;
		// Two objects with null tableIds are equal when their cyclic flags match.
		if (tableIds == null) {
			return other.tableIds == null;
		}
		return tableIds.equals(other.tableIds);
	}
}
