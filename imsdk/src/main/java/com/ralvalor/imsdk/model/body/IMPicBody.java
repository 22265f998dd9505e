/*
 * Picture file body holding a size and one raw file info besides the IMFileBody fields; unlike
 * IMImageBody, it has no HD thumbnail info.
 */
package com.ralvalor.imsdk.model.body;

import com.ralvalor.imsdk.model.file.IMRawFileInfo;

/**
 * 图片文件体类
 */
public class IMPicBody extends IMFileBody {

    //文件大小
    private long size;
    /**
     * Stays null until setRawFileInfo is called, so readers need to check for null.
     */
    private IMRawFileInfo rawFileInfo;

    public IMPicBody(int fileType) {
        super(fileType);
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public IMRawFileInfo getRawFileInfo() {
        return rawFileInfo;
    }

    public void setRawFileInfo(IMRawFileInfo rawFileInfo) {
        this.rawFileInfo = rawFileInfo;
    }

    @Override
    public String toString() {
        // Size and raw info come first, then the parent's string form.
        return "IMPicBody{" +
                "size=" + size +
                ", rawFileInfo=" + rawFileInfo +
                "} " + super.toString();
    }
}
