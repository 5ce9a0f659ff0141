/*
 * Posts the user name and password, both encoded, to the GetUserpermissions endpoint of
 * Utils.getServerUrl. It parses the XML reply with Utils.parseXml and returns its ReturnCode. The
 * finally block always leaves a non-null map holding the raw credentials, and onPostExecute hands
 * that map on with a status. The status is OK only for a case-insensitive "OK", and
 * PasswordChangedHelper can then override it. One initData overload must be called before execute:
 * the context is needed for the URL, and the handler path sends with no null check.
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

public class GetUserpermissions extends AsyncTask<String, Integer, String> {

    /**
     * doInBackground replaces this template with the server URL plus the endpoint name, and the
     * credentials go in the POST body.
     */
    private String urlPref = "GetUserpermissions?UserName=%s&Password=%s";
    private HashMap<String, Object> activeStatusHashMap = null;
    private AsyncResponseInterface responseInterface;
    private Handler handler;
    private Context context;

    public int getWhatCommand() {
        return 108;
    }

    /**
     * Sets only the delegate. If both overloads are called, onPostExecute uses the delegate and
     * ignores the handler.
     */
    public void initData(Context context, AsyncResponseInterface responseInterface) {
        this.context = context;
        this.responseInterface = responseInterface;
    }

    public void initData(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    @Override
    protected String doInBackground(String... params) {

        // The raw values are kept here before params is overwritten with the encoded forms, so the
        // map in finally gets unencoded text.
        String user_name = params[0];
        String password = params[1];
        String returnVal;
        InputStream is = null;

        HttpURLConnection conn = null;
        try {
            String urlServer = Utils.getServerUrl(context);

            params[0] = NetworkWorker.encodeVariables(user_name);
            params[1] = NetworkWorker.encodeVariables(password);

            urlPref = urlServer + "GetUserpermissions";
            conn = NetworkWorker.sendPost(urlPref,
                    "UserName", params[0],
                    "Password", params[1]);
            int response = conn.getResponseCode();
            // This early return still runs the finally block, so the map is created and holds the
            // credentials even for a non-200 reply.
            if (response != HttpURLConnection.HTTP_OK) {
                NetworkWorker.closeConn(conn, is);
                return "Server returned HTTP " + conn.getResponseCode()
                        + " " + conn.getResponseMessage();
            }

            is = conn.getInputStream();

            // Parses the XML body, using "string" as the element name passed to Utils.parseXml.
            activeStatusHashMap = Utils.parseXml(is, "string");
            // If the reply has no ReturnCode key, the result is null, and onPostExecute treats
            // null as a failure.
            returnVal = (String) activeStatusHashMap.get("ReturnCode");

        } catch (Exception ex) {
            ex.printStackTrace();
            returnVal = "";
        } finally {
            // Makes sure receivers and PasswordChangedHelper always get a non-null map, whether
            // parsing succeeded or failed.
            if (activeStatusHashMap == null)
                activeStatusHashMap = new HashMap<>();
            activeStatusHashMap.put("123userName", user_name);
            activeStatusHashMap.put("123userPass", password);
        }

        // On the early-return path closeConn has already run, so it is called only on this path.
        NetworkWorker.closeConn(conn, is);
        return returnVal;
    }

    @Override
    protected void onPostExecute(String result) {

        if (responseInterface != null) {

            ResponseHolder responseHolder = new ResponseHolder();
            responseHolder.setResponceID(Constants.WHAT_GET_USER_PREMISSION);

            // A null result, from a ReturnCode key that is absent from the map, counts as a
            // failure, like the "" that an exception leaves.
            if ("OK".equalsIgnoreCase(result))
                responseHolder.setResponceStatus(Constants.ARG_RESULT_OK);
            else
                responseHolder.setResponceStatus(Constants.ARG_RESULT_FAIL);

            // The password checks run after the OK/FAIL choice and override it, with REMOVE_USER
            // applied last.
            if (PasswordChangedHelper.checkIfAnswerContinansPassChange(activeStatusHashMap) == PasswordChangedHelper.CHANGE_PASSWORD)
                responseHolder.setResponceStatus(Constants.ARG_RESULT_CHANGE_PASS);
            if (PasswordChangedHelper.checkIfAnswerContinansPassChange(activeStatusHashMap) == PasswordChangedHelper.REMOVE_USER)
                responseHolder.setResponceStatus(Constants.ARG_RESULT_REMOVE_USER);

            responseHolder.setResponceHashMap(activeStatusHashMap);

            responseInterface.handleAsyncResponse(responseHolder);
        } else {
            Message msg = new Message();
            msg.what = Constants.WHAT_GET_USER_PREMISSION;
            if ("OK".equalsIgnoreCase(result)) {
                msg.arg1 = Constants.ARG_RESULT_OK;
            } else {
                msg.arg1 = Constants.ARG_RESULT_FAIL;
            }

            if (PasswordChangedHelper.checkIfAnswerContinansPassChange(activeStatusHashMap) == PasswordChangedHelper.CHANGE_PASSWORD)
                msg.arg1 = Constants.ARG_RESULT_CHANGE_PASS;
            if (PasswordChangedHelper.checkIfAnswerContinansPassChange(activeStatusHashMap) == PasswordChangedHelper.REMOVE_USER)
                msg.arg1 = Constants.ARG_RESULT_REMOVE_USER;

            msg.obj = activeStatusHashMap;
            // The handler is used directly, so the Handler overload of initData must have been
            // called.
            handler.sendMessage(msg);
        }
    }
}
