/*
 * Posts the credentials (encoded), a plate, a start and an end value, and the culture from
 * resources to the GetVehicleCalendarTrips endpoint. It parses the reply with Utils.parseXml.
 * ReturnCode decides OK or FAIL, PasswordChangedHelper can override that, and the map plus raw
 * credentials go to the delegate or, when none is set, to the handler. One init overload must run
 * before execute, because the context supplies both the URL and the culture.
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

public class GetVehicleCalendarTrips extends AsyncTask<String, Integer, String> {
    /**
     * doInBackground replaces this template with the server URL plus the endpoint name, and the
     * values go in the POST body.
     */
    private String urlPref = "GetVehicleCalendarTrips?UserName=%s&Password=%s&plate=%s&start=%s&end=%s&culture=%s";

    /**
     * Holds the parsed report and, through the finally block, always the raw credentials, even
     * when the request failed.
     */
    private HashMap<String, Object> loginHashMap = null;

    private AsyncResponseInterface responseInterface;
    private Handler handler;
    private Context context;

    public GetVehicleCalendarTrips() {
        super();
    }

    public int getWhatCommand() {
        return 109;
    }

    /**
     * Sets only the delegate. onPostExecute prefers it over a handler if both are set.
     */
    public void init(Context context, AsyncResponseInterface delegate) {
        this.context = context;
        this.responseInterface = delegate;
    }

    public void init(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }


    @Override
    protected String doInBackground(String... params) {
        String returnVal;
        InputStream is = null;

        // The five arguments are read by position outside the try, so a call with fewer than five
        // throws here instead of returning "".
        String userName = params[0];
        String password = params[1];
        String plate = params[2];
        String start = params[3];
        String end = params[4];
        HttpURLConnection conn = null;
        try {
            String urlServer = Utils.getServerUrl(context);
            String culture = context.getString(R.string.culture);

            // Only the credentials are encoded. Plate, start and end are sent exactly as passed.
            params[0] = NetworkWorker.encodeVariables(userName);
            params[1] = NetworkWorker.encodeVariables(password);

            urlPref = urlServer + "GetVehicleCalendarTrips";

            conn = NetworkWorker.sendPost(urlPref,
                    "UserName", params[0],
                    "Password", params[1],
                    "plate", params[2],
                    "start", params[3],
                    "end", params[4],
                    "culture", culture);

            int response = conn.getResponseCode();
            // The finally block still runs on this early return, so loginHashMap is non-null with
            // the credentials.
            if (response != HttpURLConnection.HTTP_OK) {
                NetworkWorker.closeConn(conn, is);
                return "Server returned HTTP " + conn.getResponseCode()
                        + " " + conn.getResponseMessage();
            }
            is = conn.getInputStream();

            // Parses the body, using "Vehicle_WeeklyCalendarReport_Day" as the element name passed
            // to Utils.parseXml.
            loginHashMap = Utils.parseXml(is, "Vehicle_WeeklyCalendarReport_Day");

            // A missing ReturnCode gives null, which onPostExecute counts as a failure.
            returnVal = (String) loginHashMap.get("ReturnCode");
        } catch (Exception ex) {
            ex.printStackTrace();
            returnVal = "";
        } finally {
            // Guarantees a non-null map for the receiver and for PasswordChangedHelper.
            if (loginHashMap == null)
                loginHashMap = new HashMap<>();
            loginHashMap.put("123userName", userName);
            loginHashMap.put("123userPass", password);
        }

        NetworkWorker.closeConn(conn, is);
        return returnVal;
    }

    @Override
    protected void onPostExecute(String result) {
        if (responseInterface != null) {
            ResponseHolder responseHolder = new ResponseHolder();
            responseHolder.setResponceID(Constants.WHAT_GET_CALENDER_EVENT);
            // The status is 1000 only for an OK result; the password checks can override it.
            responseHolder.setResponceStatus("OK".equalsIgnoreCase(result) ? Constants.ARG_RESULT_OK : Constants.ARG_RESULT_FAIL);
            responseHolder.setResponceHashMap(loginHashMap);

            // These run after the base status, so a password answer overrides OK or FAIL, with
            // REMOVE_USER checked last.
            if (PasswordChangedHelper.checkIfAnswerContinansPassChange(loginHashMap) == PasswordChangedHelper.CHANGE_PASSWORD)
                responseHolder.setResponceStatus(Constants.ARG_RESULT_CHANGE_PASS);
            if (PasswordChangedHelper.checkIfAnswerContinansPassChange(loginHashMap) == PasswordChangedHelper.REMOVE_USER)
                responseHolder.setResponceStatus(Constants.ARG_RESULT_REMOVE_USER);

            responseInterface.handleAsyncResponse(responseHolder);
        } else {
            Message msg = new Message();
            msg.what = Constants.WHAT_GET_CALENDER_EVENT;

            // HTTP and parse failures report 1001.
            msg.arg1 = "OK".equalsIgnoreCase(result) ? Constants.ARG_RESULT_OK : Constants.ARG_RESULT_FAIL;
            msg.obj = loginHashMap;

            if (PasswordChangedHelper.checkIfAnswerContinansPassChange(loginHashMap) == PasswordChangedHelper.CHANGE_PASSWORD)
                msg.arg1 = Constants.ARG_RESULT_CHANGE_PASS;
            if (PasswordChangedHelper.checkIfAnswerContinansPassChange(loginHashMap) == PasswordChangedHelper.REMOVE_USER)
                msg.arg1 = Constants.ARG_RESULT_REMOVE_USER;
            // The handler is used with no null check, so the Handler overload of init must have
            // been called.
            handler.sendMessage(msg);
        }
    }
}
