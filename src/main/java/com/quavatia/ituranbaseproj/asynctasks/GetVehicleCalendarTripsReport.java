/*
 * Posts the credentials (encoded), a PlatformId, a Start and an End value to the
 * GetVehicleCalendarTripsReport endpoint. It parses the "Record" elements of the reply with
 * Utils.parseXml and tags the map with the raw credentials, the platform id and the
 * searchOnlyForFirstEvent flag. onPostExecute reports through the delegate if one is set.
 * Otherwise it sends a separate Message to the Handler and to the NetworkResponse, for whichever
 * of them is set. Each init resets the flag, so markAsExtraRequest must come after init and before
 * execute. With no finally block, the map may reach receivers as null.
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

public class GetVehicleCalendarTripsReport extends AsyncTask<String, Integer, String> {

    private String urlPref = "GetVehicleCalendarTripsReport?UserName=%s&Password=%s&PlatformId=%s&Start=%s&End=%s";
    private String urlPref_post = "GetVehicleCalendarTripsReport";

    /**
     * Stays null when the request fails before parseXml returns, so receivers and
     * PasswordChangedHelper may get null.
     */
    private HashMap<String, Object> historyHashMap = null;

    private AsyncResponseInterface responseInterface;
    private Handler handler;
    private Context context;

    /**
     * Copied into the result map so the receiver can tell an extra request from a normal one.
     */
    private boolean searchOnlyForFirstEvent = false;
    private NetworkResponse responseTo;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    public int getWhatCommand() {
        return Constants.WHAT_GET_VEHICLE_CALENDAR_TRIPS_REPORT;
    }

    /**
     * Each init overload sets one receiver and clears the flag. Calling markAsExtraRequest before
     * init loses it.
     */
    public void init(Context context, AsyncResponseInterface delegate) {
        searchOnlyForFirstEvent = false;
        this.context = context;
        this.responseInterface = delegate;
    }

    public void init(Context context, NetworkResponse responseTo) {
        searchOnlyForFirstEvent = false;
        this.context = context;
        this.responseTo = responseTo;
    }

    public void init(Context context, Handler handler) {
        searchOnlyForFirstEvent = false;
        this.context = context;
        this.handler = handler;
    }

    public void markAsExtraRequest() {
        searchOnlyForFirstEvent = true;
    }

    @Override
    protected String doInBackground(String... params) {

        InputStream is = null;
        String returnVal;
        // Only user name, password and platform id are kept raw for the map. Start and end are
        // sent as passed and are not added.
        String user_name = params[0];
        String password = params[1];
        String platformId = params[2];


        HttpURLConnection conn = null;
        try {
            String urlServer = Utils.getServerUrl(context);

            params[0] = NetworkWorker.encodeVariables(user_name);
            params[1] = NetworkWorker.encodeVariables(password);

            urlPref = urlServer + urlPref_post;

            conn = NetworkWorker.sendPost(urlPref,
                    "UserName", params[0],
                    "Password", params[1],
                    "PlatformId", params[2],
                    "Start", params[3],
                    "End", params[4]);

            int response = conn.getResponseCode();
            // On a non-200 reply historyHashMap stays null, so the receivers get a FAIL status
            // with a null map.
            if (response != HttpURLConnection.HTTP_OK) {
                NetworkWorker.closeConn(conn, is);
                return "Server returned HTTP " + conn.getResponseCode()
                        + " " + conn.getResponseMessage();
            }

            is = conn.getInputStream();

            historyHashMap = Utils.parseXml(is, "Record");

            historyHashMap.put("123userName", user_name);
            historyHashMap.put("123userPass", password);
            historyHashMap.put("123PlatformId", platformId);
            // Stored as a Boolean object, so readers of the map must cast it as one.
            historyHashMap.put("searchOnlyForFirstEvent", searchOnlyForFirstEvent);

            // Read after the extra keys are added, and null when the reply has no ReturnCode,
            // which counts as a failure.
            returnVal = (String) historyHashMap.get("ReturnCode");
        } catch (Exception ex) {
            ex.printStackTrace();
            // On a caught exception the map is null or, if the exception came after parsing,
            // already filled. The result "" is reported as FAIL.
            returnVal = "";
        }

        NetworkWorker.closeConn(conn, is);
        return returnVal;
    }

    @Override
    protected void onPostExecute(String result) {

        if (responseInterface != null) {
            ResponseHolder responseHolder = new ResponseHolder();
            responseHolder.setResponceID(Constants.WHAT_GET_VEHICLE_CALENDAR_TRIPS_REPORT);
            if ("OK".equalsIgnoreCase(result))
                responseHolder.setResponceStatus(Constants.ARG_RESULT_OK);
            else
                responseHolder.setResponceStatus(Constants.ARG_RESULT_FAIL);
            if (PasswordChangedHelper.checkIfAnswerContinansPassChange(historyHashMap) == PasswordChangedHelper.CHANGE_PASSWORD)
                responseHolder.setResponceStatus(Constants.ARG_RESULT_CHANGE_PASS);
            if (PasswordChangedHelper.checkIfAnswerContinansPassChange(historyHashMap) == PasswordChangedHelper.REMOVE_USER)
                responseHolder.setResponceStatus(Constants.ARG_RESULT_REMOVE_USER);
            responseHolder.setResponceHashMap(historyHashMap);


            responseInterface.handleAsyncResponse(responseHolder);

        } else {

            // Without a delegate, the handler and responseTo can both receive results. Each gets
            // its own Message built with the same status logic.
            if (handler != null) {
                Message msg = new Message();
                msg.what = Constants.WHAT_GET_VEHICLE_CALENDAR_TRIPS_REPORT;
                if ("OK".equalsIgnoreCase(result))
                    msg.arg1 = Constants.ARG_RESULT_OK;
                else
                    msg.arg1 = Constants.ARG_RESULT_FAIL;
                msg.obj = historyHashMap;

                if (PasswordChangedHelper.checkIfAnswerContinansPassChange(historyHashMap) == PasswordChangedHelper.CHANGE_PASSWORD)
                    msg.arg1 = Constants.ARG_RESULT_CHANGE_PASS;
                if (PasswordChangedHelper.checkIfAnswerContinansPassChange(historyHashMap) == PasswordChangedHelper.REMOVE_USER)
                    msg.arg1 = Constants.ARG_RESULT_REMOVE_USER;

                handler.sendMessage(msg);
            }

            // Delivered by calling handleServerResponse directly, not through a message queue.
            if (responseTo != null) {

                Message msg = new Message();
                msg.what = Constants.WHAT_GET_VEHICLE_CALENDAR_TRIPS_REPORT;
                if ("OK".equalsIgnoreCase(result))
                    msg.arg1 = Constants.ARG_RESULT_OK;
                else
                    msg.arg1 = Constants.ARG_RESULT_FAIL;

                msg.obj = historyHashMap;

                if (PasswordChangedHelper.checkIfAnswerContinansPassChange(historyHashMap) == PasswordChangedHelper.CHANGE_PASSWORD)
                    msg.arg1 = Constants.ARG_RESULT_CHANGE_PASS;
                if (PasswordChangedHelper.checkIfAnswerContinansPassChange(historyHashMap) == PasswordChangedHelper.REMOVE_USER)
                    msg.arg1 = Constants.ARG_RESULT_REMOVE_USER;
                responseTo.handleServerResponse(msg);
            }
        }
    }
}
