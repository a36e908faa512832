/*
 * Static time helpers for upload scheduling: same-local-day checks, elapsed-hours calculation, a
 * cycle test against the last upload time, Calendar field access, and two date formats.
 * isNextUploadCycleComing combines getHourInterval with the current clock.
 */
package com.baidu.yi.sdk.ubc.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 时间工具
 */
public class TimeUtil {
    /**
     * One minute in milliseconds; the day and hour constants below use the same unit and still fit
     * in an int (a day is 86,400,000).
     */
    public static final int ONE_MINUTE = 60 * 1000;
    private static final int ONE_DAY_IN_MILLISECONDS = 24 * 3600 * 1000;
    private static final int ONE_HOUR_IN_MILLISECONDS = 3600 * 1000;


    public static boolean sameDayWithNow(long lastTimeStamp) {

        Date lastDate = new Date(lastTimeStamp);
        Date nowDate = new Date();
        return (lastDate.getDate() == nowDate.getDate() && lastDate.getMonth() == nowDate.getMonth() && lastDate.getYear() == nowDate.getYear());
    }

    private static float getDayInterval(long lastTime, long currentTime) {
        return (currentTime - lastTime) / (1f * ONE_DAY_IN_MILLISECONDS);
    }

    /**
     * @param lastTime    上次时间
     * @param currentTime 当前时间
     * @return 时间差多少小时
     */
    public static float getHourInterval(long lastTime, long currentTime) {

        // Returns fractional hours, negative if currentTime is earlier; e.g. two times 90 minutes
        // apart give 1.5.
        return (currentTime - lastTime) / (1f * ONE_HOUR_IN_MILLISECONDS);
    }

    public static boolean isNextUploadCycleComing(int uploadCycle, long lastUploadTime) {

        long currentTimeStamp = System.currentTimeMillis();
        float intervalHour = getHourInterval(lastUploadTime, currentTimeStamp);
        // True when the last upload is now or in the future, or at least uploadCycle hours back;
        // e.g. a cycle of 6 with 6.0 hours elapsed returns true.
        return (intervalHour <= 0f || intervalHour >= uploadCycle);
    }

    public static int getCalendarField(long milliseconds, int field) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliseconds);

        return calendar.get(field);
    }

    public static String getDateString(long milliSec) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(milliSec));
    }

    public static String getDateString(long milliSec, Calendar cal) {
        // Sets the time on the caller's Calendar and then formats in compact yyyyMMdd, unlike the
        // dashed form of the other overload.
        cal.setTimeInMillis(milliSec);
        return new SimpleDateFormat("yyyyMMdd").format(cal.getTime());
    }

    public static String getCurrentDateString() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }
}
