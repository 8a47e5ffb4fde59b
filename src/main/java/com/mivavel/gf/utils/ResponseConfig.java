/*
 * Names the status codes the server returns and turns any failure code into a short toast for the
 * master. Callers create an instance with newInstance and pass each result's statusCode to config,
 * which gives true only for 200.
 */
package com.mivavel.gf.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * The business status codes the server answers with (HTTP 200, JSON statusCode) and what the
 * master is told for each.
 */
public class ResponseConfig {

    public static final int SUCCESS = 200;
    public static final int WRONG_PASSWORD = 1001;
    public static final int NO_ACCOUNT = 1002;
    public static final int PHONE_REGISTERED = 1003;
    public static final int WRONG_CODE = 1004;
    public static final int NOT_CERTIFIED = 1005;
    public static final int ORDER_TAKEN = 1006;
    public static final int BALANCE_LOW = 1007;
    public static final int FILE_UPLOADED = 1008;
    public static final int BAD_REQUEST = 1009;

    /**
     * The instance holds the context it is given for the toasts, so an Activity context stays
     * referenced for as long as this object does.
     */
    private Context context;

    private ResponseConfig(Context context) {
        this.context = context;
    }

    /**
     * Each call returns a new instance; nothing is cached.
     */
    public static ResponseConfig newInstance(Context context) {
        return new ResponseConfig(context);
    }

    /**
     * True only for SUCCESS. Any other code shows its message in a toast and gives false.
     */
    public boolean config(int statusCode) {
        if (statusCode == SUCCESS) {
            return true;
        }
        // Toast.makeText needs a thread with a Looper, so config must run on the UI thread
        // whenever the code is not SUCCESS.
        Toast.makeText(context, getMessage(statusCode), Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * Codes that are not listed, such as 500, get the generic retry text. SUCCESS never reaches
     * this method from config.
     */
    private String getMessage(int statusCode) {
        switch (statusCode) {
            case WRONG_PASSWORD:
                return "密码错误";
            case NO_ACCOUNT:
                return "账号不存在";
            case PHONE_REGISTERED:
                return "该手机号已注册";
            case WRONG_CODE:
                return "验证码错误";
            case NOT_CERTIFIED:
                return "尚未通过认证";
            case ORDER_TAKEN:
                return "订单已被抢";
            case BALANCE_LOW:
                return "余额不足";
            case FILE_UPLOADED:
                return "文件已上传";
            case BAD_REQUEST:
                return "请求参数错误";
            default:
                return "请求失败，请稍后重试";
        }
    }
}
