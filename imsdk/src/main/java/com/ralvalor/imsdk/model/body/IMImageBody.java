/*
 * Image message body that adds a high-definition thumbnail file info and a raw image file info to
 * the shared file body fields. Both stay null until their setters are called.
 */
package com.ralvalor.imsdk.model.body;

import com.ralvalor.imsdk.model.file.IMHDThumbFileInfo;
import com.ralvalor.imsdk.model.file.IMRawFileInfo;

/**
 * 图片消息体
 */
public class IMImageBody extends IMFileBody {

    /**
     * 高清缩略图信息
     */
    private IMHDThumbFileInfo hdTFileInfo;

    /**
     * 原图信息
     */
    private IMRawFileInfo rawFileInfo;

    /**
     * The int file type goes straight to IMFileBody, and this class keeps no copy of it.
     */
    public IMImageBody(int fileType) {
        super(fileType);
    }

    public IMHDThumbFileInfo getHdTFileInfo() {
        return hdTFileInfo;
    }

    public void setHdTFileInfo(IMHDThumbFileInfo hdTFileInfo) {
        this.hdTFileInfo = hdTFileInfo;
    }

    public IMRawFileInfo getRawFileInfo() {
        return rawFileInfo;
    }

    public void setRawFileInfo(IMRawFileInfo rawFileInfo) {
        this.rawFileInfo = rawFileInfo;
    }

    @Override
    public String toString() {
        // Prints the two file infos first, then appends the parent's string form.
        return "IMImageBody{" +
                "hdTFileInfo=" + hdTFileInfo +
                ", rawFileInfo=" + rawFileInfo +
                "} " + super.toString();
    }
}
