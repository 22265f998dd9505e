/*
 * Extends the message body with a fixed file type plus a mutable transfer state and size.
 * ModelMapper sets state and tSize from the file row marked IS_SHOW.
 */
package com.ralvalor.imsdk.model.body;

import com.ralvalor.imsdk.constant.ImSdkFileConstant.FileState;

/**
 * 文件消息体：content为文件标识，state和tSize为展示文件的传输情况
 */
public class IMFileBody extends IMMessageBody {

    private final int fileType;
    /**
     * Stays null, with tSize left at 0, when no IS_SHOW row exists.
     */
    private FileState state;
    private long tSize;

    public IMFileBody(int fileType) {
        this.fileType = fileType;
    }

    public int getFileType() {
        return fileType;
    }

    public FileState getState() {
        return state;
    }

    public void setState(FileState state) {
        this.state = state;
    }

    public long gettSize() {
        return tSize;
    }

    public void settSize(long tSize) {
        this.tSize = tSize;
    }

    @Override
    public String toString() {
        return "IMFileBody{" +
                "fileType=" + fileType +
                ", state=" + state +
                ", tSize=" + tSize +
                "} " + super.toString();
    }
}
