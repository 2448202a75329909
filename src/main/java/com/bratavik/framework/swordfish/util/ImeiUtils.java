/*
 * Reads device identifiers through TelephonyManager and ConnectivityManager. getIMEI picks its
 * source from the active network's type. On WiFi it uses the device ID, falling back to the first
 * non-loopback interface address. On mobile it uses the device ID normalised to 15 lowercase
 * characters. With no active network, or on another network type, it returns a fallback taken once
 * from System.nanoTime when the class loads, so repeated calls get the same value. The IMSI and
 * ICCID lookups return an empty string instead of null or empty.
 */
package com.bratavik.framework.swordfish.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * IMEI工具类
 */
public final class ImeiUtils {
    
    /**
     * 取不到IMEI值时返回的默认值
     */
    private static final String GETIMEI_FAILED = String.valueOf(System.nanoTime());

    /**
     * 获取设备的IMEI
     *
     * @param context 上下文
     * @return 设备的IMEI
     */
    public static String getIMEI(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // 获取网络状态
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        // 定义IMEI号
        String imei = GETIMEI_FAILED;
        if (networkInfo != null) {
            // 手机在WIFI状态下的IMEI号
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                imei = telephonyManager.getDeviceId();
                if (TextUtils.isEmpty(imei)) {
                    // An empty device ID on WiFi is replaced by a local IP address string, which
                    // may itself be null when none is found.
                    imei = getLocalIpAddress();
                }
            }
            // 手机在移动网络状态下的IMEI号
            else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                if (telephonyManager == null) {
                    // On mobile, a missing telephony service and an empty device ID both end in
                    // the shared nanoTime fallback rather than null.
                    return GETIMEI_FAILED;
                }
                imei = telephonyManager.getDeviceId();
                if (TextUtils.isEmpty(imei)) {
                    return GETIMEI_FAILED;
                }
                // 当位数大于或小于15时，将其强制转换为15位数
                if (imei.length() < 15) {
                    // Short IDs get a prefix cut from the front of the 16-character pad string: a
                    // 14-character ID gets "2" and a 10-character one gets "20000", making 15.
                    imei = "2000000000000000".substring(0, 15 - imei.length()) + imei;
                } else if (imei.length() > 15) {
                    imei = imei.substring(0, 15);
                }
                // Lowercasing affects only letters, so purely numeric IDs are unchanged.
                imei = imei.toLowerCase();
            }
        }
        return imei;
    }

    /**
     * 获取本地IP地址 有wifi网络时
     *
     * @return 返回ip地址
     */
    public static String getLocalIpAddress() {
        try {
            // 通过遍历网络接口，获取该端口上的Ip地址
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface networkInterface = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddress = networkInterface.getInetAddresses(); enumIpAddress
                        .hasMoreElements();) {
                    InetAddress ipAddress = enumIpAddress.nextElement();
                    // Returns the first non-loopback address in interface enumeration order, which
                    // may be IPv4 or IPv6.
                    if (!ipAddress.isLoopbackAddress()) {
                        // 返回该Ip地址
                        return ipAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
        }
        // Reached when no non-loopback address exists or listing interfaces throws
        // SocketException.
        return null;
    }

    /**
     * 获取imsi
     *
     * @param context 上下文
     * @return imsi 获取不到时返回空字符串
     */
    public static String getIMSI(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return "";
        }
        String imsi = tm.getSubscriberId();
        // Null and empty subscriber IDs both map to the empty string, so callers never get null
        // here.
        if (TextUtils.isEmpty(imsi)) {
            return "";
        }
        return imsi;
    }

    /**
     * 获取ICCID
     *
     * @param context 上下文
     * @return ICCID串,获取不到时返回空字符串
     */
    public static String getICCID(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return "";
        }
        String iccid = tm.getSimSerialNumber();
        if (TextUtils.isEmpty(iccid)) {
            return "";
        }
        return iccid;
    }
}
