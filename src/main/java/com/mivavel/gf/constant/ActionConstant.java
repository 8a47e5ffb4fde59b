package com.mivavel.gf.constant;

/**
 * BROADCAST ACTION名称配置
 */

public class ActionConstant {
    /**
     * 通知已通过资质认证广播
     */
    public static final String BROADCAST_ALL_SUCCESS = "com.mivavel.gf.BROADCAST_ALL_SUCCESS";
    /**
     * 通知已通过身份认证广播
     */
    public static final String BROADCAST_ID_SUCCESS = "com.mivavel.gf.BROADCAST_ID_SUCCESS";
    /**
     * 通知已通过技能认证广播
     */
    public static final String BROADCAST_SKILL_SUCCESS = "com.mivavel.gf.BROADCAST_SKILL_SUCCESS";
    /**
     * 通知已完成订单广播
     */
    public static final String BROADCAST_FINISH_SUCCESS = "com.mivavel.gf.BROADCAST_FINISH_SUCCESS";
    /**
     * 通知已到达订单目的地广播
     */
    public static final String BROADCAST_ARRIVE_SUCCESS = "com.mivavel.gf.BROADCAST_ARRIVE_SUCCESS";
}
