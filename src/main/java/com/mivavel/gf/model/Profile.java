/*
 * Holds the master's display name as part of the user information, and is serializable with it.
 */
package com.mivavel.gf.model;

import java.io.Serializable;

/**
 * The master's profile inside UserInfoModel.
 */
public class Profile implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    public Profile(String name) {
        this.name = name;
    }

    public Profile() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // The text includes the name, for example Profile{name='Li'}, which is handy in logs.
        return "Profile{" +
                "name='" + name + '\'' +
                '}';
    }
}
