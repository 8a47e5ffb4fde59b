/*
 * Wraps one repair category id of an order so it can be serialized inside Order.
 */
package com.mivavel.gf.model;

import java.io.Serializable;

/**
 * One repair category of an order; SkillConstant turns categoryID into its name.
 */
public class OrderCategory implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * This defaults to 0 when built with the empty constructor.
     */
    private int categoryID;

    public OrderCategory(int categoryID) {
        this.categoryID = categoryID;
    }

    public OrderCategory() {
    }

    public int getCategoryID() {
        return categoryID;
    }

    public void setCategoryID(int categoryID) {
        this.categoryID = categoryID;
    }
}
