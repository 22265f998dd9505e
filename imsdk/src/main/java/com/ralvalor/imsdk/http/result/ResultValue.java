/*
 * Generic wrapper around one value of type T. toString prints it as ResultValue{value=...}.
 */
package com.ralvalor.imsdk.http.result;

/****
 * @说明: 带value的Http请求返回值
 */
public class ResultValue<T> {

    private T value;

    public T getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "ResultValue{value=" + value + '}';
    }
}
