package com.ralvalor.imsdk.model.file;

import com.ralvalor.imsdk.model.IMFileInfo;

/**
 * 高清缩略图信息
 */
public class IMHDThumbFileInfo extends IMFileInfo {
}
