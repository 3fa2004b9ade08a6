/*
 * Stand-in for the SQL dialect translator, built on JSqlParser (com.github.jsqlparser:jsqlparser).
 * The conversion itself: parses MySQL text, deparses it with JSqlParser's deparsers adjusted for
 * the target dialect, then rewrites the quoting of identifiers and string literals.
 */
package com.adventnet.swissqlapi.sql.statement.select;

import java.math.BigInteger;
import java.util.Locale;
import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.AllValue;
import net.sf.jsqlparser.expression.CaseExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.WhenClause;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.Fetch;
import net.sf.jsqlparser.statement.select.Limit;
import net.sf.jsqlparser.statement.select.Offset;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.util.deparser.ExpressionDeParser;
import net.sf.jsqlparser.util.deparser.SelectDeParser;

/**
 * What the conversion does, for PostgreSQL and Vectorwise alike:
 * - a backtick-quoted identifier becomes a double-quoted one in lower case (the column store
 *   creates its tables and columns unquoted, so their names are folded to lower case there);
 *   unquoted and double-quoted identifiers stay as they are;
 * - MySQL LIMIT a,b becomes OFFSET a LIMIT b (PostgreSQL) or OFFSET a FETCH FIRST b ROWS ONLY
 *   (Vectorwise);
 * - IFNULL(a,b) becomes COALESCE(a,b); IF(c,a,b) becomes CASE WHEN c THEN a ELSE b END (kept as
 *   IF on Vectorwise when asked);
 * - a string literal holding MySQL backslash escapes gets the E prefix on PostgreSQL (with \%
 *   and \_ kept as MySQL keeps them); on Vectorwise \' becomes '' and \\ and \" lose the
 *   backslash;
 * - the removal option drops the outermost ORDER BY (bit 1) and LIMIT/OFFSET/FETCH (bit 2).
 * Its own output parses again and converts to itself.
 */
final class DialectConverter {

    private DialectConverter() {
    }

    static Statement parseStatement(String sql) throws JSQLParserException {
        return CCJSqlParserUtil.parse(sql, parser -> parser.withBackslashEscapeCharacter(true));
    }

    static Expression parseExpression(String expression) throws JSQLParserException {
        return CCJSqlParserUtil.parseExpression(expression, false, parser -> parser.withBackslashEscapeCharacter(true));
    }

    static String convertSelect(String mysqlSelect, boolean vectorwise, int removalOption, boolean useIfFunction) throws JSQLParserException {
        Statement statement = parseStatement(mysqlSelect);
        if (!(statement instanceof Select)) {
            throw new JSQLParserException("Only SELECT statements are converted: " + mysqlSelect);
        }
        Select select = (Select) statement;
        if ((removalOption & 1) != 0) {
            select.setOrderByElements(null);
        }
        if ((removalOption & 2) != 0) {
            select.setLimit(null);
            select.setOffset(null);
            select.setFetch(null);
        }
        StringBuilder buffer = new StringBuilder();
        select.accept(newSelectDeParser(buffer, vectorwise, useIfFunction, false));
        return rewriteQuotes(buffer.toString(), vectorwise);
    }

    /**
     * Converts one MySQL expression to PostgreSQL. With castAllToText every result of a CASE and
     * every argument of COALESCE, GREATEST and LEAST is cast to TEXT.
     */
    static Expression convertExpressionToPostgreSQL(String mysqlExpression, boolean castAllToText) throws JSQLParserException {
        Expression expression = parseExpression(mysqlExpression);
        StringBuilder buffer = new StringBuilder();
        SelectDeParser selectDeParser = newSelectDeParser(buffer, false, false, castAllToText);
        expression.accept(selectDeParser.getExpressionVisitor());
        return parseExpression(rewriteQuotes(buffer.toString(), false));
    }

    private static SelectDeParser newSelectDeParser(StringBuilder buffer, boolean vectorwise, boolean useIfFunction, boolean castAllToText) {
        TargetExpressionDeParser expressionDeParser = new TargetExpressionDeParser(vectorwise, useIfFunction, castAllToText);
        TargetSelectDeParser selectDeParser = new TargetSelectDeParser(expressionDeParser, buffer, vectorwise);
        expressionDeParser.setSelectVisitor(selectDeParser);
        expressionDeParser.setBuffer(buffer);
        return selectDeParser;
    }

