package com.ralvalor.imsdk.constant;

/**
 * 文件常量
 */
public class ImSdkFileConstant {

    /**
     * 文件类型
     */
    public enum FileType {
        IS_SHOW,    // 展示文件（缩略图）
        IS_HD,      // 高清文件
        IS_RAW      // 原始文件
    }

    /**
     * 文件传输状态
     */
    public enum FileState {
        UNSTART,    // 未开始
        LOADING,    // 传输中
        PAUSE,      // 暂停
        DONE,       // 完成
        FAIL        // 失败
    }
}
