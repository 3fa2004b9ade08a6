/*
 * Stand-in for the SQL dialect translator, built on JSqlParser (com.github.jsqlparser:jsqlparser).
 * The SELECT list of a statement.
 */
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.List;
import java.util.Vector;
import net.sf.jsqlparser.statement.select.SelectItem;

public class SelectStatement {

    private final Vector<SelectColumn> selectItemList = new Vector<SelectColumn>();

    SelectStatement(List<SelectItem<?>> selectItems) {
        for (SelectItem<?> selectItem : selectItems) {
            selectItemList.add(new SelectColumn(selectItem));
        }
    }

    /** The items in select-list order; editing an item changes the statement. */
    public Vector<SelectColumn> getSelectItemList() {
        return selectItemList;
    }
}
