// Stand-in for the treasury base module: date utilities.
package kd.tmc.fbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

/**
 * Date arithmetic, formatting and parsing in the default time zone.
 */
public class DateUtils {

    /** The start of the date's day (isStart) or its last second (23:59:59); null stays null. */
    public static Date getDataFormat(Date date, boolean isStart) {
        if (date == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, isStart ? 0 : 23);
        cal.set(Calendar.MINUTE, isStart ? 0 : 59);
        cal.set(Calendar.SECOND, isStart ? 0 : 59);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /** Whole calendar days from one date to the other, e.g. Jan 1 to Apr 1 is 90. */
    public static int getDiffDays(Date from, Date to) {
        ZoneId zone = ZoneId.systemDefault();
        return (int) ChronoUnit.DAYS.between(from.toInstant().atZone(zone).toLocalDate(),
                to.toInstant().atZone(zone).toLocalDate());
    }

    /** Same day of month, months later; a day past the month's end rolls over (Jan 31 + 1 is Mar 3). */
    public static Date getNextMonth(Date date, int months) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) + months);
        return cal.getTime();
    }

    public static Date getNextDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date stringToDate(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static String formatString(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    private static Date add(Date date, int field, int amount) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(field, amount);
        return cal.getTime();
    }
}
