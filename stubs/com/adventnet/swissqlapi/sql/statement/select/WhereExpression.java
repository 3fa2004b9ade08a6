/*
 * Stand-in for the SQL dialect translator, built on JSqlParser (com.github.jsqlparser:jsqlparser).
 * A WHERE condition split at AND / OR / XOR: its items are WhereItems (single conditions) and
 * WhereExpressions (parenthesised or negated groups).
 */
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Vector;
import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.NotExpression;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.conditional.XorExpression;

public class WhereExpression {

    private final Vector<Object> whereItems = new Vector<Object>();

    WhereExpression(Expression condition) throws JSQLParserException {
        add(condition);
    }

    private void add(Expression condition) throws JSQLParserException {
        if (condition instanceof AndExpression || condition instanceof OrExpression || condition instanceof XorExpression) {
            add(((BinaryExpression) condition).getLeftExpression());
            add(((BinaryExpression) condition).getRightExpression());
        } else if (condition instanceof Parenthesis) {
            whereItems.add(new WhereExpression(((Parenthesis) condition).getExpression()));
        } else if (condition instanceof NotExpression) {
            whereItems.add(new WhereExpression(((NotExpression) condition).getExpression()));
        } else {
            whereItems.add(new WhereItem(condition));
        }
    }

    public Vector<Object> getWhereItems() {
        return whereItems;
    }
}
