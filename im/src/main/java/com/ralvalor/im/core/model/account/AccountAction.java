/*
 * The two values passed together with a user id to AccountCallback.
 */
package com.ralvalor.im.core.model.account;

/**
 * 账户的变化
 */
public enum AccountAction {
    UPDATE,
    DELETE
}
