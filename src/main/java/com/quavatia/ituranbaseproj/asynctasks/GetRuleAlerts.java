/*
 * Fetches rule alerts for one platform from the server in the background and reports the parsed
 * reply to a callback or a Handler. doInBackground posts the credentials and platform ID, parses
 * the XML reply into loginHashMap and returns its ReturnCode. onPostExecute converts that code
 * into OK or FAIL, lets the password check override it, and delivers the map. init must be called
 * before execute.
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

public class GetRuleAlerts extends AsyncTask<String, Integer, String> {
    private Context context;
    /**
     * Shared by both steps; the finally block makes it non-null, even after an error or a non-200
     * status.
     */
    private HashMap<String, Object> loginHashMap;
    private AsyncResponseInterface responseInterface;
    private Handler handler;
    private String urlPref = "GetUserPlatformRuleAlerts?UserName=%s&Password=%s&platformId=%s";

    /**
     * With a response interface set, onPostExecute delivers a ResponseHolder and skips the
     * Handler.
     */
    public void init(Context context, AsyncResponseInterface responseInterface) {
        this.context = context;
        this.responseInterface = responseInterface;
    }
    /**
     * Used only when no response interface was set; onPostExecute then sends to this handler.
     */
    public void init(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    /**
     * Expects params as user name, password and platform ID. Returns the ReturnCode, an HTTP error
     * text, an empty string after an exception, or null when the reply lacks ReturnCode.
     */
    @Override
    protected String doInBackground(String... params) {
        String userName = params[0];
        String userPass = params[1];
        String platformID = params[2];

        InputStream inputStream = null;
        HttpURLConnection connection = null;
        String returnCode = "";

        try {
            String url = Utils.getServerUrl(context);

            params[0] = NetworkWorker.encodeVariables(userName);
            params[1] = NetworkWorker.encodeVariables(userPass);
            urlPref = url + "GetUserPlatformRuleAlerts";

            // The platform field is sent under the name Platformid.
            connection = NetworkWorker.sendPost(urlPref, "UserName", params[0], "Password", params[1], "Platformid", params[2]);

            int responseCode = connection.getResponseCode(); // the response code. Will open the connection.
            // Returns the error text at once; the finally block still runs, and the connection is
            // closed here rather than by the final closeConn.
            if (responseCode != 200){
                NetworkWorker.closeConn(connection, null);
                returnCode = "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
                return returnCode;
            }

            inputStream = connection.getInputStream();

            // The reply is parsed with "RuleAlert" as the element name given to Utils.parseXml.
            loginHashMap = Utils.parseXml(inputStream, "RuleAlert");
            returnCode = (String) loginHashMap.get("ReturnCode");
        } catch (Exception ex) {
            // Only printed; returnCode stays empty, so the status becomes FAIL.
            ex.printStackTrace();
        } finally {
            if (loginHashMap == null) loginHashMap = new HashMap<String, Object>();

            // The unencoded user name, password and platform ID are stored under 123-prefixed keys
            // next to the server data.
            loginHashMap.put("123userName", userName);
            loginHashMap.put("123userPass", userPass);
            loginHashMap.put("123platformID", platformID);
        }
        NetworkWorker.closeConn(connection, inputStream);
        return returnCode;
    }

    @Override
    protected void onPostExecute(String result) {
        if (responseInterface != null) {
            ResponseHolder holder = new ResponseHolder();
            holder.setResponceID(Constants.WHAT_GET_ALERTS);

            // The compare is null-safe and case-insensitive: a null, empty or error-text result
            // gives FAIL.
            if ("OK".equalsIgnoreCase(result)){
                holder.setResponceStatus(Constants.ARG_RESULT_OK);
            } else {
                holder.setResponceStatus(Constants.ARG_RESULT_FAIL);
            }

            // The helper is called again for each check; a CHANGE_PASSWORD or REMOVE_USER answer
            // replaces the OK or FAIL status.
            if (PasswordChangedHelper.checkIfAnswerContinansPassChange(loginHashMap) == PasswordChangedHelper.CHANGE_PASSWORD) holder.setResponceStatus(Constants.ARG_RESULT_CHANGE_PASS);
            if (PasswordChangedHelper.checkIfAnswerContinansPassChange(loginHashMap) == PasswordChangedHelper.REMOVE_USER) holder.setResponceStatus(Constants.ARG_RESULT_REMOVE_USER);

            holder.setResponceHashMap(loginHashMap);
            responseInterface.handleAsyncResponse(holder);
        } else {
            // Needs init(Context, Handler) to have been called; what is the alerts code, arg1 the
            // status and obj the map.
            Message message = new Message();
            message.what = getWhatCommand();
            if ("OK".equalsIgnoreCase(result)){
                message.arg1 = Constants.ARG_RESULT_OK;
            } else {
                message.arg1 = Constants.ARG_RESULT_FAIL;
            }

            if (PasswordChangedHelper.checkIfAnswerContinansPassChange(loginHashMap) == PasswordChangedHelper.CHANGE_PASSWORD) message.arg1 = Constants.ARG_RESULT_CHANGE_PASS;
            if (PasswordChangedHelper.checkIfAnswerContinansPassChange(loginHashMap) == PasswordChangedHelper.REMOVE_USER) message.arg1 = Constants.ARG_RESULT_REMOVE_USER;

            message.obj = loginHashMap;
            handler.sendMessage(message);
        }
    }

    /**
     * Same value as the ResponseHolder ID set in onPostExecute.
     */
    public int getWhatCommand() {
        return Constants.WHAT_GET_ALERTS;
    }
}
