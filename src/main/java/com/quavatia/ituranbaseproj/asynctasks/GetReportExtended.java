package com.quavatia.ituranbaseproj.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.quavatia.ituranbaseproj.network.NetworkResponse;
import com.quavatia.ituranbaseproj.network.NetworkWorker;
import com.quavatia.ituranbaseproj.utils.PasswordChangedHelper;
import com.quavatia.ituranbaseproj.utils.Utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;

/**
 * Async task that posts to GetReportExtended with a fixed limit of 500 records and returns the
 * parsed "Record" entries.
 */
public class GetReportExtended extends AsyncTask<String, Integer, String> {
    private Context context;
    private HashMap<String, Object> loginHashMap;
    private AsyncResponseInterface responseInterface;
    private Handler handler;
    private NetworkResponse responseTo;

    /**
     * Only the endpoint name in front of the first question mark matters; doInBackground replaces
     * the whole value before use.
     */
    private String urlPref = "GetReportExtended?UserName=%s&Password=%s&PlatformId=%s&Start=%s&End=%s&MaxNumberOfRecords=500";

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
    public void init(Context context, NetworkResponse responseTo) {
        this.context = context;
        this.responseTo = responseTo;
    }

    @Override
    protected String doInBackground(String... Strings) {
        String userName = Strings[0];
        String userPass = Strings[1];
        String platformID = Strings[2];

        InputStream inputStream = null;
        HttpURLConnection connection = null;
        String returnCode = "";

        try {
            String url = Utils.getServerUrl(context);

            String en_userName = NetworkWorker.encodeVariables(userName);
            String en_userPass = NetworkWorker.encodeVariables(userPass);
            // The caller's argument array is overwritten with the encoded credentials before
            // sending.
            Strings[0] = en_userName;
            Strings[1] = en_userPass;

            urlPref = url + "GetReportExtended";

            connection = NetworkWorker.sendPost(urlPref, "UserName", Strings[0], "Password", Strings[1], "PlatformId", Strings[2], "Start", Strings[3], "End", Strings[4], "MaxNumberOfRecords", "500");

            int responseCode = connection.getResponseCode(); // the response code. Will open the connection.
            if (responseCode != 200){
                NetworkWorker.closeConn(connection, null);
                returnCode = "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
                return returnCode;
            }

            inputStream = connection.getInputStream();

            // There is no finally block here: if the request fails the map stays null and the
            // credentials are never added.
            loginHashMap = Utils.parseXml(inputStream, "Record");

            // Keys here use "123PlatformId", which differs in case from the "123platformID" key
            // used by the other tasks.
            loginHashMap.put("123userName", userName);
            loginHashMap.put("123userPass", userPass);
            loginHashMap.put("123PlatformId", platformID);

            returnCode = (String) loginHashMap.get("ReturnCode");

        } catch (Exception e) {
            // Errors are logged through Utils.writeError, and the return code keeps its value from
            // before the failure.
            Utils.writeError(getClass().getName(), e);
        }
        NetworkWorker.closeConn(connection, inputStream);
        return returnCode;
    }

    @Override
    protected void onPostExecute(String result) {
         if (responseInterface != null) {
            ResponseHolder holder = new ResponseHolder();
            holder.setResponceID(123);

            // A missing ReturnCode element counts as a failure.
            if ("OK".equalsIgnoreCase(result)){
                holder.setResponceStatus(1000);
            } else {
                holder.setResponceStatus(1001);
            }

            int ifAnswerContainsPass = PasswordChangedHelper.checkIfAnswerContinansPassChange(loginHashMap);
            if (ifAnswerContainsPass != PasswordChangedHelper.DO_NOTHING) {
                if (ifAnswerContainsPass == PasswordChangedHelper.CHANGE_PASSWORD) holder.setResponceStatus(1003);
                if (ifAnswerContainsPass == PasswordChangedHelper.REMOVE_USER) holder.setResponceStatus(1006);
            }

            holder.setResponceHashMap(loginHashMap);
            responseInterface.handleAsyncResponse(holder);
        } else {
             Message message = new Message();
             message.what = getWhatCommand();
             if ("OK".equalsIgnoreCase(result)){
                 message.arg1 = 1000;
             } else {
                 message.arg1 = 1001;
             }

             // The helper is called twice on the same map; the second check wins if both could
             // match.
             if (PasswordChangedHelper.checkIfAnswerContinansPassChange(loginHashMap) == PasswordChangedHelper.CHANGE_PASSWORD) message.arg1 = 1003;
             if (PasswordChangedHelper.checkIfAnswerContinansPassChange(loginHashMap) == PasswordChangedHelper.REMOVE_USER) message.arg1 = 1006;

             message.obj = loginHashMap;
             // Either or both of the handler and responseTo receive the same message when no
             // interface callback is set.
             if (handler != null) handler.sendMessage(message);
             if (responseTo != null) responseTo.handleServerResponse(message);
        }
    }

    public int getWhatCommand() {
        return 123;
    }
}
