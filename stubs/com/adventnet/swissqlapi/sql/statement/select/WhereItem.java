/*
 * Stand-in for the SQL dialect translator, built on JSqlParser (com.github.jsqlparser:jsqlparser).
 * A single WHERE condition (a comparison, IN, EXISTS, LIKE ...).
 */
package com.adventnet.swissqlapi.sql.statement.select;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.operators.relational.ExistsExpression;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;

public class WhereItem {

    private final Object rightWhereSubQuery;

    WhereItem(Expression condition) throws JSQLParserException {
        Expression right = null;
        if (condition instanceof InExpression) {
            right = ((InExpression) condition).getRightExpression();
        } else if (condition instanceof ExistsExpression) {
            right = ((ExistsExpression) condition).getRightExpression();
        } else if (condition instanceof BinaryExpression) {
            right = ((BinaryExpression) condition).getRightExpression();
        }
        rightWhereSubQuery = right instanceof ParenthesedSelect ? SelectQueryStatement.buildSubQuery((ParenthesedSelect) right) : null;
    }

    /** The SelectQueryStatement of a subquery on the right-hand side, else null. */
    public Object getRightWhereSubQuery() {
        return rightWhereSubQuery;
    }
}
