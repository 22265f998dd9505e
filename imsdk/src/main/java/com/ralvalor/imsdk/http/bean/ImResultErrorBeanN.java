/*
 * Carries a result code, a message and an ext payload whose type T the caller chooses, with plain
 * getters and setters and no validation.
 */
package com.ralvalor.imsdk.http.bean;

/**
 * 功能描述:
 * code != 0 返回的jo
 */
public class ImResultErrorBeanN<T> {

    private int     code;
    private String  message;
    private T     ext;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public T getExt() {
        return ext;
    }

    public void setExt(T ext) {
        this.ext = ext;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        // For example, code 5, message "x" and a null ext give ImResultErrorBeanN{code=5,
        // message=x, ext='null'}.
        return "ImResultErrorBeanN{" +
                "code=" + code +
                ", message=" + message +
                ", ext='" + ext + '\'' +
                '}';
    }
}
