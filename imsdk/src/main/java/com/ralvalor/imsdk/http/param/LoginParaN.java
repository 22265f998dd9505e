/*
 * Login parameters that add a user Info and an extension string to ImRequestBeanN, both set by the
 * constructor.
 */
package com.ralvalor.imsdk.http.param;

import com.ralvalor.imsdk.http.bean.ImRequestBeanN;

/**
 * @说明: 登录（同步服务器时间）的入参
 */
public class LoginParaN extends ImRequestBeanN {
    //用户信息
    private Info info;
    //扩展字段
    private String ext;

    public LoginParaN(Info info, String ext) {
        this.info = info;
        this.ext = ext;
    }
}
