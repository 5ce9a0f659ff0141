/*
 * Fetches the list of drivers for an account and delivers the parsed reply. The caller sets a
 * context and a delivery route through an init overload, then executes with username and password.
 * doInBackground posts the encoded credentials, parses the XML into loginHashMap and returns its
 * ReturnCode. onPostExecute sets OK or FAIL, lets PasswordChangedHelper replace it with a
 * password-change or remove-user status, and hands status and map to the interface if set,
 * otherwise to the handler.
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

public class GetUserDrivers extends AsyncTask<String, Integer, String> {

    private AsyncResponseInterface responseInterface;
    /**
     * Parsed driver list; finally creates it when needed and adds the raw credentials, so it is
     * never null in onPostExecute.
     */
    private HashMap<String, Object> loginHashMap;
    private String urlPref = "GetUserDrivers?UserName=%s&Password=%s";
    private Handler handler;
    Context context;

    public GetUserDrivers() {
    }


    public void init(Context context, AsyncResponseInterface responseInterface) {
        this.context = context;
        this.responseInterface = responseInterface;
    }

    /**
     * Handler overload, taking its arguments as Handler then Context, the reverse of the interface
     * overload.
     */
    public void init(Handler handler, Context context) {
        this.context = context;
        this.handler = handler;
    }

    @Override
    protected String doInBackground(String... params) {

        String userName = params[0];
        // Only two entries are read; they come before the try, so fewer than two throws out of
        // doInBackground.
        String userPass = params[1];
        String retrunedString = "";
        HttpURLConnection urlConnection = null;
        InputStream iconInputStream = null;
        try {
            String prefix = Utils.getServerUrl(context);
            // The request goes to the server prefix plus the method name.
            urlPref = prefix + "GetUserDrivers";
            params[0] = NetworkWorker.encodeVariables(params[0]);
            params[1] = NetworkWorker.encodeVariables(params[1]);

            // Unlike the report tasks, no culture field is sent; only the encoded credentials.
            urlConnection = NetworkWorker.sendPost(urlPref, "UserName", params[0], "Password", params[1]);

            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // server returned an error response
                NetworkWorker.closeConn(urlConnection, null);
                return "Server returned HTTP " + urlConnection.getResponseCode() + " " + urlConnection.getResponseMessage();
            }

            iconInputStream = urlConnection.getInputStream();
            // Parse the XML response
            loginHashMap = Utils.parseXml(iconInputStream, "DriverDetails");

            // If ReturnCode is missing this is null, which onPostExecute reports as a failure.
            retrunedString = (String) loginHashMap.get("ReturnCode");

        } catch (Exception e) {
            e.printStackTrace();
            retrunedString = "";
        } finally {
            if (loginHashMap == null) {
                loginHashMap = new HashMap<>();
            }
            loginHashMap.put("123userName", userName);
            loginHashMap.put("123userPass", userPass);
        }
        // Runs after success or a caught exception; the non-200 branch closed the connection
        // already.
        NetworkWorker.closeConn(urlConnection, iconInputStream);
        return retrunedString;
    }

    @Override
    protected void onPostExecute(String result) {
        if (responseInterface != null) {
            ResponseHolder resultBack = new ResponseHolder();
            resultBack.setResponceID(Constants.WHAT_GET_USER_DRIVERS);
            // Case-insensitive match; null from a missing ReturnCode or "" after an exception both
            // give FAIL.
            if ("OK".equalsIgnoreCase(result))
                resultBack.setResponceStatus(Constants.ARG_RESULT_OK);
            else
                resultBack.setResponceStatus(Constants.ARG_RESULT_FAIL);
            // The status is settled before the map is attached. That order is harmless, because
            // the helper reads the loginHashMap field, not the holder.
            if (PasswordChangedHelper.checkIfAnswerContinansPassChange(loginHashMap) == PasswordChangedHelper.CHANGE_PASSWORD)
                resultBack.setResponceStatus(Constants.ARG_RESULT_CHANGE_PASS);
            if (PasswordChangedHelper.checkIfAnswerContinansPassChange(loginHashMap) == PasswordChangedHelper.REMOVE_USER)
                resultBack.setResponceStatus(Constants.ARG_RESULT_REMOVE_USER);
            resultBack.setResponceHashMap(loginHashMap);
            responseInterface.handleAsyncResponse(resultBack);
        } else {
            Message msgResultBack = new Message();
            msgResultBack.what = Constants.WHAT_GET_USER_DRIVERS;
            // The same OK/FAIL choice, carried in arg1 for the Handler route.
            if ("OK".equalsIgnoreCase(result))
                msgResultBack.arg1 = Constants.ARG_RESULT_OK;    //result
            else
                msgResultBack.arg1 = Constants.ARG_RESULT_FAIL;    //result
            if (PasswordChangedHelper.checkIfAnswerContinansPassChange(loginHashMap) == PasswordChangedHelper.CHANGE_PASSWORD)
                msgResultBack.arg1 = Constants.ARG_RESULT_CHANGE_PASS;
            if (PasswordChangedHelper.checkIfAnswerContinansPassChange(loginHashMap) == PasswordChangedHelper.REMOVE_USER)
                msgResultBack.arg1 = Constants.ARG_RESULT_REMOVE_USER;
            msgResultBack.obj = loginHashMap;
            handler.sendMessage(msgResultBack);
        }
    }

    /**
     * Returns the literal 113; the replies themselves carry Constants.WHAT_GET_USER_DRIVERS as
     * their id.
     */
    public int getWhatCommand() {
        return 113;
    }
}
