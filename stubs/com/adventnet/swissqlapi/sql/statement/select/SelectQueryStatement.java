/*
 * Stand-in for the SQL dialect translator, built on JSqlParser (com.github.jsqlparser:jsqlparser).
 * A parsed SELECT: the tree the sync code walks and edits (select list, FROM, WHERE, set
 * operators, LIMIT and FETCH), rendered back to SQL by toString().
 */
package com.adventnet.swissqlapi.sql.statement.select;

import com.adventnet.swissqlapi.SwisSQLAPI;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.CaseExpression;
import net.sf.jsqlparser.expression.CastExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExpressionVisitorAdapter;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.create.table.ColDataType;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.select.WithItem;

/**
 * One branch of a query. A plain SELECT holds its JSqlParser PlainSelect; a parenthesised branch
 * holds the statement inside the parentheses. A UNION / INTERSECT / EXCEPT is a chain: each
 * branch points to the next through its SetOperatorClause, the branches after the first say
 * isSetOperatorSelectQueryStatement(), and the ORDER BY, LIMIT and FETCH of the whole set
 * operation sit on the first branch (and are written after the last one).
 * Derived tables in FROM and subqueries on the right of WHERE conditions are statements of their
 * own, reached through getFromClause() and getWhereExpression(); editing them shows in toString().
 */
public class SelectQueryStatement {

    private static final Logger LOGGER = Logger.getLogger(SelectQueryStatement.class.getName());

    private PlainSelect plainSelect;
    private SelectQueryStatement parenthesized;
    private SelectStatement selectStatement;
    private FromClause fromClause;
    private WhereExpression whereExpression;
    private List<WithItem> withItems;
    private List<OrderByElement> orderByElements;
    private LimitClause limitClause;
    private FetchClause fetchClause;
    private SetOperatorClause setOperatorClause;
    private boolean setOperatorSelectQueryStatement;

    private int removalOptionForOrderAndFetchClauses;
    private boolean canUseIfFunctionForCaseWhenExp;
    private boolean canCastAllToTextColumns;

    private final Set<Integer> indexPositionsForStringLiterals = new HashSet<Integer>();
    private final Set<Integer> indexPositionsForNULLString = new HashSet<Integer>();

    private SelectQueryStatement() {
    }

    /** Parses one SELECT (MySQL: backtick quoting, backslash escapes in string literals). */
    public static SelectQueryStatement parse(String sql) throws JSQLParserException {
        Statement statement = DialectConverter.parseStatement(sql);
        if (!(statement instanceof Select)) {
            throw new JSQLParserException("Only SELECT statements are converted: " + sql);
        }
        return build((Select) statement);
    }

    static SelectQueryStatement build(Select select) throws JSQLParserException {
        if (select instanceof SetOperationList) {
            SetOperationList list = (SetOperationList) select;
            SelectQueryStatement first = build(list.getSelects().get(0));
            SelectQueryStatement previous = first;
            for (int i = 1; i < list.getSelects().size(); i++) {
                SelectQueryStatement branch = build(list.getSelects().get(i));
                branch.setOperatorSelectQueryStatement = true;
                previous.setOperatorClause = new SetOperatorClause(list.getOperations().get(i - 1), branch);
                previous = branch;
            }
            if (first.withItems != null || first.orderByElements != null || first.limitClause != null || first.fetchClause != null) {
                throw new JSQLParserException("WITH, ORDER BY or LIMIT before a set operator needs parentheses: " + select);
            }
            first.takeOuterClauses(select);
            return first;
        }
        SelectQueryStatement statement = new SelectQueryStatement();
        if (select instanceof PlainSelect) {
            PlainSelect plain = (PlainSelect) select;
            statement.plainSelect = plain;
            statement.selectStatement = new SelectStatement(plain.getSelectItems());
            if (plain.getFromItem() != null) {
                statement.fromClause = new FromClause(plain.getFromItem(), plain.getJoins());
            }
            if (plain.getWhere() != null) {
                statement.whereExpression = new WhereExpression(plain.getWhere());
            }
        } else if (select instanceof ParenthesedSelect) {
            statement.parenthesized = build(((ParenthesedSelect) select).getSelect());
        } else {
            throw new JSQLParserException("Unsupported query form: " + select);
        }
        statement.takeOuterClauses(select);
        return statement;
    }

