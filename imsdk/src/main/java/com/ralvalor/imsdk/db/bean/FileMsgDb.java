/*
 * Holds one file_msg row in memory: which of a message's files it describes, how much of it has
 * been transferred, and its transfer state, with the type and state kept as enum names.
 */
package com.ralvalor.imsdk.db.bean;

/**
 * file_msg表的一条记录：消息文件的传输情况
 */
public class FileMsgDb {
    //FileType的名称
    private String file_type;
    /**
     * Mirrors the T_SIZE column, which defaults to 0 in the table definition.
     */
    private long tSize;
    //FileState的名称
    private String state;

    public String getFile_type() {
        return file_type;
    }

    public void setFile_type(String file_type) {
        this.file_type = file_type;
    }

    public long gettSize() {
        return tSize;
    }

    public void settSize(long tSize) {
        this.tSize = tSize;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
