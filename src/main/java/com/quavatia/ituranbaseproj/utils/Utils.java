/*
 * Static helpers for an Android app: resource and colour lookups, locale-fixed string formatting,
 * HTML parsing, mapping numeric icon codes to drawables, picking server URLs from build flags,
 * building an email-only chooser, reformatting server dates into the device's date order, and a
 * connectivity check. Two pull-parser routines flatten XML into nested HashMaps keyed by tag name
 * plus a running counter. The only shared state is the static subSubCats list, which parseXml
 * reads to decide which elements become nested record maps. Every method is static and
 * independent, so they can be called in any order.
 */
package com.quavatia.ituranbaseproj.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;

import androidx.core.content.ContextCompat;

import com.quavatia.ituranbaseproj.IturanApp;
import com.quavatia.ituranbaseproj.R;

import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Holds only static members and no per-instance state; subSubCats is the one field and parseXml is
 * its only reader.
 */
public class Utils {

    /**
     * Element names treated as records nested inside a category element by parseXml, not as
     * categories of their own.
     */
    static String[] subSubCats = new String[]{"Rulesecm", "RuleContact",
            "Driver_WeeklyCalendarReport_FifteenMinuteIntervals", "EventsReport_Events", "Vehicle_WeeklyCalendarReport_FifteenMinuteIntervals", "StatusData"};

    /**
     * Delegates to ContextCompat, which picks the correct framework call for the running API
     * level.
     */
    public static Drawable getDrawable(Context context, int drawable) {
        return ContextCompat.getDrawable(context, drawable);
    }

    public static int getColor(Context context, int colorId) {
        return ContextCompat.getColor(context, colorId);
    }

