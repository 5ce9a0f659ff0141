/*
 * Sends a terms-acceptance POST for a user to the server and reports the outcome to the caller.
 * One of the init overloads must run before execute, because doInBackground reads the stored
 * Context for the server URL and onPostExecute needs a receiver. When both receivers are set, the
 * AsyncResponseInterface is used instead of the Handler. doInBackground parses the XML reply into
 * a map, adds the raw credentials to it and returns the ReturnCode. onPostExecute maps that code
 * to a status and lets PasswordChangedHelper override it.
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

public class AcceptEulaTask extends AsyncTask<String, Integer, String> {

	private  String urlPref = "TermsWereAccepted?UserName=%s&Password=%s&Accepted=true";
	/**
	 * Parsed reply, filled in doInBackground and read in onPostExecute. It also carries the plain
	 * user name and password under the 123-prefixed keys, so every receiver gets the credentials
	 * along with the reply.
	 */
	private HashMap<String, Object> acceptEulaHashMap;

	private Context m_context;
	private AsyncResponseInterface responseInterface;
	private Handler handler;

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
	public AcceptEulaTask()
	{
	}
	
	/**
	 * Handler route, used only when no AsyncResponseInterface has been set.
	 */
	public void init(Context context,Handler handler)
	{
		this.m_context=context;
		this.handler = handler;
	}
	
	public void init(Context context, AsyncResponseInterface responseInterface) {
		this.m_context=context;
		this.responseInterface = responseInterface;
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
			
			urlPref = strUrl + "TermsWereAccepted";

			urlConnection = NetworkWorker.sendPost(urlPref, "UserName", params[0], "Password", params[1], "Accepted", "True");

			int responseCode = urlConnection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				NetworkWorker.closeConn(urlConnection, null);
				// A non-200 reply returns a text message instead of a return code, which onPostExecute
				// reports as status 1001.
				return "Server returned HTTP " + urlConnection.getResponseCode() + " " + urlConnection.getResponseMessage();
			}
			in = urlConnection.getInputStream();
			acceptEulaHashMap = Utils.parseXml(in, "EventsReport_Trip");
			// A reply without ReturnCode leaves null here, and an exception before this line
			// leaves the empty string; onPostExecute treats both as a failure.
			returnAnswer = (String) acceptEulaHashMap.get("ReturnCode");

		} catch(Exception e) {
			e.printStackTrace();	
		} finally {
			// The finally block also runs on the non-200 return and after exceptions, so the map
			// exists and holds the credentials whenever onPostExecute reads it.
			if (acceptEulaHashMap == null)
			acceptEulaHashMap = new HashMap<String, Object>();
			acceptEulaHashMap.put("123userName",userName);
			acceptEulaHashMap.put("123userPass",userPass);
		}
		NetworkWorker.closeConn(urlConnection, in);
		return returnAnswer;
		
	}
	
	@Override
	protected void onPostExecute(String result) {
		if (responseInterface != null) {
			ResponseHolder holder = new ResponseHolder();
			holder.setResponceID(Constants.WHAT_ACCEPT_EUALA);
			// "OK" is matched ignoring case, so a ReturnCode of "ok" also yields ARG_RESULT_OK.
			holder.setResponceStatus("OK".equalsIgnoreCase(result) ? Constants.ARG_RESULT_OK : Constants.ARG_RESULT_FAIL);
			holder.setResponceHashMap(acceptEulaHashMap);
			// The helper's verdict overrides the OK or FAIL status: CHANGE_PASSWORD and
			// REMOVE_USER each replace it, and DO_NOTHING keeps it.
			int value = PasswordChangedHelper.checkIfAnswerContinansPassChange(acceptEulaHashMap);
			if (value != PasswordChangedHelper.DO_NOTHING) {
				if (value == PasswordChangedHelper.CHANGE_PASSWORD) 
					holder.setResponceStatus(Constants.ARG_RESULT_CHANGE_PASS);
				if (value == PasswordChangedHelper.REMOVE_USER) 
					holder.setResponceStatus(Constants.ARG_RESULT_REMOVE_USER);			
			}
			responseInterface.handleAsyncResponse(holder);
		} else {
			// The Handler path carries the same result as the holder path, spread over what, arg1
			// and obj.
			Message msg = new Message();
			msg.what = Constants.WHAT_ACCEPT_EUALA;
			msg.arg1 = "OK".equalsIgnoreCase(result) ? Constants.ARG_RESULT_OK : Constants.ARG_RESULT_FAIL;
			msg.obj = acceptEulaHashMap;
			int value = PasswordChangedHelper.checkIfAnswerContinansPassChange(acceptEulaHashMap);
			if (value != PasswordChangedHelper.DO_NOTHING) {
				if (value == PasswordChangedHelper.CHANGE_PASSWORD) msg.arg1 = Constants.ARG_RESULT_CHANGE_PASS;
				if (value == PasswordChangedHelper.REMOVE_USER) msg.arg1 = Constants.ARG_RESULT_REMOVE_USER;			
			}
			handler.sendMessage(msg);
		}
	}
	
	public int getWhatCommand(){return 113;}
	
	
}
