package com.ralvalor.imsdk.model.file;

import com.ralvalor.imsdk.model.IMFileInfo;

/**
 * 原始文件信息
 */
public class IMRawFileInfo extends IMFileInfo {
}
