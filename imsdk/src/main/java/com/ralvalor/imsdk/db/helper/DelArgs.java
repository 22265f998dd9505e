package com.ralvalor.imsdk.db.helper;

/**
 * A DELETE statement with its ? parameters, run by ImSdkDbUtils.delete.
 */
public class DelArgs {
    private final String sql;
    private final Object[] args;

    public DelArgs(String sql, Object... args) {
        this.sql = sql;
        this.args = args;
    }

    public String getSql() {
        return sql;
    }

    public Object[] getArgs() {
        return args;
    }
}
