/*
 * Carries one queried message and its file records as a plain holder; fileList starts as an empty
 * mutable list, so a caller that never sets it still gets a non-null list.
 */
package com.ralvalor.imsdk.db.wrapper;

import com.ralvalor.imsdk.db.bean.FileMsgDb;
import com.ralvalor.imsdk.db.bean.MsgEntryDb;

import java.util.ArrayList;
import java.util.List;

/**
 * 查询到的消息：msgEntryDb为空表示没有找到，fileList只在MQuery.ALL时填入
 */
public class MessageWrapper {
    private MsgEntryDb msgEntryDb;
    private List<FileMsgDb> fileList = new ArrayList<>();

    public MsgEntryDb getMsgEntryDb() {
        return msgEntryDb;
    }

    public void setMsgEntryDb(MsgEntryDb msgEntryDb) {
        this.msgEntryDb = msgEntryDb;
    }

    public List<FileMsgDb> getFileList() {
        return fileList;
    }

    public void setFileList(List<FileMsgDb> fileList) {
        this.fileList = fileList;
    }
}
