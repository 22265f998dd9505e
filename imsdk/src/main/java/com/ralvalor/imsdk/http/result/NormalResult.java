/*
 * Generic holder for the value of a normal HTTP response: an extension value of the caller's type
 * T, a list of Long values, and a single value kept as a String. Nothing ties the three fields
 * together, so any of them may be null.
 */
package com.ralvalor.imsdk.http.result;

import java.util.List;

/****
 * @说明: 正常Http请求返回的普通数据值
 */
public class NormalResult<T> {

    /**
     * 扩展值;
     */
    private T ext;

    /**
     * 当列表的时候;
     */
    private List<Long> valueList;

    /**
     * 当返回值是Long的时候;
     */
    private String valueLong;

    public T getExt() {
        return ext;
    }

    public void setExt(T ext) {
        this.ext = ext;
    }

    public List<Long> getValueList() {
        return valueList;
    }

    public void setValueList(List<Long> valueList) {
        this.valueList = valueList;
    }

    /**
     * Returns the value in its String form, not as a Long, so any text stored here passes through
     * unchanged.
     */
    public String getValueLong() {
        return valueLong;
    }

    public void setValueLong(String valueLong) {
        this.valueLong = valueLong;
    }

    @Override
    public String toString() {
        return "NormalResult{" +
                "ext=" + ext +
                ", valueLong='" + valueLong + '\'' +
                ", valueList=" + valueList +
                '}';
    }
}
