/*
 * Stand-in for the SQL dialect translator, built on JSqlParser (com.github.jsqlparser:jsqlparser).
 * The FETCH FIRST n ROWS ONLY of a statement.
 */
package com.adventnet.swissqlapi.sql.statement.select;

import net.sf.jsqlparser.statement.select.Fetch;

public class FetchClause {

    private final Fetch fetch;

    FetchClause(Fetch fetch) {
        this.fetch = fetch;
    }

    @Override
    public String toString() {
        return fetch.toString();
    }
}
