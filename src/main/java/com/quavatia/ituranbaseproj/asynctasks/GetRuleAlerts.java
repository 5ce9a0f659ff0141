package com.quavatia.ituranbaseproj.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.quavatia.ituranbaseproj.network.NetworkWorker;
import com.quavatia.ituranbaseproj.utils.PasswordChangedHelper;
import com.quavatia.ituranbaseproj.utils.Utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;

/**
 * Async task that posts to GetUserPlatformRuleAlerts and returns the parsed "RuleAlert" records.
 */
public class GetRuleAlerts extends AsyncTask<String, Integer, String> {
    private Context context;
    private HashMap<String, Object> loginHashMap;
    private AsyncResponseInterface responseInterface;
    private Handler handler;
    private String urlPref = "GetUserPlatformRuleAlerts?UserName=%s&Password=%s&platformId=%s";

    public void init(Context context, AsyncResponseInterface responseInterface) {
        this.context = context;
        this.responseInterface = responseInterface;
    }
    public void init(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    @Override
    protected String doInBackground(String... Strings) {
        // Expects user name, password, platform id, in that order.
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
            // The encoded credentials are written back into the caller's array.
            Strings[0] = en_userName;
            Strings[1] = en_userPass;
            urlPref = url + "GetUserPlatformRuleAlerts";

            connection = NetworkWorker.sendPost(urlPref, "UserName", Strings[0], "Password", Strings[1], "Platformid", Strings[2]);

            int responseCode = connection.getResponseCode(); // the response code. Will open the connection.
            if (responseCode != 200){
                NetworkWorker.closeConn(connection, null);
                returnCode = "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
                return returnCode;
            }

            inputStream = connection.getInputStream();

            loginHashMap = Utils.parseXml(inputStream, "RuleAlert");
            returnCode = (String) loginHashMap.get("ReturnCode");
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The map is never null after this step, so the password helper and the callbacks
            // always get a map.
            if (loginHashMap == null) loginHashMap = new HashMap<String, Object>();

            loginHashMap.put("123userName", userName);
            loginHashMap.put("123userPass", userPass);
            loginHashMap.put("123platformID", platformID);
        }
        NetworkWorker.closeConn(connection, inputStream);
        return returnCode;
    }

    @Override
    protected void onPostExecute(String result) {
        if (responseInterface != null) {
            ResponseHolder holder = new ResponseHolder();
            // Response id 109 matches getWhatCommand, the same value GetDriverCalendarTrips
            // reports from its getWhatCommand.
            holder.setResponceID(109);

            if ("OK".equalsIgnoreCase(result)){
                holder.setResponceStatus(1000);
            } else {
                holder.setResponceStatus(1001);
            }

            // A remove-user answer checked second takes priority over change-password.
            if (PasswordChangedHelper.checkIfAnswerContinansPassChange(loginHashMap) == PasswordChangedHelper.CHANGE_PASSWORD) holder.setResponceStatus(1003);
            if (PasswordChangedHelper.checkIfAnswerContinansPassChange(loginHashMap) == PasswordChangedHelper.REMOVE_USER) holder.setResponceStatus(1006);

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

            if (PasswordChangedHelper.checkIfAnswerContinansPassChange(loginHashMap) == PasswordChangedHelper.CHANGE_PASSWORD) message.arg1 = 1003;
            if (PasswordChangedHelper.checkIfAnswerContinansPassChange(loginHashMap) == PasswordChangedHelper.REMOVE_USER) message.arg1 = 1006;

            message.obj = loginHashMap;
            // Throws if neither init overload was called, since handler is then null.
            handler.sendMessage(message);
        }
    }

    public int getWhatCommand() {
        return 109;
    }
}
