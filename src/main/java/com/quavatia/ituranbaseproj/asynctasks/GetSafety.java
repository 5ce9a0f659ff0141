/*
 * Fetches a driver evaluation report for one driver over a start/end range and returns the parsed
 * result to the caller. Before calling execute, the caller picks a delivery route: init for a
 * response interface or initData for a Handler. The execute arguments are username, password,
 * driver id, start and end. doInBackground posts them to the server, parses the XML reply into
 * activeStatusHashMap and returns its ReturnCode. onPostExecute maps that code to a status and
 * lets PasswordChangedHelper override it. It then sends the status and map to the interface if one
 * is set, otherwise to the handler as a Message.
 */
package com.quavatia.ituranbaseproj.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.quavatia.ituranbaseproj.R;
import com.quavatia.ituranbaseproj.network.NetworkWorker;
import com.quavatia.ituranbaseproj.utils.Constants;
import com.quavatia.ituranbaseproj.utils.PasswordChangedHelper;
import com.quavatia.ituranbaseproj.utils.Utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;

public class GetSafety extends AsyncTask<String, Integer, String> {

    private AsyncResponseInterface responseInterface;
    /**
     * Written on the worker thread in doInBackground and read in onPostExecute on the main thread.
     * It is never null once doInBackground ends, because finally creates it when no parse filled
     * it.
     */
    private HashMap<String, Object> activeStatusHashMap;
    private String urlPref = "GetDriverEvaluationReport?Username=%s&Password=%s&driverId=%s&start=%s&end=%s&culture=%s";
    private Context context;
    private Handler handler;

    public GetSafety() {
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Chooses the interface route; whenever responseInterface is non-null, onPostExecute uses it
     * and ignores the handler. Context must be set before execute, because doInBackground reads
     * the server URL and culture string from it.
     */
    public void init(Context context, AsyncResponseInterface responseInterface) {
        this.context = context;
        this.responseInterface = responseInterface;
    }

    /**
     * Chooses the Handler route, which onPostExecute takes only while responseInterface is null.
     */
    public void initData(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    @Override
    protected String doInBackground(String... params) {
        /*
        * params[0] = userName
        * params[1] = userPass
        * params[2] = driverId
        * params[3] = start
        * params[4] = end */

        String userName = params[0];
        // These reads happen before the try, so params needs at least five entries or
        // doInBackground throws. The raw username and password are kept before params[0] and
        // params[1] are encoded, so the map later stores the unencoded values.
        String userPass = params[1];
        String driverId = params[2];
        String start = params[3];
        String end = params[4];
        String retrunedString = "";
        HttpURLConnection urlConnection = null;
        InputStream iconInputStream = null;
        try {
            String prefix = Utils.getServerUrl(context);
            // The target is the configured server prefix plus the method name. Every argument
            // travels as a name/value pair in the POST body built by sendPost.
            urlPref = prefix + "GetDriverEvaluationReport";
            String culture = context.getString(R.string.culture);
            // Only username and password are encoded; driver id, start and end are sent as given.
            params[0] = NetworkWorker.encodeVariables(params[0]);
            params[1] = NetworkWorker.encodeVariables(params[1]);

            urlConnection = NetworkWorker.sendPost(urlPref, "UserName", params[0], "Password", params[1], "driverId", params[2], "start", params[3], "end", params[4], "culture", culture);

            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                NetworkWorker.closeConn(urlConnection, iconInputStream);
                // On a non-200 reply the map is never parsed, so onPostExecute still sees a map
                // holding only the three 123-prefixed keys, and status 1001.
                return "Server returned HTTP " + urlConnection.getResponseCode() + " " + urlConnection.getResponseMessage();
            }

            iconInputStream = urlConnection.getInputStream();
            // Parse the XML response
            activeStatusHashMap = Utils.parseXml(iconInputStream, "Driver_EvaluationReport_EventGroups");

            // Returns null if the parsed map has no ReturnCode key, which onPostExecute reports as
            // a failure.
            retrunedString = (String) activeStatusHashMap.get("ReturnCode");

        } catch (Exception e) {
            e.printStackTrace();
            retrunedString = "";
        } finally {
            // finally runs on every exit, including the early non-200 return and any exception. So
            // onPostExecute always gets a map that carries the credentials and driver id, even for
            // a failed request.
            if (activeStatusHashMap == null) {
                activeStatusHashMap = new HashMap<>();
            }
            activeStatusHashMap.put("123userName", userName);
            activeStatusHashMap.put("123userPass", userPass);
            activeStatusHashMap.put("123driverID", driverId);
        }
        // Reached after success or a caught exception; the early non-200 return closes the
        // connection itself before leaving.
        NetworkWorker.closeConn(urlConnection, iconInputStream);
        return retrunedString;
    }

    @Override
    protected void onPostExecute(String result) {
        if (responseInterface != null) {
            ResponseHolder resultBack = new ResponseHolder();
            resultBack.setResponceID(Constants.WHAT_GET_SAFETY);
            // The match against OK ignores case. A null result (no ReturnCode) and the empty
            // string (an exception) both give FAIL.
            resultBack.setResponceStatus("OK".equalsIgnoreCase(result) ? Constants.ARG_RESULT_OK : Constants.ARG_RESULT_FAIL);
            resultBack.setResponceHashMap(activeStatusHashMap);
            // The helper inspects the map, so a password-change or remove-user answer replaces OK
            // or FAIL. REMOVE_USER is tested last, so its status is the one kept when it matches.
            if (PasswordChangedHelper.checkIfAnswerContinansPassChange(activeStatusHashMap) == PasswordChangedHelper.CHANGE_PASSWORD)
                resultBack.setResponceStatus(Constants.ARG_RESULT_CHANGE_PASS);
            if (PasswordChangedHelper.checkIfAnswerContinansPassChange(activeStatusHashMap) == PasswordChangedHelper.REMOVE_USER)
                resultBack.setResponceStatus(Constants.ARG_RESULT_REMOVE_USER);
            responseInterface.handleAsyncResponse(resultBack);
        } else {
            // Handler route: what identifies the request, arg1 carries the status and obj the same
            // map.
            Message msgResultBack = new Message();
            msgResultBack.what = Constants.WHAT_GET_SAFETY;
            msgResultBack.arg1 = "OK".equalsIgnoreCase(result) ? Constants.ARG_RESULT_OK : Constants.ARG_RESULT_FAIL;    //result
            msgResultBack.obj = activeStatusHashMap;
            if (PasswordChangedHelper.checkIfAnswerContinansPassChange(activeStatusHashMap) == PasswordChangedHelper.CHANGE_PASSWORD)
                msgResultBack.arg1 = Constants.ARG_RESULT_CHANGE_PASS;
            if (PasswordChangedHelper.checkIfAnswerContinansPassChange(activeStatusHashMap) == PasswordChangedHelper.REMOVE_USER)
                msgResultBack.arg1 = Constants.ARG_RESULT_REMOVE_USER;
            handler.sendMessage(msgResultBack);
        }
    }

    /**
     * Gives the same id that onPostExecute puts on its reply, so callers can tell this task's
     * replies apart.
     */
    public int getWhatCommand() {
        return Constants.WHAT_GET_SAFETY;
    }
}
