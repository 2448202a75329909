/*
 * Static helpers for validating email and phone input, date-string parsing, formatting and
 * arithmetic, dp/px conversion, great-circle distance, a five-star rating row, the app version
 * name, a Chinese-locale check and sizing a ListView to its content. Each date helper builds its
 * own SimpleDateFormat in the default time zone, so no formatter state is shared between calls.
 */
package cn.valmevex.mydoctor.utils.tools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonUtils {

    /**
     * Radius in meters, so getDistance returns meters.
     */
    private static final double EARTH_RADIUS = 6378137.0;

    private final static String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private final static String DATE_FORMAT = "yyyy-MM-dd";

    private final static String CHINESE = "zh";

    /**
     * 邮箱格式判断
     *
     * @param email
     * @return 合法：true 非法：false
     */
    public static boolean validateEmail(String email) {
        boolean flag = false;
        if (email != null && !"".equals(email)) {
            String check = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
            Pattern regex = Pattern.compile(check);
            Matcher matcher = regex.matcher(email);
            flag = matcher.matches();
        }
        return flag;
    }

    /**
     * 判断是否是电话号码格式
     *
     * @param phoneNum 手机号
     * @return true 合法 false 非法
     */
    public static boolean validatePhoneNum(String phoneNum) {
        boolean flag = false;
        if (!TextUtils.isEmpty(phoneNum)) {
            // Matches exactly 11 characters: a 1, one character from the bracketed set, then nine
            // digits.
            String phoneRegex = "^1[3,4,5,7,8][0-9]{9}$";
            Pattern regex = Pattern.compile(phoneRegex);
            // 通过Pattern获取Matcher
            Matcher m = regex.matcher(phoneNum);
            flag = m.matches();
        }
        return flag;
    }

    /**
     * 验证时间间隔
     *
     * @param start 开始时间
     * @param end   结束时间
     * @return 相差天数=结束日期-开始日期
     */
    public static int daysBetween(String start, String end) throws ParseException {
        SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
        Calendar cal = Calendar.getInstance();
        // Unparseable input throws ParseException to the caller.
        cal.setTime(df.parse(start));
        long time1 = cal.getTimeInMillis();
        cal.setTime(df.parse(end));
        long time2 = cal.getTimeInMillis();
        // The millisecond difference is divided by 86,400,000 and truncated; an end before the
        // start gives a negative count.
        long between_days = (time2 - time1) / (1000 * 3600 * 24);
        // Converting through a string throws NumberFormatException if the count falls outside the
        // int range.
        return Integer.parseInt(String.valueOf(between_days));
    }

    /**
     * 获取多少天之后的日期
     * @param date 日期字符串
     * @param days 天数
     */
    public static String getDateStr(String date, int days){
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        Date dt = null;
        try {
            dt = sdf.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
            // Returns null when the date string cannot be parsed.
            return null;
        }
        long dtLong = dt.getTime();
        // Shifts by days times 24 hours in milliseconds; a negative days value moves backward.
        long dateLong = dtLong + 1000L*(60 * 60 * ( days * 24));
        Date afterDt = new Date(dateLong);
        SimpleDateFormat dateString = new SimpleDateFormat(DATE_FORMAT);
        String str = dateString.format(afterDt);
        return str;
    }

    public static int dip2px(Context mContext, float f) {
        // Adding 0.5 rounds positive values; 10 dp at density 2.75 gives 27.5 + 0.5 = 28 px.
        return (int) (0.5f + f * mContext.getResources().getDisplayMetrics().density);
    }

    // 字符串 -> date
    public static Date strToDate(String str) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;
        try {
            // On a parse failure the error is printed and null is returned.
            date = format.parse(str);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    public static double getDistance(double lng1, double lat1, double lng2, double lat2) {
        double radLat1 = rad(lat1);
        double radLat2 = rad(lat2);
        double a = radLat1 - radLat2;
        double b = rad(lng1) - rad(lng2);
        // Haversine formula: a and b are the latitude and longitude differences in radians, and s
        // is the central angle.
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
        s = s * EARTH_RADIUS;
        // Rounds the distance to four decimal places.
        s = Math.round(s * 10000) / 10000.0;
        return s;
    }

    public static String getFormatDate(Date date, String format) {
        if (date == null) {
            return "";
        }

        try {
            // An invalid pattern throws and falls back to yyyy-MM-dd; null is returned only if
            // that also fails.
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            return sdf.format(date) ;
        } catch (Exception e) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
                return sdf.format(date) ;
            } catch (Exception exception) {

            }
        }
        return null;
    }

    public static Date getFormatDateTime(String dateTime, String format) {

        Date date = null;
        try {
            // A null dateTime gives null; a bad pattern or parse failure retries with yyyy-MM-dd
            // HH:mm:ss, and null is returned if that fails too.
            if (dateTime != null) {
                SimpleDateFormat sdf = new SimpleDateFormat(format);
                date = sdf.parse(dateTime) ;
            }
        } catch (Exception e) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT);
                date = sdf.parse(dateTime) ;
            } catch (Exception exception) {

            }
        }
        return date;
    }

    /**
     * Pads the month and day to two digits, so "x-3-5" becomes "x-03-05"; input that does not
     * split into three parts is returned unchanged, and non-numeric month or day parts throw
     * NumberFormatException.
     */
    public static String getFormatDateV2(String date) {
        if (date == null) return null;
        String[] dateStr = date.split("-");
        if (dateStr != null && dateStr.length == 3) {
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append(dateStr[0]).append("-");
            // parseInt drops leading zeros, so "03" is below 10 and rebuilt as "0" + 3.
            stringBuffer.append((Integer.parseInt(dateStr[1]) < 10) ? "0" + Integer.parseInt(dateStr[1]) : dateStr[1] + "");
            stringBuffer.append("-");
            stringBuffer.append((Integer.parseInt(dateStr[2]) < 10) ? "0" + Integer.parseInt(dateStr[2]) : dateStr[2] + "");
            return stringBuffer.toString();
        }
        return date;
    }

    /**
     * Replaces the group's children with starNum filled stars followed by 5 - starNum empty ones,
     * each 10 dp square; a starNum above 5 adds only filled stars.
     */
    public static void initStar(int starNum, ViewGroup viewGroup, Context context) {

        List<View> views = new ArrayList<View>();
        viewGroup.removeAllViews();

        for (int i = 0; i < starNum; i++) {
            View view = new View(context);
            view.setBackgroundResource(2130837919);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(CommonUtils.dip2px(context, 10f), CommonUtils.dip2px(context, 10f));
            view.setLayoutParams(params);
            // The margins are in raw pixels, and they still apply because params is the same
            // object already set on the view.
            params.setMargins(2, 0, 2, 0);
            viewGroup.addView(view);
            views.add(view);
        }

        for (int i = 0; i < 5 - starNum; i++) {
            View view = new View(context);
            view.setBackgroundResource(2130837920);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(CommonUtils.dip2px(context, 10f), CommonUtils.dip2px(context, 10f));
            view.setLayoutParams(params);
            params.setMargins(2, 0, 2, 0);
            viewGroup.addView(view);
            views.add(view);
        }
    }

    /**
     * 获取系统当前日期
     *
     * @return
     */
    public static String getNowStringDate() {
        Date date = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT);

        String dateString = formatter.format(date);
        return dateString;
    }

    /**
     * 获取当前版本号
     *
     * @param context
     * @return
     */
    public static String getVersionName(Context context) {

        String version = "";

        try {
            PackageInfo localPackageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            version = localPackageInfo.versionName;
            // An empty string is returned when versionName is null or empty, or when the package
            // is not found.
            if (version != null && version.length() > 0) {
                return version;
            } else {
                return "";
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }


    //****************************************************************
    //											辅助方法
    //****************************************************************

    //	 转换为弧度
    private static double rad(double d) {
        return d * Math.PI / 180.0;
    }

    /**
     * @param pxValue 像素
     * @return dip
     */
    public static int px2dip(Context mContext, float pxValue) {
        final float scale = mContext.getResources().getDisplayMetrics().density;
        // Divides by density and rounds, the inverse of dip2px.
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * 判断当前系统的语言环境是否为中文（zh_CN / zh_HK / zh_TW 等）
     *
     * @return
     */
    public static boolean isCurrentChinese(Context mContext) {
        // Matches any locale string containing "zh", such as zh_CN or zh_TW.
        if (mContext.getResources().getConfiguration().locale.toString()
                .contains(CHINESE)) {
            return true;
        } else {
            return false;
        }
    }
    /**
     *  动态设置ListView的高度
     * 算法：先把ListView中的每个Item的高度算出，再把ListView中Divider的高度算出，两者相加，
     * 便得到ListView的高度，再把值传给ListView
     * @param listView
     */
    public static void setListViewHeight(ListView listView) {
        //获取Adapter
        ListAdapter listAdapter = listView.getAdapter();

        if (listAdapter != null) {

            //总高度
            int totalHeight = 0;

            int count = listAdapter.getCount();

            //循环累加listview中每个item的总高度
            for (int i = 0; i < count; i++) {
                // Passing a null convertView makes the adapter build a new item view for each
                // position.
                View itemView = listAdapter.getView(i, null, listView);
                // Measures with unspecified width and height, so each item gets its unconstrained
                // natural height.
                itemView.measure(0, 0);
                totalHeight += itemView.getMeasuredHeight();
            }

            ViewGroup.LayoutParams params = listView.getLayoutParams();
            //给出最后的高度
            params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, count - 1));
            listView.setLayoutParams(params);
        }
    }
}
