/*
 * Holds a logged-in user's card ID and account, both set once by the constructor.
 */
package com.ralvalor.imsdk.http.param;

/**
 * @说明: 登录用户信息
 */
public class Info {
    //用户名片
    private String cardId;
    //用户账号
    private String account;

    public Info(String cardId, String account) {
        this.cardId = cardId;
        this.account = account;
    }
}
