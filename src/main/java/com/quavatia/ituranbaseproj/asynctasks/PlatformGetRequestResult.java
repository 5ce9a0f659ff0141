/*
 * Asks the server for a platform's request result by posting the username, password and platform
 * id, then parses the XML reply via Utils.parseXml into activeStatusHashMap. The task reports OK
 * when the map's ReturnCode is "OK". The map reaches the receiver non-null, carrying the three
 * request values under keys beginning "123". PasswordChangedHelper can replace the OK or FAIL
 * status with a change-password or remove-user status. AbortTask only suppresses delivery in
 * onPostExecute; the request itself still runs.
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

public class PlatformGetRequestResult extends AsyncTask<String, Integer, String> {

    private Handler handler;
    private AsyncResponseInterface responseInterface;
    private String urlPref = "PlatformGetRequestResult?" +
            "Username=%s&Password=%s&strPlatformId=%s";
    private Context context;
    private HashMap<String, Object> activeStatusHashMap;
    /**
     * Set by AbortTask and read only in onPostExecute.
     */
    private boolean abort = false;


    public void AbortTask() {
        this.abort = true;
    }

    /**
     * init and initData each set one receiver; a set response interface wins over the handler.
     */
    public void init(Context c, AsyncResponseInterface responseInterface) {
        context = c;
        this.responseInterface = responseInterface;
    }

    public void initData(Context c, Handler handler) {
        context = c;
        this.handler = handler;
    }

    @Override
    protected String doInBackground(String... Args) {
        String UserName = Args[0];
        String Password = Args[1];
        String Platform_ID = Args[2];
        HttpURLConnection conn = null;
        InputStream is = null;
        String res = "";
        try {
            String serverUrl = Utils.getServerUrl(context);
            String username = UserName;
            String password = Password;
            username = NetworkWorker.encodeVariables(username);
            password = NetworkWorker.encodeVariables(password);

            // These encoded copies are what the post sends, while UserName and Password keep the
            // caller's raw values.
            Args[0] = username;
            Args[1] = password;

            // Replaces the field's initial text with the base URL plus endpoint name; all three
            // values travel in the POST body.
            urlPref = serverUrl + "PlatformGetRequestResult";
            conn = NetworkWorker.sendPost(urlPref, "UserName", Args[0], "Password", Args[1],
                    "strPlatformId", Args[2]);
            // The early return still runs the finally block, so the map gets the request values
            // even for an HTTP error.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                NetworkWorker.closeConn(conn, is);
                return "Server returned HTTP " + conn.getResponseCode()
                        + " " + conn.getResponseMessage();
            }
            is = conn.getInputStream();
            activeStatusHashMap = Utils.parseXml(is, "ActiveStatuse");
            // A null map from parseXml throws here, and the finally block then creates an empty
            // map so the receiver never gets null.
            res = (String) activeStatusHashMap.get("ReturnCode");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (activeStatusHashMap == null) {
                activeStatusHashMap = new HashMap<>();
            }
            // UserName and Password still hold the caller's values here, not the encoded ones.
            activeStatusHashMap.put("123userName", UserName);
            activeStatusHashMap.put("123userPass", Password);
            activeStatusHashMap.put("123platformID", Platform_ID);
        }
        NetworkWorker.closeConn(conn, is);
        return res;
    }

    @Override
    protected void onPostExecute(String result) {
        // An aborted task delivers nothing, neither map nor status.
        if (abort) {
            return;
        }
        if (responseInterface != null) {
            ResponseHolder responseHolder = new ResponseHolder();
            responseHolder.setResponceID(Constants.WHAT_LOC_REQ_STATUS);
            if ("OK".equalsIgnoreCase(result))
                responseHolder.setResponceStatus(Constants.ARG_RESULT_OK);
            else {
                responseHolder.setResponceStatus(Constants.ARG_RESULT_FAIL);
            }
            // The helper's verdict on the map overrides OK or FAIL; the remove-user check runs
            // last.
            if (PasswordChangedHelper.checkIfAnswerContinansPassChange(activeStatusHashMap)
                    == PasswordChangedHelper.CHANGE_PASSWORD) {
                responseHolder.setResponceStatus(Constants.ARG_RESULT_CHANGE_PASS);
            }
            if (PasswordChangedHelper.checkIfAnswerContinansPassChange(activeStatusHashMap)
                    == PasswordChangedHelper.REMOVE_USER) {
                responseHolder.setResponceStatus(Constants.ARG_RESULT_REMOVE_USER);
            }
            responseHolder.setResponceHashMap(activeStatusHashMap);
            responseInterface.handleAsyncResponse(responseHolder);
        } else {
            //атрибуты сообщения
            Message msg = new Message();
            msg.what = Constants.WHAT_LOC_REQ_STATUS;
            if ("OK".equalsIgnoreCase(result))
                msg.arg1 = Constants.ARG_RESULT_OK;
            else {
                msg.arg1 = Constants.ARG_RESULT_FAIL;
            }

            if (PasswordChangedHelper.checkIfAnswerContinansPassChange(activeStatusHashMap)
                    == PasswordChangedHelper.CHANGE_PASSWORD) {
                msg.arg1 = Constants.ARG_RESULT_CHANGE_PASS;
            }
            if (PasswordChangedHelper.checkIfAnswerContinansPassChange(activeStatusHashMap)
                    == PasswordChangedHelper.REMOVE_USER) {
                msg.arg1 = Constants.ARG_RESULT_REMOVE_USER;
            }

            msg.obj = activeStatusHashMap;
            handler.sendMessage(msg);
        }


    }

    /**
     * The same code is used as message what and response ID, so callers can match this task's
     * replies.
     */
    public int getWhatCommand() {
        return Constants.WHAT_LOC_REQ_STATUS;
    }
}
