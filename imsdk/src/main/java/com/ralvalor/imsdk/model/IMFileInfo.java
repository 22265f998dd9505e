/*
 * Plain mutable holder that pairs an IMMessage with a tag, file type, file state, an int percent
 * and a long tSize. Every field is written through setters with no checks, so callers own any
 * range or null rules.
 */
package com.ralvalor.imsdk.model;

import com.ralvalor.imsdk.constant.ImSdkFileConstant.FileState;
import com.ralvalor.imsdk.constant.ImSdkFileConstant.FileType;

public class IMFileInfo {
    private IMMessage message;
    private String tag;
    private FileType fileType;
    private FileState state;
    private int percent;
    private long tSize;
    /**
     * The no-argument constructor leaves message, tag, type and state null, and percent and tSize
     * at zero.
     */
    public IMFileInfo() {
    }

    public IMFileInfo(IMMessage message) {
        this.message = message;
    }

    public FileType getFileType() {
        return fileType;
    }

    public void setFileType(FileType fileType) {
        this.fileType = fileType;
    }

    public IMMessage getMessage() {
        return message;
    }

    public void setMessage(IMMessage message) {
        this.message = message;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public FileState getState() {
        return state;
    }

    public void setState(FileState state) {
        this.state = state;
    }

    public int getPercent() {
        return percent;
    }

    /**
     * Stores the value as given; nothing here keeps it within 0 to 100.
     */
    public void setPercent(int percent) {
        this.percent = percent;
    }


    public long gettSize() {
        return tSize;
    }

    public void settSize(long tSize) {
        this.tSize = tSize;
    }

    @Override
    public String toString() {
        // Lists message, tag, type, state and percent; tSize is not part of the text.
        return "IMFileInfo{" +
                "message=" + message +
                ", tag='" + tag + '\'' +
                ", fileType=" + fileType +
                ", state=" + state +
                ", percent=" + percent +
                '}';
    }
}
