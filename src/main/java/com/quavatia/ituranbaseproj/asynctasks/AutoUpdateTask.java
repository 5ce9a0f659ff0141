/*
 * Fetches the user's platform list from the server, with addresses requested, and reports the
 * result. A Context must be supplied through init or setHandler before execute, because
 * doInBackground reads the server URL from it. The XML reply is parsed on the "Veh" element into a
 * map that also receives the raw credentials. onPostExecute turns the ReturnCode into a status and
 * lets PasswordChangedHelper override it. It then delivers the result to the
 * AsyncResponseInterface if one is set, otherwise to the Handler.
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

public class AutoUpdateTask extends AsyncTask<String, Integer, String> {
	private  String urlPref = "GetUserPlatforms?Username=%s&Password=%s&GetAddress=True";
			 
	/**
	 * Shared between doInBackground and onPostExecute. After doInBackground it is never null and
	 * holds the plain user name and password under the 123-prefixed keys.
	 */
	private HashMap<String, Object> autoUpdateHashMap;

	private Context m_context;
	private AsyncResponseInterface responseInterface;
	private Handler handler;

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
	public  AutoUpdateTask() {
	}
	
	public void init(Context context, AsyncResponseInterface responseInterface) {
		this.m_context=context;
		this.responseInterface = responseInterface;
	}
	
	/**
	 * Handler route; its argument order is the reverse of init's.
	 */
	public void setHandler(Handler handler, Context context) {
		this.m_context = context;
		this.handler = handler;
	}
	

	@Override
	protected String doInBackground(String... params) {
		String returnAnswer = "";
		String userName = params[0];
		String userPass = params[1];
		
		String strUrl = Utils.getServerUrl(m_context);
		HttpURLConnection urlConnection = null;
		InputStream in = null;
		
		try {
			params[0]=NetworkWorker.encodeVariables(userName);
			params[1]=NetworkWorker.encodeVariables(userPass);
			urlPref = strUrl + "GetUserPlatforms";
			urlConnection = NetworkWorker.sendPost(urlPref, "UserName", params[0], "Password", params[1], "GetAddress", "True");

			int responseCode = urlConnection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				NetworkWorker.closeConn(urlConnection, null);
				return "Server returned HTTP " + urlConnection.getResponseCode() + " " + urlConnection.getResponseMessage();
			}
			in = urlConnection.getInputStream();
			
			//parse the answer into a map
			autoUpdateHashMap = Utils.parseXml(in, "Veh");
			// Null when the reply has no ReturnCode, which onPostExecute reports as a failure.
			returnAnswer = (String) autoUpdateHashMap.get("ReturnCode");
			
		} catch(Exception e) {
			e.printStackTrace();	
		} finally {
			// The finally block also runs after the non-200 return and after exceptions, so
			// onPostExecute always gets a map.
			if (autoUpdateHashMap == null)
				autoUpdateHashMap = new HashMap<String, Object>();
			autoUpdateHashMap.put("123userName",userName);
			autoUpdateHashMap.put("123userPass",userPass);
		}
		NetworkWorker.closeConn(urlConnection, in);
		return returnAnswer;
		
	}
	
	@Override
	protected void onPostExecute(String result) {
		if (responseInterface != null) {
			ResponseHolder holder = new ResponseHolder();
			holder.setResponceID(Constants.WHAT_AUTO_UPDATE_TASK);
			// A null or empty ReturnCode and an HTTP error text all fall to FAIL; "ok" in any
			// letter case counts as OK.
			if ("OK".equalsIgnoreCase(result)) {
				holder.setResponceStatus(Constants.ARG_RESULT_OK);
			} else {
				holder.setResponceStatus(Constants.ARG_RESULT_FAIL);
			}
			holder.setResponceHashMap(autoUpdateHashMap);
			// An answer from the helper other than DO_NOTHING replaces the status: CHANGE_PASSWORD
			// gives ARG_RESULT_CHANGE_PASS, and REMOVE_USER gives ARG_RESULT_REMOVE_USER.
			int value = PasswordChangedHelper.checkIfAnswerContinansPassChange(autoUpdateHashMap);
			if (value != PasswordChangedHelper.DO_NOTHING) {
				if (value == PasswordChangedHelper.CHANGE_PASSWORD) 
					holder.setResponceStatus(Constants.ARG_RESULT_CHANGE_PASS);
				if (value == PasswordChangedHelper.REMOVE_USER) 
					holder.setResponceStatus(Constants.ARG_RESULT_REMOVE_USER);			
			}
			responseInterface.handleAsyncResponse(holder);
		} else {
			Message msg = new Message();
			msg.what=Constants.WHAT_AUTO_UPDATE_TASK;
			if ("OK".equalsIgnoreCase(result)) {
				msg.arg1 =Constants.ARG_RESULT_OK;
			} else {
				msg.arg1 = Constants.ARG_RESULT_FAIL;
			}
			int value = PasswordChangedHelper.checkIfAnswerContinansPassChange(autoUpdateHashMap);
			if (value != PasswordChangedHelper.DO_NOTHING) {
				if (value == PasswordChangedHelper.CHANGE_PASSWORD) msg.arg1 = Constants.ARG_RESULT_CHANGE_PASS;
				if (value == PasswordChangedHelper.REMOVE_USER) msg.arg1 = Constants.ARG_RESULT_REMOVE_USER;			
			}
			msg.obj=autoUpdateHashMap;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Returns the same id that onPostExecute puts on the response.
	 */
	public int getWhatCommand()
	{return Constants.WHAT_AUTO_UPDATE_TASK;}

	
	
}
