/*
 * Static time helpers that compare a timestamp's local calendar day with today, read one Calendar
 * field, format today's date, and test whether a timestamp lies outside a window of whole days
 * measured from the current clock.
 */
package com.baidu.yi.sdk.ubc.sysmetric.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 时间工具
 */
public class TimeUtil {
    private static final int ONE_DAY_IN_MILLISECONDS = 24 * 3600 * 1000;


    public static boolean sameDayWithNow(long lastTimeStamp) {

        Date lastDate = new Date(lastTimeStamp);
        Date nowDate = new Date();
        // The deprecated Date getters work in local time, and getYear counts years since 1900, so
        // matching all three fields means both instants fall on the same local calendar date.
        return (lastDate.getDate() == nowDate.getDate() && lastDate.getMonth() == nowDate.getMonth() && lastDate.getYear() == nowDate.getYear());
    }

    public static int getCalendarField(long milliseconds, int field) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliseconds);

        return calendar.get(field);
    }

    public static String getCurrentDateString() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    private static float getDayInterval(long lastTime, long currentTime) {
        return (currentTime - lastTime) / (1f * ONE_DAY_IN_MILLISECONDS);
    }

    public static boolean largeThanCertainDays(long lastTimeStamp, int days) {


        long currentTimeStamp = System.currentTimeMillis();
        float intervalDay = getDayInterval(lastTimeStamp, currentTimeStamp);
        // Returns true when the stamp is now or in the future (interval <= 0), or when it is more
        // than days old; e.g. days=3 with a stamp 3.5 days back gives 3.5 > 3, so true.
        return (intervalDay <= 0f || intervalDay > days);
    }
}
