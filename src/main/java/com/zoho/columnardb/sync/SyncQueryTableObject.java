/*
 * Holds the sync state of one query table: the relational and flat table sync objects it depends
 * on, the query tables it covers, per-table modification details and the last sync times of its
 * dependents. From these it settles one sub-sync type. setDependentSubSyncType first folds in the
 * children's sub types, and setSubSyncType or setDependentTablesSubSyncType then compare last sync
 * times against DDL, DML, truncate/add and failed materialization times to choose RE_SYNC or
 * EXIST_SYNC, falling back to 0. Equality and the cached hash depend on the query table ID and the
 * dependent set.
 */
package com.zoho.columnardb.sync;

import com.zoho.columnardb.controller.relmodel.RelationalQueryObject;
import com.zoho.columnardb.controller.relmodel.RelationalUtil;
import com.zoho.columnardb.controller.util.SyncUtil;
import com.zoho.columnardb.controller.vw.ChangeDataController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SyncQueryTableObject {

	private static final Logger LOGGER = Logger
			.getLogger(SyncQueryTableObject.class.getName());

	/**
	 * -1 means not yet decided. setDependentSubSyncType acts only on -1, and the other two setters
	 * act only on -1 or EXIST_SYNC.
	 */
	public int syncSubType = -1;

	List<SyncRelObject> syncRelObjectsList = null;
	List<SyncTableObject> syncTableObjectList = null;
	List<Long> queryTableList = null;

	private final long queryTableId;
	/**
	 * Cached hash where 0 means not computed yet. It is never refreshed, so the dependent set
	 * should be final before hashCode is first called.
	 */
	private int hash;

	/**
	 * Replaced wholesale by addDepenentSet, and read by setDependentTablesSubSyncType, equals and
	 * hashCode.
	 */
	Set<Long> qryIdsDependentSet = new HashSet<Long>();
	Map<Long, TableModDetails> tableModDetailsMap = new HashMap<>();

	/**
	 * Last sync time per dependent ID, loaded together with the dependent set. Fewer entries than
	 * dependents forces RE_SYNC.
	 */
	Map<Long, Long> qryIdsLastSyncTimeMap = new HashMap<Long, Long>();
	/**
	 * Must be set before setSubSyncType reaches a query table whose mod details carry sub type 0,
	 * since it is dereferenced without a null check.
	 */
	RelationalQueryObject relQtObject = null;

	public SyncQueryTableObject(long queryTableId) {
		this.queryTableId = queryTableId;
	}

	public int getSubSyncType() {
		return syncSubType;
	}

	public void addSyncRelObject(SyncRelObject relObject) {
		if (syncRelObjectsList == null) {
			syncRelObjectsList = new ArrayList<SyncRelObject>();
		}
		syncRelObjectsList.add(relObject);
	}

	public void setSubSyncType(boolean needToMaterialize) {
		// If the children already yield NEW_SYNC, RE_SYNC or PARTIAL_NEW_SYNC, the test below
		// fails and that value is kept unchanged.
		setDependentSubSyncType();
		// EXIST_SYNC stays open here so that a dependent with a newer DDL change can still raise
		// it to RE_SYNC.
		if (syncSubType == -1 || syncSubType == SyncConstants.EXIST_SYNC) {
			if (queryTableList != null) {
				for (Long queryTableID : queryTableList) {
					TableModDetails queryTableModDetails = tableModDetailsMap
							.get(queryTableID);
					// A nonzero sub type stored in the query table's mod details wins at once and
					// ends the whole decision.
					if (queryTableModDetails
							.getSyncSubType() != 0) {
						syncSubType = queryTableModDetails.getSyncSubType();
						return;
					}

					Set<Long> dependentTablesList = relQtObject
							.getDependentTablesListForInitialQuery(queryTableID);
					if (dependentTablesList != null) {
						for (Long dependentTableId : dependentTablesList) {
							TableModDetails dependentTableModDetails = tableModDetailsMap
									.get(dependentTableId);

							// In new mode a query table synced before a dependent's last DDL
							// change must be rebuilt, for example last sync 100 and DDL time 120.
							// When materializing, a non-materialized dependent whose failed
							// materialization time is later than the last sync also forces a
							// rebuild.
							if (ChangeDataController.isNewQueryTableMode) {
								if (queryTableModDetails
										.getLastSyncTime() < dependentTableModDetails
												.getLastDDLModTime()
										|| (needToMaterialize && (!SyncUtil
												.isQueryTableAsMaterializedView(
														dependentTableId)
												&& queryTableModDetails
														.getLastSyncTime() < SyncUtil
																.getFailedMaterializedViewSyncTime(
																		dependentTableId)))) {

									syncSubType = SyncConstants.RE_SYNC;
									return;
								} else if (dependentTableModDetails
										.isCurrentDateQueriesNeedsRefresh()
										|| (needToMaterialize
												&& (queryTableModDetails
														.getLastSyncTime() < dependentTableModDetails
																.getLastDMLModTime()
														|| queryTableModDetails
																.getLastSyncTime() < dependentTableModDetails
																		.getLastTruncateAddTime()))) {

									// EXIST_SYNC does not return, so a later dependent can still
									// force RE_SYNC.
									syncSubType = SyncConstants.EXIST_SYNC;
								}
							} else {
								// In old mode any newer DDL, DML, sync or truncate/add time on a
								// dependent, or its refresh flag, forces RE_SYNC at once.
								if (queryTableModDetails
										.getLastSyncTime() < dependentTableModDetails
												.getLastDDLModTime()
										|| queryTableModDetails
												.getLastSyncTime() < dependentTableModDetails
														.getLastDMLModTime()
										|| queryTableModDetails
												.getLastSyncTime() < dependentTableModDetails
														.getLastSyncTime()
										|| queryTableModDetails
												.getLastSyncTime() < dependentTableModDetails
														.getLastTruncateAddTime()
										|| dependentTableModDetails
												.isCurrentDateQueriesNeedsRefresh()) {

									syncSubType = SyncConstants.RE_SYNC;
									return;
								}
							}
						}
					}
				}

				// Nothing forced a sync, yet the query tables are missing from the system, so they
				// must be built again.
				if ((syncSubType == -1) && !SyncUtil.isQueryTablesExist(queryTableList)) {
					syncSubType = SyncConstants.RE_SYNC;
					return;
				}
			}
			// An undecided result becomes 0, so callers always see a decided value when this
			// branch runs.
			syncSubType = ((syncSubType == -1) ? 0
					: syncSubType);
		}
	}

	/**
	 * Like setSubSyncType, but compares one caller-supplied lastSyncTime against every ID in the
	 * dependent set rather than using per-query-table times.
	 */
	public void setDependentTablesSubSyncType(long lastSyncTime, boolean needToMaterialize)
			throws Exception {
		setDependentSubSyncType();
		if (syncSubType == -1 || syncSubType == SyncConstants.EXIST_SYNC) {

			// Example: three dependents but sync times for only two, so the unknown one is treated
			// as needing a full resync.
			if (qryIdsLastSyncTimeMap == null
					|| (qryIdsLastSyncTimeMap.size() < qryIdsDependentSet.size())) {
				String depIdString = (qryIdsDependentSet != null) ? (qryIdsDependentSet.toString())
						: "No dependent tables";
				LOGGER.log(Level.INFO, "Less than dependentSet count {0}",depIdString);
				syncSubType = SyncConstants.RE_SYNC;
				return;
			}

			// Each dependent must have an entry in tableModDetailsMap, otherwise get returns null
			// and the chained getters throw NullPointerException.
			for (Iterator<Long> i = qryIdsDependentSet.iterator(); i.hasNext();) {
				long dependentTableOrQueryTableId = i.next();

				long dependentTableLastDDLModTime = tableModDetailsMap
						.get(dependentTableOrQueryTableId).getLastDDLModTime();
				long dependentTableLastDMLModTime = tableModDetailsMap
						.get(dependentTableOrQueryTableId).getLastDMLModTime();
				long dependentTableLastTruncateAddTime = tableModDetailsMap
						.get(dependentTableOrQueryTableId)
						.getLastTruncateAddTime();
				boolean isCurrentDateQueriesNeedsRefresh = tableModDetailsMap
						.get(dependentTableOrQueryTableId)
						.isCurrentDateQueriesNeedsRefresh();

				// Stays null when no sync time is recorded for this dependent, which turns off the
				// sync-time comparisons below.
				Long dependentTableSyncTime = null;
				if (qryIdsLastSyncTimeMap != null && qryIdsLastSyncTimeMap.containsKey(dependentTableOrQueryTableId)) {
					dependentTableSyncTime = qryIdsLastSyncTimeMap .get(dependentTableOrQueryTableId);
				}

				// In old mode any single condition forces RE_SYNC, because the old mode has no
				// partial sync.
				if (!ChangeDataController.isNewQueryTableMode) {
					//Delta Check if last sync time < lastDDL time then it needs resync
					if (lastSyncTime < dependentTableLastDDLModTime ||    //if last Sync time is less than last alter time resync
							(   //if its a materialize view and last Sync time of mvid is less than last DML or truncate/add time then resync
									needToMaterialize && 
									(   
											lastSyncTime < dependentTableLastDMLModTime
											|| lastSyncTime < dependentTableLastTruncateAddTime
											)
							) ||  //if parent query table requested lasttime is greater than this, sync it
							(dependentTableSyncTime != null && lastSyncTime < dependentTableSyncTime)

							//if the query table dependent flat or relational table or query table refresh
							//hasy been scheduled and is true, then sync it
							|| isCurrentDateQueriesNeedsRefresh) {
						//partial new sync not defined for Old Query Table
						LOGGER.log(Level.INFO,"Old Query Table Mode");
						syncSubType = SyncConstants.RE_SYNC;
						return;
					}
				} else {
					// A DDL change or a later failed materialization of a non-materialized
					// dependent needs a rebuild. Example: lastSyncTime 100 and DDL time 150 gives
					// RE_SYNC.
					if (lastSyncTime < dependentTableLastDDLModTime ||          //if last Sync time is less than last alter time resync
							(           
									//if its a materialize view in failed list, if last sync time is less than failed sync time then resync
									needToMaterialize && 
									(
											!SyncUtil.isQueryTableAsMaterializedView(dependentTableOrQueryTableId)
											&& lastSyncTime < SyncUtil.getFailedMaterializedViewSyncTime(dependentTableOrQueryTableId)
											)
									)
							) {

						LOGGER.log(Level.INFO,"New Query Table Mode LASTSYNC :: "+lastSyncTime+" ID :: "+dependentTableOrQueryTableId+" LASTDDL :: "+dependentTableLastDDLModTime+" FailedTime ::" +SyncUtil.getFailedMaterializedViewSyncTime(dependentTableOrQueryTableId));
						syncSubType = SyncConstants.RE_SYNC;
						return;
					} else if (isCurrentDateQueriesNeedsRefresh || 
							(
									needToMaterialize &&
									(
											lastSyncTime < dependentTableLastDMLModTime ||   //if last Sync time is less than last dml time
											lastSyncTime < dependentTableLastTruncateAddTime ||    //if last Sync time is less than last truncate/add time
											(
													//if dependent quetytable last sync time is more than this qt last sync time
													//if it is same no need to sync, since existing coditons is already handled size reduction and adding alter can be done with existing table
													//if it is greater, then sync this qt
													dependentTableSyncTime != null && lastSyncTime < dependentTableSyncTime
													)
											) 
									)
							) {
						// Example when materializing: lastSyncTime 100 and dependent sync time 130
						// gives EXIST_SYNC. The loop continues, so a later dependent can still
						// force RE_SYNC.
						syncSubType = SyncConstants.EXIST_SYNC; //sync into the existing table
					}
				}
			}
			// With a null queryTableList the existence check is skipped and the result falls
			// through to 0.
			if ((syncSubType == -1) && ((queryTableList != null) && !SyncUtil.isQueryTablesExist(queryTableList))) {
				LOGGER.log(Level.INFO,"Query Tables not exists in system {0}",queryTableList.toString());
				syncSubType = SyncConstants.RE_SYNC;
				return;
			}
			syncSubType = ((syncSubType == -1) ? 0
					: syncSubType);
		}
	}

	/**
	 * Folds child sub types only while undecided. NEW_SYNC and RE_SYNC end the scan at once, and
	 * so does PARTIAL_NEW_SYNC, which is checked only for relational objects. EXIST_SYNC is
	 * remembered and scanning goes on. Relational objects are scanned before flat tables, so
	 * relational [EXIST_SYNC] followed by flat [RE_SYNC] gives RE_SYNC. If no child reports one of
	 * these values, syncSubType stays -1.
	 */
	public void setDependentSubSyncType() {
		if (syncSubType != -1) {
			return;
		}
		if (syncRelObjectsList != null) {
			for (int i = 0; i < syncRelObjectsList.size(); i++) {
				if (syncRelObjectsList
						.get(i).getSyncSubType() == SyncConstants.NEW_SYNC) {
					syncSubType = SyncConstants.NEW_SYNC;
					return;
				}

				if (syncRelObjectsList
						.get(i).getSyncSubType() == SyncConstants.RE_SYNC) {
					LOGGER.log(Level.INFO,"Sync Relation Tables - ReSYNC ");
					syncSubType = SyncConstants.RE_SYNC;
					return;
				}
				if (syncRelObjectsList
						.get(i).getSyncSubType() == SyncConstants.EXIST_SYNC) {
					syncSubType = SyncConstants.EXIST_SYNC;
				}

				if (syncRelObjectsList
						.get(i).getSyncSubType() == SyncConstants.PARTIAL_NEW_SYNC) {
					syncSubType = SyncConstants.PARTIAL_NEW_SYNC;
					return;
				}
			}
		}
		if (syncTableObjectList != null) {
			for (int i = 0; i < syncTableObjectList.size(); i++) {
				if (syncTableObjectList
						.get(i).getSyncSubType() == SyncConstants.NEW_SYNC) {
					syncSubType = SyncConstants.NEW_SYNC;
					return;
				}

				if (syncTableObjectList
						.get(i).getSyncSubType() == SyncConstants.RE_SYNC) {
					LOGGER.log(Level.INFO,"Sync Flat Tables - ReSYNC :: {0}",syncTableObjectList.get(i).tableId);
					syncSubType = SyncConstants.RE_SYNC;
					return;
				}
				if (syncTableObjectList
						.get(i).getSyncSubType() == SyncConstants.EXIST_SYNC) {
					syncSubType = SyncConstants.EXIST_SYNC;
				}
			}
		}
	}

	/**
	 * After clearing, setDependentSubSyncType finds no children and leaves an undecided value as
	 * it is.
	 */
	public void clearDependentTableSyncObjectList() {
		syncRelObjectsList = null;
		syncTableObjectList = null;
	}

	/**
	 * Replaces the set rather than merging, and reloads the matching last sync times, so both
	 * always describe the same dependents.
	 */
	public void addDepenentSet(Set<Long> dependentSet) throws Exception {
		qryIdsDependentSet = dependentSet;
		qryIdsLastSyncTimeMap = RelationalUtil.getLastSyncTimeMap(dependentSet);
	}

	public void addSyncTableObject(SyncTableObject syncTableObject) {
		if (syncTableObjectList == null) {
			syncTableObjectList = new ArrayList<SyncTableObject>();
		}
		syncTableObjectList.add(syncTableObject);

	}

	public void addQueryTable(Long queryTableId) {
		if (queryTableList == null) {
			queryTableList = new ArrayList<Long>();
		}
		queryTableList.add(queryTableId);
	}

	/**
	 * Returns the live list, or null until the first addQueryTable call.
	 */
	public List<Long> getQueryTableList() {
		return queryTableList;
	}

	public List<SyncRelObject> getSyncRelObjectList() {
		return syncRelObjectsList;
	}

	public List<SyncTableObject> getSyncTableObjectList() {
		return syncTableObjectList;
	}

	public Map<Long, Long> getDependentTblSyncMap() {
		return qryIdsLastSyncTimeMap;
	}

	public Set<Long> getDependingSet() {
		return qryIdsDependentSet;
	}

	public void setRelQueryObject(RelationalQueryObject relQtObject) {
		this.relQtObject = relQtObject;
	}

	public RelationalQueryObject getRelQueryObject() {
		return relQtObject;
	}

	public void setTableModDetailsMap(
			Map<Long, TableModDetails> tableModDetailsMap) {
		this.tableModDetailsMap = tableModDetailsMap;
	}

	public Map<Long, TableModDetails> getTableModDetailsMap() {
		return tableModDetailsMap;
	}

	/**
	 * Mixes the upper and lower 32 bits of the ID, then the dependent set's hash. Example: ID 5
	 * gives 31*1+5 = 36 before the set is added. Because the result is cached, later changes to
	 * the set are not reflected.
	 */
	@Override
	public int hashCode() {
		if (hash == 0) {
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ (int) (queryTableId ^ (queryTableId >>> 32));
			if (qryIdsDependentSet != null) {
				result = prime * result + qryIdsDependentSet.hashCode();
			}
			hash = result;
		}
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		// Two objects are equal when they share the query table ID and have equal dependent sets,
		// with two null sets counting as equal. This matches the fields hashCode uses.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SyncQueryTableObject other = (SyncQueryTableObject) obj;
		if (queryTableId != other.queryTableId)
			return false;
		if (qryIdsDependentSet == null && other.qryIdsDependentSet != null) {
			return false;
		}
		if (qryIdsDependentSet != null) {
			if (other.qryIdsDependentSet == null) {
				return false;
			}
			if (!qryIdsDependentSet.equals(other.qryIdsDependentSet)) {
				return false;
			}
		}
		return true;
	}

	public long getQueryTableId() {
		return queryTableId;
	}

}
