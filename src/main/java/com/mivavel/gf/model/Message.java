/*
 * Holds one stored push message: its id, a numeric type, the text and a time. It is built either
 * from a database row through the four-argument constructor or empty and then filled.
 */
package com.mivavel.gf.model;

/**
 * A stored push message, one row of the message table.
 */
public class Message {

    /**
     * The id is a String, unlike type and time, so whatever id form the push carries is kept as it
     * is.
     */
    private String id;
    private int type;
    private String content;
    private long time;

    /**
     * Argument order differs from the field order: type, content, id, time, as MessageDAO reads a
     * row.
     */
    public Message(int type, String content, String id, long time) {
        this.type = type;
        this.content = content;
        this.id = id;
        this.time = time;
    }

    /**
     * With this constructor, type and time stay 0 and the strings stay null until they are set.
     */
    public Message() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
