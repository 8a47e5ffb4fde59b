/*
 * Two independent sets of int codes for push messages, PUSH_TYPE_* for the kind of push and
 * EVENT_TYPE_* for the event, both starting at 1.
 */
package com.mivavel.gf.constant;

public class PushEvent {
    /**
     * Values 1 to 5 here are also PUSH_TYPE_* values, so a code from one set must be compared only
     * with constants of the same set.
     */
    public static final int EVENT_TYPE_SUCCESS = 1;
    public static final int EVENT_TYPE_FAILURE = 2;
    public static final int EVENT_TYPE_CANCEL = 3;
    public static final int EVENT_TYPE_GIVE_UP = 4;
    public static final int EVENT_TYPE_PAYMENT = 5;
    public static final int EVENT_TYPE_PAUSE = 6;
    public static final int EVENT_TYPE_CONTINUE = 7;
    public static final int EVENT_TYPE_NOTIFICATION = 8;
    /**
     * 有新订单需要处理
     */
    public static final int PUSH_TYPE_ORDER = 1;
    /**
     * 维修工处理失败
     */
    public static final int PUSH_TYPE_ORDER_EVENT = 2;
    /**
     * 认证结果
     */
    public static final int PUSH_TYPE_AUTH = 3;
    /**
     * 钱包信息
     */
    public static final int PUSH_TYPE_WALLET = 4;
    /**
     * 消息通知
     */
    public static final int PUSH_TYPE_NOTIFICATION = 5;
}
