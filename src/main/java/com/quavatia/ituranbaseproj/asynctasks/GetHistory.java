/*
 * Loads a platform's report records for a time range from the server in the background and passes
 * the parsed reply to every receiver that was registered. doInBackground builds a field map from
 * the caller's values, posts it, parses the XML reply into historyHashMap and returns its
 * ReturnCode. onPostExecute then checks three receivers in turn, a response interface, a Handler
 * and a NetworkResponse, and notifies each one that is set, using the same map and the same status
 * rule. The two init overloads and initData can be combined before execute.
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
import java.util.Map;

public class GetHistory extends AsyncTask<String, Integer, String> {

    private Context context;
    /**
     * Shared between doInBackground and onPostExecute; after doInBackground it is never null.
     */
    private HashMap<String, Object> historyHashMap;
    private AsyncResponseInterface responseInterface;
    private Handler handler;
    /**
     * Receiver set by init(Context, NetworkResponse); it gets the same kind of Message a Handler
     * would, but through a direct call.
     */
    private NetworkResponse responseTo;

    private String urlPref = "GetReport?Username=%s&Password=%s&Platformid=%s&Start=%s&End=%s&max_number_of_records=%s";

    public void init(Context context, AsyncResponseInterface responseInterface) {
        this.context = context;
        this.responseInterface = responseInterface;
    }
    public void init(Context context, NetworkResponse responseTo) {
        this.context = context;
        this.responseTo = responseTo;
    }
    /**
     * Registers a Handler; here the method is named initData rather than init.
     */
    public void initData(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    /**
     * Expects params as user name, password, platform ID, start and end. Returns the ReturnCode,
     * an HTTP error text, an empty string after an exception, or null when the reply lacks
     * ReturnCode.
     */
    @Override
    protected String doInBackground(String... params) {
        // The request fields come from this map, filled with the caller's values as they were
        // passed in; the record limit is fixed at 500, and the keys start and end are lowercase.
        Map<String, String> pairs = new HashMap<String, String>();
        pairs.put("UserName", params[0]);
        pairs.put("Password", params[1]);
        pairs.put("Platformid", params[2]);
        pairs.put("start", params[3]);
        pairs.put("end", params[4]);
        pairs.put("max_number_of_records", "500");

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
            urlPref = url + "GetReport";

            connection = NetworkWorker.sendPost(urlPref, pairs);

            // A non-200 status returns the error text right away; the finally block still fills
            // the map before the method exits.
            int responseCode = connection.getResponseCode(); // the response code. Will open the connection.
            if (responseCode != 200){
                NetworkWorker.closeConn(connection, null);
                returnCode = "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
                return returnCode;
            }

            inputStream = connection.getInputStream();

            // The reply is parsed with "Record" as the element name given to Utils.parseXml.
            historyHashMap = Utils.parseXml(inputStream, "Record");
            returnCode = (String) historyHashMap.get("ReturnCode");
            inputStream.close();
        } catch (Exception ex) {
            // Only printed; returnCode stays empty, which onPostExecute treats as FAIL.
            ex.printStackTrace();
        } finally {
            // Gives every receiver a non-null map even after an error, and stores the raw user
            // name, password and platform ID under 123-prefixed keys.
            if (historyHashMap == null) historyHashMap = new HashMap<String, Object>();

            historyHashMap.put("123userName", userName);
            historyHashMap.put("123userPass", userPass);
            historyHashMap.put("123platformID", platformID);
        }
        NetworkWorker.closeConn(connection, inputStream);
        return returnCode;
    }

    @Override
    protected void onPostExecute(String result) {
        // These three checks are independent ifs, so a task with several receivers notifies all of
        // them in this order; with none set, nothing is delivered.
        if (responseInterface != null) {
            ResponseHolder holder = new ResponseHolder();
            holder.setResponceID(102);

            // A missing ReturnCode element makes the result null, which counts as a failure.
            if ("OK".equalsIgnoreCase(result)){
                holder.setResponceStatus(Constants.ARG_RESULT_OK);
            } else {
                holder.setResponceStatus(Constants.ARG_RESULT_FAIL);
            }

            // A CHANGE_PASSWORD or REMOVE_USER answer replaces the OK or FAIL status; DO_NOTHING
            // leaves it.
            int ifAnswerContainsPass = PasswordChangedHelper.checkIfAnswerContinansPassChange(historyHashMap);
            if (ifAnswerContainsPass != PasswordChangedHelper.DO_NOTHING) {
                if (ifAnswerContainsPass == PasswordChangedHelper.CHANGE_PASSWORD) holder.setResponceStatus(Constants.ARG_RESULT_CHANGE_PASS);
                if (ifAnswerContainsPass == PasswordChangedHelper.REMOVE_USER) holder.setResponceStatus(Constants.ARG_RESULT_REMOVE_USER);
            }

            holder.setResponceHashMap(historyHashMap);
            responseInterface.handleAsyncResponse(holder);
        }
        // Each receiver gets its own new Message, so the queued Handler message and the one passed
        // directly to responseTo are separate objects.
        if (handler != null) {
            Message message = new Message();
            message.what = getWhatCommand();
            if ("OK".equalsIgnoreCase(result)) {
                message.arg1 = Constants.ARG_RESULT_OK;
            } else {
                message.arg1 = Constants.ARG_RESULT_FAIL;
            }

            int ifAnswerContainsPass = PasswordChangedHelper.checkIfAnswerContinansPassChange(historyHashMap);
            if (ifAnswerContainsPass != PasswordChangedHelper.DO_NOTHING) {
                if (ifAnswerContainsPass == PasswordChangedHelper.CHANGE_PASSWORD) message.arg1 = Constants.ARG_RESULT_CHANGE_PASS;
                if (ifAnswerContainsPass == PasswordChangedHelper.REMOVE_USER) message.arg1 = Constants.ARG_RESULT_REMOVE_USER;
            }

            message.obj = historyHashMap;
            handler.sendMessage(message);
        }

        // Delivered by a direct method call on the thread running onPostExecute, not queued like
        // the Handler message.
        if (responseTo != null) {
            Message message = new Message();
            message.what = getWhatCommand();
            if ("OK".equalsIgnoreCase(result)) {
                message.arg1 = Constants.ARG_RESULT_OK;
            } else {
                message.arg1 = Constants.ARG_RESULT_FAIL;
            }

            int ifAnswerContainsPass = PasswordChangedHelper.checkIfAnswerContinansPassChange(historyHashMap);
            if (ifAnswerContainsPass != PasswordChangedHelper.DO_NOTHING) {
                if (ifAnswerContainsPass == PasswordChangedHelper.CHANGE_PASSWORD) message.arg1 = Constants.ARG_RESULT_CHANGE_PASS;
                if (ifAnswerContainsPass == PasswordChangedHelper.REMOVE_USER) message.arg1 = Constants.ARG_RESULT_REMOVE_USER;
            }

            message.obj = historyHashMap;
            responseTo.handleServerResponse(message);
        }
    }

    /**
     * Used as message.what for the Handler and NetworkResponse paths; the callback path sets its
     * own ID value on the holder.
     */
    public int getWhatCommand() {
        return Constants.WHAT_GET_HISTORY;
    }
}
