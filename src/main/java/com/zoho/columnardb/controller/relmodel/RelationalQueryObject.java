/*
 * Collects the closure through package-private add methods, each of which also folds the added ids
 * into one combined id set. The typed collections keep insertion order for the sync and refresh
 * steps. DBObject fills the object, and sync code reads it through getters that hand back the live
 * collections.
 */
package com.zoho.columnardb.controller.relmodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The dependency closure of one or more query tables or base tables, built by DBObject. It holds
 * every query table of the closure in refresh order (dependencies first) and every base table,
 * split into flat tables, relations and cyclic groups. A base table drags its whole relation or
 * cyclic group into the closure, since such a group is only synced as a whole.
 */
public class RelationalQueryObject {

	/**
	 * Every id of the closure: the query tables themselves, the query tables they use and all base
	 * tables with their relation or cyclic partners. A query table with no dependency leaves only
	 * itself here.
	 */
	public Set<Long> dependentList = new HashSet<Long>();

	private Set<Long> flatTableSet = new LinkedHashSet<Long>();
	/**
	 * RelationalObject does not override equals. So the same object added twice stays one entry,
	 * while two objects with equal sync orders are both kept.
	 */
	private Set<RelationalObject> relObjectList = new LinkedHashSet<RelationalObject>();
	private Set<List<Long>> cyclicList = new LinkedHashSet<List<Long>>();
	private LinkedHashSet<Long> queryTableList = new LinkedHashSet<Long>();
	private Map<Long, Set<Long>> dependentTablesMapForInitialQuery = new HashMap<Long, Set<Long>>();
	private Map<Long, Integer> dependentQueryTableLevelMap = new HashMap<Long, Integer>();

	/**
	 * Adding an id a second time keeps its first position in the refresh order but overwrites its
	 * level and its dependency set.
	 */
	void addQueryTable(Long queryTableId, int level, Set<Long> dependentTables) {
		queryTableList.add(queryTableId);
		dependentQueryTableLevelMap.put(queryTableId, level);
		dependentTablesMapForInitialQuery.put(queryTableId, dependentTables);
		dependentList.add(queryTableId);
	}

	void addFlatTable(Long tableId) {
		flatTableSet.add(tableId);
		dependentList.add(tableId);
	}

	void addRelationalObject(RelationalObject relObject) {
		relObjectList.add(relObject);
		// Only the ids present at this moment are copied in; later changes to the sync order are
		// not tracked.
		dependentList.addAll(relObject.getSyncOrder());
	}

	void addCyclicList(List<Long> cyclicTableList) {
		cyclicList.add(cyclicTableList);
		dependentList.addAll(cyclicTableList);
	}

	/**
	 * The same set as dependentList. It is the lock list of a query-table sync, so {self} alone
	 * marks a query table that uses no table.
	 */
	public Set<Long> getCompleteDepList() {
		// The live set is returned, so a caller that changes it changes this object.
		return dependentList;
	}

	/**
	 * Query table id to the ids it depends on, directly or through other query tables, itself
	 * excluded.
	 */
	public Map<Long, Set<Long>> getDependentTablesMapForInitialQuery() {
		return dependentTablesMapForInitialQuery;
	}

	public Set<Long> getDependentTablesListForInitialQuery(Long queryTableId) {
		return dependentTablesMapForInitialQuery.get(queryTableId);
	}

	public Map<Long, Integer> getDependentQueryTableLevelMap() {
		return dependentQueryTableLevelMap;
	}

	public Set<Long> getFlatTableSet() {
		return flatTableSet;
	}

	public Set<RelationalObject> getRelObjectList() {
		return relObjectList;
	}

	public Set<List<Long>> getCyclicList() {
		return cyclicList;
	}

	/**
	 * Insertion order is the refresh order: a query table comes after every query table it uses.
	 */
	public LinkedHashSet<Long> getQueryTableList() {
		return queryTableList;
	}

	/**
	 * Returns a new list, so the caller may change it without touching the refresh order.
	 */
	public List<Long> getQueryTableListAsListObj() {
		return new ArrayList<Long>(queryTableList);
	}
}
