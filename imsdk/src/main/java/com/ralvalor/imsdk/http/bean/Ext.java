/*
 * Mutable pair of a string flagid and a long sst, set through the constructor or setters.
 */
package com.ralvalor.imsdk.http.bean;

public class Ext  {

    private String flagid ;
    private long   sst;

    public Ext(String flagid, long sst) {
        this.flagid = flagid;
        this.sst = sst;
    }

    public String getFlagid() {
        return flagid;
    }

    public void setFlagid(String flagid) {
        this.flagid = flagid;
    }

    public long getSst() {
        return sst;
    }

    public void setSst(long sst) {
        this.sst = sst;
    }

    @Override
    public String toString() {
        // For example, new Ext("a", 3) gives Ext{flagid='a', sst=3}.
        return "Ext{" +
                "flagid='" + flagid + '\'' +
                ", sst=" + sst +
                '}';
    }
}
