/*
 * Fetches extended report records for a platform and time range from the server in the background
 * and delivers the parsed reply by callback or by Message. doInBackground posts the credentials,
 * platform ID, start, end and a fixed limit of 500 records, parses the XML reply into loginHashMap
 * and returns its ReturnCode. onPostExecute turns that code into a status, applies the password
 * check and notifies the receiver. There is no finally block, so the map stays null whenever the
 * request or parsing did not complete.
 */
package com.quavatia.ituranbaseproj.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.quavatia.ituranbaseproj.network.NetworkResponse;
import com.quavatia.ituranbaseproj.network.NetworkWorker;
import com.quavatia.ituranbaseproj.utils.Constants;
import com.quavatia.ituranbaseproj.utils.PasswordChangedHelper;
import com.quavatia.ituranbaseproj.utils.Utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;

public class GetReportExtended extends AsyncTask<String, Integer, String> {
    private Context context;
    /**
     * Holds the parsed report; stays null after a non-200 status or an exception thrown before
     * parsing finished.
     */
    private HashMap<String, Object> loginHashMap;
    private AsyncResponseInterface responseInterface;
    private Handler handler;
    private NetworkResponse responseTo;

    private String urlPref = "GetReportExtended?UserName=%s&Password=%s&PlatformId=%s&Start=%s&End=%s&MaxNumberOfRecords=500";

    /**
     * Only calls the base implementation.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    public void init(Context context, AsyncResponseInterface responseInterface) {
        this.context = context;
        this.responseInterface = responseInterface;
    }
    public void init(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }
    /**
     * The NetworkResponse receiver shares the Message branch with the Handler; if both are set,
     * both are notified.
     */
    public void init(Context context, NetworkResponse responseTo) {
        this.context = context;
        this.responseTo = responseTo;
    }

    /**
     * Expects params as user name, password, platform ID, start and end. Returns the ReturnCode,
     * an HTTP error text, an empty string after an exception, or null when the reply has no
     * ReturnCode.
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

            urlPref = url + "GetReportExtended";

            connection = NetworkWorker.sendPost(urlPref, "UserName", params[0], "Password", params[1], "PlatformId", params[2], "Start", params[3], "End", params[4], "MaxNumberOfRecords", "500");

            int responseCode = connection.getResponseCode(); // the response code. Will open the connection.
            // On a non-200 status the method returns before the map exists, so receivers get a
            // null map.
            if (responseCode != 200){
                NetworkWorker.closeConn(connection, null);
                returnCode = "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
                return returnCode;
            }

            inputStream = connection.getInputStream();

            // The reply is parsed with "Record" as the element name given to Utils.parseXml.
            loginHashMap = Utils.parseXml(inputStream, "Record");

            // Raw credentials are added only after a successful parse; the platform key is spelled
            // 123PlatformId here, and map keys are case-sensitive, so readers must use this exact
            // spelling.
            loginHashMap.put("123userName", userName);
            loginHashMap.put("123userPass", userPass);
            loginHashMap.put("123PlatformId", platformID);

            returnCode = (String) loginHashMap.get("ReturnCode");

        } catch (Exception e) {
            // Errors go to Utils.writeError with this class name; returnCode stays empty, so the
            // result is FAIL.
            Utils.writeError(getClass().getName(), e);
        }
        // Reached only after a 200 status or a caught exception; the non-200 path closed the
        // connection itself.
        NetworkWorker.closeConn(connection, inputStream);
        return returnCode;
    }

    @Override
    protected void onPostExecute(String result) {
         // A response interface takes precedence; the else branch serves both the Handler and the
         // NetworkResponse receiver.
         if (responseInterface != null) {
            ResponseHolder holder = new ResponseHolder();
            holder.setResponceID(Constants.WHAT_GET_REPORT_EXTENDED);

            // A missing ReturnCode element counts as a failure.
            if ("OK".equalsIgnoreCase(result)){
                holder.setResponceStatus(Constants.ARG_RESULT_OK);
            } else {
                holder.setResponceStatus(Constants.ARG_RESULT_FAIL);
            }

            // A CHANGE_PASSWORD or REMOVE_USER answer from the helper overrides the OK or FAIL
            // status.
            int ifAnswerContainsPass = PasswordChangedHelper.checkIfAnswerContinansPassChange(loginHashMap);
            if (ifAnswerContainsPass != PasswordChangedHelper.DO_NOTHING) {
                if (ifAnswerContainsPass == PasswordChangedHelper.CHANGE_PASSWORD) holder.setResponceStatus(Constants.ARG_RESULT_CHANGE_PASS);
                if (ifAnswerContainsPass == PasswordChangedHelper.REMOVE_USER) holder.setResponceStatus(Constants.ARG_RESULT_REMOVE_USER);
            }

            holder.setResponceHashMap(loginHashMap);
            responseInterface.handleAsyncResponse(holder);
        } else {
             Message message = new Message();
             message.what = getWhatCommand();
             if ("OK".equalsIgnoreCase(result)){
                 message.arg1 = Constants.ARG_RESULT_OK;
             } else {
                 message.arg1 = Constants.ARG_RESULT_FAIL;
             }

             // Each line calls the helper again; a CHANGE_PASSWORD or REMOVE_USER answer replaces
             // arg1.
             if (PasswordChangedHelper.checkIfAnswerContinansPassChange(loginHashMap) == PasswordChangedHelper.CHANGE_PASSWORD) message.arg1 = Constants.ARG_RESULT_CHANGE_PASS;
             if (PasswordChangedHelper.checkIfAnswerContinansPassChange(loginHashMap) == PasswordChangedHelper.REMOVE_USER) message.arg1 = Constants.ARG_RESULT_REMOVE_USER;

             message.obj = loginHashMap;
             // Either receiver may be absent; with both set, the same Message object goes to the
             // handler queue and then to responseTo.
             if (handler != null) handler.sendMessage(message);
             if (responseTo != null) responseTo.handleServerResponse(message);
        }
    }

    /**
     * Same code as the callback ID, so all delivery paths tag the result alike.
     */
    public int getWhatCommand() {
        return Constants.WHAT_GET_REPORT_EXTENDED;
    }
}
