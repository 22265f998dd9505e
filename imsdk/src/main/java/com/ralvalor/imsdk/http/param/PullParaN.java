/*
 * Holds the parameters for pulling messages: the user account, the ID to start from, how many
 * messages to fetch, a condition of caller-chosen type T and an ext string, on top of
 * ImRequestBeanN. The constructor sets every field, and setters can change any of them later.
 * Because T is generic, each request can carry its own condition shape, and toString prints that
 * condition through T's own toString.
 */
package com.ralvalor.imsdk.http.param;

import com.ralvalor.imsdk.http.bean.ImRequestBeanN;

/**
 * @说明: 拉取私有ext新消息的入参
 */
public class PullParaN<T> extends ImRequestBeanN {

    //拉取条件
    private T condition;

    //扩展参数
    private String ext;

    //用户账号
    private String user;

    //起始ID，从该ID所对应的消息开始拉取
    private String startid;

    //获取条数
    private int quantity;


    /**
     * Pulling starts at the message whose ID is startid.
     */
    public  PullParaN(String user,String startId,int quantity,T condition,String ext){
        // The startId parameter is stored in the lower-case field startid, which getStartid and
        // setStartid use.
        this.user = user;
        this.startid = startId;
        this.quantity = quantity;
        this.condition = condition;
        this.ext=ext;
    }
    public T getCondition() {
        return condition;
    }

    public void setCondition(T condition) {
        this.condition = condition;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public int getQuantity() {
        return quantity;
    }

    /**
     * There is no range check here, so zero or a negative count is stored unchanged.
     */
    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public String getStartid() {
        return startid;
    }

    public void setStartid(String startid) {
        this.startid = startid;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }


    @Override
    public String toString() {
        // quantity is quoted like a string here even though it is an int, for example
        // quantity='20'.
        return "PullParaN{" +
                "condition=" + condition +
                ", user='" + user + '\'' +
                ", startid='" + startid + '\'' +
                ", quantity='" + quantity + '\'' +
                ", ext='" + ext + '\'' +
                '}';
    }
}
