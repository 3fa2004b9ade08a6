/*
 * Stand-in for the SQL dialect translator, built on JSqlParser (com.github.jsqlparser:jsqlparser).
 * One item of a SELECT list: an expression and its alias.
 */
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Vector;
import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.statement.select.SelectItem;

public class SelectColumn {

    private final SelectItem<Expression> selectItem;

    @SuppressWarnings("unchecked")
    SelectColumn(SelectItem<?> selectItem) {
        this.selectItem = (SelectItem<Expression>) selectItem;
    }

    /** The item as SQL, with its alias and without a trailing comma. */
    @Override
    public String toString() {
        return selectItem.toString();
    }

    /**
     * Converts this item (of a MySQL statement) to PostgreSQL under the options of target: while
     * target.setCanCastAllToTextColumns(true) is on, every CASE result and every COALESCE,
     * GREATEST and LEAST argument is cast to TEXT. Gives a new SelectColumn.
     */
    public Object toPostgreSQLSelect(SelectQueryStatement target, SelectQueryStatement source) throws JSQLParserException {
        Expression converted = DialectConverter.convertExpressionToPostgreSQL(selectItem.getExpression().toString(), target.isCanCastAllToTextColumns());
        return new SelectColumn(new SelectItem<Expression>(converted));
    }

    /** The item's expression, as the single element of the Vector. */
    public Vector<Expression> getColumnExpression() {
        Vector<Expression> expression = new Vector<Expression>(1);
        expression.add(selectItem.getExpression());
        return expression;
    }

    /** Puts the expression from getColumnExpression() of another column in place; the alias stays. */
    public void setColumnExpression(Vector<Expression> expression) {
        selectItem.setExpression(expression.get(0));
    }

    Expression getExpression() {
        return selectItem.getExpression();
    }

    void setExpression(Expression expression) {
        selectItem.setExpression(expression);
    }
}
