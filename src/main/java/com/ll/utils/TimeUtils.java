/*
 * Gives per-call date formats and finds the star sign for a month and day. EDGE_DAYS[m-1] is the
 * day of month m on which the next sign in CONSTELLATIONS starts.
 */
package com.ll.utils;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class TimeUtils {

    /**
     * Thirteen entries: the first and last are the same sign, so "month index + 1" still works for
     * late December.
     */
    private static final String[] CONSTELLATIONS = {
            "摩羯座", "水瓶座", "双鱼座", "白羊座", "金牛座", "双子座",
            "巨蟹座", "狮子座", "处女座", "天秤座", "天蝎座", "射手座", "摩羯座"
    };

    /**
     * 每个月中, 从这一天起进入下一个星座 (1月20日起为水瓶座, ...)
     */
    private static final int[] EDGE_DAYS = {20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22};

    /**
     * 生日等日期数据的格式, 如 "1990-01-31". SimpleDateFormat 非线程安全, 每次返回新实例.
     */
    public static SimpleDateFormat getSDFyyyyMMdd() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
    }

    /**
     * 时间数据的格式, 如 "2014-03-10 11:23:59" (last_login)
     */
    public static SimpleDateFormat getSDFyyyyMMddHHmmss() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
    }

    /**
     * @param month 1~12
     * @param day   1~31
     * @return 星座名称, 如 "水瓶座"; 月份越界返回null
     */
    public static String getConstellation(int month, int day) {
        if (month < 1 || month > 12) {
            return null;
        }
        // Example: month 1, day 19 is below 20, so the result is CONSTELLATIONS[0]; day 20 gives
        // CONSTELLATIONS[1]. December 22 reaches its edge 22 and gives CONSTELLATIONS[12]. The day
        // itself is not range-checked.
        return day < EDGE_DAYS[month - 1] ? CONSTELLATIONS[month - 1] : CONSTELLATIONS[month];
    }
}
