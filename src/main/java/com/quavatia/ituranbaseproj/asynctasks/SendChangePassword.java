/*
 * Changes a user's password on the server in the background and reports the outcome as an integer
 * code. doInBackground URL-encodes the user name, current password and new password, POSTs them to
 * the ChangePasswordExtended endpoint and maps the reply body to a code through checkServerAnswer.
 * onPostExecute runs on the main thread and delivers that code in one of two ways. If init
 * supplied an AsyncResponseInterface, it gets a ResponseHolder; otherwise a Message goes to the
 * Handler given to initData. The values as passed in, before encoding, travel with the result in
 * activeStatusHashMap.
 */
package com.quavatia.ituranbaseproj.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.quavatia.ituranbaseproj.IturanApp;
import com.quavatia.ituranbaseproj.network.NetworkWorker;
import com.quavatia.ituranbaseproj.utils.Constants;
import com.quavatia.ituranbaseproj.utils.Converter;
import com.quavatia.ituranbaseproj.utils.Utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;

public class SendChangePassword extends AsyncTask<String, Integer, Integer> {
    /**
     * MSG_OK (0) is the only success code, and onPostExecute tests for the literal 0 rather than
     * this constant.
     */
    private static final int MSG_OK = 0;
    private static final int ERROR_GENERAL = 1;
    public static final int ERROR_OLD_PASS_NOT_SECURE = 2;
    public static final int ERROR_WRONG_USR_PASS = 4;
    public static final int ERROR_CHARS_NOT_ALLOWED = 5;
    public static final int ERROR_USR_NOT_ACTIVATE = 6;
    public static final int ERROR_IP_RANGE_FAILED = 7;
    public static final int ERROR_PASS_EMPTY = 8;
    public static final int ERROR_PASS_SHORT = 9;
    public static final int ERROR_PASS_NOT_SECURE = 10;
    public static final int ERROR_PASS_WEAK = 11;
    public static final int ERROR_PASS_REPEATED = 12;
    public static final int ERROR_PASS_SAME_AS_USR = 13;
    public static final int ERROR_PASS_ALREADY_CHANGED = 14;
    public static final int ERROR_PASS_CHARS_NOT_ALLOWED = 15;
    public static final int ERROR_PASS_MUST_CHANGED = 16;


    private Handler handler;
    private AsyncResponseInterface responseInterface;

    private final String ACTION = "ChangePasswordExtended";
    private String urlPref = ACTION + "?UserName=%s&CurrentPassword=%s&NewPassword=%s";

    /**
     * Created in the finally block of doInBackground and handed unchanged to the listener or
     * Handler in onPostExecute.
     */
    private HashMap<String, Object> activeStatusHashMap;

    /**
     * Negative codes come from the transport or the reply format rather than from a server result
     * marker: any non-200 status gives CONNECTION_ERROR, and an empty or unmatched body gives
     * SERVER_ERROR.
     */
    public static final int CONNECTION_ERROR = -101;
    public static final int SERVER_ERROR = -102;

    public void init(Context context, AsyncResponseInterface responceI) {
        responseInterface = responceI;
    }

    public void initData(Context context, Handler mainHandler) {
        handler = mainHandler;
    }

    /**
     * Expects params as user name, current password and new password. Fewer than three entries
     * throw before the try block, so no request is sent. The entries are overwritten with their
     * encoded forms.
     */
    protected Integer doInBackground(String... params) {
        // ERROR_GENERAL is returned only when an exception is caught before checkServerAnswer has
        // produced a code.
        Integer result = ERROR_GENERAL;
        String userName = params[0];
        String userPass = params[1];
        String newUserPass = params[2];

        HttpURLConnection con = null;
        InputStream is = null;

        try {
            String url = urlPref = Utils.getServerUrl(IturanApp.getInstance()) + ACTION;

            // The encoded values are written back into params, which is what the POST sends.
            params[0] = NetworkWorker.encodeVariables(userName);
            params[1] = NetworkWorker.encodeVariables(userPass);
            params[2] = NetworkWorker.encodeVariables(newUserPass);

            con = NetworkWorker.sendPost(url, "UserName", params[0], "CurrentPassword", params[1], "NewPassword", params[2]);

            // A non-200 status skips reading the body and returns at once. The finally block still
            // runs, so the map is filled for this case too.
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                NetworkWorker.closeConn(con, null);
                return CONNECTION_ERROR;
            } else {
                is = con.getInputStream();

                String answer = Converter.inputToString(is);
                is.close();

                Log.d("changePass", "answer:\n" + answer);

                result = checkServerAnswer(answer);
            }

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            // Stores the values captured before encoding, on every path: success, non-200 return
            // or caught exception.
            if (activeStatusHashMap == null) {
                activeStatusHashMap = new HashMap<String, Object>();
            }
            activeStatusHashMap.put("123userName", userName);
            activeStatusHashMap.put("123userPass", userPass);
            activeStatusHashMap.put("NewPassword", newUserPass);
        }

