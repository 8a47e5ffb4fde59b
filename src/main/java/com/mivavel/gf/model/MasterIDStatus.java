/*
 * Wraps a single int master ID together with the inherited Status fields.
 */
package com.mivavel.gf.model;

public class MasterIDStatus extends Status {

    /**
     * Java serialization compares this value when it reads an object back, so changing it stops
     * earlier serialized forms from being read.
     */
    private static final long serialVersionUID = 4L;

    private int masterID;

    /**
     * The explicit super() acts the same as the implicit call, and masterID is the only field set.
     */
    public MasterIDStatus(int masterID) {
        super();
        this.masterID = masterID;
    }

    public MasterIDStatus(int statusCode, String statusInfo, int masterID) {
        super(statusCode, statusInfo);
        this.masterID = masterID;
    }

    public MasterIDStatus() {
        super();
    }

    public int getMasterID() {
        return masterID;
    }

    public void setMasterID(int masterID) {
        this.masterID = masterID;
    }
}
