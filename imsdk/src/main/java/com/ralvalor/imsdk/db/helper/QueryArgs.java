package com.ralvalor.imsdk.db.helper;

/**
 * A SELECT statement with its ? parameters, as rawQuery takes them (strings).
 */
public class QueryArgs {
    private final String sql;
    private final String[] args;

    public QueryArgs(String sql, Object... args) {
        this.sql = sql;
        this.args = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            this.args[i] = String.valueOf(args[i]);
        }
    }

    public String getSql() {
        return sql;
    }

    public String[] getArgs() {
        return args;
    }
}
