/*
 * Builds a catalog for database 500 in the row-store metadata tables, loads it through
 * DBObjectCache and checks how DBObject sorts its tables into flat tables, cyclic groups, one
 * relational group and query tables. For the relational group it checks the parent-first sync
 * order, the join conditions and the parent-to-children map. For the query tables it checks
 * dependency levels, clause lists and the closure of tables one of them needs. The last checks
 * show the cache returns the same object for the same arguments and a new one when the second
 * argument changes.
 */
package com.zoho.columnardb.controller.relmodel;

import com.zoho.columnardb.TestController;
import com.zoho.columnardb.controller.util.RowStoreUtil;
import com.zoho.reports.integ.RptSlaveAdapter;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class DBObjectTest
{
	@BeforeAll
	static void start() throws Exception
	{
		// Starts the shared controller once for the class; the row, cache and credential calls
		// below need it running.
		TestController.start();
	}

	/**
	 * DB 500: 5002 -> 5000 -> 5001 and 5002 -> 5001 (a relation), 5003 <-> 5004 and 5005 -> 5005
	 * (cycles), 5006 flat (its query link to 5000 is no physical relation); query table 5010 on
	 * 5006 with ORDER BY, 5011 on 5010 and 5000 with LIMIT outside and ORDER BY inside a subquery.
	 */
	@Test
	void relationsSyncParentFirstCyclesGroupAndQueryTablesFollowTheTablesTheyUse() throws Exception
	{
		// Clearing every row for these IDs first lets the test run again on a store that still
		// holds an earlier run's rows.
		TestController.row("DELETE FROM ZDBTable WHERE DBID = 500");
		TestController.row("DELETE FROM ZDBRelation WHERE PARENT_TABLE_ID BETWEEN 5000 AND 5011");
		TestController.row("DELETE FROM ZDBQueryTable WHERE TABLE_ID BETWEEN 5000 AND 5011");
		TestController.row("DELETE FROM ZDBQueryTableDependency WHERE QUERY_TABLE_ID BETWEEN 5000 AND 5011");
		// Inserted in reverse, so the parent-first order asserted later cannot just follow
		// insertion order.
		for(long id : new long[]{5006, 5005, 5004, 5003, 5002, 5001, 5000, 5010, 5011})
		{
			// TABLE_TYPE 6 goes to 5010 and 5011, the two IDs that also get ZDBQueryTable rows;
			// the rest get 0.
			TestController.row("INSERT INTO ZDBTable (ID, DBID, TABLE_TYPE, STATUS) VALUES (?, 500, ?, 1)", id, id >= 5010 ? 6 : 0);
		}
		// Each triple is {parent, child, type}; only the type-2 link touches 5006, and 5006 still
		// comes out flat.
		long[][] relations = {{5000, 5001, 1}, {5002, 5000, 1}, {5002, 5001, 1}, {5003, 5004, 1}, {5004, 5003, 1}, {5005, 5005, 1}, {5006, 5000, 2}};
		for(long[] r : relations)
		{
			// The child column is P plus the parent ID, which is why the join strings below read
			// t_child.P<parent> = t_parent.__ZDBID.
			TestController.row("INSERT INTO ZDBRelation VALUES (?, '__ZDBID', ?, ?, ?)", r[0], r[1], "P" + r[0], r[2]);
		}
		TestController.row("INSERT INTO ZDBQueryTable (TABLE_ID, QUERY_STRING) VALUES (5010, 'select A from T_5006 order by A'), "
				+ "(5011, 'select B from (select B from T_5010 order by B) s join T_5000 on 1 = 1 LIMIT 5')");
		// Rows are (query table, table it reads, a value that matches the read table's TABLE_TYPE
		// above); 5011 reads the query table 5010.
		TestController.row("INSERT INTO ZDBQueryTableDependency VALUES (5010, 5006, 0), (5011, 5010, 6), (5011, 5000, 0)");
		RptSlaveAdapter user = new RptSlaveAdapter(RowStoreUtil.getUserCredentials(TestController.ZSOID));

		DBObject db = DBObjectCache.getDBObject(500, 1, user);
		assertEquals(List.of(5006L), db.getFlatTableIDs());
		// The pair 5003/5004 and the self-link of 5005 each form their own cyclic group.
		assertEquals(List.of(List.of(5003L, 5004L), List.of(5005L)), db.getCyclicTableIDs());
		assertEquals(List.of(5003L, 5004L), db.getcyclicListFromTable(5004));
		RelationalObject relation = db.getRelationalTableList().get(0);
		assertEquals(1, db.getRelationalTableList().size());
		// 5000, 5001 and 5002 make one relation object, reached from any member, here the leaf
		// 5001.
		assertSame(relation, db.getRelationObjectFromTable(5001));
		// 5002 has no parent, 5000's only parent is 5002, and 5001 is last because both others are
		// its parents.
		assertEquals(List.of(5002L, 5000L, 5001L), relation.getSyncOrder());
		List<String> changes = new ArrayList<>();
		for(Object[] c : relation.getParentChildChangesList())
		{
			changes.add(c[0] + ">" + c[1] + " " + c[2]);
		}
		// Entries follow the sync order of their parent: both children of 5002 first, then the
		// child of 5000.
		assertEquals(List.of("5002>5000 [t_5000.P5002 = t_5002.__ZDBID]", "5002>5001 [t_5001.P5002 = t_5002.__ZDBID]", "5000>5001 [t_5001.P5000 = t_5000.__ZDBID]"), changes);
		assertEquals(Map.of(5002L, List.of(5000L, 5001L), 5000L, List.of(5001L)), relation.getDependingMap());

		assertEquals(List.of(5010L, 5011L), db.getQryTableList());
		// 5010 reads only the physical table 5006, so it is level 1; 5011 reads 5010, so it is
		// level 2.
		assertEquals(Map.of(5010L, 1, 5011L, 2), db.getQueryTableLevelMap());
		assertEquals(Map.of(5010L, 1L), db.getFirstLevelQueryTableMap());
		// 5011 also has an ORDER BY, but inside a subquery, so only its outer LIMIT puts it in a
		// list.
		assertEquals(List.of(5010L), db.getOrderByClauseQueryTableList());
		assertEquals(List.of(5011L), db.getLimitClauseQueryTableList());
		// No query uses UNION, and the list is null rather than empty.
		assertNull(db.getUnionClauseQueryTableList());
		RelationalQueryObject closure = db.getRelQueryObject(5011, user);
		assertEquals(List.of(5010L, 5011L), closure.getQueryTableListAsListObj());
		// 5001 and 5002 are reached only through the relation of 5000, which is why that relation
		// object is in the closure too.
		assertEquals(Set.of(5000L, 5001L, 5002L, 5006L, 5010L, 5011L), closure.getCompleteDepList());
		assertEquals(Set.of(relation), closure.getRelObjectList());

		assertSame(db, DBObjectCache.getDBObject(500, 1, user));
		assertNotSame(db, DBObjectCache.getDBObject(500, 2, user));
	}
}
