/*
 * Updates, in the background, which channels (email, SMS, push) send one alert to one contact.
 * updateSendStatus turns the three flags into "true"/"false" strings and starts the task with
 * execute. doInBackground encodes the credentials and calls updateAlertSendType, which POSTs the
 * request to AppAlertContacts with action 2. Any non-200 status or exception sets the shared
 * failed flag. The reply body is only logged, so success means a 200 status with no exception.
 * onPostExecute reports OK or fail, which PasswordChangedHelper may override. The result goes to
 * the listener from init(AsyncResponseInterface), or else to the Handler from init(Handler).
 */
package com.quavatia.ituranbaseproj.asynctasks;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.quavatia.ituranbaseproj.IturanApp;
import com.quavatia.ituranbaseproj.network.NetworkWorker;
import com.quavatia.ituranbaseproj.utils.Constants;
import com.quavatia.ituranbaseproj.utils.Converter;
import com.quavatia.ituranbaseproj.utils.PasswordChangedHelper;
import com.quavatia.ituranbaseproj.utils.Utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;

public class UpdateAlertReciveType extends AsyncTask<String, Integer, String> {

	private Handler handler;
	private AsyncResponseInterface responseInterface;
	
	private HashMap<String, Object> loginHashMap;
	/**
	 * Written only by updateAlertSendType on the background thread and read by doInBackground once
	 * that call returns.
	 */
	private boolean failed = false;
	
	
	public void init(AsyncResponseInterface responceI) {
        responseInterface = responceI;
    }
	
	public void init(Handler handler) {
        this.handler = handler;
    }
	
	
	/**
	 * Expects the user name and password already encoded. A non-200 reply or an error marks the
	 * update as failed.
	 */
	private void updateAlertSendType(String userName, String userPass, String contactId, String alertId, String sendEmail,
                                     String sendSMS, String sendPush){
		InputStream is = null;
        HttpURLConnection connection = null;
        
        try {
            connection = NetworkWorker.sendPost(Utils.getNewServerUrl(IturanApp.getInstance()) +  "AppAlertContacts",
                    "UserName", userName,
                    "Password", userPass,
                    "action", "2",
                    "contactId", contactId,
                    "alertId", alertId,
                    "isSendSMS", sendSMS,
                    "isSendEmail", sendEmail,
                    "isSendPush", sendPush,
                    "appId", "62"
                    );

            // The reply is read and written to the log only; its content does not change the
            // result.
            if (connection != null) {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    NetworkWorker.closeConn(connection, null);
                    failed = true;
                    return; 
                }
                
                is = connection.getInputStream();
                
                String ans = Converter.inputToString(is);
                
                Utils.writeLog("devlog_2","updateAlertFromSMSToPush answer = " + ans);
            }

        } catch (Exception e) {
            e.printStackTrace();
            failed = true;
        } finally {
            if (loginHashMap == null) {
                loginHashMap = new HashMap<String, Object>();
            }
            // These are the encoded values received from doInBackground, not the caller's raw
            // input.
            loginHashMap.put("123userName", userName);
            loginHashMap.put("123userPass", userPass);
        }

        NetworkWorker.closeConn(connection, is);
	}
	
	/**
	 * Must be called where AsyncTask.execute is allowed. Because an AsyncTask instance can be
	 * executed only once, each update needs a new instance. The argument order here fixes the
	 * indexes that doInBackground reads.
	 */
	public void updateSendStatus(String userName, String userPass, String contactId, String alertId, boolean sendEmail,
            boolean sendSMS, boolean sendPush){
		execute(new String[] {userName, userPass, contactId, alertId, sendEmail?"true":"false",
				sendSMS?"true":"false", sendPush?"true":"false"});
		
	}

	@Override
	protected String doInBackground(String... params) {
		
		String userName = params[0];
        String userPass = params[1];
        String contactId = params[2];
        String alertId = params[3];
        String sendEmail = params[4];
        String sendSMS = params[5];
        String sendPush = params[6];
        
        userName = NetworkWorker.encodeVariables(userName);
        userPass = NetworkWorker.encodeVariables(userPass);
		
		updateAlertSendType(userName, userPass, contactId, alertId, sendEmail, sendSMS, sendPush);
		
		// "OK" gives status 1000 unless the password-change check overrides it.
		return failed ? "Error" : "OK";
	}
	
	protected void onPostExecute(String result){
		if (responseInterface != null) {
            ResponseHolder holder = new ResponseHolder();
            holder.setResponceID(Constants.WHAT_UPDATE_ALERT_SEND);

            // The result can only be "OK" or "Error", so this test alone separates success from
            // failure before the password-change overrides.
            if ("OK".equalsIgnoreCase(result)) {
                holder.setResponceStatus(Constants.ARG_RESULT_OK);
            } else {
                holder.setResponceStatus(Constants.ARG_RESULT_FAIL);
            }

            if (PasswordChangedHelper.checkIfAnswerContinansPassChange(loginHashMap) == PasswordChangedHelper.CHANGE_PASSWORD)
                holder.setResponceStatus(Constants.ARG_RESULT_CHANGE_PASS);

            if (PasswordChangedHelper.checkIfAnswerContinansPassChange(loginHashMap) == PasswordChangedHelper.REMOVE_USER)
                holder.setResponceStatus(Constants.ARG_RESULT_REMOVE_USER);

            holder.setResponceHashMap(loginHashMap);
            responseInterface.handleAsyncResponse(holder);
        } else {
            // Used only when no listener was set, so init(Handler) must have been called;
            // otherwise handler is null here.
            Message msg = new Message();
            msg.what = Constants.WHAT_UPDATE_ALERT_SEND;

            if ("OK".equalsIgnoreCase(result)) {
                msg.arg1 = Constants.ARG_RESULT_OK;
            } else {
                msg.arg1 = Constants.ARG_RESULT_FAIL;
            }

            if (PasswordChangedHelper.checkIfAnswerContinansPassChange(loginHashMap) == PasswordChangedHelper.CHANGE_PASSWORD)
                msg.arg1 = Constants.ARG_RESULT_CHANGE_PASS;

            if (PasswordChangedHelper.checkIfAnswerContinansPassChange(loginHashMap) == PasswordChangedHelper.REMOVE_USER)
                msg.arg1 = Constants.ARG_RESULT_REMOVE_USER;

            msg.obj = loginHashMap;
            handler.sendMessage(msg);

        }
	}
	
	public int getWhatCommand() {
        return 131;
    }
}
