/*
 * Requests a one-time password for a user from the newer server endpoint and passes the outcome to
 * the caller. doInBackground posts the user name and password and records the HTTP status and
 * message in BadLoginDataHolder. It then reads the JSON reply into AskOtpClass and returns its
 * errorCode. onPostExecute hands that code to BadLoginDataHolder and then to either the
 * AsyncResponseInterface or the Handler, with the interface taking precedence. One init overload
 * must run before execute.
 */
package com.quavatia.ituranbaseproj.asynctasks;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.google.gson.annotations.SerializedName;
import com.quavatia.ituranbaseproj.IturanApp;
import com.quavatia.ituranbaseproj.dataHolder.BadLoginDataHolder;
import com.quavatia.ituranbaseproj.network.NetworkWorker;
import com.quavatia.ituranbaseproj.utils.Constants;
import com.quavatia.ituranbaseproj.utils.Converter;
import com.quavatia.ituranbaseproj.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;

public class AskOtp extends AsyncTask<String, Integer, String> {
	private  HashMap<String, Object> askOtpHashMap;
	private Handler handler;
	private AsyncResponseInterface responseInterface;
	
	/**
	 * Gson target for the JSON reply; fields that are absent from the reply stay null.
	 */
	private static class AskOtpClass {
		@SerializedName("errorCode")
		private String errorCode;
		@SerializedName("errorDescription")
		private String errorDescription;
		@SerializedName("sentTo")
		private String sentTo;
	}
	
	@Override
	protected String doInBackground(String... params) {
		// Stays empty when the JSON cannot be parsed or an exception is thrown, and becomes null
		// if the JSON has no errorCode. In all these cases onPostExecute reports failure.
		String errorCode="";
		String userName = params[0];
		String userPass = params[1];
		// The phone number is not posted; it only goes into the result map.
		String userPhone = params[2];
		HttpURLConnection urlConnection = null;
		InputStream in = null;
		try {
			String strUrl = Utils.getNewServerUrl(IturanApp.getInstance());
			params[0]=NetworkWorker.encodeVariables(userName);
			params[1]=NetworkWorker.encodeVariables(userPass);
			String urlPref = strUrl + "appactivation";
			
			

			urlConnection = NetworkWorker.sendPost(urlPref, "userName", params[0], "password", params[1]);
			// The status is recorded before the 200 check, so BadLoginDataHolder also sees error
			// codes and their messages.
			BadLoginDataHolder.setServerAnswerCode(urlConnection.getResponseCode());
			BadLoginDataHolder.setResponseError(urlConnection.getResponseMessage());
			
			
			int responseCode = urlConnection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				NetworkWorker.closeConn(urlConnection, null);
				return "Server returned HTTP " + urlConnection.getResponseCode() + " " + urlConnection.getResponseMessage();
			}
			in = urlConnection.getInputStream();
			String serverAnswer = Converter.inputToString(in);
			
			// The body is read to a string first and then re-wrapped as a stream for the JSON
			// parse; getBytes uses the platform default charset.
			ByteArrayInputStream bais = new ByteArrayInputStream(serverAnswer.getBytes());
			AskOtpClass aoc = Converter.inputToClass(bais, AskOtpClass.class);
			bais.close();
			if (aoc != null) {
				errorCode = aoc.errorCode;
				Utils.writeLog("askOtp", aoc.errorDescription);
			} else
				Utils.writeLog("askOtp", "Json error");
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		// The non-200 branch returns before reaching this point, so in that case no map is built
		// and the receiver gets a null map. An exception inside the try still falls through to
		// here.
		if (askOtpHashMap == null)
			askOtpHashMap = new HashMap<String, Object>();
		askOtpHashMap.put("123userName",userName);
		askOtpHashMap.put("123userPass",userPass);
		askOtpHashMap.put("123userPhone",userPhone);
		NetworkWorker.closeConn(urlConnection, in);
		return errorCode;
	}

	
	
	
	public  AskOtp() {
	}
	
	public void init(Handler handler) {
		this.handler = handler;
	}
	
	public void init(AsyncResponseInterface responseInterface) {
		this.responseInterface = responseInterface;
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// The raw result, including an HTTP error text, goes to BadLoginDataHolder before any
		// receiver is told.
		BadLoginDataHolder.setDataFromIturan(result);

		if (responseInterface != null) {
			ResponseHolder holder = new ResponseHolder();
			holder.setResponceID(Constants.WHAT_ASK_OTP_TASK);
			// A missing error code counts as a failure.
			if ("0".equalsIgnoreCase(result)) {
				holder.setResponceStatus(Constants.ARG_RESULT_OK);
			} else {
				holder.setResponceStatus(Constants.ARG_RESULT_FAIL);
			}
			holder.setResponceHashMap(askOtpHashMap);
			responseInterface.handleAsyncResponse(holder);
		} else {
			Message msg = new Message();
			msg.what=Constants.WHAT_ASK_OTP_TASK;
			// Only the exact text "0" sets ARG_RESULT_OK; any other code, an HTTP error text or an
			// empty string sets ARG_RESULT_FAIL.
			if ("0".equalsIgnoreCase(result))
				msg.arg1 =Constants.ARG_RESULT_OK;
			else
				msg.arg1 = Constants.ARG_RESULT_FAIL;
			msg.obj = askOtpHashMap;
			handler.sendMessage(msg);
		}
	}
	
	

}
