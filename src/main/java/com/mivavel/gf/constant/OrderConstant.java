/*
 * Integer codes for an order's lifecycle, its repair category and how it was obtained, kept as
 * static final int so they can serve as switch labels. The groups reuse small numbers: 1 is
 * STATE_UNDO, MAINTENANCE_TYPE_SEWER and ORDER_OBTAIN_TYPE_GET at once, so a code only means
 * something together with the field it was read from. The STATE_* set runs 1 to 5, while the
 * ORDER_STATE_* set is spread by tens, going by its comments: 1x untaken or unavailable, 2x taken
 * or sent, 3x and 4x paused pre-processing, 5x ended.
 */
package com.mivavel.gf.constant;

/**
 * ORDER_STATE_TRADING_SUCCESS is 50 although it is declared after 53; declaration order carries no
 * meaning here, only the values do.
 */
public class OrderConstant {
    /**
     * 未开始
     */
    public static final int STATE_UNDO = 1;
    /**
     * 已完成，即进行完到达目的地
     */
    public static final int STATE_DID = 2;
    /**
     * 维修中
     */
    public static final int STATE_ONGOING = 3;
    /**
     * 暂停中
     */
    public static final int STATE_PAUSE = 4;
    /**
     * 订单完结，即交易成功/失败
     */
    public static final int STATE_FINISH = 5;

    /**
     * 原始订单
     */
    public static final int ORDER_STATE_ORIGIN = 10;
    /**
     * 超时未接单
     */
    public static final int ORDER_STATE_TIMEOUT = 11;
    /**
     * 一次性订单不可接。多次性订单一部分已接，一部分接单超时不可接
     */
    public static final int ORDER_STATE_FIRST_TIME = 12;
    /**
     * 一次性订单待接单。多次性订单中部分已接，部分待接
     */
    public static final int ORDER_STATE_SEVERAL_TIME = 13;
    /**
     * 维修工放弃该单
     */
    public static final int ORDER_STATE_GIVE_UP = 14;
    /**
     * 差异单，非一次性订单且已预处理超一定量，且有一个维修工已经处理了失败
     * 不可再处理或接单
     */
    public static final int ORDER_STATE_DEFFERENCE = 15;
    /**
     * 已接，"正在维修"
     */
    public static final int ORDER_STATE_GET = 20;
    /**
     * 已派，准备就绪
     */
    public static final int ORDER_STATE_SEND = 21;
    /**
     * 第一次暂停预处理，待接
     */
    public static final int ORDER_STATE_REPAIR_FIRST_TIME = 30;
    /**
     * 部分暂停预处理，待选择是否接
     */
    public static final int ORDER_STATE_REPAIR_SEVERAL_TIME = 31;
    /**
     * 第一次暂停预处理，不可接
     */
    public static final int ORDER_STATE_PAUSE_FIRST_TIME = 40;
    /**
     * 部分暂停预处理，不可接
     */
    public static final int ORDER_STATE_PAUSE_SEVERAL_TIE = 41;
    /**
     * 管理员表示处理成功
     */
    public static final int ORDER_STATE_FINISH = 51;
    /**
     * 管理员表示处理失败/取消
     */
    public static final int ORDER_STATE_CANCEL = 52;
    /**
     * 订单被用户处理结束
     */
    public static final int ORDER_STATE_END = 53;
    /**
     * 可提现
     */
    public static final int ORDER_STATE_TRADING_SUCCESS = 50;
    /**
     * 水管维护
     */
    public static final int MAINTENANCE_TYPE_SEWER = 1;
    /**
     * 防水补漏
     */
    public static final int MAINTENANCE_TYPE_WATERPROOF = 2;
    /**
     * 水龙头维修
     */
    public static final int MAINTENANCE_TYPE_FAUCET = 3;
    /**
     * 粉刷防腐维护
     */
    public static final int MAINTENANCE_TYPE_PAINT = 4;
    /**
     * 灯饰维护
     */
    public static final int MAINTENANCE_TYPE_LAMB = 5;
    /**
     * 抢单类型，即“抢”
     */
    public static final int ORDER_OBTAIN_TYPE_GET = 1;
    /**
     * 分配类型，即“派”
     */
    public static final int ORDER_OBTAIN_TYPE_SEND = 2;
}
