/*
 * Carries one relation's sync order together with its descendant map, its parent-child change list
 * and a flag. Other sync code sets and reads all of these through plain getters and setters.
 */
package com.zoho.columnardb.controller.relmodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One group of physically related tables (a relation without a cycle). The sync order lists
 * every parent before its children, and the parent-child changes follow that order, so a
 * parent's deleted rows are known before they are applied to its children.
 */
public class RelationalObject {

	/**
	 * The constructor keeps the caller's list itself, so later changes the caller makes to that
	 * list show here.
	 */
	private final List<Long> syncOrder;

	/**
	 * Table id to the tables that must be fully re-synced with it (its descendants, in sync order).
	 * Tables without descendants have no entry.
	 */
	private HashMap<Long, List<Long>> dependingMap = new HashMap<Long, List<Long>>();

	/**
	 * Only stored and returned here; nothing in this class reads it to decide anything.
	 */
	private boolean isFlatTableConstructedBool = false;

	/**
	 * Each element is {Long parentId, Long childId, List<String> relation columns}.
	 */
	private List<Object[]> parentChildChangesList = new ArrayList<Object[]>();

	public RelationalObject(List<Long> syncOrder) {
		this.syncOrder = syncOrder;
	}

	public List<Long> getSyncOrder() {
		return syncOrder;
	}

	/**
	 * DBObject attaches no flat table to a relation, so this is always null and a relation syncs
	 * as its sync order alone.
	 */
	public List<Long> getFlatTableList() {
		return null;
	}

	public HashMap<Long, List<Long>> getDependingMap() {
		return dependingMap;
	}

	/**
	 * Replaces the map wholesale. Until this is called, the getter returns the empty map created
	 * with the object.
	 */
	public void setDependingMap(HashMap<Long, List<Long>> dependingMap) {
		this.dependingMap = dependingMap;
	}

	public boolean getIsFlatTableConstructedBool() {
		return isFlatTableConstructedBool;
	}

	public void setIsFlatTableConstructedBool(boolean isFlatTableConstructedBool) {
		this.isFlatTableConstructedBool = isFlatTableConstructedBool;
	}

	public List<Object[]> getParentChildChangesList() {
		return parentChildChangesList;
	}

	/**
	 * Replaces the list. Before any call, the getter returns an empty list, and it returns the
	 * live list, so callers can append to it in place.
	 */
	public void setParentChildChangeList(List<Object[]> parentChildChangesList) {
		this.parentChildChangesList = parentChildChangesList;
	}
}
