/*
 * Plain holder for the account and client id passed to UiKitClient.init. Both fields stay null
 * until set, and toString prints both.
 */
package com.ralvalor.im.uikit;

import com.ralvalor.im.core.model.account.AccountBean;

/**
 * UiKit的参数
 */

public class UiKitParams {

    /**
     * 账户
     */
    private AccountBean accountBean;
    /**
     * 运行当前应用的clientId
     */
    private String clientId;

    public AccountBean getAccountBean() {
        return accountBean;
    }

    public void setAccountBean(AccountBean accountBean) {
        this.accountBean = accountBean;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    @Override
    public String toString() {
        return "UiKitParams{" +
                "accountBean=" + accountBean +
                ", clientId='" + clientId + '\'' +
                '}';
    }
}
