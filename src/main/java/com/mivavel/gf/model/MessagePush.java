/*
 * Holds a text push as it arrives: the push id, its time, its type and the message text. It is a
 * plain holder with no checks on the type.
 */
package com.mivavel.gf.model;

/**
 * Push payload carrying a text message (types 3 and up).
 */
public class MessagePush {

    /**
     * This id is kept as a String, so Message.id can take it unchanged.
     */
    private String pushID;
    private long pushTime;
    /**
     * Nothing here limits the type to 3 and up; the caller picks this class by type.
     */
    private int pushType;
    private String content;

    public MessagePush(String pushID, long pushTime, int pushType, String content) {
        this.pushID = pushID;
        this.pushTime = pushTime;
        this.pushType = pushType;
        this.content = content;
    }

    public MessagePush() {
    }

    public String getPushID() {
        return pushID;
    }

    public void setPushID(String pushID) {
        this.pushID = pushID;
    }

    public long getPushTime() {
        return pushTime;
    }

    public void setPushTime(long pushTime) {
        this.pushTime = pushTime;
    }

    public int getPushType() {
        return pushType;
    }

    public void setPushType(int pushType) {
        this.pushType = pushType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
