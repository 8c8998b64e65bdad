package com.mivarex.prescreen.util;

import java.util.Calendar;
import java.util.Locale;

/**
 * Time and size helpers of the game cards: usage time in whole minutes, byte counts as text, and
 * the start of the query windows (local midnight, one week back).
 */
public class TimeUtils {

    private static final long ONE_MINUTE = 60 * 1000L;

    /**
     * Milliseconds to whole minutes, rounded down; e.g. 150000 ms gives 2.
     */
    public static int getFormatTime(long ms) {
        // Division truncates toward zero, so negative input rounds up: -90000 ms gives -1, not -2.
        return (int) (ms / ONE_MINUTE);
    }

    /**
     * Bytes as text in B, KB, MB or GB (1024 steps), one decimal above bytes; e.g. 1536 gives
     * "1.5KB".
     */
    public static String getBytesString(long bytes) {
        if (bytes < 1024) {
            return bytes + "B";
        }
        String[] units = {"KB", "MB", "GB"};
        double value = bytes;
        // bytes >= 1024 here, so the loop always runs once and unit starts at -1 to land on KB; it
        // stops at GB, so 2 TiB shows as "2048.0GB".
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f%s", value, units[unit]);
    }

    /**
     * Local midnight of the day the given time falls on.
     */
    public static long getStartTimeOfDay(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // HOUR_OF_DAY rather than HOUR, so afternoon times also go to 0:00 in the default time
        // zone.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * The same local time seven days before the given time.
     */
    public static long getOneWeekAgoTimestamp(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // Adding days keeps the local clock time and rolls back across a year boundary; across a
        // daylight-saving change the span is 7 days plus or minus an hour.
        calendar.add(Calendar.DAY_OF_YEAR, -7);
        return calendar.getTimeInMillis();
    }
}
