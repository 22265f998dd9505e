/*
 * Holds the parameters of a state event as six plain string fields, each with a getter and setter
 * that store values unchecked, so any field stays null until set. toString prints every field
 * wrapped in single quotes, so an unset field shows as 'null'.
 */
package com.ralvalor.imsdk.http.param;

/***
 * @说明: 状态事件的参数
 */
public class StateParaN {
    /**
     *状态事件广播内容;
     */
    private String content;
    /**
     * 接收者;
     */
    private String fi;
    /**
     * 来源;
     */
    private String fst;
    /**
     * 状态;
     */
    private String i;
    /**
     * 接口回传标记;
     */
    private String lc;
    private String sst;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getFi() {
        return fi;
    }

    public void setFi(String fi) {
        this.fi = fi;
    }

    public String getFst() {
        return fst;
    }

    public void setFst(String fst) {
        this.fst = fst;
    }

    public String getI() {
        return i;
    }

    public void setI(String i) {
        this.i = i;
    }

    public String getLc() {
        return lc;
    }

    public void setLc(String lc) {
        this.lc = lc;
    }

    public String getSst() {
        return sst;
    }

    public void setSst(String sst) {
        this.sst = sst;
    }

    @Override
    public String toString() {
        return "StateParaN{" +
                "content='" + content + '\'' +
                ", fi='" + fi + '\'' +
                ", fst='" + fst + '\'' +
                ", i='" + i + '\'' +
                ", lc='" + lc + '\'' +
                ", sst='" + sst + '\'' +
                '}';
    }
}
