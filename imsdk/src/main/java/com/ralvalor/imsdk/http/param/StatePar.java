/*
 * Holds the parameters of a state event: a business payload of caller type T, a message flag id
 * and an ext string, on top of ImRequestBeanN. The constructor sets all three fields, and setters
 * can replace each one.
 */
package com.ralvalor.imsdk.http.param;

import com.ralvalor.imsdk.http.bean.ImRequestBeanN;

/**
 * @说明: 状态事件的入参
 */
public class StatePar<T> extends ImRequestBeanN {

    /**
     * 业务参数
     */
    private T params;

    /**
     * 扩展字段
     */
    private String ext;

    /**
     * 消息flag标记
     */
    private String flagid;


    /**
     * params holds whatever payload type T the caller passes and is kept as given.
     */
    public  StatePar(T param,String flagid,String ext){
        // The singular parameter param is stored in the plural field params.
        this.params = param;
        this.flagid=flagid;
        this.ext=ext;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public String getFlagid() {
        return flagid;
    }

    public void setFlagid(String flagid) {
        this.flagid = flagid;
    }

    public T getParams() {
        return params;
    }

    public void setParams(T params) {
        this.params = params;
    }

    @Override
    public String toString() {
        // Fields print as ext, params, flagid, and a null field prints as null.
        return "StatePar{" +
                "ext='" + ext + '\'' +
                ", params=" + params +
                ", flagid='" + flagid + '\'' +
                '}';
    }
}
