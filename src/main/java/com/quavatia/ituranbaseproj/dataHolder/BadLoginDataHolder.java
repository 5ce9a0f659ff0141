/*
 * Process-wide record of the details around a failed login: server response text, error text and
 * answer code, OS version, device name, user name, password and a timestamp. Every field and
 * method is static, so there is one shared copy. Any caller overwrites it and any later reader
 * sees the result. Values stay in place until overwritten, and nothing here synchronizes access
 * between threads.
 */
package com.quavatia.ituranbaseproj.dataHolder;

import java.util.Calendar;

public class BadLoginDataHolder {
    private static String dataFromIturan;
    private static String responseError; // can be null.
    private static int serverAnswerCode;
    private static int OSVersion; // Integer presentation of the OS version.
    private static String deviceName;
    private static String userName;
    private static String password;
    /**
     * Stays null until initNow runs, because getNow only reads this field and never creates it.
     */
    private static Calendar now;

    public static String getDataFromIturan() {
        return dataFromIturan;
    }

    public static void setDataFromIturan(String dataFromIturan) {
        BadLoginDataHolder.dataFromIturan = dataFromIturan;
    }

    public static String getResponseError() {
        return responseError;
    }

    public static void setResponseError(String responseError) {
        BadLoginDataHolder.responseError = responseError;
    }

    public static int getServerAnswerCode() {
        return serverAnswerCode;
    }

    public static void setServerAnswerCode(int serverAnswerCode) {
        BadLoginDataHolder.serverAnswerCode = serverAnswerCode;
    }

    public static int getOSVersion() {
        return OSVersion;
    }

    public static void setOSVersion(int OSVersion) {
        BadLoginDataHolder.OSVersion = OSVersion;
    }

    public static String getDeviceName() {
        return deviceName;
    }

    public static void setDeviceName(String deviceName) {
        BadLoginDataHolder.deviceName = deviceName;
    }

    public static String getUserName() {
        return userName;
    }

    public static void setUserName(String userName) {
        BadLoginDataHolder.userName = userName;
    }

    public static String getPassword() {
        return password;
    }

    public static void setPassword(String password) {
        BadLoginDataHolder.password = password;
    }

    public static Calendar getNow() {
        return now;
    }

    /**
     * Captures the current moment with Calendar.getInstance in the default time zone and locale.
     * Call it when the failure details are gathered: before the first call getNow returns null,
     * and afterwards it keeps the earlier time until this is called again.
     */
    public static void initNow() {
        BadLoginDataHolder.now = Calendar.getInstance();
    }
}
