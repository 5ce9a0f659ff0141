/*
 * Loads the events of one trip for a driver and returns the parsed reply. The caller sets a
 * context plus a response interface or Handler through one of the init overloads, then executes
 * with username, password, driver id and trip id. doInBackground posts them with the culture
 * string, parses the XML into loginHashMap and returns the ReturnCode. onPostExecute derives a
 * status, lets PasswordChangedHelper override it, and delivers status and map through the
 * interface if set, otherwise through the handler.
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

public class GetTripEvents extends AsyncTask<String, Integer, String> {

    private AsyncResponseInterface responseInterface;
    /**
     * Holds the parsed trip events for onPostExecute; finally guarantees it exists and holds the
     * credentials.
     */
    private HashMap<String, Object> loginHashMap;
    private String urlPref = "GetTripEvents?UserName=%s&Password=%s&driverId=%s&trip_id=%s&culture=%s";
    private Context context;
    private Handler handler;

    public GetTripEvents() {
    }


    public void init(Context context, AsyncResponseInterface responseInterface) {
        this.context = context;
        this.responseInterface = responseInterface;
    }

    /**
     * Same name as the interface overload; the second parameter type decides whether replies go to
     * a Handler or an interface.
     */
    public void init(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    @Override
    protected String doInBackground(String... params) {
        /*
        * params[0] = userName
        * params[1] = userPass
        * params[2] = driverId
        * params[3] = trip_id*/

        String userName = params[0];
        // Four entries are required, read before the try; the raw credentials are kept before
        // params[0] and params[1] are encoded.
        String userPass = params[1];
        String driverId = params[2];
        String trip_id = params[3];
        String retrunedString = "";
        HttpURLConnection urlConnection = null;
        InputStream iconInputStream = null;
        try {
            String prefix = Utils.getServerUrl(context);
            // Server prefix plus method name; the values go in the POST body.
            urlPref = prefix + "GetTripEvents";
            String culture = context.getString(R.string.culture);
            params[0] = NetworkWorker.encodeVariables(params[0]);
            params[1] = NetworkWorker.encodeVariables(params[1]);

            urlConnection = NetworkWorker.sendPost(urlPref, "UserName", params[0], "Password", params[1], "driverId", params[2], "trip_id", params[3], "culture", culture);

            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // server returned an error response
                NetworkWorker.closeConn(urlConnection, null);
                // The map is still filled in finally, so the message carries only the credential
                // keys and status 1001.
                return "Server returned HTTP " + urlConnection.getResponseCode() + " " + urlConnection.getResponseMessage();
            }

            iconInputStream = urlConnection.getInputStream();
            // Parse the XML response
            loginHashMap = Utils.parseXml(iconInputStream, "EventsReport_Trip");

            // A reply without ReturnCode yields null here, which onPostExecute reports as FAIL.
            retrunedString = (String) loginHashMap.get("ReturnCode");

        } catch (Exception e) {
            // retrunedString stays at its initial empty string, so any exception ends as FAIL.
            e.printStackTrace();
        } finally {
            // Closing sits in finally, so it runs on every exit, including the non-200 return.
            // Only the two credentials are added, not the driver or trip id.
            NetworkWorker.closeConn(urlConnection, iconInputStream);
            if (loginHashMap == null) {
                loginHashMap = new HashMap<>();
            }
            loginHashMap.put("123userName", userName);
            loginHashMap.put("123userPass", userPass);
        }
        return retrunedString;
    }

    @Override
    protected void onPostExecute(String result) {
        if (responseInterface != null) {
            ResponseHolder resultBack = new ResponseHolder();
            // Replies are tagged with the trip-data id, which getWhatCommand also returns.
            resultBack.setResponceID(Constants.WHAT_GET_TRIP_DATA);
            resultBack.setResponceStatus("OK".equalsIgnoreCase(result) ? Constants.ARG_RESULT_OK : Constants.ARG_RESULT_FAIL);
            resultBack.setResponceHashMap(loginHashMap);
            if (PasswordChangedHelper.checkIfAnswerContinansPassChange(loginHashMap) == PasswordChangedHelper.CHANGE_PASSWORD)
                resultBack.setResponceStatus(Constants.ARG_RESULT_CHANGE_PASS);
            if (PasswordChangedHelper.checkIfAnswerContinansPassChange(loginHashMap) == PasswordChangedHelper.REMOVE_USER)
                resultBack.setResponceStatus(Constants.ARG_RESULT_REMOVE_USER);
            responseInterface.handleAsyncResponse(resultBack);
        } else {
            Message msgResultBack = new Message();
            msgResultBack.what = Constants.WHAT_GET_TRIP_DATA;
            // Status is 1000 only for an OK ReturnCode; the password checks below override it.
            msgResultBack.arg1 = "OK".equalsIgnoreCase(result) ? Constants.ARG_RESULT_OK : Constants.ARG_RESULT_FAIL;    //result
            msgResultBack.obj = loginHashMap;
            if (PasswordChangedHelper.checkIfAnswerContinansPassChange(loginHashMap) == PasswordChangedHelper.CHANGE_PASSWORD)
                msgResultBack.arg1 = Constants.ARG_RESULT_CHANGE_PASS;
            if (PasswordChangedHelper.checkIfAnswerContinansPassChange(loginHashMap) == PasswordChangedHelper.REMOVE_USER)
                msgResultBack.arg1 = Constants.ARG_RESULT_REMOVE_USER;
            handler.sendMessage(msgResultBack);
        }
    }

    public int getWhatCommand() {
        return Constants.WHAT_GET_TRIP_DATA;
    }
}
