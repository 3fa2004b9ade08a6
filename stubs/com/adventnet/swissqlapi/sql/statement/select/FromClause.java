/*
 * Stand-in for the SQL dialect translator, built on JSqlParser (com.github.jsqlparser:jsqlparser).
 * The FROM clause of a statement, or the inside of a parenthesised join in it.
 */
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.List;
import java.util.Vector;
import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;

public class FromClause {

    private final FromItem fromItem;
    private final List<Join> joins;
    private final Vector<FromTable> fromItemList = new Vector<FromTable>();

    FromClause(FromItem fromItem, List<Join> joins) throws JSQLParserException {
        this.fromItem = fromItem;
        this.joins = joins;
        fromItemList.add(FromTable.of(fromItem));
        if (joins != null) {
            for (Join join : joins) {
                fromItemList.add(FromTable.of(join.getFromItem()));
            }
        }
    }

    /** One FromTable per table, derived table or parenthesised join, in FROM order. */
    public Vector<FromTable> getFromItemList() {
        return fromItemList;
    }

    /** "FROM " and the items with their joins. */
    @Override
    public String toString() {
        StringBuilder sql = new StringBuilder("FROM ").append(fromItem);
        if (joins != null) {
            for (Join join : joins) {
                sql.append(join.isSimple() ? ", " : " ").append(join);
            }
        }
        return sql.toString();
    }
}
