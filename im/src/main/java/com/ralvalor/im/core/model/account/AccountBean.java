/*
 * Plain mutable holder filled in by the app before ImUiKit.init. ImUiKit copies the account and
 * card id into the SDK config, names the session preferences after the account, and hands the
 * ticket to the SDK.
 */
package com.ralvalor.im.core.model.account;

/**
 * 登录的账户
 */
public class AccountBean {

    private String account;
    /**
     * 卡号
     */
    private String cardId;
    /**
     * 账户的票据，也用作文件服务器的签名
     */
    private String ticket;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public String getTicket() {
        return ticket;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }
}