        // Reached after a success or a caught exception. The non-200 branch closed the connection
        // itself before returning.
        NetworkWorker.closeConn(con, is);

        return result;
    }

    /**
     * Tests the reply with plain substring checks, and the first match wins, so the order of the
     * branches decides the code. For example, a body containing <r>-2</r> has ">-2<" but not ">2<"
     * or ">1<", so it gives ERROR_PASS_SHORT (9). A body with both the success text and ">3<"
     * gives MSG_OK.
     */
    private int checkServerAnswer(String answer) {
        int result = SERVER_ERROR;

        if ((answer == null) || answer.isEmpty()) {
            result = SERVER_ERROR;

        } else if (answer.contains("Password changed successfully") || answer.contains(">1<")) {
            result = MSG_OK;

        } else if (answer.contains("new password is not strong enough. use at least 7 characters")) {
            result = ERROR_OLD_PASS_NOT_SECURE;

        } else if (answer.contains(">3<")) {
            result = ERROR_WRONG_USR_PASS;

        } else if (answer.contains(">4<")) {
            result = ERROR_CHARS_NOT_ALLOWED;

        } else if (answer.contains(">5<")) {
            result = ERROR_USR_NOT_ACTIVATE;

        } else if (answer.contains(">6<")) {
            result = ERROR_IP_RANGE_FAILED;

        } else if (answer.contains(">-1<")) {
            result = ERROR_PASS_EMPTY;

        } else if (answer.contains(">-2<")) {
            result = ERROR_PASS_SHORT;

        } else if (answer.contains(">-3<")) {
            result = ERROR_PASS_NOT_SECURE;

        } else if (answer.contains(">-4<")) {
            result = ERROR_PASS_WEAK;

        } else if (answer.contains(">-5<")) {
            result = ERROR_PASS_REPEATED;

        } else if (answer.contains(">-6<")) {
            result = ERROR_PASS_SAME_AS_USR;

        } else if (answer.contains(">-7<")) {
            result = ERROR_PASS_ALREADY_CHANGED;

        } else if (answer.contains(">-8<")) {
            result = ERROR_PASS_CHARS_NOT_ALLOWED;

        } else if (answer.contains(">2<")) {
            result = ERROR_PASS_MUST_CHANGED;
        } else {
            result = SERVER_ERROR;
        }

        return result;
    }

    protected void onPostExecute(Integer result) {
        if (responseInterface != null) {
            ResponseHolder holder = new ResponseHolder();
            holder.setResponceID(Constants.WHAT_SEND_CHANGE_PASS);

            if (result == 0) {
                holder.setResponceStatus(Constants.ARG_RESULT_OK);
                holder.setResponceStatusEx(0);
            } else {
                holder.setResponceStatus(Constants.ARG_RESULT_FAIL);
                holder.setResponceStatusEx(1);
                // The second call leaves the code itself as the extended status. For example, a
                // ">3<" reply gives 4, and a non-200 reply gives -101.
                holder.setResponceStatusEx(result);
            }

            holder.setResponceHashMap(activeStatusHashMap);
            responseInterface.handleAsyncResponse(holder);
        } else {
            // This path runs only when init was never called, so it relies on initData having set
            // the Handler.
            Message msg = new Message();
            msg.what = Constants.WHAT_SEND_CHANGE_PASS;
            if (result == 0) {
                msg.arg1 = Constants.ARG_RESULT_OK;
                msg.arg2 = 0;
            } else {
                msg.arg1 = Constants.ARG_RESULT_FAIL;
                msg.arg2 = 1;
                // The second assignment leaves the code in arg2, in the same way as the listener
                // path above.
                msg.arg2 = result;
            }

            msg.obj = activeStatusHashMap;
            handler.sendMessage(msg);

        }
    }

    public int getWhatCommand() {
        return Constants.WHAT_SEND_CHANGE_PASS;
    }
}
