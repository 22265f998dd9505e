/*
 * ImUiKit.notifyAccountChanged forwards its user id and action here when a callback is registered.
 */
package com.ralvalor.im.core.callback;

import com.ralvalor.im.core.model.account.AccountAction;

/**
 * 账户变化的回调
 */
public interface AccountCallback {

    void onAccountChanged(String userId, AccountAction action);
}
