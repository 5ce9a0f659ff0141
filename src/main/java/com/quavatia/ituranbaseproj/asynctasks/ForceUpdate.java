/*
 * Asks the server to have a platform send its location, then reports the result to a response
 * interface or a handler. doInBackground posts the encoded credentials and platform id, parses the
 * "ActiveStatuse" XML reply into a map and returns its ReturnCode. Its finally block always adds
 * the raw credentials and platform id to that map and closes the connection. onPostExecute turns
 * the result into a status: "OK" is success, a result containing the no-permission text is a
 * distinct failure, and a password-change or user-removal answer overrides both. AbortTask only
 * suppresses that delivery, while the request itself still runs.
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

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.HashMap;

public class ForceUpdate extends AsyncTask<String, Integer, String> {
    private HashMap<String, Object> activeStatusHashMap;
    /**
     * Set by AbortTask and checked only at the start of onPostExecute.
     */
    private boolean abort = false;
    private Context context;
    private Handler handler;
    AsyncResponseInterface responceInterface;

    /**
     * Substring looked for in the result, to tell a missing-permission failure apart from other
     * failures.
     */
    private String NoPermission = "CanLocateRF not belong to the set of permission";

    /**
     * Replaced in doInBackground by the server URL plus the endpoint name; the parameters are sent
     * in the POST body, not through this query template.
     */
    private String urlPref = "PlatformSendLocationRequest?Username=%s&Password=%s&strPlatformId=%s";

    public void AbortTask() {
        this.abort = true;
    }

    public void init(Context context, AsyncResponseInterface asr) {
        this.context = context;
        this.responceInterface = asr;
    }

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
        String strPlatformId = params[2];

        String baseUrl = Utils.getServerUrl(context);
        InputStream is = null;
        HttpURLConnection conn = null;
        try {
            params[0] = NetworkWorker.encodeVariables(userName);
            params[1] = NetworkWorker.encodeVariables(userPass);
            urlPref = baseUrl + "PlatformSendLocationRequest";

            conn = NetworkWorker.sendPost(urlPref,
                    "UserName", params[0],
                    "Password", params[1],
                    "strPlatformId", params[2]);
            // Returning from inside the try still runs the finally block, so the map is filled and
            // the connection is closed on this path too.
            if (conn.getResponseCode() != 200) {
                // the connection is closed in the finally block
                return "Server returned HTTP " + conn.getResponseCode()
                        + " " + conn.getResponseMessage();
            }

            is = conn.getInputStream();
            activeStatusHashMap = Utils.parseXml(is, "ActiveStatuse");
            answer_code = (String) activeStatusHashMap.get("ReturnCode");
        } catch (MalformedURLException e) {
            Utils.writeLog("Conn_Bug", "MalformedURLException");
            Utils.writeError("Conn_Bug", e);
        } catch (IOException e) {
            Utils.writeLog("Conn_Bug", "IOException");
            Utils.writeError("Conn_Bug", e);
        } catch (Exception e) {
            Utils.writeLog("Conn_Bug", "Exception");
            Utils.writeError("Conn_Bug", e);
        } finally {
            // The map is still null here when parsing never ran, for example after a non-200
            // status or an exception, so it is created to carry the credentials to the receiver.
            if (activeStatusHashMap == null) {
                activeStatusHashMap = new HashMap<>();
            }
            activeStatusHashMap.put("123userName", userName);
            activeStatusHashMap.put("123userPass", userPass);
            activeStatusHashMap.put("123platformID", strPlatformId);

            NetworkWorker.closeConn(conn, is);
        }

        return answer_code;
    }

    @Override
    protected void onPostExecute(String result) {
        Utils.writeLog("CarTrackerManager", "handleStartForceUpdate str = " + result);
        if (abort) {
            return;
        }

        if (responceInterface != null) {
            ResponseHolder responce = new ResponseHolder();
            responce.setResponceID(getWhatCommand());

            // Statuses are assigned in rising priority, each overwriting the one before: plain
            // fail, then no-permission, then the password checks below. Only one of
            // CHANGE_PASSWORD or REMOVE_USER can match, because answerStatus holds a single value.
            if ("OK".equalsIgnoreCase(result)) {
                responce.setResponceStatus(Constants.ARG_RESULT_OK);
            } else {
                responce.setResponceStatus(Constants.ARG_RESULT_FAIL);
                if (result.contains(NoPermission)) {
                    responce.setResponceStatus(Constants.ARG_RESULT_FAIL_NO_PERM);
                }
            }
            responce.setResponceHashMap(activeStatusHashMap);

            int answerStatus = PasswordChangedHelper.checkIfAnswerContinansPassChange(activeStatusHashMap);

            if (answerStatus != PasswordChangedHelper.DO_NOTHING) {
                if (answerStatus == PasswordChangedHelper.CHANGE_PASSWORD) {
                    responce.setResponceStatus(Constants.ARG_RESULT_CHANGE_PASS);
                }
                if (answerStatus == PasswordChangedHelper.REMOVE_USER) {
                    responce.setResponceStatus(Constants.ARG_RESULT_REMOVE_USER);
                }
            }

            responceInterface.handleAsyncResponse(responce);
        } else {
            Message msg = new Message();
            msg.what = getWhatCommand();

            if ("OK".equalsIgnoreCase(result)) {
                msg.arg1 = Constants.ARG_RESULT_OK;
            } else {
                msg.arg1 = Constants.ARG_RESULT_FAIL;
                if (result.contains(NoPermission)) {
                    msg.arg1 = Constants.ARG_RESULT_FAIL_NO_PERM;
                }
            }

            int answerStatus = PasswordChangedHelper.checkIfAnswerContinansPassChange(activeStatusHashMap);

            if (answerStatus != PasswordChangedHelper.DO_NOTHING) {
                if (answerStatus == PasswordChangedHelper.CHANGE_PASSWORD) {
                    msg.arg1 = Constants.ARG_RESULT_CHANGE_PASS;
                }
                if (answerStatus == PasswordChangedHelper.REMOVE_USER) {
                    msg.arg1 = Constants.ARG_RESULT_REMOVE_USER;
                }
            }

            msg.obj = activeStatusHashMap;

            handler.sendMessage(msg);
        }
    }

    /**
     * Both delivery paths use this as the response id.
     */
    public int getWhatCommand() {
        return Constants.WHAT_FORCE_UPDATE;
    }
}
