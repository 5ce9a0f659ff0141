/*
 * Sends a command to a platform on the server in the background and reports whether the server
 * accepted it. doInBackground encodes the credentials and POSTs the user name, password, platform
 * id, method id and optional command parameters to PlatformSendCommand. It then parses the XML
 * reply into activeStatusHashMap and returns its "ReturnCode" entry. onPostExecute turns that
 * string into OK or fail statuses and lets PasswordChangedHelper override them. It delivers the
 * result through the listener set by init, or else as a Message to the Handler set by initData.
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

public class SendCommand extends AsyncTask<String, Integer, String> {
    /**
     * Extended failure codes. USERNAME is chosen when the result text contains "Bad UserName", and
     * GENERAL covers every other failure.
     */
    public static int SEND_COMMAND_FAILED_GENERAL = 1;
    public static int SEND_COMMAND_FAILED_USERNAME = 2;

    private Context context;
    private Handler handler;
    private AsyncResponseInterface responseInterface;

    private String urlPref = "PlatformSendCommand?UserName=%s&Password=%s&platformId=%s&MethodId=%s&parameters=";

    private HashMap<String, Object> activeStatusHashMap;
    
    public void init(Context tempContext, AsyncResponseInterface responceI) {
        context = tempContext;
        responseInterface = responceI;
    }

    public void initData(Context tempContext, Handler mainHandler) {
        context = tempContext;
        handler = mainHandler;
    }

    /**
     * params holds user name, password, platform id and method id, plus an optional fifth entry
     * with the command parameters. Any other length sends empty parameters. The first two entries
     * are replaced by their encoded forms; the ids are sent as given.
     */
    protected String doInBackground(String... params) {
        String res = "";
        String userName = params[0];
        String userPass = params[1];
        String platformID = params[2];
        String methodID = params[3];

        HttpURLConnection conn = null;
        InputStream is = null;
        try {
            String url = Utils.getServerUrl(context);
            params[0] = NetworkWorker.encodeVariables(userName);
            params[1] = NetworkWorker.encodeVariables(userPass);

            String commandParameters = "";
            if (params.length == 5) {
                commandParameters = params[4];
            }

            conn = NetworkWorker.sendPost(urlPref = url + "PlatformSendCommand", "UserName", params[0], "Password", params[1], "platformId", params[2], "MethodId", params[3], "parameters", commandParameters);

            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                NetworkWorker.closeConn(conn, null);

                // This descriptive text never equals "OK", so onPostExecute reports it as a
                // general failure. The finally block still adds the credentials to the map.
                return "Server returned HTTP " + conn.getResponseCode() + " " + conn.getResponseMessage();
            }

            HashMap<String, Object> map = null;

            is = conn.getInputStream();
            map = Utils.parseXml(is, "ActiveStatuse");
            // The parsed reply becomes the map that travels with the result, and the credentials
            // are added to it below.
            activeStatusHashMap = map;
            res = (String) map.get("ReturnCode");

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (activeStatusHashMap == null) {
                activeStatusHashMap = new HashMap<String, Object>();
            }
            // Stores the user name and password as passed in, before encoding, along with the
            // platform id. This runs whether the request succeeded or failed.
            activeStatusHashMap.put("123userName", userName);
            activeStatusHashMap.put("123userPass", userPass);
            activeStatusHashMap.put("123platformID", platformID);

        }

        NetworkWorker.closeConn(conn, is);
        return res;
    }

    protected void onPostExecute(String result) {
        if (responseInterface != null) {
            ResponseHolder holder = new ResponseHolder();
            holder.setResponceID(Constants.WHAT_SEND_COMMAND);

            // Only a return code equal to "OK", ignoring case, counts as success. Any other text,
            // including the empty string left by a caught exception, is a failure.
            if ("OK".equalsIgnoreCase(result)) {
                holder.setResponceStatus(Constants.ARG_RESULT_OK);
            } else {
                holder.setResponceStatusEx(SEND_COMMAND_FAILED_GENERAL);
                if (result.contains("Bad UserName"))
                    holder.setResponceStatusEx(SEND_COMMAND_FAILED_USERNAME);
                holder.setResponceStatus(Constants.ARG_RESULT_FAIL);
            }

            // The helper reads the reply map and can replace the OK or fail status with a
            // change-password or remove-user status. It is called once for each check.
            if (PasswordChangedHelper.checkIfAnswerContinansPassChange(activeStatusHashMap) == PasswordChangedHelper.CHANGE_PASSWORD)
                holder.setResponceStatus(Constants.ARG_RESULT_CHANGE_PASS);

            if (PasswordChangedHelper.checkIfAnswerContinansPassChange(activeStatusHashMap) == PasswordChangedHelper.REMOVE_USER)
                holder.setResponceStatus(Constants.ARG_RESULT_REMOVE_USER);

            holder.setResponceHashMap(activeStatusHashMap);
            responseInterface.handleAsyncResponse(holder);
        } else {
            Message msg = new Message();
            msg.what = Constants.WHAT_SEND_COMMAND;

            // On success arg2 is not set and keeps the default 0 of a new Message.
            if ("OK".equalsIgnoreCase(result)) {
                msg.arg1 = Constants.ARG_RESULT_OK;
            } else {
                msg.arg2 = SEND_COMMAND_FAILED_GENERAL;
                if (result.contains("Bad UserName"))
                    msg.arg2 = SEND_COMMAND_FAILED_USERNAME;

                msg.arg1 = Constants.ARG_RESULT_FAIL;
            }

            if (PasswordChangedHelper.checkIfAnswerContinansPassChange(activeStatusHashMap) == PasswordChangedHelper.CHANGE_PASSWORD)
                msg.arg1 = Constants.ARG_RESULT_CHANGE_PASS;

            if (PasswordChangedHelper.checkIfAnswerContinansPassChange(activeStatusHashMap) == PasswordChangedHelper.REMOVE_USER)
                msg.arg1 = Constants.ARG_RESULT_REMOVE_USER;

            msg.obj = activeStatusHashMap;
            handler.sendMessage(msg);

        }
    }

    public int getWhatCommand() {
        return Constants.WHAT_SEND_COMMAND;

    }

}
