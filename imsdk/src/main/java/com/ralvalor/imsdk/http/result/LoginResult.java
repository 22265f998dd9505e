/*
 * Holds the server time from a login reply, exposed by one getter.
 */
package com.ralvalor.imsdk.http.result;

/****
 * @说明: 登录返回值，sst为服务器时间
 */
public class LoginResult {

    private long sst;

    public long getSst() {
        return sst;
    }
}
