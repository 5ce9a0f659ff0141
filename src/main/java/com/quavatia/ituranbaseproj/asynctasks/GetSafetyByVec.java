/*
 * Requests a vehicle evaluation report for one plate over a start/end range and delivers the
 * parsed reply. Before execute, the caller calls init to get replies through a response interface,
 * or initData to get them through a Handler. doInBackground posts username, password, plate,
 * start, end and the culture string, then parses the XML into activeStatusHashMap and returns its
 * ReturnCode. onPostExecute turns that into OK or FAIL, lets PasswordChangedHelper replace it, and
 * passes status plus map down the chosen route.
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

public class GetSafetyByVec extends AsyncTask<String, Integer, String> {

    private AsyncResponseInterface responseInterface;
    /**
     * Carries the parsed reply from the worker thread to onPostExecute, and gets the credentials
     * and plate added in finally whatever the outcome.
     */
    private HashMap<String, Object> activeStatusHashMap;
    private String urlPref = "GetVehicleEvaluationReport?Username=%s&Password=%s&Plate=%s&start=%s&end=%s&culture=%s";
    private Context context;
    private Handler handler;

    public GetSafetyByVec() {
    }


    /**
     * Interface route; while responseInterface is set, onPostExecute never touches handler. The
     * context is needed by doInBackground, so one of the init methods must run before execute.
     */
    public void init(Context context, AsyncResponseInterface responseInterface) {
        this.context = context;
        this.responseInterface = responseInterface;
    }

    /**
     * Handler route, used only when no response interface was given.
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
        * params[2] = plate
        * params[3] = start
        * params[4] = end */

        String userName = params[0];
        // params must hold at least five entries, since these reads are outside the try. The
        // locals keep the raw username and password, because params[0] and params[1] are
        // overwritten with encoded copies below.
        String userPass = params[1];
        String plate = params[2];
        String start = params[3];
        String end = params[4];
        String returnedString = "";
        HttpURLConnection urlConnection = null;
        InputStream iconInputStream = null;
        try {
            String prefix = Utils.getServerUrl(context);
            // The endpoint is the server prefix plus the method name, and the values are sent as
            // POST fields.
            urlPref = prefix + "GetVehicleEvaluationReport";
            String culture = context.getString(R.string.culture);
            // Plate, start and end are passed through unencoded; only the two credentials go
            // through encodeVariables.
            params[0] = NetworkWorker.encodeVariables(params[0]);
            params[1] = NetworkWorker.encodeVariables(params[1]);

            urlConnection = NetworkWorker.sendPost(urlPref, "UserName", params[0], "Password", params[1], "Plate", params[2], "start", params[3], "end", params[4], "culture", culture);

            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                NetworkWorker.closeConn(urlConnection, iconInputStream);
                // No parse happens on this path, and the status goes out as 1001 with a map
                // holding just the credentials and plate.
                return "Server returned HTTP " + urlConnection.getResponseCode() + " " + urlConnection.getResponseMessage();
            }

            iconInputStream = urlConnection.getInputStream();
            // Parse the XML response
            activeStatusHashMap = Utils.parseXml(iconInputStream, "Vehicle_EvaluationReport_EventGroups");

            // ReturnCode may be absent, giving null, which onPostExecute reports as a failure.
            returnedString = (String) activeStatusHashMap.get("ReturnCode");

        } catch (Exception e) {
            e.printStackTrace();
            returnedString = "";
        } finally {
            // Also runs after the non-200 return and after exceptions, creating an empty map when
            // none was parsed so the reply never carries null.
            if (activeStatusHashMap == null) {
                activeStatusHashMap = new HashMap<>();
            }
            activeStatusHashMap.put("123userName", userName);
            activeStatusHashMap.put("123userPass", userPass);
            activeStatusHashMap.put("123Plate", plate);
        }
        // Not reached on the non-200 path, which closed the connection before returning.
        NetworkWorker.closeConn(urlConnection, iconInputStream);
        return returnedString;
    }

    @Override
    protected void onPostExecute(String result) {
        if (responseInterface != null) {
            ResponseHolder resultBack = new ResponseHolder();
            resultBack.setResponceID(Constants.WHAT_GET_SAFETY);
            // For example, a ReturnCode of "ok" gives OK, while null or "" gives FAIL.
            resultBack.setResponceStatus("OK".equalsIgnoreCase(result) ? Constants.ARG_RESULT_OK : Constants.ARG_RESULT_FAIL);
            resultBack.setResponceHashMap(activeStatusHashMap);
            // A password-change answer overrides the status; a remove-user answer is checked after
            // it and overrides in turn.
            if (PasswordChangedHelper.checkIfAnswerContinansPassChange(activeStatusHashMap) == PasswordChangedHelper.CHANGE_PASSWORD)
                resultBack.setResponceStatus(Constants.ARG_RESULT_CHANGE_PASS);
            if (PasswordChangedHelper.checkIfAnswerContinansPassChange(activeStatusHashMap) == PasswordChangedHelper.REMOVE_USER)
                resultBack.setResponceStatus(Constants.ARG_RESULT_REMOVE_USER);
            responseInterface.handleAsyncResponse(resultBack);
        } else {
            // Without an interface the reply becomes a Message whose arg1 is the status and obj
            // the map.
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
     * Shares its id with the driver-based report, so replies from both tasks carry the same what.
     */
    public int getWhatCommand() {
        return Constants.WHAT_GET_SAFETY;
    }
}
