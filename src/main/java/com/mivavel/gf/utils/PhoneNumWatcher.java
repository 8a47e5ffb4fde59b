/*
 * Holds checks for phone numbers, passwords and resident id numbers. All of them return false on
 * null.
 */
package com.mivavel.gf.utils;

/**
 * Input rules for the phone number, password and id number fields.
 */
public class PhoneNumWatcher {

    /**
     * Weights of the first 17 digits of a resident id (GB 11643, ISO 7064 MOD 11-2), and the check
     * character for each remainder of their weighted sum mod 11.
     */
    private static final int[] ID_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final char[] ID_CHECKS = {'1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2'};

    /**
     * A mainland mobile number: 11 digits starting 13 to 19.
     */
    public static boolean isTel(String s) {
        // For example, 13812345678 passes, while 12812345678 (second digit 2) and 1381234567 (10
        // digits) fail.
        return s != null && s.matches("1[3-9]\\d{9}");
    }

    /**
     * 6 to 18 characters.
     */
    public static boolean isLeagelPwd(String s) {
        // This counts characters of any kind, spaces included, with no rule on what they are.
        return s != null && s.length() >= 6 && s.length() <= 18;
    }

    /**
     * An 18-character resident id: 17 digits and a check character (a digit or X, either case)
     * that matches them.
     */
    public static boolean isIdCard(String s) {
        // The pattern already fixes the length at 18 and ensures the first 17 are digits, so
        // charAt(i) - '0' is always 0 to 9.
        if (s == null || !s.matches("\\d{17}[\\dXx]")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (s.charAt(i) - '0') * ID_WEIGHTS[i];
        }
        // The remainder sum % 11 ranges from 0 to 10 and indexes ID_CHECKS directly. Uppercasing
        // lets a final 'x' match 'X'.
        return Character.toUpperCase(s.charAt(17)) == ID_CHECKS[sum % 11];
    }
}
