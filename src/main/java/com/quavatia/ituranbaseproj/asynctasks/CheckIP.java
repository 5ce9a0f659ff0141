/*
 * Fetches the body of the URL in the check_ip_url string resource and delivers it as a string with
 * id 2. The AsyncResponseInterface is used in preference to the Handler.
 */
package com.quavatia.ituranbaseproj.asynctasks;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.quavatia.ituranbaseproj.IturanApp;
import com.quavatia.ituranbaseproj.R;
import com.quavatia.ituranbaseproj.network.NetworkWorker;
import com.quavatia.ituranbaseproj.utils.Converter;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class CheckIP extends AsyncTask<Void, Integer, String> {

	private Handler receiver = null;
	private AsyncResponseInterface responseInterface;

	public void init(Handler handler) {
		receiver = handler;
	}
	
	public void init(AsyncResponseInterface responseInterface) {
		this.responseInterface = responseInterface;
	}
	
	@Override
	protected String doInBackground(Void... param) {
		// This value is returned unchanged when sendGet yields null or an IOException occurs, so
		// in those cases the caller gets this address instead of an error.
		String ip = "127.0.0.1";

		try
		{
			HttpURLConnection urlConnection = NetworkWorker.sendGet(IturanApp.getInstance().getString(R.string.check_ip_url));
			
			InputStream in = null;
			if (urlConnection != null) {
				// A non-200 reply returns an error text in place of an address, and the receiver
				// gets it as the answer.
				if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					NetworkWorker.closeConn(urlConnection, null);
					return "Server returned HTTP " + urlConnection.getResponseCode() + " " + urlConnection.getResponseMessage();
				}
				in = urlConnection.getInputStream();
				ip = Converter.inputToString(in);
			}
			NetworkWorker.closeConn(urlConnection, in);
			
		} catch (IOException e)
		{
			e.printStackTrace();
		} 
		
		return ip;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		if (responseInterface != null) {
			ResponseHolder holder = new ResponseHolder();
			// Uses the same id 2 as the Handler path, so both routes label the answer alike.
			holder.setResponceID(2);
			holder.setResponceHashAnswer(result);
			responseInterface.handleAsyncResponse(holder);
			return;
		}
		
		// With neither receiver set, the result is dropped.
		if (receiver != null) {
			Message msgObj = receiver.obtainMessage(2);
			msgObj.obj = result;
			msgObj.sendToTarget();
		}
	}

}
