/*
 * Registers the device's push token with the push server's api.php, sending the token, the app
 * UUID, the username and app and device details in one POST. The task result is "0" only when the
 * reply body is exactly "OKOK". A caught exception or any other body leaves "", and a non-200
 * reply returns the HTTP status text. onPostExecute maps "0" to OK and everything else to FAIL,
 * with no data attached.
 */
package com.quavatia.ituranbaseproj.asynctasks;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.quavatia.ituranbaseproj.IturanApp;
import com.quavatia.ituranbaseproj.R;
import com.quavatia.ituranbaseproj.dataHolder.BadLoginDataHolder;
import com.quavatia.ituranbaseproj.network.NetworkWorker;
import com.quavatia.ituranbaseproj.utils.Constants;
import com.quavatia.ituranbaseproj.utils.Converter;
import com.quavatia.ituranbaseproj.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class RegisterToPush extends AsyncTask<String, Integer, String> {
    private Handler handler;
    private AsyncResponseInterface responseInterface;

    public void registerToPush(String mToken,String username) {
        // execute receives token, UUID and username in that order, matching the reads in
        // doInBackground.
        execute(mToken, IturanApp.getInstance().getUuid(),username);
    }

    @Override
    protected String doInBackground(String... Args) {
        String answerCode = "";
        HttpURLConnection conn = null;
        InputStream is = null;
        String mToken = Args[0];
        String mUuid = Args[1];
        // The app id comes from string resources; version is the Android release name and os_ver
        // the API level as text.
        String appId = IturanApp.getInstance().getString(R.string.appID);
        String version = Build.VERSION.RELEASE;
        String model = Build.MODEL;
        String os_ver = String.valueOf(Build.VERSION.SDK_INT);
        String strUserName = Args[2];

        try {
            String serverUrl = Utils.getPushUrl(IturanApp.getInstance());
            String username = strUserName;
            username = NetworkWorker.encodeVariables(username);

            // The post below sends the unencoded strUserName and the token already read into
            // mToken.
            Args[0] = username;

            String urlStr = serverUrl + "api.php";
            conn = NetworkWorker.sendPost(urlStr, "app_name", "Netzer_ANA", "app_id", appId, "os", "Android",
                    "uuid", mUuid, "token", mToken, "app_ver", version,"username",strUserName,
                    "device_model", model,"os_ver", os_ver, "action","registerDevice", "sound", "");
            // Recorded before the status check, so failed calls leave their code and message too.
            BadLoginDataHolder.setServerAnswerCode(conn.getResponseCode());
            BadLoginDataHolder.setResponseError(conn.getResponseMessage());
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                NetworkWorker.closeConn(conn, is);
                return "Server returned HTTP " + conn.getResponseCode() + " " + conn.getResponseMessage();
            }
            is = conn.getInputStream();
            String str = Converter.inputToString(is);
            InputStream innerIS = new ByteArrayInputStream(str.getBytes());
            innerIS.close();


            // Exact, case-sensitive match: "OKOK" gives "0", while "okok" or "OK" leaves "" and
            // reports FAIL.
            if (str.equals("OKOK")) answerCode = "0";

        } catch (Exception e) {
            e.printStackTrace();
        }
        NetworkWorker.closeConn(conn, is);
        return answerCode;
    }


    public void init(Handler handler) {
        this.handler = handler;
    }

    public void init(AsyncResponseInterface responseInterface) {
        this.responseInterface = responseInterface;
    }

    @Override
    protected void onPostExecute(String result) {
        // Runs on the UI thread; no map is attached, so msg.obj stays null and the holder's map is
        // unset.
        super.onPostExecute(result);
        BadLoginDataHolder.setDataFromIturan(result);
        if (responseInterface != null) {
            ResponseHolder responseHolder = new ResponseHolder();
            responseHolder.setResponceID(Constants.WHAT_REGISTER_PUSH);
            if ("0".equalsIgnoreCase(result))
                responseHolder.setResponceStatus(Constants.ARG_RESULT_OK);
            else {
                responseHolder.setResponceStatus(Constants.ARG_RESULT_FAIL);
            }
            responseInterface.handleAsyncResponse(responseHolder);
        } else {
            //атрибуты сообщения
            Message msg = new Message();
            msg.what = Constants.WHAT_REGISTER_PUSH;
            if ("0".equalsIgnoreCase(result))
                msg.arg1 = Constants.ARG_RESULT_OK;
            else {
                msg.arg1 = Constants.ARG_RESULT_FAIL;
            }
            handler.sendMessage(msg);
        }
    }
}
