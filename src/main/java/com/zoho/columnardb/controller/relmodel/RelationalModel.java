/*
 * Holds a static helper that builds a map from a table id to a list of related table ids, without
 * duplicates.
 */
package com.zoho.columnardb.controller.relmodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Helpers for the id maps that describe how the tables of a customer database depend on each
 * other.
 */
public class RelationalModel {

	/**
	 * Appends valueTableId to the list kept under keyTableId, creating the list on first use. An id
	 * already in the list is not added twice. For example, (5, 3) then (5, 4) gives {5=[3, 4]}.
	 */
	public static void addTableIdIntoMap(long keyTableId, long valueTableId, HashMap<Long, List<Long>> tableIdMap) {
		List<Long> tableIdList = tableIdMap.get(keyTableId);
		if (tableIdList == null) {
			tableIdList = new ArrayList<Long>();
			// The new list is stored before the add, so the add below and every later call for
			// this key use that same list.
			tableIdMap.put(keyTableId, tableIdList);
		}
		if (!tableIdList.contains(valueTableId)) {
			tableIdList.add(valueTableId);
		}
	}
}
