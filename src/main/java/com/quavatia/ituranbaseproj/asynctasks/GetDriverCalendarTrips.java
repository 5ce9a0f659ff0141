/*
 * Requests one driver's calendar trips for a date range from the server in the background and
 * reports the parsed reply to a callback or a Handler. doInBackground reads the culture string
 * from resources, posts it with the credentials, driver ID, start and end, parses the XML reply
 * and returns its ReturnCode. onPostExecute maps that code to an OK, FAIL or password-related
 * status. driverCalendarTripsHashMap carries the data between the two steps, so init must run
 * before execute.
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

public class GetDriverCalendarTrips extends AsyncTask<String, Integer, String> {
    private Context context;
    /**
     * Never null once doInBackground finishes; the finally block supplies an empty map when
     * nothing was parsed.
     */
    private HashMap<String, Object> driverCalendarTripsHashMap;
    private AsyncResponseInterface responseInterface;
    private Handler handler;
    private String urlPref = "GetDriverCalendarTrips?UserName=%s&Password=%s&driverId=%s&start=%s&end=%s&culture=%s";

    /**
     * With a response interface set, onPostExecute delivers a ResponseHolder and skips the Handler
     * path.
     */
    public void init(Context context, AsyncResponseInterface responseInterface) {
        this.context = context;
        this.responseInterface = responseInterface;
    }
    /**
     * Used only when no response interface was set; onPostExecute then sends a Message to this
     * handler.
     */
    public void init(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    /**
     * Expects params as user name, password, driver ID, start and end; all five are read by index.
     * Returns the ReturnCode, an HTTP error text, an empty string after an exception, or null when
     * the reply has no ReturnCode.
     */
    @Override
    protected String doInBackground(String... params) {
        // Only the user name and password are kept raw; the driver ID is not copied into the
        // result map.
        String userName = params[0];
        String userPass = params[1];

        InputStream inputStream = null;
        HttpURLConnection connection = null;
        String returnCode = "";

        try {
            String url = Utils.getServerUrl(context);
            // The culture value comes from the app's string resources, so Android picks it by the
            // device's locale configuration.
            String culture = context.getString(R.string.culture);

            params[0] = NetworkWorker.encodeVariables(userName);
            params[1] = NetworkWorker.encodeVariables(userPass);
            urlPref = url + "GetDriverCalendarTrips";

            // The start and end values are forwarded as the caller gave them, without encoding.
            connection = NetworkWorker.sendPost(urlPref, "UserName", params[0], "Password", params[1], "driverId", params[2], "start", params[3], "end", params[4], "culture", culture);

            int responseCode = connection.getResponseCode(); // the response code. Will open the connection.
            // A non-200 status returns the error text at once; the finally block still fills the
            // map, and the connection is closed here instead of at the end.
            if (responseCode != 200){
                NetworkWorker.closeConn(connection, null);
                returnCode = "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
                return returnCode;
            }

            inputStream = connection.getInputStream();

            // The reply is parsed with Driver_WeeklyCalendarReport_Day as the element name given
            // to Utils.parseXml.
            driverCalendarTripsHashMap = Utils.parseXml(inputStream, "Driver_WeeklyCalendarReport_Day");
            returnCode = (String) driverCalendarTripsHashMap.get("ReturnCode");
        } catch (Exception ex) {
            // Only printed; returnCode stays empty, so onPostExecute reports FAIL.
            ex.printStackTrace();
        } finally {
            if (driverCalendarTripsHashMap == null) driverCalendarTripsHashMap = new HashMap<String, Object>();

            // Stores the unencoded user name and password under 123-prefixed keys beside the
            // server data.
            driverCalendarTripsHashMap.put("123userName", userName);
            driverCalendarTripsHashMap.put("123userPass", userPass);
        }
        NetworkWorker.closeConn(connection, inputStream);
        return returnCode;
    }

    @Override
    protected void onPostExecute(String result) {
        // The callback path takes precedence; the Handler path runs only when no response
        // interface was set.
        if (responseInterface != null) {
            ResponseHolder holder = new ResponseHolder();
            holder.setResponceID(Constants.WHAT_GET_CALENDER_EVENT);
            // Status is 1000 only for an OK return code; a password answer overrides it.
            holder.setResponceStatus("OK".equalsIgnoreCase(result) ? Constants.ARG_RESULT_OK : Constants.ARG_RESULT_FAIL);
            holder.setResponceHashMap(driverCalendarTripsHashMap);

            // A CHANGE_PASSWORD or REMOVE_USER answer from the helper overrides the OK or FAIL
            // status; DO_NOTHING keeps it.
            int ifAnswerContainsPass = PasswordChangedHelper.checkIfAnswerContinansPassChange(driverCalendarTripsHashMap);
            if (ifAnswerContainsPass != PasswordChangedHelper.DO_NOTHING) {
                if (ifAnswerContainsPass == PasswordChangedHelper.CHANGE_PASSWORD) holder.setResponceStatus(Constants.ARG_RESULT_CHANGE_PASS);
                if (ifAnswerContainsPass == PasswordChangedHelper.REMOVE_USER) holder.setResponceStatus(Constants.ARG_RESULT_REMOVE_USER);
            }
            responseInterface.handleAsyncResponse(holder);
        } else {
            // Needs init(Context, Handler) to have been called; the same map reaches the handler
            // as message.obj.
            Message message = new Message();
            message.what = Constants.WHAT_GET_CALENDER_EVENT;
            message.arg1 = "OK".equalsIgnoreCase(result) ? Constants.ARG_RESULT_OK : Constants.ARG_RESULT_FAIL;
            message.obj = driverCalendarTripsHashMap;

            int ifAnswerContainsPass = PasswordChangedHelper.checkIfAnswerContinansPassChange(driverCalendarTripsHashMap);
            if (ifAnswerContainsPass != PasswordChangedHelper.DO_NOTHING) {
                if (ifAnswerContainsPass == PasswordChangedHelper.CHANGE_PASSWORD) message.arg1 = Constants.ARG_RESULT_CHANGE_PASS;
                if (ifAnswerContainsPass == PasswordChangedHelper.REMOVE_USER) message.arg1 = Constants.ARG_RESULT_REMOVE_USER;
            }

            handler.sendMessage(message);
        }
    }

    /**
     * onPostExecute does not call this method; it sets Constants.WHAT_GET_CALENDER_EVENT directly.
     */
    public int getWhatCommand() {
        return 109;
    }
}
