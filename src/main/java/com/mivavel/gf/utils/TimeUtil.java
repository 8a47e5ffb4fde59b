/*
 * Turns millisecond times into the date strings and relative "time ago" strings shown on screen,
 * and gives today's weekday. Each call reads the clock or builds its formatter anew, so the
 * methods keep no shared state.
 */
package com.mivavel.gf.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Time texts for the screens. Every time is in milliseconds since the epoch, shown in the
 * device's time zone.
 */
public class TimeUtil {

    /**
     * These are durations in milliseconds: a minute is 60000, an hour 3600000 and a day 86400000.
     */
    private static final long MINUTE = 60 * 1000;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    /**
     * e.g. "2016-05-03 14:30".
     */
    public static String formatTime(long time) {
        // A new SimpleDateFormat is built on every call because the class is not thread-safe.
        // Locale.CHINA fixes the locale, and the device's default time zone still applies.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(time));
    }

    /**
     * e.g. "2016年05月03日 14:30".
     */
    public static String getFormatTime(long time) {
        return new SimpleDateFormat("yyyy年MM月dd日 HH:mm", Locale.CHINA).format(new Date(time));
    }

    /**
     * How long ago time was: under a minute (or in the future) "刚刚", then minutes, hours and
     * days, e.g. "5分钟前".
     */
    public static String getTimeString(long time) {
        // Whole units are cut off by integer division. For example, 150000 ms ago gives 2 minutes,
        // and 119 minutes ago gives "1小时前". A negative value from a future time is below MINUTE.
        long passed = System.currentTimeMillis() - time;
        if (passed < MINUTE) {
            return "刚刚";
        } else if (passed < HOUR) {
            return passed / MINUTE + "分钟前";
        } else if (passed < DAY) {
            return passed / HOUR + "小时前";
        } else {
            return passed / DAY + "天前";
        }
    }

    /**
     * Calendar.DAY_OF_WEEK of today: 1 is Sunday, 3 is Tuesday, 7 is Saturday.
     */
    public static int getWeekday() {
        // The result depends on the device's time zone and the current clock.
        return Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
    }
}
