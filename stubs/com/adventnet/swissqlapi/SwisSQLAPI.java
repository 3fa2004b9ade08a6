/*
 * Stand-in for the SQL dialect translator, built on JSqlParser (com.github.jsqlparser:jsqlparser).
 * Entry point: takes the MySQL text of a query table, parses it into a SelectQueryStatement and
 * carries the conversion options over to it. The statement then converts itself to PostgreSQL or
 * Vectorwise text (SelectQueryStatement.toPostgreSQLSelect / toVectorWiseSelect).
 */
package com.adventnet.swissqlapi;

import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import java.util.logging.Level;
import java.util.logging.Logger;
import net.sf.jsqlparser.JSQLParserException;

/**
 * Options honoured: the removal option for ORDER BY and LIMIT/FETCH (bit 1 removes the outermost
 * ORDER BY, bit 2 the outermost LIMIT, OFFSET and FETCH, so 3 removes both and 0 keeps both) and
 * whether Vectorwise output keeps MySQL IF() instead of CASE. The other options name rewrites of
 * the full translator (UDFs for numeric, text and date functions, string literals compared with
 * dates or numbers, NULLs inside IN lists, string literals cast to text, HAVING without GROUP BY);
 * this stand-in accepts them and makes none of those rewrites.
 */
public class SwisSQLAPI {

    private static final Logger LOGGER = Logger.getLogger(SwisSQLAPI.class.getName());

    // Per thread, so that a LIMIT 0 type probe of one sync thread does not strip the LIMIT of a
    // conversion running at the same time in another.
    private static final ThreadLocal<Boolean> REMOVE_LIMIT_AND_FETCH_CLAUSE = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private String sqlString;
    private int removalOptionForOrderAndFetchClauses;
    private boolean canUseIfFunctionForCaseWhenExp;

    public SwisSQLAPI() {
    }

    public void setSQLString(String sqlString) {
        this.sqlString = sqlString;
    }

    public void setCanUseUDFFunctionsForNumeric(boolean canUse) {
        // accepted; no UDF mapping in this stand-in
    }

    public void setCanUseUDFFunctionsForText(boolean canUse) {
        // accepted; no UDF mapping in this stand-in
    }

    public void setCanUseUDFFunctionsForDateTime(boolean canUse) {
        // accepted; no UDF mapping in this stand-in
    }

    public void setRemovalOptionForOrderAndFetchClauses(int option) {
        this.removalOptionForOrderAndFetchClauses = option;
    }

    public void setCanHandleStringLiteralsForDateTime(boolean canHandle) {
        // accepted; string literals are passed on as they are
    }

    public void setCanHandleStringLiteralsForNumeric(boolean canHandle) {
        // accepted; string literals are passed on as they are
    }

    public void setCanHandleNullsInsideINClause(boolean canHandle) {
        // accepted; IN lists are passed on as they are
    }

    public void setCanCastStringLiteralToText(boolean canCast) {
        // accepted; string literals are passed on as they are
    }

    public void setCanUseIfFunctionForCaseWhenExp(boolean canUse) {
        this.canUseIfFunctionForCaseWhenExp = canUse;
    }

    public void setCanHandleHavingWithoutGroupBy(boolean canHandle) {
        // accepted; HAVING is passed on as it is
    }

    /**
     * Parses the SQL string (MySQL, backtick quoting, backslash escapes in string literals) into a
     * SelectQueryStatement. Throws when the text does not parse or is not a SELECT.
     */
    public Object parse() throws JSQLParserException {
        LOGGER.log(Level.FINE, "Parsing query for conversion: {0}", sqlString);
        return SelectQueryStatement.parse(sqlString);
    }

    public void updateSwisOptionsToSQS(SelectQueryStatement sqs) {
        sqs.setRemovalOptionForOrderAndFetchClauses(removalOptionForOrderAndFetchClauses);
        sqs.setCanUseIfFunctionForCaseWhenExp(canUseIfFunctionForCaseWhenExp);
    }

    /**
     * While true (for the calling thread), SelectQueryStatement.toString() leaves out the
     * statement's own LIMIT, OFFSET and FETCH, so that the caller can append " LIMIT 0".
     */
    public static void updateRemoveLimitAndFetchClauseStatus(boolean remove) {
        REMOVE_LIMIT_AND_FETCH_CLAUSE.set(remove);
    }

    public static boolean isRemoveLimitAndFetchClauseStatus() {
        return REMOVE_LIMIT_AND_FETCH_CLAUSE.get();
    }
}
