/*
 * Sends a one-time-password check to the server in the background and reports the result on the UI
 * thread. doInBackground posts the encoded user name and password, the code and the mobile id, and
 * records the HTTP status in BadLoginDataHolder. It then parses the JSON reply into CheckOtpClass
 * to get the error code, the token and the chosen report permission. The error code becomes the
 * task result, and onPostExecute treats "0" as success. The map built in the background goes to
 * whichever receiver init set, and the response interface takes precedence over the handler.
 */
package com.quavatia.ituranbaseproj.asynctasks;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.google.gson.annotations.SerializedName;
import com.quavatia.ituranbaseproj.IturanApp;
import com.quavatia.ituranbaseproj.dataHolder.BadLoginDataHolder;
import com.quavatia.ituranbaseproj.network.NetworkWorker;
import com.quavatia.ituranbaseproj.utils.Constants;
import com.quavatia.ituranbaseproj.utils.Converter;
import com.quavatia.ituranbaseproj.utils.Utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;

public class CheckOtp extends AsyncTask<String, Integer, String> {
    /**
     * Receives the result as a Message when no response interface is set, so init(Handler) must be
     * called before execute in that case.
     */
    private Handler handler;
    /**
     * Filled on the background thread and read afterwards in onPostExecute as the payload for
     * either receiver.
     */
    private HashMap<String, Object> checkOtpHashMap;
    private AsyncResponseInterface responseInterface;

    @Override
    protected String doInBackground(String... params) {
        String answer_code = "";

        // params must hold five entries in this order: user name, password, OTP code, phone and
        // mobile id; a shorter array throws before the try block.
        String userName = params[0];
        String userPass = params[1];
        String oPTcode = params[2];
        String userPhone = params[3];
        String mobileId = params[4];

        InputStream is = null;
        HttpURLConnection conn = null;

        try {
            String newServerUrl = Utils.getNewServerUrl(IturanApp.getInstance());

            // Overwrites the caller's array entries with encoded values; the raw values kept in
            // the locals above are the ones that go into the result map.
            params[0] = NetworkWorker.encodeVariables(userName);
            params[1] = NetworkWorker.encodeVariables(userPass);

            conn = NetworkWorker.sendPost(newServerUrl + "appserialization",
                    "userName", params[0],
                    "password", params[1],
                    "oTPcode", oPTcode,
                    "mobileId", mobileId);

            BadLoginDataHolder.setServerAnswerCode(conn.getResponseCode());
            BadLoginDataHolder.setResponseError(conn.getResponseMessage());

            // Any non-200 status returns a descriptive string instead of an error code, and
            // onPostExecute reports it as a failure because it is not "0".
            if (conn.getResponseCode() != 200) {
                NetworkWorker.closeConn(conn, is);
                return "Server returned HTTP " + conn.getResponseCode()
                        + " " + conn.getResponseMessage();
            }

            is = conn.getInputStream();
            String inputString = Converter.inputToString(is);
            InputStream stringInput = Converter.textToInput(inputString);
            CheckOtpClass checkOtpClass = Converter.inputToClass(stringInput, CheckOtpClass.class);
            stringInput.close();
            Utils.writeLog("tester_2", "check Otp answer received");

            if (checkOtpClass != null) {
                answer_code = checkOtpClass.errorCode;

                Utils.writeLog("checkOtp", checkOtpClass.errorDescription);

                if (checkOtpHashMap == null) {
                    checkOtpHashMap = new HashMap<>();
                }
                checkOtpHashMap.put("token", checkOtpClass.token);

                String permission = "";
                // Picks the report permission. "canrunreportsmobile" wins and ends the scan;
                // otherwise a "canrunreports" entry is kept, and with neither the value stays
                // empty. For example ["canrunreports", "canrunreportsmobile"] yields
                // "canrunreportsmobile".
                for (String per : checkOtpClass.permissionNames) {
                    if (per.equals("canrunreports")) {
                        permission = per;
                    }
                    if (per.equals("canrunreportsmobile")) {
                        permission = per;
                        break;
                    }
                }
                checkOtpHashMap.put("permission", permission);
            } else {
                Utils.writeLog("checkOtp", "Json error");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached after a parsed reply or a caught exception, so the map then always carries the
        // raw credentials and phone; the non-200 branch returns before this point and leaves the
        // map null.
        if (checkOtpHashMap == null) {
            checkOtpHashMap = new HashMap<>();
        }
        checkOtpHashMap.put("123userName", userName);
        checkOtpHashMap.put("123userPass", userPass);
        checkOtpHashMap.put("123userPhone", userPhone);

        NetworkWorker.closeConn(conn, is);

        return answer_code;
    }

    public void init(Handler handler) {
        this.handler = handler;
    }

    public void init(AsyncResponseInterface asyncResponse) {
        this.responseInterface = asyncResponse;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        // Stores the raw result string, whatever it holds, before dispatching it.
        BadLoginDataHolder.setDataFromIturan(result);
        if (responseInterface != null) {
            ResponseHolder responce = new ResponseHolder();
            responce.setResponceID(Constants.WHAT_CHECK_OTP_TASK);
            // Only the error code "0" counts as success; an empty result from an exception or from
            // a reply that did not parse is reported as a failure.
            if ("0".equalsIgnoreCase(result))
                responce.setResponceStatus(Constants.ARG_RESULT_OK);
            else
                responce.setResponceStatus(Constants.ARG_RESULT_FAIL);

            responce.setResponceHashMap(checkOtpHashMap);

            responseInterface.handleAsyncResponse(responce);
        } else {
            Message msg = new Message();
            msg.what = Constants.WHAT_CHECK_OTP_TASK;
            if ("0".equalsIgnoreCase(result))
                msg.arg1 = Constants.ARG_RESULT_OK;
            else
                msg.arg1 = Constants.ARG_RESULT_FAIL;
            msg.obj = checkOtpHashMap;
            handler.sendMessage(msg);
        }
    }

    /**
     * Mapping target for the JSON reply; the SerializedName annotations set the JSON keys, so
     * renaming these Java fields does not change parsing.
     */
    private static class CheckOtpClass {
        @SerializedName("token")
        private String token;

        @SerializedName("errorCode")
        private String errorCode;

        @SerializedName("errorDescription")
        private String errorDescription;

        @SerializedName("permissionNames")
        private String[] permissionNames;

    }

}
