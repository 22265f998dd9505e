/*
 * Wraps a single map from string keys to Long values, held in accountState. The map stays null
 * until set, and toString prints it as it is.
 */
package com.ralvalor.imsdk.http.receipt.result.param;

import java.util.Map;

public class MssGetValue {

    private Map<String,Long> accountState;


    public Map<String, Long> getAccountState() {
        return accountState;
    }

    public void setAccountState(Map<String, Long> accountState) {
        this.accountState = accountState;
    }

    @Override
    public String toString() {
        return "MssGetValue{" +
                "accountState=" + accountState +
                '}';
    }
}
