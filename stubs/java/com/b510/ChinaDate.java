/*
 * Stand-in for com.b510.ChinaDate, a Chinese lunar calendar class that no registry serves. Only the
 * members that the app calls are here, computed with the platform's android.icu ChineseCalendar.
 */
package com.b510;

import android.icu.util.ChineseCalendar;

import java.util.Date;

public class ChinaDate {
    private static final String STEMS = "甲乙丙丁戊己庚辛壬癸";
    private static final String BRANCHES = "子丑寅卯辰巳午未申酉戌亥";
    private static final String[] MONTHS = {"正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊"};
    private static final String[] DAY_TENS = {"初", "十", "廿"};
    private static final String DIGITS = "一二三四五六七八九";

    /** Today's lunar date with its sexagenary year, as 甲辰年正月初一. */
    public static String today() {
        ChineseCalendar calendar = now();
        int year = calendar.get(ChineseCalendar.YEAR) - 1;
        return "" + STEMS.charAt(year % 10) + BRANCHES.charAt(year % 12) + "年" + monthAndDay(calendar);
    }

    /** Today's lunar month and day, as 正月初一. */
    public static String today2() {
        return monthAndDay(now());
    }

    private static ChineseCalendar now() {
        // Set from java.util's clock: ICU's own "now" may come from another clock.
        ChineseCalendar calendar = new ChineseCalendar();
        calendar.setTime(new Date());
        return calendar;
    }

    private static String monthAndDay(ChineseCalendar calendar) {
        String leap = calendar.get(ChineseCalendar.IS_LEAP_MONTH) == 1 ? "闰" : "";
        int day = calendar.get(ChineseCalendar.DAY_OF_MONTH);
        String dayText = day == 10 ? "初十" : day == 20 ? "二十" : day == 30 ? "三十"
                : DAY_TENS[day / 10] + DIGITS.charAt(day % 10 - 1);
        return leap + MONTHS[calendar.get(ChineseCalendar.MONTH)] + "月" + dayText;
    }
}
