/*
 * Formats, parses and compares dates using the device's default time zone and locale. Parsing
 * helpers return null, empty text or false when input cannot be parsed, instead of throwing.
 * Day-window checks such as isToday and isYesterday build calendars from today's fields, and
 * getDateFormatTYO combines them into a chat-style label. Localized words such as weekdays,
 * "yesterday" and the year/month/day units come from the mYGApp resources.
 */
package cn.valmevex.mydoctor.utils;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.application.ValmevexApplication;
import cn.valmevex.mydoctor.utils.tools.CommonUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * 日期处理工具类
 *
 */
public class DateUtils {
    /**
     * Three zero-padded fields (hours, minutes, seconds) consumed by getMillFormat.
     */
    private static final String MILL_FORMAT = "%02d:%02d:%02d";
    /** 每一天的毫秒数 */
    public static final long DAY_TIME = 24 * 60 * 60 * 1000;
    public static final String START_TIME = "startTime";
    public static final String END_TIME = "endTime";

    /**
     * Read once when the class is first loaded, and shared by every helper that needs localized
     * strings.
     */
    public static ValmevexApplication mYGApp = ValmevexApplication.getApplication();

    /**
     * 把输入的字符串类型的日期和格式类型转换为日期类型，输出新的字符串类型
     *
     * @param strDate
     * @param local
     * @return
     */
    public static String dateFormat(String strDate, String local) {

        // The second argument is a pattern, not a locale; the input is parsed and reformatted with
        // that same pattern, so "2012-8-7 9:05" with "yyyy-MM-dd HH:mm" comes back as "2012-08-07
        // 09:05".
        SimpleDateFormat format = new SimpleDateFormat(local);

        Date date = null;
        try {
            date = format.parse(strDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Unparsable input yields an empty string, not null.
        return date == null ? "" : format.format(date);
    }

    /**
     * 把输入的日期转换为字符串类型的日期和格式类型，输出新的字符串类型
     *
     * @param date
     * @param local
     * @return
     */
    public static String dateFormat(Date date, String local) {
        SimpleDateFormat format = new SimpleDateFormat(local);
        return format.format(date);
    }

	/**
	 * 格式化日期，转换成形如 2012.08.07
	 * @param date
	 * @return
	 */
    public static String dateFormatYMD(Date date) {
        return dateFormat(date, "yyyy.MM.dd");
    }

	/**
	 * 格式化日期，转换成形如 2012/08/07
	 * @param date
	 * @return
	 */
	public static String dataFormatYMD(Date date) {
		return dateFormat(date, "yyyy/MM/dd");
	}

    /**
     * 格式化日期，转换成形如 2012-08-07 12:08
     *
     * @param strDate
     * @return
     */
    public static String dateFormatYMDHM(String strDate) {
        return dateFormat(strDate, "yyyy-MM-dd HH:mm");
    }

    /**
     * 格式化日期，转换成形如 2012-08-07 12:08
     *
     * @param date
     * @return
     */
    public static String dateFormatYMDHM(Date date) {
        return dateFormat(date, "yyyy-MM-dd HH:mm");
    }

    /**
     * 格式化日期，转换成形如2012年08月07日
     *
     * @param strDate
     * @return
     */
    public static String dateFormatYZMZDZ(String strDate) {
        String year = mYGApp.getResources().getString(R.string.common_year);
        String month = mYGApp.getResources().getString(R.string.common_month);
        String day = mYGApp.getResources().getString(R.string.common_day);
        // Parsing and output use the same localized pattern, so the input must already contain the
        // localized unit words.
        return dateFormat(strDate, "yyyy" + year + "MM" + month + "dd" + day);
    }

    /**
     * 格式化日期，转换成形如2012年08月07日
     *
     * @param date
     * @return
     */
    public static String dateFormatYZMZDZ(Date date) {
        // Outside a Chinese locale this returns the slash form followed by one space, e.g.
        // "2012/08/07 ".
        if (CommonUtils.isCurrentChinese(ValmevexApplication.applicationContext)) {
            String year = mYGApp.getResources().getString(R.string.common_year);
            String month = mYGApp.getResources().getString(R.string.common_month);
            String day = mYGApp.getResources().getString(R.string.common_day);
            return dateFormat(date, "yyyy" + year + "MM" + month + "dd" + day);
        } else {
            return dataFormatYMD(date) + " ";
        }
    }

    /**
     * 格式化日期，转换成形如2012-08-07
     *
     * @param date
     * @return
     */
    public static String dateFormatY_M_D(Date date) {
        return dateFormat(date, "yyyy-MM-dd");
    }

    /**
     * 给一个date对象加上天数，得到另外一个date对象
     *
     * @param date
     * @param n
     * @return
     */
    public static Date getDateAdd(Date date, int n) {
        Calendar c = new GregorianCalendar();
        c.setTime(date);
        // Calendar.add rolls across month ends, so Jan 30 plus 3 gives Feb 2, and a negative n
        // moves backward.
        c.add(Calendar.DATE, n);
        return c.getTime();
    }

    /**
     * 根据消息时间，当消息时间在今天 格式化成如 06:52 当消息时间在昨天 格式化成如 昨天 当消息时间不在今天和昨天 格式化成如 15-09-01
     * 
     * @param sendTime
     * @return
     */
    public static String getDateFormatTYO(Date sendTime) {
        String time;
        // Today's messages show the time only; yesterday's show the localized word; anything else,
        // including future dates after today, shows the "yy-MM-dd" form, e.g. 15-09-01.
        if (isToday(sendTime)) {
            time = dateFormat(sendTime, "HH:mm");
        } else if (isYesterday(sendTime)) {
            time = mYGApp.getResources().getString(R.string.common_yesterday);
        } else {
            time = dateFormat(sendTime, "yy-MM-dd");
        }
        return time;
    }

    /**
     * 将形如2012-09-12的字符串转换为date对象
     *
     * @param str
     * @return
     */
    public static Date getDateFromStr(String str) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;
        try {
            // Returns null when parsing fails, because the exception is caught.
            date = format.parse(str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * 将指定格式的日期字符串转换为date对象
     * 
     * @param str
     * @return
     */
    public static Date getDateFromStr(String str, String format) {
        SimpleDateFormat s_format = new SimpleDateFormat(format);
        Date date = null;
        try {
            date = s_format.parse(str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * 将字符串时间转换为date对象
     * 
     * @param timeString
     * @return
     */
    public static Date getDateFromTimeString(String timeString) {
        Long timestamp;
        Date date = null;
        try {
            // The text must be epoch milliseconds, e.g. "0" gives the epoch start; non-numeric
            // text returns null.
            timestamp = Long.valueOf(Long.parseLong(timeString));
            date = new Date(timestamp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * The date at midnight of the given day; month counts from 1 (the wheels' values).
     */
    public static Date getDate(int year, int month, int day) {
        // Example: getDate(2015, 9, 1) yields Sept 1, 2015 at 00:00.
        return new GregorianCalendar(year, month - 1, day).getTime();
    }

    /**
     * The date at midnight of the given day; month counts from 0, as Calendar and the pickers do.
     */
    public static Date toDate(int year, int month, int dayOfMonth) {
        // Example: toDate(2015, 8, 1) yields the same Sept 1, 2015.
        return new GregorianCalendar(year, month, dayOfMonth).getTime();
    }

    public static int getDayOfWeek(Date date) {
        Calendar c = new GregorianCalendar();
        c.setTime(date);
        // Returns the Calendar value, 1 for Sunday through 7 for Saturday, which is the input
        // range of getWeekFormat.
        int day = c.get(Calendar.DAY_OF_WEEK);
        return day;
    }

    /**
     * 得到当前时间属于什么时段 返回值 1：上午 2：下午 3：晚上
     *
     * @return
     */
    public static int getFormatTime() {
        Calendar cal = new GregorianCalendar();
        int temp = cal.get(Calendar.HOUR_OF_DAY);
        // Hour boundaries: 11:59 gives 1, 12:00 gives 2, 18:00 gives 3.
        if (temp < 12) {
            return 1;
        } else if (temp < 18) {
            return 2;
        } else {
            return 3;
        }
    }

    /**
     * 返回给定日期与今天相隔的天数
     *
     * @param date
     * @return
     */
    public static long getDistanceFromToday(Date date) {
        Calendar c = new GregorianCalendar();
        // Midnight of the current day, so the count is measured from the start of today rather
        // than from now.
        GregorianCalendar today = new GregorianCalendar(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        return getIntervalDays(today.getTime(), date);
    }

    /**
     * 给定的两个日期相隔了多少天
     *
     * @param startDate
     * @param endDate
     * @return
     */
    public static long getIntervalDays(Date startDate, Date endDate) {
        // Integer division truncates before the absolute value is taken, so 36 hours in either
        // direction gives 1 and the sign of the interval is lost.
        return Math.abs((endDate.getTime() - startDate.getTime()) / DAY_TIME);
    }

    /**
     * 把毫秒值转换为形如 00:11:22 的格式
     *
     * @param millSec
     * @return
     */
    public static String getMillFormat(long millSec) {
        // Hours are not wrapped at 24, so 90061000 ms formats as "25:01:01".
        return String.format(MILL_FORMAT, TimeUnit.MILLISECONDS.toHours(millSec), TimeUnit.MILLISECONDS.toMinutes(millSec) % TimeUnit.HOURS.toMinutes(1),
                TimeUnit.MILLISECONDS.toSeconds(millSec) % TimeUnit.MINUTES.toSeconds(1));
    }

    /**
     * 得到一个日期在指定时段（1：上午 2：下午 3：晚上 其他：全天）的开始和结束时间
     *
     * @param date
     * @param period
     * @return
     */
    public static Map<String, Date> getStartAndEndDate(Date date, int period) {
        Map<String, Date> result = new HashMap<String, Date>();
        Calendar c = new GregorianCalendar();
        Calendar startCal = null;
        Calendar endCal = null;
        c.setTime(date);
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        // Period windows: 1 is 08:00–12:00, 2 is 12:00–18:00, 3 is 18:00–24:00, and any other
        // value is 00:00–24:00; hour 24 resolves to 00:00 of the next day.
        switch (period) {
        case 1:
            startCal = new GregorianCalendar(year, month, day, 8, 0);
            endCal = new GregorianCalendar(year, month, day, 12, 0);
            break;
        case 2:
            startCal = new GregorianCalendar(year, month, day, 12, 0);
            endCal = new GregorianCalendar(year, month, day, 18, 0);
            break;
        case 3:
            startCal = new GregorianCalendar(year, month, day, 18, 0);
            endCal = new GregorianCalendar(year, month, day, 24, 0);
            break;
        default:
            startCal = new GregorianCalendar(year, month, day, 0, 0);
            endCal = new GregorianCalendar(year, month, day, 24, 0);
            break;
        }
        if (startCal != null) {
            result.put(START_TIME, startCal.getTime());
        } else {
            result.put(START_TIME, new GregorianCalendar().getTime());
        }
        if (endCal != null) {
            result.put(END_TIME, endCal.getTime());
        } else {
            result.put(END_TIME, new GregorianCalendar().getTime());
        }
        return result;
    }

    /**
     * 将weekday的int值转换为中文字符串 1：周日， 2-7：周一到周六
     *
     * @param weekday
     * @return
     */
    public static String getWeekFormat(int weekday) {
        String s = "";
        // Values outside 1–7 return an empty string.
        switch (weekday) {
        case 1:
            s = mYGApp.getResources().getString(R.string.sunday);
            break;
        case 2:
            s = mYGApp.getResources().getString(R.string.monday);
            break;
        case 3:
            s = mYGApp.getResources().getString(R.string.tuesday);
            break;
        case 4:
            s = mYGApp.getResources().getString(R.string.wednesday);
            break;
        case 5:
            s = mYGApp.getResources().getString(R.string.thursday);
            break;
        case 6:
            s = mYGApp.getResources().getString(R.string.friday);
            break;
        case 7:
            s = mYGApp.getResources().getString(R.string.saturday);
            break;
        default:
            break;
        }
        return s;
    }

    /**
     * 判断指定格式的日期字符串是否是今天的时间
     *
     * @param strDate
     * @param format
     * @return
     */
    public static boolean isToday(String strDate, String format) {
        SimpleDateFormat s_format = new SimpleDateFormat(format);
        Date date = null;
        try {
            date = s_format.parse(strDate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Unparsable text counts as not today.
        return date != null && isToday(date);
    }

    /**
     * 判断当前date是否是今天的时间
     *
     * @param date
     * @return
     */
    public static boolean isToday(Date date) {
        Calendar c = new GregorianCalendar();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        // Both bounds are exclusive and sit at second 59, so a time within the last second of
        // yesterday counts as today and 23:59:59 today does not; day - 1 on the 1st rolls back to
        // the previous month's last day.
        Calendar dayStart = new GregorianCalendar(year, month, day - 1, 23, 59, 59);
        Calendar dayEnd = new GregorianCalendar(year, month, day, 23, 59, 59);
        if (date.getTime() < dayEnd.getTimeInMillis() && date.getTime() > dayStart.getTimeInMillis()) {
            return true;
        }
        return false;
    }

    /**
     * 判断当前时间是否是昨天的时间
     *
     * @param date
     * @return
     */
    public static boolean isYesterday(Date date) {
        boolean result = false;
        Calendar c = new GregorianCalendar();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        // Yesterday runs from 00:00:00 inclusive up to, but not including, 23:59:59.
        Calendar dayStart = new GregorianCalendar(year, month, day - 1, 0, 0, 0);
        Calendar dayEnd = new GregorianCalendar(year, month, day - 1, 23, 59, 59);
        if (date.getTime() < dayEnd.getTimeInMillis() && date.getTime() >= dayStart.getTimeInMillis()) {
            result = true;
        }
        return result;
    }
}