    /**
     * Builds the statement inside a subquery and puts it in the subquery's place, so that the
     * JSqlParser tree around it renders the statement as it is edited.
     */
    static SelectQueryStatement buildSubQuery(ParenthesedSelect subQuery) throws JSQLParserException {
        SelectQueryStatement statement = build(subQuery.getSelect());
        subQuery.setSelect(new SubQuerySelect(statement));
        return statement;
    }

    // WITH, ORDER BY, LIMIT, OFFSET and FETCH move from the JSqlParser node to this statement.
    private void takeOuterClauses(Select select) {
        withItems = select.getWithItemsList();
        orderByElements = select.getOrderByElements();
        limitClause = select.getLimit() == null && select.getOffset() == null ? null : new LimitClause(select.getLimit(), select.getOffset());
        fetchClause = select.getFetch() == null ? null : new FetchClause(select.getFetch());
        select.setWithItemsList(null);
        select.setOrderByElements(null);
        select.setLimit(null);
        select.setOffset(null);
        select.setFetch(null);
    }

    public void setRemovalOptionForOrderAndFetchClauses(int option) {
        this.removalOptionForOrderAndFetchClauses = option;
    }

    public void setCanUseIfFunctionForCaseWhenExp(boolean canUse) {
        this.canUseIfFunctionForCaseWhenExp = canUse;
    }

    public SelectQueryStatement toPostgreSQLSelect() throws JSQLParserException {
        return convert(false);
    }

    public SelectQueryStatement toVectorWiseSelect() throws JSQLParserException {
        return convert(true);
    }

    private SelectQueryStatement convert(boolean vectorwise) throws JSQLParserException {
        String converted = DialectConverter.convertSelect(render(false), vectorwise, removalOptionForOrderAndFetchClauses, canUseIfFunctionForCaseWhenExp);
        LOGGER.log(Level.FINE, "Converted query ({0}): {1}", new Object[]{vectorwise ? "Vectorwise" : "PostgreSQL", converted});
        return parse(converted);
    }

    @Override
    public String toString() {
        return render(true);
    }

    String render(boolean outermost) {
        StringBuilder sql = new StringBuilder();
        if (withItems != null && !withItems.isEmpty()) {
            sql.append("WITH ");
            for (int i = 0; i < withItems.size(); i++) {
                sql.append(withItems.get(i)).append(i < withItems.size() - 1 ? "," : "").append(' ');
            }
        }
        if (parenthesized != null) {
            sql.append('(').append(parenthesized.render(false)).append(')');
        } else {
            plainSelect.appendSelectBodyTo(sql);
        }
        if (setOperatorClause != null) {
            sql.append(' ').append(setOperatorClause.getOperator()).append(' ').append(setOperatorClause.getSelectQueryStatement().render(false));
        }
        if (orderByElements != null && !orderByElements.isEmpty()) {
            sql.append(PlainSelect.orderByToString(orderByElements));
        }
        if (!(outermost && SwisSQLAPI.isRemoveLimitAndFetchClauseStatus())) {
            if (limitClause != null) {
                sql.append(limitClause);
            }
            if (fetchClause != null) {
                sql.append(fetchClause);
            }
        }
        return sql.toString();
    }

    // The statement whose select list, FROM and WHERE this one shows: itself, or the one inside
    // its parentheses.
    private SelectQueryStatement body() {
        return parenthesized != null ? parenthesized.body() : this;
    }

    public SetOperatorClause getSetOperatorClause() {
        return setOperatorClause;
    }

    public void setSetOperatorClause(SetOperatorClause setOperatorClause) {
        this.setOperatorClause = setOperatorClause;
    }

    public boolean isSetOperatorSelectQueryStatement() {
        return setOperatorSelectQueryStatement;
    }

    public SelectStatement getSelectStatement() {
        return body().selectStatement;
    }

    public FromClause getFromClause() {
        return body().fromClause;
    }

    public WhereExpression getWhereExpression() {
        return body().whereExpression;
    }

