/*
 * Request for a batch update that adds two string fields, keys and accountid, to those of
 * MssBaseRequest. toString prints its own fields first and then appends the superclass's toString.
 */
package com.ralvalor.imsdk.http.receipt.request;

public class MssBatchUpdateRequest extends MssBaseRequest {
    private String keys;
    private String accountid;

    public String getKeys() {
        return keys;
    }

    public void setKeys(String keys) {
        this.keys = keys;
    }

    public String getAccountid() {
        return accountid;
    }

    public void setAccountid(String accountid) {
        this.accountid = accountid;
    }

    @Override
    public String toString() {
        return "MssBatchUpdateRequest{" +
                "keys='" + keys + '\'' +
                ", accountid='" + accountid + '\'' +
                "} " + super.toString();
    }
}
