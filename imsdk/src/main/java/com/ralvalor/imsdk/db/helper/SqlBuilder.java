package com.ralvalor.imsdk.db.helper;

import java.util.List;

/**
 * Builds the pieces of SQL text the table builders share; values are left as ? parameters.
 */
public class SqlBuilder {

    /**
     * head + table + " (c1, c2) VALUES (?, ?)": values are bound in the order of columns.
     */
    public static String insertSql(String head, String table, String[] columns) {
        StringBuilder builder = new StringBuilder(head).append(table).append(" (");
        for (int i = 0; i < columns.length; i++) {
            builder.append(i == 0 ? "" : ", ").append(columns[i]);
        }
        return builder.append(") VALUES (").append(getParams(columns.length)).append(")").toString();
    }

    /**
     * value is put in as given, so callers pass "?" and bind the value.
     */
    public static String deleteSql(String table, String column, String value) {
        return "DELETE FROM " + table + " WHERE " + column + " = " + value;
    }

    /**
     * One ? per list item, bound in the order of the list.
     */
    public static String deleteSql(String table, String column, List<Long> values) {
        return "DELETE FROM " + table + " WHERE " + column + " IN (" + getParams(values.size()) + ")";
    }

    //新的在前
    public static String getOrder(String column) {
        return " ORDER BY " + column + " DESC";
    }

    //旧的在前
    public static String getOrderDefault(String column) {
        return " ORDER BY " + column + " ASC";
    }

    public static String getLimit(int limit) {
        return " LIMIT " + limit;
    }

    /**
     * "?, ?, ?" for count parameters.
     */
    public static String getParams(int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append(i == 0 ? "?" : ", ?");
        }
        return builder.toString();
    }
}
