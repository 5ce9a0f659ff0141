/*
 * Holds app-wide values that callers read as statics. These are server-selection switches plus the
 * current URL and language, which are mutable. It also has region build flags fixed at false,
 * preference file and key names, result and request codes, Message "what" identifiers, and timing
 * values in milliseconds.
 */
package com.quavatia.ituranbaseproj.utils;

public class Constants {

    /**
     * These four fields are not final, so the server switches, CURRENT_URL (initially empty) and
     * CURRENT_LANGUAGE (initially "en") can be reassigned at runtime, and every reader sees the
     * latest value.
     */
    public static boolean USE_TEST_SERVER = false;
    public static boolean USE_PREPROD_SERVER = false;
    public static String CURRENT_URL = "";
    public static String CURRENT_LANGUAGE = "en";

    /**
     * Compile-time region flags, all false. Code that branches on them takes the false path; for
     * example, ServiceCenterDetailsDialog passes IS_ARGENTINA to setClickable.
     */
    public static final boolean IS_BRAZIL = false;
    public static final boolean IS_LACAJA = false;
    public static final boolean IS_ARGENTINA = false;
    public static final boolean IS_NETZER = false;
    public static final boolean IS_USAFLEET = false;
    /**
     * Browser-style User-Agent text; like the fields above it, it is not final.
     */
    public static String UserAgent = "Mozilla/5.0 (X11; Ubuntu; Linux x86_64; rv:59.0) Gecko/20100101 Firefox/59.0";

    /**
     * Names of stored-data preference sets; they are not final, so they can be reassigned.
     */
    public static String storedNamesPrefName = "StoredNames";
    public static String storedPhonePrefName = "StoredPhones";
    public static String storedUserDataPrefName = "StoredUserData";

    public static final String PREPROD_USER = "<PREPROD_USER>";
    public static final String PREPROD_PASS = "<PREPROD_PASS>";

    public static final String APOLLO_QA_USER = "ServerTest";
    public static final String APOLLO_QA_PASS = "<APOLLO_QA_PASS>";

    public static final String DEBUG_TAG = "debug";
    /**
     * Three-character separator; '!' is not a regex metacharacter, so String.split on it splits
     * literally.
     */
    public static final String DETAILS_DELIMETIR = "!!!";
    public static final String MUST_SHOW_EULA = "Terms And conditions were not accepted yet";


    /**
     * Search-mode codes run 10 to 13; CREATE_NEW_CONTACT sits apart at 129.
     */
    public final static int SEARCH_BY_LOCATION = 10;
    public final static int SEARCH_BY_NAME = 11;
    public final static int SEARCH_BY_CITY = 12;
    public final static int SEARCH_ON_MAP = 13;
    public final static int CREATE_NEW_CONTACT = 129;

    //calendar per trip
    public static final String CAN_OPEN_ALL_HISTORY = "canrunreports";
    public static final String CAN_OPEN_HISTORY_DAY_ONLY = "canrunreportsmobile";

    public static final String ALERT_PLATE = "plateFromAlert";

    /**
     * Outcome codes 1000 to 1006, in a range apart from the 101 to 135 WHAT codes below.
     */
    public static final int ARG_RESULT_OK = 1000;
    public static final int ARG_RESULT_FAIL = 1001;
    public static final int ARG_RESULT_SHOW_EULA = 1002;
    public static final int ARG_RESULT_CHANGE_PASS = 1003;
    public static final int ARG_RESULT_FAIL_NO_PERM = 1004;
    public static final int ARG_RESULT_BAD_USER = 1005;
    public static final int ARG_RESULT_REMOVE_USER = 1006;

    /**
     * Request codes written in hex, distinct from the decimal codes around them.
     */
    public static final int REQ_EUALA_SCREEN = 0x1001;
    public static final int REQ_SETTING_SCREEN = 0x870c;
    public static final int EXTRA_FROM_INFO = 1234;

    public static final int USER_PICKED_PASSWORD = 125;

