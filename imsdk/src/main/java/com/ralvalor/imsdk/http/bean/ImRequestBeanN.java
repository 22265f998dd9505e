package com.ralvalor.imsdk.http.bean;

/**
 * 功能描述:
 * IM请求入参的基类，子类的字段以JSON发送给服务器
 */
public class ImRequestBeanN {
}
