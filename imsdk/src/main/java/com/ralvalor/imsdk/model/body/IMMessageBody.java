/*
 * Holds one mutable content string. Subclasses add file data or system notices and build on this
 * toString through super.
 */
package com.ralvalor.imsdk.model.body;

/**
 * 消息体：文本消息的文字，文件消息的文件标识
 */
public class IMMessageBody {

    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public String toString() {
        return "IMMessageBody{" +
                "content='" + content + '\'' +
                '}';
    }
}
