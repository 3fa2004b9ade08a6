/*
 * Stand-in for the SQL dialect translator, built on JSqlParser (com.github.jsqlparser:jsqlparser).
 * A set operator (UNION [ALL], INTERSECT, EXCEPT) and the branch that follows it.
 */
package com.adventnet.swissqlapi.sql.statement.select;

import net.sf.jsqlparser.statement.select.SetOperation;

public class SetOperatorClause {

    private final SetOperation operator;
    private final SelectQueryStatement selectQueryStatement;

    SetOperatorClause(SetOperation operator, SelectQueryStatement selectQueryStatement) {
        this.operator = operator;
        this.selectQueryStatement = selectQueryStatement;
    }

    SetOperation getOperator() {
        return operator;
    }

    /** The next branch. */
    public SelectQueryStatement getSelectQueryStatement() {
        return selectQueryStatement;
    }
}
