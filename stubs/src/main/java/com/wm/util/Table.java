// Stand-in for the host server's Table: named columns and rows of Values.
package com.wm.util;

public class Table {
    private final String[] columnNames;
    private final Values[] rows;

    public Table(String[] columnNames, Values[] rows) {
        this.columnNames = columnNames;
        this.rows = rows;
    }

    public String[] getColumnNames() {
        return columnNames;
    }

    public Values[] getValues() {
        return rows;
    }
}
