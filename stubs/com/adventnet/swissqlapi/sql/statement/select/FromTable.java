/*
 * Stand-in for the SQL dialect translator, built on JSqlParser (com.github.jsqlparser:jsqlparser).
 * One item of a FROM clause.
 */
package com.adventnet.swissqlapi.sql.statement.select;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.ParenthesedFromItem;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;

public class FromTable {

    private final Object tableName;

    private FromTable(Object tableName) {
        this.tableName = tableName;
    }

    static FromTable of(FromItem fromItem) throws JSQLParserException {
        if (fromItem instanceof ParenthesedSelect) {
            return new FromTable(SelectQueryStatement.buildSubQuery((ParenthesedSelect) fromItem));
        }
        if (fromItem instanceof ParenthesedFromItem) {
            ParenthesedFromItem nested = (ParenthesedFromItem) fromItem;
            return new FromTable(new FromClause(nested.getFromItem(), nested.getJoins()));
        }
        if (fromItem instanceof Table) {
            return new FromTable(((Table) fromItem).getFullyQualifiedName());
        }
        return new FromTable(fromItem.toString());
    }

    /**
     * A SelectQueryStatement for a derived table, a FromClause for a parenthesised join, otherwise
     * the table name (or the item's SQL) as a String.
     */
    public Object getTableName() {
        return tableName;
    }
}
