package com.ralvalor.imsdk.db.helper;

/**
 * An UPDATE statement with its ? parameters, run by ImSdkDbUtils.update/updateBatch.
 */
public class UpdateArgs {
    private final String sql;
    private final Object[] args;

    public UpdateArgs(String sql, Object... args) {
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