    /**
     * Backtick identifiers become lower-case double-quoted identifiers. A string literal with a
     * backslash in it gets the E prefix on PostgreSQL, so the MySQL escapes keep their meaning,
     * and is written without those escapes on Vectorwise.
     */
    static String rewriteQuotes(String sql, boolean vectorwise) {
        StringBuilder out = new StringBuilder(sql.length() + 16);
        int length = sql.length();
        int i = 0;
        while (i < length) {
            char c = sql.charAt(i);
            if (c == '`' || c == '"') {
                int end = i + 1;
                while (end < length && (sql.charAt(end) != c || (end + 1 < length && sql.charAt(end + 1) == c))) {
                    end += sql.charAt(end) == c ? 2 : 1;
                }
                if (end >= length) {
                    out.append(sql, i, length);
                    break;
                }
                if (c == '`') {
                    String name = sql.substring(i + 1, end).replace("``", "`").toLowerCase(Locale.ROOT);
                    out.append('"').append(name.replace("\"", "\"\"")).append('"');
                } else {
                    out.append(sql, i, end + 1);
                }
                i = end + 1;
            } else if (c == '\'') {
                int end = i + 1;
                boolean hasBackslash = false;
                while (end < length) {
                    char d = sql.charAt(end);
                    if (d == '\\') {
                        hasBackslash = true;
                        end += 2;
                    } else if (d == '\'' && end + 1 < length && sql.charAt(end + 1) == '\'') {
                        end += 2;
                    } else if (d == '\'') {
                        break;
                    } else {
                        end++;
                    }
                }
                if (end >= length) {
                    out.append(sql, i, length);
                    break;
                }
                // A literal that already has a prefix (E'..', N'..', _utf8'..') is left as it is.
                boolean prefixed = out.length() > 0 && isIdentifierChar(out.charAt(out.length() - 1));
                if (hasBackslash && !prefixed && vectorwise) {
                    out.append(standardLiteral(sql.substring(i, end + 1)));
                } else if (hasBackslash && !prefixed) {
                    out.append('E').append(escapeStringLiteral(sql.substring(i, end + 1)));
                } else {
                    out.append(sql, i, end + 1);
                }
                i = end + 1;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    // MySQL keeps the backslash of \% and \_ (for LIKE); an E'..' literal would drop it.
    private static String escapeStringLiteral(String literal) {
        StringBuilder out = new StringBuilder(literal.length() + 4);
        for (int i = 0; i < literal.length(); i++) {
            char c = literal.charAt(i);
            if (c == '\\' && i + 1 < literal.length() - 1) {
                char next = literal.charAt(++i);
                out.append(next == '%' || next == '_' ? "\\\\" : "\\").append(next);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    // Vectorwise has no backslash escapes: \' becomes '', \\ and \" lose the backslash, other
    // escapes stay as written.
    private static String standardLiteral(String literal) {
        StringBuilder out = new StringBuilder(literal.length());
        for (int i = 0; i < literal.length(); i++) {
            char c = literal.charAt(i);
            char next = i + 1 < literal.length() - 1 ? literal.charAt(i + 1) : 0;
            if (c == '\\' && (next == '\'' || next == '\\' || next == '"')) {
                out.append(next == '\'' ? "''" : String.valueOf(next));
                i++;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static boolean isIdentifierChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$';
    }

    /** Rewrites LIMIT into the target form before the select is deparsed. */
    private static final class TargetSelectDeParser extends SelectDeParser {

        private final boolean vectorwise;

        TargetSelectDeParser(ExpressionDeParser expressionDeParser, StringBuilder buffer, boolean vectorwise) {
            super(expressionDeParser, buffer);
            this.vectorwise = vectorwise;
        }

        @Override
        public void visit(PlainSelect plainSelect) {
            rewriteLimit(plainSelect);
            super.visit(plainSelect);
        }

        @Override
        public void visit(SetOperationList list) {
            rewriteLimit(list);
            super.visit(list);
        }

        @Override
        public void visit(ParenthesedSelect select) {
            rewriteLimit(select);
            super.visit(select);
        }

        private void rewriteLimit(Select select) {
            Limit limit = select.getLimit();
            if (limit == null) {
                return;
            }
            Expression rowCount = limit.getRowCount();
            Expression offset = limit.getOffset();
            // MySQL writes "all rows after the offset" as LIMIT a, 18446744073709551615.
            boolean allRows = rowCount == null || rowCount instanceof AllValue || rowCount instanceof NullValue
                    || rowCount instanceof LongValue && new BigInteger(((LongValue) rowCount).getStringValue()).compareTo(BigInteger.valueOf(Long.MAX_VALUE)) > 0;
            if (offset != null) {
                select.setOffset(new Offset().withOffset(offset));
                limit.setOffset(null);
            }
            if (allRows && !vectorwise) {
                limit.setRowCount(new AllValue());
            }
            if (vectorwise) {
                select.setLimit(null);
                if (!allRows) {
                    Fetch fetch = new Fetch().withExpression(rowCount);
                    fetch.setFetchParamFirst(true);
                    fetch.addFetchParameter("ROWS");
                    fetch.addFetchParameter("ONLY");
                    select.setFetch(fetch);
                }
            }
        }
    }

    /** Rewrites the MySQL functions the target lacks, and casts branches to TEXT when asked. */
    private static final class TargetExpressionDeParser extends ExpressionDeParser {

        private final boolean vectorwise;
        private final boolean useIfFunction;
        private final boolean castAllToText;

        TargetExpressionDeParser(boolean vectorwise, boolean useIfFunction, boolean castAllToText) {
            this.vectorwise = vectorwise;
            this.useIfFunction = useIfFunction;
            this.castAllToText = castAllToText;
        }

        @Override
        public void visit(Function function) {
            String name = function.getName() == null ? "" : function.getName().toUpperCase(Locale.ROOT);
            ExpressionList<?> parameters = function.getParameters();
            int count = parameters == null ? 0 : parameters.size();
            if ("IFNULL".equals(name) && count == 2) {
                function.setName("COALESCE");
                name = "COALESCE";
            }
            if ("IF".equals(name) && count == 3 && !(vectorwise && useIfFunction)) {
                buffer.append("CASE WHEN ");
                parameters.get(0).accept(this);
                buffer.append(" THEN ");
                appendResult(parameters.get(1));
                buffer.append(" ELSE ");
                appendResult(parameters.get(2));
                buffer.append(" END");
            } else if (castAllToText && count > 0 && ("COALESCE".equals(name) || "GREATEST".equals(name) || "LEAST".equals(name))) {
                buffer.append(function.getName()).append('(');
                for (int i = 0; i < count; i++) {
                    if (i > 0) {
                        buffer.append(", ");
                    }
                    appendResult(parameters.get(i));
                }
                buffer.append(')');
            } else {
                super.visit(function);
            }
        }

        @Override
        public void visit(CaseExpression caseExpression) {
            if (!castAllToText) {
                super.visit(caseExpression);
                return;
            }
            buffer.append(caseExpression.isUsingBrackets() ? "(" : "").append("CASE ");
            if (caseExpression.getSwitchExpression() != null) {
                caseExpression.getSwitchExpression().accept(this);
                buffer.append(' ');
            }
            for (WhenClause whenClause : caseExpression.getWhenClauses()) {
                buffer.append("WHEN ");
                whenClause.getWhenExpression().accept(this);
                buffer.append(" THEN ");
                appendResult(whenClause.getThenExpression());
                buffer.append(' ');
            }
            if (caseExpression.getElseExpression() != null) {
                buffer.append("ELSE ");
                appendResult(caseExpression.getElseExpression());
                buffer.append(' ');
            }
            buffer.append("END").append(caseExpression.isUsingBrackets() ? ")" : "");
        }

        private void appendResult(Expression result) {
            if (castAllToText) {
                buffer.append("CAST(");
                result.accept(this);
                buffer.append(" AS TEXT)");
            } else {
                result.accept(this);
            }
        }
    }
}
