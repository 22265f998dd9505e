/*
 * System message body carrying one text string, set at construction and replaceable through its
 * setter.
 */
package com.ralvalor.imsdk.model.body;

/**
 * 系统消息内容体
 */
public class IMSystemBody extends IMMessageBody{

    /**
     * 系统消息内容
     */
    private String systemInfo;

    public IMSystemBody(String systemInfo){
        this.systemInfo = systemInfo;
    }

    public String getSystemInfo() {
        return systemInfo;
    }

    public void setSystemInfo(String systemInfo) {
        this.systemInfo = systemInfo;
    }

    @Override
    public String toString() {
        // Unlike the other bodies here, the label uses the fully qualified class name before the
        // parent's form is appended.
        return "com.ralvalor.imsdk.model.body.IMSystemBody{" +
                "systemInfo='" + systemInfo + '\'' +
                "} " + super.toString();
    }
}