    /**
     * Any exception from String.format, such as an IllegalFormatException from a mismatched
     * specifier or a NullPointerException from a null pattern, is swallowed and "" is returned.
     * For example, formatString(locale, "%d", "x") gives "".
     */
    public static String formatString(Locale locale, String str, Object... params) {
        try {
            return String.format(locale, str, params);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Fixes Locale.US so digits and separators stay ASCII whatever the device language is;
     * serverDateToDeviceDate relies on this for its "%02d" year.
     */
    public static String formatString(String str, Object... params) {
        return formatString(Locale.US, str, params);
    }

    /**
     * On API 24 and above, FROM_HTML_MODE_LEGACY is passed explicitly; older releases only offer
     * the single-argument form.
     */
    public static Spanned fromHtml(String str) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(str, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(str);
        }
    }

    /**
     * The string must be a plain decimal code. Handled codes are 0 to 13, 21 to 49 and 56 to 114.
     * For example, "57" gives s_57, while "15", "50", "abc" or null all give R.drawable.general.
     */
    public static int getIconResId(String icon) {
        int resId;

        // -1 matches no case, so a string that fails to parse ends in the default branch.
        int iconId = -1;
        try {
            iconId = Integer.parseInt(icon);
        } catch (NumberFormatException e) {
        }

        switch (iconId) {
            case 0:
                resId = R.drawable.s_0;
                break;
            case 1:
                resId = R.drawable.s_1;
                break;
            case 2:
                resId = R.drawable.s_2;
                break;

            case 3:
                resId = R.drawable.s_3;
                break;
            case 4:
                resId = R.drawable.s_4;
                break;
            case 5:
                resId = R.drawable.s_5;
                break;
            case 6:
                resId = R.drawable.s_6;
                break;
            case 7:
                resId = R.drawable.s_7;
                break;
            case 8:
                resId = R.drawable.s_8;
                break;
            case 9:
                resId = R.drawable.s_9;
                break;
            case 10:
                resId = R.drawable.s_10;
                break;
            case 11:
                resId = R.drawable.s_11;
                break;
            case 12:
                resId = R.drawable.s_12;
                break;

            case 13:
                resId = R.drawable.s_13;
                break;
            case 21:
                resId = R.drawable.s_21;
                break;
            case 22:
                resId = R.drawable.s_22;
                break;
            case 23:
                resId = R.drawable.s_23;
                break;
            case 24:
                resId = R.drawable.s_24;
                break;
            case 25:
                resId = R.drawable.s_25;
                break;
            case 26:
                resId = R.drawable.s_26;
                break;
            case 27:
                resId = R.drawable.s_27;
                break;
            case 28:
                resId = R.drawable.s_28;
                break;
            case 29:
                resId = R.drawable.s_29;
                break;
            case 30:
                resId = R.drawable.s_30;
                break;
            case 31:
                resId = R.drawable.s_31;
                break;
            case 32:
                resId = R.drawable.s_32;
                break;
            case 33:
                resId = R.drawable.s_33;
                break;
            case 34:
                resId = R.drawable.s_34;
                break;
            case 35:
                resId = R.drawable.s_35;
                break;
            case 36:
                resId = R.drawable.s_36;
                break;
            case 37:
                resId = R.drawable.s_37;
                break;
            case 38:
                resId = R.drawable.s_38;
                break;
            case 39:
                resId = R.drawable.s_39;
                break;


            case 40:
                resId = R.drawable.s_40;
                break;
            case 41:
                resId = R.drawable.s_41;
                break;
            case 42:
                resId = R.drawable.s_42;
                break;


            case 43:
                resId = R.drawable.s_43;
                break;
            case 44:
                resId = R.drawable.s_44;
                break;
            case 45:
                resId = R.drawable.s_45;
                break;
            case 46:
                resId = R.drawable.s_46;
                break;
            case 47:
                resId = R.drawable.s_47;
                break;
            case 48:
                resId = R.drawable.s_48;
                break;


            case 49:
                resId = R.drawable.s_49;
                break;

            case 56:
                resId = R.drawable.s_56;
                break;
            case 57:
                resId = R.drawable.s_57;
                break;
            case 58:
                resId = R.drawable.s_58;
                break;
            case 59:
                resId = R.drawable.s_59;
                break;
            case 60:
                resId = R.drawable.s_60;
                break;
            case 61:
                resId = R.drawable.s_61;
                break;
            case 62:
                resId = R.drawable.s_62;
                break;
            case 63:
                resId = R.drawable.s_63;
                break;
            case 64:
                resId = R.drawable.s_64;
                break;
            case 65:
                resId = R.drawable.s_65;
                break;
            case 66:
                resId = R.drawable.s_66;
                break;
            case 67:
                resId = R.drawable.s_67;
                break;
            case 68:
                resId = R.drawable.s_68;
                break;
            case 69:
                resId = R.drawable.s_69;
                break;
            case 70:
                resId = R.drawable.s_70;
                break;
            case 71:
                resId = R.drawable.s_71;
                break;
            case 72:
                resId = R.drawable.s_72;
                break;
            case 73:
                resId = R.drawable.s_73;
                break;
            case 74:
                resId = R.drawable.s_74;
                break;
            case 75:
                resId = R.drawable.s_75;
                break;
            case 76:
                resId = R.drawable.s_76;
                break;
            case 77:
                resId = R.drawable.s_77;
                break;
            case 78:
                resId = R.drawable.s_78;
                break;
            case 79:
                resId = R.drawable.s_79;
                break;
            case 80:
                resId = R.drawable.s_80;
                break;
            case 81:
                resId = R.drawable.s_81;
                break;
            case 82:
                resId = R.drawable.s_82;
                break;
            case 83:
                resId = R.drawable.s_83;
                break;
            case 84:
                resId = R.drawable.s_84;
                break;
            case 85:
                resId = R.drawable.s_85;
                break;
            case 86:
                resId = R.drawable.s_86;
                break;
            case 87:
                resId = R.drawable.s_87;
                break;
            case 88:
                resId = R.drawable.s_88;
                break;
            case 89:
                resId = R.drawable.s_89;
                break;
            case 90:
                resId = R.drawable.s_90;
                break;
            case 91:
                resId = R.drawable.s_91;
                break;
            case 92:
                resId = R.drawable.s_92;
                break;
            case 93:
                resId = R.drawable.s_93;
                break;
            case 94:
                resId = R.drawable.s_94;
                break;
            case 95:
                resId = R.drawable.s_95;
                break;

            case 96:
                resId = R.drawable.s_96;
                break;
            case 97:
                resId = R.drawable.s_97;
                break;
            case 98:
                resId = R.drawable.s_98;
                break;
            case 99:
                resId = R.drawable.s_99;
                break;
            case 100:
                resId = R.drawable.s_100;
                break;
            case 101:
                resId = R.drawable.s_101;
                break;
            case 102:
                resId = R.drawable.s_102;
                break;
            case 103:
                resId = R.drawable.s_103;
                break;
            case 104:
                resId = R.drawable.s_104;
                break;
            case 105:
                resId = R.drawable.s_105;
                break;
            case 106:
                resId = R.drawable.s_106;
                break;
            case 107:
                resId = R.drawable.s_107;
                break;
            case 108:
                resId = R.drawable.s_108;
                break;
            case 109:
                resId = R.drawable.s_109;
                break;
            case 110:
                resId = R.drawable.s_110;
                break;
            case 111:
                resId = R.drawable.s_111;
                break;
            case 112:
                resId = R.drawable.s_112;
                break;


            case 113:
                resId = R.drawable.s_113;
                break;
            case 114:
                resId = R.drawable.s_114;
                break;
            // Covers the gaps 14 to 20 and 50 to 55, negatives, values above 114, and unparseable
            // input.
            default:
                resId = R.drawable.general;
                break;
        }
        return resId;
    }

    /**
     * The test flag is checked before the preprod flag, so if both are set the test URL wins;
     * production is used only when neither is set.
     */
    public static String getDefServerUrl(Context context) {
        if (Constants.USE_TEST_SERVER) {
            return context.getString(R.string.baseUrl_test);
        } else if (Constants.USE_PREPROD_SERVER) {
            return context.getString(R.string.baseUrl_preProd);
        } else {
            return context.getString(R.string.baseUrl);
        }
    }

    /**
     * Uses the same resources and the same flag priority as getDefServerUrl, so the two return
     * identical values.
     */
    public static String getServerUrl(Context context) {
        if (Constants.USE_TEST_SERVER) {
            return context.getString(R.string.baseUrl_test);
        } else if (Constants.USE_PREPROD_SERVER) {
            return context.getString(R.string.baseUrl_preProd);
        } else {
            return context.getString(R.string.baseUrl);
        }
    }

    public static String getSoapServerUrl(Context context) {
        if (Constants.USE_TEST_SERVER) {
            return context.getString(R.string.soapUrl_test);
        } else if (Constants.USE_PREPROD_SERVER) {
            return context.getString(R.string.soapUrl_test); // Todo: no preProd SOAP url, test one is used
        } else {
            return context.getString(R.string.soapUrl);
        }
    }

    /**
     * Same test-then-preprod priority as the other URL getters, but reads the baseNew_Url resource
     * family.
     */
    public static String getNewServerUrl(Context context) {
        if (Constants.USE_TEST_SERVER) {
            return context.getString(R.string.baseNew_Url_test);
        } else if (Constants.USE_PREPROD_SERVER) {
            return context.getString(R.string.baseNew_Url_preProd);
        } else {
            return context.getString(R.string.baseNew_Url);
        }
    }

    /**
     * Has only two branches: USE_PREPROD_SERVER is not consulted, so a preprod build without the
     * test flag gets the production push URL.
     */
    public static String getPushUrl(Context context) {
        if (Constants.USE_TEST_SERVER) {
            return context.getString(R.string.test_push_url);
        } else {
            return context.getString(R.string.push_url);
        }
    }

    public static void writeTrace(String message, int lineno) {
    }

    public static void writeObject(String tag, Object value) {
    }

    public static void writeLog(String tag, String message) {
    }

    public static void writeError(String tag, Throwable t) {
    }

    /**
     * Asks the PackageManager for every activity that can handle emailIntent. It keeps those whose
     * package name contains ".email" or "android.gm" and returns a chooser limited to them. If
     * nothing resolves or nothing matches, it falls back to a normal chooser over the original
     * intent.
     */
    public static Intent createEmailSendIntent(Context context, Intent emailIntent, String title) {
        PackageManager packageManager = context.getPackageManager();

        List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(emailIntent, 0);

        if (resolveInfoList != null && resolveInfoList.size() > 0) {
            List<Intent> intentSendList = new ArrayList<>();

            for (int i = 0; i < resolveInfoList.size(); i++) {
                ResolveInfo resolveInfo = resolveInfoList.get(i);
                String packageName = resolveInfo.activityInfo.packageName;
                writeLog("aaa", "packageName = " + packageName);

                if (packageName.contains(".email") || packageName.contains("android.gm")) {
                    // Each match gets its own clone, so setting an explicit component does not
                    // change emailIntent, which is still needed unmodified for the fallback
                    // chooser.
                    Intent intent = (Intent) emailIntent.clone();
                    intent.setComponent(new ComponentName(packageName, resolveInfo.activityInfo.name));
                    intentSendList.add(intent);
                }
            }

            // Apps resolved but none matched the package filter, so every handler is offered.
            if (intentSendList.isEmpty()) {
                return Intent.createChooser(emailIntent, title);
            }

            int size = intentSendList.size();
            // The last matched intent becomes the chooser's main target and is removed from the
            // list before toArray, so it is not listed twice. For example, with matches [Gmail,
            // Email], Email is the main target and Gmail goes in EXTRA_INITIAL_INTENTS.
            return Intent.createChooser(intentSendList.remove(size - 1), title)
                    .putExtra(Intent.EXTRA_INITIAL_INTENTS, intentSendList.toArray(new Parcelable[0]));
        } else {
            return Intent.createChooser(emailIntent, title);
        }
    }

    /**
     * Parses a server date string with a fixed pattern, formats it with the device's short date
     * format, and re-splits that into numeric parts. It rebuilds the parts as day/month style text
     * with slashes, and appends HH:mm:ss when isdatetime is true. It returns "" when parsing
     * fails.
     */
    public static String serverDateToDeviceDate(String strdate, Context context, boolean isdatetime, boolean isShowYear) {
        Utils.writeLog("serverDateToDeviceDate", "strdate = " + strdate);

        // With isdatetime true, an ISO-style "yyyy-MM-ddTHH:mm:ss" value is accepted because the T
        // is replaced by a space first. DateFormat.parse(String) does not need to consume the
        // whole string, so with the date-only pattern a full timestamp still parses its leading
        // date.
        String forReverseDate = "yyyy-MM-dd HH:mm:ss";
        if (isdatetime) {
            if (strdate.contains("T")) {
                strdate = strdate.replace('T', ' ');
            }
        } else {
            forReverseDate = "yyyy-MM-dd";
        }

        SimpleDateFormat sdfReverse = new SimpleDateFormat(forReverseDate);
        Date dateF = null;
        try {
            dateF = sdfReverse.parse(strdate);
        } catch (ParseException e) {
        }

        // Follows the user's system date-order setting, which decides which branch below runs.
        java.text.DateFormat localDateF = android.text.format.DateFormat.getDateFormat(context);

        if (localDateF == null || dateF == null)
            return "";

        String strdateFormat = localDateF.format(dateF);
        Utils.writeLog("serverDateToDeviceDate", "strdateFormat = " + strdateFormat);
        // Splits on any of / . , or -. Only a result with exactly three parts is rebuilt;
        // otherwise outdate stays empty, and for datetime input the result is just " " plus the
        // time.
        String[] dateParts = strdateFormat.split("[/.,-]");
        String outdate = "";

        if (dateParts.length == 3) {
            // A first part of one or two characters means a day-first or month-first device
            // format. The order is kept as the device gives it, and single digits are padded, so
            // 5/3 becomes 05/03.
            if (dateParts[0].length() <= 2) {
                if (dateParts[0].length() == 1) {
                    dateParts[0] = "0" + dateParts[0];
                }
                if (dateParts[1].length() == 1) {
                    dateParts[1] = "0" + dateParts[1];
                }
                // A four-digit year is reduced mod 100 and zero-padded, so a year ending in 07
                // prints as 07, not 7.
                if (dateParts[2].length() > 2) {
                    dateParts[2] = Utils.formatString("%02d", Integer.valueOf(dateParts[2]) % 100);
                }
                if (isShowYear) {
                    outdate = dateParts[0] + "/" + dateParts[1] + "/" + dateParts[2];
                } else {
                    outdate = dateParts[0] + "/" + dateParts[1];
                }
            } else {
                // A longer first part means a year-first device format such as yyyy-MM-dd. The
                // year is always dropped here, whatever isShowYear says, and only the other two
                // parts are padded and joined.
                if (dateParts[1].length() == 1) {
                    dateParts[1] = "0" + dateParts[1];
                }
                if (dateParts[2].length() == 1) {
                    dateParts[2] = "0" + dateParts[2];
                }
                // When Constants.IS_ARGENTINA or Constants.IS_LACAJA is set, the third part comes
                // first, putting the day before the month in a year-month-day device format.
                if (Constants.IS_ARGENTINA || Constants.IS_LACAJA) {
                    outdate = dateParts[2] + "/" + dateParts[1];
                } else {
                    outdate = dateParts[1] + "/" + dateParts[2];
                }
            }
        }
        if (isdatetime) {
            // The time is always 24-hour HH:mm:ss from the parsed date, regardless of the device's
            // 12/24-hour setting.
            String deviceTime = android.text.format.DateFormat.format("HH:mm:ss", dateF).toString();
            outdate += " " + deviceTime;
        }
        return outdate;
    }

    /**
     * Returns false for a null context. Otherwise it returns true whenever ConnectivityManager
     * reports any active network, without reading that network's connection state.
     */
    public static boolean isNetworkConnected(Context context) {
        if (context == null) {
            return false;
        }

        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    /**
     * Linear, case-sensitive exact match. An empty array or a null ret gives false.
     */
    private static boolean isOneOfSubCat(String ret, String... arrSubCat) {
        for (String sub : arrSubCat) {
            if (sub.equals(ret)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Flattens XML into one map. Text of ordinary elements goes into the top-level map under the
     * tag name, and a repeated tag keeps its last value. ECRDownloads, POSDownloads or any
     * arrSubCat element opens a category map, stored on close under name plus count. A subSubCats
     * element inside a category opens a record map, stored in the category under name plus count2.
     * Any parser failure is printed and rethrown as a bare Exception with no message or cause.
     */
    public static HashMap<String, Object> parseXml(InputStream fis, String... arrSubCat) throws Exception {
        XmlPullParserFactory factory = null;
        try {
            factory = XmlPullParserFactory.newInstance();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            throw new Exception();
        }
        // Namespace awareness makes getName return the local name, so prefixed elements such as
        // SOAP envelope children still match the unprefixed names below.
        factory.setNamespaceAware(true);
        XmlPullParser xpp = null;

        try {
            xpp = factory.newPullParser();
            xpp.setInput(fis, "UTF-8");
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            throw new Exception();
        }

        int eventType = 0;
        // isTrue means a category is open; a non-null mapSubSubCat means a record is open inside
        // it. Together they route each text value.
        boolean isTrue = false;
        String pubName = null;
        HashMap<String, Object> map = new HashMap<String, Object>();

        HashMap<String, Object> mapSubCat = new HashMap<String, Object>();

        HashMap<String, Object> mapSubSubCat = null;
        String tagName = "";
        // count numbers categories across the whole document and is never reset, so two categories
        // give ECRDownloads0 then POSDownloads1. count2 restarts at 0 for each new category.
        int count = 0;
        int count2 = 0;
        try {
            eventType = xpp.getEventType();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            throw new Exception();
        }
        while (eventType != XmlPullParser.END_DOCUMENT) {

            pubName = null;
            if (eventType == XmlPullParser.START_TAG) {
                tagName = xpp.getName();
                if (tagName.equals("ECRDownloads") || tagName.equals("POSDownloads")
                        || isOneOfSubCat(tagName, arrSubCat) ||
                        isOneOfSubCat(tagName, subSubCats)) {

                    // subSubCats is tested first, so a name present in both lists is always
                    // treated as a nested record.
                    if (isOneOfSubCat(tagName, subSubCats)) {
                        mapSubSubCat = new HashMap<String, Object>();
                        isTrue = true;
                    } else {
                        mapSubCat = new HashMap<String, Object>();
                        isTrue = true;
                        // Starting a new category resets record numbering, so each category's
                        // records begin at 0.
                        count2 = 0;
                    }

                }
            } else if (eventType == XmlPullParser.TEXT) {
                pubName = xpp.getText();
                // tagName is empty after a closing tag, so text between elements is ignored.
                if (tagName != null && tagName.length() > 0) {
                    // Values go to the innermost open container: record map, then category map,
                    // then the top level. Whitespace between a container's start tag and its first
                    // child is also stored, under the container's own tag name.
                    if (isTrue) {
                        if (mapSubSubCat != null) {
                            mapSubSubCat.put(tagName, pubName);
                        } else {
                            mapSubCat.put(tagName, pubName);
                        }
                    } else {
                        map.put(tagName, pubName);
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {

                // Closing tags are matched only while a category is open; any other end tag just
                // clears tagName below.
                if (isTrue) {
                    if (xpp.getName().equals("ECRDownloads") || xpp.getName().equals("POSDownloads") ||
                            isOneOfSubCat(xpp.getName(), arrSubCat) || isOneOfSubCat(xpp.getName(), subSubCats)) {
                        if (isOneOfSubCat(xpp.getName(), subSubCats)) {
                            // Records become keys such as Rulesecm0 and Rulesecm1 in the enclosing
                            // category map. Setting mapSubSubCat to null sends later text back to
                            // the category map.
                            mapSubCat.put(xpp.getName() + count2, mapSubSubCat);
                            count2++;
                            mapSubSubCat = null;
                        } else {
                            // Closing the category stores the whole map in the top-level result
                            // and clears isTrue, so following text returns to the top-level map.
                            map.put(xpp.getName() + count, mapSubCat);
                            count++;
                            isTrue = false;
                            count2 = 0;
                        }
                    }
                }
                // tagName is cleared on every closing tag. Otherwise whitespace text between elements
                // would overwrite the value just stored under the previous tag name.
                tagName = "";
            }
            try {
                // next() can also throw IOException from the stream; catching Exception rethrows
                // it the same way as parser errors.
                eventType = xpp.next();
            } catch (Exception e) {
                e.printStackTrace();
                throw new Exception();
            }
        }
        return map;
    }

    /**
     * Uses the same pull-parser flattening as parseXml, with one category name,
     * CustomerServiceCenter, and no nested records. Centers are stored as CustomerServiceCenter0,
     * CustomerServiceCenter1 and so on in the result map.
     */
    public static HashMap<String, Object> parseCentersXml(InputStream fis) throws Exception {
        XmlPullParserFactory factory = null;
        try {
            factory = XmlPullParserFactory.newInstance();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            throw new Exception();
        }
        factory.setNamespaceAware(true);
        XmlPullParser xpp = null;

        try {
            xpp = factory.newPullParser();
            xpp.setInput(fis, "UTF-8");
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            throw new Exception();
        }

        int eventType = 0;
        boolean isTrue = false;
        String pubName = null;
        HashMap<String, Object> map = new HashMap<String, Object>();

        HashMap<String, Object> mapSubCat = new HashMap<String, Object>();
        String teg = "";
        int count = 0;
        try {
            eventType = xpp.getEventType();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            throw new Exception();
        }
        while (eventType != XmlPullParser.END_DOCUMENT) {

            pubName = null;
            if (eventType == XmlPullParser.START_TAG) {
                teg = xpp.getName();
                if (teg.equals("CustomerServiceCenter")) {
                    mapSubCat = new HashMap<String, Object>();
                    // isTrue is set here but never cleared, so after the first center opens, text
                    // outside later centers goes into the most recently opened center's map, not
                    // the top-level map.
                    isTrue = true;
                }
            } else if (eventType == XmlPullParser.TEXT) {
                pubName = xpp.getText();
                if (teg != null && teg.length() > 0) {
                    if (isTrue) {
                        mapSubCat.put(teg, pubName);
                    } else {
                        map.put(teg, pubName);
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {

                if (isTrue) {
                    if (xpp.getName().equals("CustomerServiceCenter")) {
                        // mapSubCat is replaced only when the next center starts, so each stored
                        // map holds exactly one center's fields.
                        map.put(xpp.getName() + count, mapSubCat);
                        count++;
                    }
                }
                // Clearing the tag name on every end tag stops whitespace between elements from
                // overwriting the value just stored under the previous tag name.
                teg = "";
            }
            try {
                eventType = xpp.next();
            } catch (Exception e) {
                e.printStackTrace();
                throw new Exception();
            }
        }
        return map;
    }

    /**
     * Maps a heading in degrees to one of 16 compass labels from R.array.directions, so that array
     * needs at least 16 entries in sector order. It reads resources through
     * IturanApp.getInstance(), so the application instance must already exist.
     */
    public static String getDirectionStr(int direction) {
        String[] allInfo = IturanApp.getInstance().getResources().getStringArray(R.array.directions);
        String str = "";
        // Headings above 348 or at most 11, including negatives and values above 360, fall to
        // index 0. For example, 350 and 5 both give index 0, and 12 gives index 1.
        if (direction <= 348 && direction > 11) {
            if (direction > 11 && direction <= 33) {
                // Each band is roughly 22.5 degrees with integer boundaries. For example, 90 falls
                // in 79 to 101 and gives index 4, and 180 falls in 169 to 191 and gives index 8.
                str = allInfo[1];
            } else if (direction > 33 && direction <= 56) {
                str = allInfo[2];
            } else if (direction > 56 && direction <= 78) {
                str = allInfo[3];
            } else if (direction > 78 && direction <= 101) {
                str = allInfo[4];
            } else if (direction > 101 && direction <= 123) {
                str = allInfo[5];
            } else if (direction > 123 && direction <= 146) {
                str = allInfo[6];
            } else if (direction > 146 && direction <= 168) {
                str = allInfo[7];
            } else if (direction > 168 && direction <= 191) {
                str = allInfo[8];
            } else if (direction > 191 && direction <= 213) {
                str = allInfo[9];
            } else if (direction > 213 && direction <= 236) {
                str = allInfo[10];
            } else if (direction > 236 && direction <= 258) {
                str = allInfo[11];
            } else if (direction > 258 && direction <= 281) {
                str = allInfo[12];
            } else if (direction > 281 && direction <= 303) {
                str = allInfo[13];
            } else if (direction > 303 && direction <= 326) {
                str = allInfo[14];
            } else if (direction > 326 && direction <= 348) {
                str = allInfo[15];
            }
        } else {
            // Index 0 covers the band that wraps around 0 degrees, from 349 up through 11.
            str = allInfo[0];
        }
        return str;
    }
}
