/*
 * Stand-in for the SQL dialect translator, built on JSqlParser (com.github.jsqlparser:jsqlparser).
 * The LIMIT (and OFFSET) of a statement, in the statement's dialect.
 */
package com.adventnet.swissqlapi.sql.statement.select;

import net.sf.jsqlparser.statement.select.Limit;
import net.sf.jsqlparser.statement.select.Offset;

public class LimitClause {

    private final Limit limit;
    private final Offset offset;

    LimitClause(Limit limit, Offset offset) {
        this.limit = limit;
        this.offset = offset;
    }

    /**
     * " LIMIT a, b" (MySQL), " OFFSET a LIMIT b" (PostgreSQL) or " OFFSET a" (Vectorwise). The
     * OFFSET comes first so that ChangeDataApplier.removeLimit, which cuts " LIMIT n" with the
     * blanks around it, leaves " OFFSET a" apart from what went before.
     */
    @Override
    public String toString() {
        return (offset == null ? "" : offset.toString()) + (limit == null ? "" : limit.toString());
    }
}
