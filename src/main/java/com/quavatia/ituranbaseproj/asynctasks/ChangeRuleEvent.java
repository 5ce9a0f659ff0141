/*
 * Enables or disables one rule alert for a user on the server and reports the server's answer.
 * doInBackground posts the credentials, rule id and active flag, parses the XML reply on the
 * "Command" element into a map and returns its ReturnCode. onPostExecute converts that code to a
 * status and applies any PasswordChangedHelper override. It then delivers the map to the
 * AsyncResponseInterface or, if none was set, to the Handler. An init overload must run before
 * execute so that the Context and a receiver exist.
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

public class ChangeRuleEvent extends AsyncTask<String, Integer, String> {
	private  String urlPref = "EnableDisableRuleAlert?UserName=%s&Password=%s&ruleId=%s&isActive=%s";
			
	/**
	 * Filled on the background thread and read in onPostExecute; it also carries the raw
	 * credentials under the 123-prefixed keys.
	 */
	private HashMap<String, Object> ruleEventHashMap;
	private Context m_context;
	private AsyncResponseInterface responseInterface;
	private Handler handler;

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
	public ChangeRuleEvent() {
	}
	
	public void init(Context context, AsyncResponseInterface responseInterface) {
		this.m_context=context;
		this.responseInterface = responseInterface;
	}
	
	/**
	 * Handler route; an interface set by the other overload still takes precedence in
	 * onPostExecute.
	 */
	public void init(Context context, Handler handler) {
		this.m_context=context;
		this.handler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		//params: name, pass, rule id, active or not
		String returnAnswer = "";
		// Only the name and password are encoded; params[2] and params[3] are posted exactly as
		// the caller passed them.
		String userName = params[0];
		String userPass = params[1];

		String strUrl = Utils.getServerUrl(m_context);
		HttpURLConnection urlConnection = null;
		InputStream in = null;

		try {
			params[0]=NetworkWorker.encodeVariables(userName);
			params[1]=NetworkWorker.encodeVariables(userPass);
			
			urlPref = strUrl + "EnableDisableRuleAlert";

			urlConnection = NetworkWorker.sendPost(urlPref,
				"UserName", params[0],
				"Password", params[1],
				"ruleId", params[2], 
				"isActive", params[3]);

			int responseCode = urlConnection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				NetworkWorker.closeConn(urlConnection, null);
				return "Server returned HTTP " + urlConnection.getResponseCode() + " " + urlConnection.getResponseMessage();
			}
			in = urlConnection.getInputStream();
			ruleEventHashMap = Utils.parseXml(in, "Command");
			// A reply without ReturnCode yields null, which onPostExecute reports as a failure.
			returnAnswer = (String) ruleEventHashMap.get("ReturnCode");

		} catch(Exception e) {
			e.printStackTrace();	
		} finally {
			// Because this is in finally, the credentials are added even on the non-200 return or
			// after an exception, so the map is non-null for onPostExecute.
			if (ruleEventHashMap == null)
				ruleEventHashMap = new HashMap<String, Object>();
			ruleEventHashMap.put("123userName",userName);
			ruleEventHashMap.put("123userPass",userPass);
		}
		NetworkWorker.closeConn(urlConnection, in);
		return returnAnswer;
		
	}
	
	@Override
	protected void onPostExecute(String result) {
		if (responseInterface != null) {
			ResponseHolder holder = new ResponseHolder();
			holder.setResponceID(Constants.WHAT_CHANGE_RULE);
			// A ReturnCode of "OK" or "ok" gives ARG_RESULT_OK; a null or empty code, or an HTTP
			// error text, gives ARG_RESULT_FAIL.
			if ("OK".equalsIgnoreCase(result)) {
				holder.setResponceStatus(Constants.ARG_RESULT_OK);
			} else {
				holder.setResponceStatus(Constants.ARG_RESULT_FAIL);
			}
			holder.setResponceHashMap(ruleEventHashMap);
			// The helper inspects the same map. CHANGE_PASSWORD or REMOVE_USER replaces the status
			// set above, and DO_NOTHING keeps it.
			int value = PasswordChangedHelper.checkIfAnswerContinansPassChange(ruleEventHashMap);
			if (value != PasswordChangedHelper.DO_NOTHING) {
				if (value == PasswordChangedHelper.CHANGE_PASSWORD) 
					holder.setResponceStatus(Constants.ARG_RESULT_CHANGE_PASS);
				if (value == PasswordChangedHelper.REMOVE_USER) 
					holder.setResponceStatus(Constants.ARG_RESULT_REMOVE_USER);			
			}
			responseInterface.handleAsyncResponse(holder);
		} else {
			Message msg = new Message();
			msg.what=Constants.WHAT_CHANGE_RULE;
			if ("OK".equalsIgnoreCase(result)) {
				msg.arg1 =Constants.ARG_RESULT_OK;
			} else {
				msg.arg1 = Constants.ARG_RESULT_FAIL;
			}
			int value = PasswordChangedHelper.checkIfAnswerContinansPassChange(ruleEventHashMap);
			if (value != PasswordChangedHelper.DO_NOTHING) {
				if (value == PasswordChangedHelper.CHANGE_PASSWORD) msg.arg1 = Constants.ARG_RESULT_CHANGE_PASS;
				if (value == PasswordChangedHelper.REMOVE_USER) msg.arg1 = Constants.ARG_RESULT_REMOVE_USER;			
			}
			// The map reaches the handler as obj, credentials included.
			msg.obj=ruleEventHashMap;
			handler.sendMessage(msg);
		}
	}
	
	public int getWhatCommand(){return Constants.WHAT_CHANGE_RULE;}
	
	
}
