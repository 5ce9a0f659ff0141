/*
 * Fetches the active statuses for a user on a platform and sends the result to a handler as a
 * Message. doInBackground posts the encoded credentials and platform id, parses the
 * "ActiveStatuse" XML reply into a map and returns its ReturnCode. onPostExecute reports "OK" as
 * success and anything else as failure, unless PasswordChangedHelper finds a password change or
 * user removal in the map. There is no response-interface path, so init must supply the handler.
 */
package com.quavatia.ituranbaseproj.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.quavatia.ituranbaseproj.network.NetworkWorker;
import com.quavatia.ituranbaseproj.utils.Constants;
import com.quavatia.ituranbaseproj.utils.PasswordChangedHelper;
import com.quavatia.ituranbaseproj.utils.Utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;

public class GetActiveStatus extends AsyncTask<String, Integer, String> {
    private Handler handler;
    private HashMap<String, Object> activeStatusHashMap;

    private Context context;

    /**
     * Overwritten in doInBackground with the server URL plus urlPref_post; the values travel in
     * the POST body.
     */
    private String urlPref = "GetActiveStatusesbyUserPlatform?Username=%s&Password=%s&Platformid=%s";
    private String urlPref_post = "GetActiveStatusesbyUserPlatform";

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Stores the context and the handler. Both must be set before execute.
     */
    public void init(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    @Override
    protected String doInBackground(String... params) {
        String answer_code = "";
        // params must hold the user name, password and platform id in that order; entries 0 and 1
        // are replaced with encoded values.
        String userName = params[0];
        String userPass = params[1];
        String platformID = params[2];

        String baseUrl = Utils.getServerUrl(context);
        InputStream is = null;
        HttpURLConnection conn = null;

        try {
            params[0] = NetworkWorker.encodeVariables(userName);
            params[1] = NetworkWorker.encodeVariables(userPass);
            urlPref = baseUrl + urlPref_post;

            conn = NetworkWorker.sendPost(urlPref,
                    "UserName", params[0],
                    "Password", params[1],
                    "Platformid", params[2]);

            if (conn.getResponseCode() != 200) {
                NetworkWorker.closeConn(conn, is);
                return "Server returned HTTP " + conn.getResponseCode()
                        + " " + conn.getResponseMessage();
            } else {
                is = conn.getInputStream();

                activeStatusHashMap = Utils.parseXml(is, "ActiveStatuse");
                // The credentials and platform id are added only after a successful parse, and
                // they are the raw values rather than the encoded ones.
                activeStatusHashMap.put("123userName", userName);
                activeStatusHashMap.put("123userPass", userPass);
                activeStatusHashMap.put("123platformID", platformID);

                answer_code = (String) activeStatusHashMap.get("ReturnCode");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Closes the connection after a parse or a caught exception; the non-200 branch closes it
        // itself before returning.
        NetworkWorker.closeConn(conn, is);

        return answer_code;
    }

    @Override
    protected void onPostExecute(String result) {
        Message msg = new Message();
        msg.what = Constants.WHAT_GET_ACTIVE_STATUS;
        // A non-200 message string, or the empty result left by an exception, is reported as a
        // failure.
        if ("OK".equalsIgnoreCase(result)) {
            msg.arg1 = Constants.ARG_RESULT_OK;
        } else {
            msg.arg1 = Constants.ARG_RESULT_FAIL;
        }

        int answerStatus = PasswordChangedHelper.checkIfAnswerContinansPassChange(activeStatusHashMap);

        if (answerStatus != PasswordChangedHelper.DO_NOTHING) {
            if (answerStatus == PasswordChangedHelper.CHANGE_PASSWORD) {
                msg.arg1 = Constants.ARG_RESULT_CHANGE_PASS;
            } else if (answerStatus == PasswordChangedHelper.REMOVE_USER) {
                msg.arg1 = Constants.ARG_RESULT_REMOVE_USER;
            }
        }

        // The map is null when the request failed before parsing, so the receiver can get null
        // here.
        msg.obj = activeStatusHashMap;

        handler.sendMessage(msg);
    }

    public int getWhatCommand() {
        return Constants.WHAT_GET_ACTIVE_STATUS;
    }
}
