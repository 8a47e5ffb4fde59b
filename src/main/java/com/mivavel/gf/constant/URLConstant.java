/*
 * Holds the server endpoint strings: the account entry points before login are full HTTPS URLs
 * built from SECURE_BASE_URL, the explanation pages are full URLs on the plain-HTTP BASE_URL, and
 * every other entry is only a path beginning with "/" that has no host here and must be joined to
 * a base before use.
 */
package com.mivavel.gf.constant;

public class URLConstant {
    public static final String BASE_URL = "http://service.example/bee/master/";
    public static final String SECURE_BASE_URL = "https://service.example/bee/master/secure/";
    public static String INIT = SECURE_BASE_URL + "initialize";
    public static String REGISTER = SECURE_BASE_URL + "register";
    public static String VERIFY_CODE = SECURE_BASE_URL + "verifyCode";
    public static String LOGIN = SECURE_BASE_URL + "login";
    public static String RESET_PWD = SECURE_BASE_URL + "forgotPwd";
    /**
     * These paths are public static but not final, so any code can reassign them at run time and
     * every later reader sees the new value.
     */
    public static String LOGOUT = "/logout";
    public static String MODIFY_PWD = "/changePwd";
    public static String PROFILE = "/profile";
    public static String UPLOAD = "/uploadFile";
    public static String ID_CERTIFY = "/identityAuth";
    public static String SKILL_CERTIFY = "/skillAuth";
    public static String MANUAL_CERTIFY = "/customerAuth/";
    /**
     * Paths ending in "/" take a further segment appended straight after the slash.
     */
    public static String AVAILABLE_ORDER = "/order/orders/time/";
    public static String PROCESSING_ORDER = "/order/own/processing/time/";
    public static String GET_ORDER = "/order/force/";
    public static String DISTRIBUTE_ORDER = "/order/receive/";
    public static String HISTORY_ORDER = "/order/own/history/time/";
    public static String ARRIVE = "/order/own/start/";
    public static String FINISH = "/order/own/finish/";
    public static String PAUSE = "/order/own/pause/";
    public static String RESUME = "/order/own/resume/";
    public static String WALLET_TOTAL = "/wallet/total";
    public static String WALLET_INCOME = "/wallet/detail/time/";
    public static String WALLET_WITHDRAW = "/wallet/withdraw";
    public static String WALLET_WITHDRAW_HISTORY = "/wallet/withdraw/history/time/";
    public static String LOCATION = "/coord";

    public static final String EXAMPLE_PROTOCOL = BASE_URL + "explain/agreement";
    public static final String EXAMPLE_ID = BASE_URL + "explain/identityAuth";
    public static final String EXAMPLE_SKILL = BASE_URL + "explain/skillAuth";
    public static final String EXAMPLE_WITHDRAW = BASE_URL + "explain/withdrawExplain";
}