    //tab order
    public static final int TAB_NAME_ITURAN_BIG = 0;
    public static final int TAB_NAME_CRIME_REPORT = 1;
    public static final int TAB_NAME_CLIENT_SERVICE = 2;
    public static final int TAB_NAME_CENTERS = 3;

    /**
     * Name of the shared-preferences file, followed by the keys stored in it.
     */
    public static final String SHARED_PREFS_NAME = "prefs";
    public static final String PREFS_REMEMBER_ME = "remember_me";
    public static final String PREFS_SHOW_INFO = "show_info";
    public static final String PREFS_NOT_FIRST_RUN = "not_first_run";


    public static final int FRAGMENT_LOGIN = 110;
    /**
     * One above FRAGMENT_LOGIN, i.e. 111.
     */
    public static final int FRAGMENT_ALERTS = 110 + 1;

    // what numbers
    public static final int WHAT_VERIFY_DETAILS_TASK = 101;
    public static final int WHAT_GET_CENTERS_TASK = 102;

    /**
     * Identifiers meant for Message.what. They are not in declaration order, e.g. WHAT_GET_SAFETY
     * is 110 but is declared before WHAT_GET_ALERTS at 109.
     */
    public static final int WHAT_AUTO_UPDATE_TASK = 103;
    public static final int WHAT_AUTO_UPDATE_REQ = 104;
    public static final int WHAT_GET_ACTIVE_STATUS = 105;
    public static final int WHAT_GET_HISTORY = 106;
    public static final int WHAT_GET_COMMANDS = 107;
    public static final int WHAT_SEND_COMMAND = 108;
    public static final int WHAT_GET_SAFETY = 110;
    public static final int WHAT_GET_ALERTS = 109;
    public static final int WHAT_CHANGE_RULE = 111;
    public static final int WHAT_GET_CALENDER_EVENT = 112;
    public static final int WHAT_GET_TRIP_DATA = 113;
    public static final int WHAT_FORCE_UPDATE = 114;
    public static final int WHAT_ACCEPT_EUALA = 115;

    /**
     * Location-request status codes: 116, 117, then 121 declared after 118.
     */
    public static final int WHAT_LOC_REQ_STATUS = 116;
    public static final int TIMED_LOC_REQ_STATUS = 117;
    public static final int WHAT_GET_USER_DRIVERS = 118;
    public static final int STOP_LOC_REQ_STATUS = 121;

    public static final int WHAT_GET_USER_PREMISSION = 120;
    public static final int WHAT_GET_VEHICLE_CALENDAR_TRIPS_REPORT = 122;
    public static final int WHAT_GET_REPORT_EXTENDED = 123;
    public static final int WHAT_SEND_CHANGE_PASS = 124;
    public static final int SHOW_USER_PASS_DIALOG_AGIAN = 126; // when show dialog again.
    public static final int WHAT_ASK_OTP_TASK = 127; // for ask for the one time password.
    public static final int WHAT_CHECK_OTP_TASK = 128; // for check for the one time password.

    public static final int WHAT_TALK_TO_CONTACTS_TASK = 130;
    public static final int WHAT_GET_USER_ALERTS = 131;
    public static final int WHAT_UPDATE_ALERT_SEND = 133;
    public static final int WHAT_REGISTER_PUSH = 134;
    public static final int WHAT_GET_USER_GROUPS = 135;


    // network connection
    public static final int TIME_OUT = 1000 * 8;

    /**
     * Timeouts are in milliseconds: TIME_OUT above is 8 * 1000 = 8000, this one 60 * 1000 = 60000,
     * one minute.
     */
    public static final int SONAR_TIME_OUT = 1000 * 60;

    /**
     * Auto-update interval of 10 * 1000 = 10000 ms.
     */
    public static final int AUTO_UPDATE_TIME = 1000 * 10;

    // session variables
    public static final boolean DO_POST = true;
    /**
     * 1000 * 60 * 5 = 300000 ms, five minutes, well within int range.
     */
    public static final int TIME_TO_KILL_APP = 1000 * 60 * 5;

}