    public LimitClause getLimitClause() {
        return limitClause;
    }

    public void setLimitClause(LimitClause limitClause) {
        this.limitClause = limitClause;
    }

    public FetchClause getFetchClause() {
        return fetchClause;
    }

    public void setFetchClause(FetchClause fetchClause) {
        this.fetchClause = fetchClause;
    }

    /** Positions in the select list of the items holding a CASE, COALESCE, GREATEST or LEAST. */
    public Set<Integer> getCoalesceFunctionIndexList() {
        return positionsOf(true);
    }

    /** Positions in the select list of the items holding an IF(). */
    public Set<Integer> getIfFunctionListIndexList() {
        return positionsOf(false);
    }

    private Set<Integer> positionsOf(boolean caseOrCoalesce) {
        Set<Integer> positions = new TreeSet<Integer>();
        Vector<SelectColumn> items = getSelectStatement().getSelectItemList();
        for (int i = 0; i < items.size(); i++) {
            boolean[] found = {false};
            items.get(i).getExpression().accept(new ExpressionVisitorAdapter() {
                @Override
                public void visit(CaseExpression expression) {
                    found[0] |= caseOrCoalesce;
                    super.visit(expression);
                }

                @Override
                public void visit(Function function) {
                    String name = function.getName() == null ? "" : function.getName().toUpperCase(Locale.ROOT);
                    found[0] |= caseOrCoalesce ? name.equals("COALESCE") || name.equals("GREATEST") || name.equals("LEAST") : name.equals("IF");
                    super.visit(function);
                }
            });
            if (found[0]) {
                positions.add(i);
            }
        }
        return positions;
    }

    /** Marks select-list positions whose items replaceSelectItems...() casts to TEXT. */
    public void addAllIndexPositionsForStringLiterals(Set<Integer> positions) {
        body().indexPositionsForStringLiterals.addAll(positions);
    }

    public void addIndexPostionForNULLString(Integer position) {
        body().indexPositionsForNULLString.add(position);
    }

    public void removeIndexPositionForNULLString(Integer position) {
        body().indexPositionsForNULLString.remove(position);
    }

    /** Casts the items at the marked positions to TEXT (once: the marks are cleared). */
    public void replaceSelectItemsForSetQueriesDataTypeMismatchedColumns() {
        SelectQueryStatement body = body();
        for (Integer position : body.indexPositionsForStringLiterals) {
            SelectColumn column = body.columnAt(position);
            if (column != null) {
                column.setExpression(cast(column.getExpression(), "TEXT"));
            }
        }
        body.indexPositionsForStringLiterals.clear();
    }

    /** Replaces a NULL item at a marked position by CAST(NULL AS dataType). */
    public void replaceSelectItemsForSetQueriesDataTypeMismatchedColumns(String dataType) {
        SelectQueryStatement body = body();
        for (Integer position : body.indexPositionsForNULLString) {
            SelectColumn column = body.columnAt(position);
            if (column != null && column.getExpression() instanceof NullValue) {
                column.setExpression(cast(column.getExpression(), dataType));
            }
        }
    }

    // Positions count result columns, so they match select items only up to the first * item.
    private SelectColumn columnAt(int position) {
        Vector<SelectColumn> items = selectStatement.getSelectItemList();
        for (int i = 0; i <= position && i < items.size(); i++) {
            if (items.get(i).getExpression() instanceof AllColumns) {
                return null;
            }
        }
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    private static Expression cast(Expression expression, String dataType) {
        CastExpression cast = new CastExpression("CAST");
        cast.setLeftExpression(expression);
        cast.setColDataType(new ColDataType(dataType));
        return cast;
    }

    /** While true, SelectColumn.toPostgreSQLSelect(this, ..) casts every CASE / COALESCE branch to TEXT. */
    public void setCanCastAllToTextColumns(boolean canCast) {
        this.canCastAllToTextColumns = canCast;
    }

    boolean isCanCastAllToTextColumns() {
        return canCastAllToTextColumns;
    }

    public void setCurrentIndexPosition(int position) {
        // accepted; this stand-in converts whole select items, so it needs no position
    }
}
