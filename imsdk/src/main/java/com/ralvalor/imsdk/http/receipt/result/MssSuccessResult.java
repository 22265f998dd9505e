/*
 * Wraps a single value of type T, which is read back through getValue.
 */
package com.ralvalor.imsdk.http.receipt.result;

/**
 * 回执服务器的成功返回值
 */
public class MssSuccessResult<T> {
    private T value;

    public T getValue() {
        return value;
    }
}
