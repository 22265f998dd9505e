/*
 * Plain file body with no fields of its own beyond IMFileBody.
 */
package com.ralvalor.imsdk.model.body;

/**
 * 普通文件
 */
public class IMNormalFileBody extends IMFileBody {

    public IMNormalFileBody(int fileType) {
        super(fileType);
    }

    @Override
    public String toString() {
        return "IMNormalFileBody{} " + super.toString();
    }
}
