/*
 * Stand-in for the SQL dialect translator, built on JSqlParser (com.github.jsqlparser:jsqlparser).
 * A JSqlParser node that stands in the JSqlParser tree where a subquery was, and renders the
 * SelectQueryStatement built from it, so edits to that statement show in the SQL around it.
 */
package com.adventnet.swissqlapi.sql.statement.select;

import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectVisitor;

final class SubQuerySelect extends Select {

    private final SelectQueryStatement statement;

    SubQuerySelect(SelectQueryStatement statement) {
        this.statement = statement;
    }

    @Override
    public StringBuilder appendSelectBodyTo(StringBuilder builder) {
        return builder.append(statement.render(false));
    }

    @Override
    public void accept(SelectVisitor selectVisitor) {
        // Only rendered; conversions parse the rendered text afresh.
        throw new UnsupportedOperationException("A converted subquery is rendered only: " + statement.render(false));
    }
}
