/*
 * Checks login details against the GetUserPlatforms service in the background. The background step
 * records the inputs, HTTP code and message in BadLoginDataHolder. It parses the "Veh" XML reply
 * into loginHashMap, adds the inputs to that map, and returns the reply's ReturnCode. When a
 * listener is registered, it also turns each vehicle entry into a Platform. onPostExecute maps the
 * result text to OK, FAIL or show-EULA and delivers it to the listener or, failing that, the
 * handler.
 */
package com.quavatia.ituranbaseproj.asynctasks;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.quavatia.ituranbaseproj.IturanApp;
import com.quavatia.ituranbaseproj.dataHolder.BadLoginDataHolder;
import com.quavatia.ituranbaseproj.dataHolder.Platform;
import com.quavatia.ituranbaseproj.network.NetworkWorker;
import com.quavatia.ituranbaseproj.utils.Constants;
import com.quavatia.ituranbaseproj.utils.Converter;
import com.quavatia.ituranbaseproj.utils.Utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

public class VerifyDetailsAsyncTask extends AsyncTask<String, Integer, String> {

	/**
	 * Holds the parsed reply plus the raw, unencoded inputs under "123userName", "123userPass",
	 * "123userPhone", "123storedPassword" and "fromMemory".
	 */
	private HashMap<String, Object> loginHashMap;
	private String urlPref = "GetUserPlatforms?Username=%s&Password=%s&GetAddress=True";
	/**
	 * Filled only when responseInterface is set, and forwarded only when it is non-empty.
	 */
	private ArrayList<Platform> platforms = null;

	private Handler handler;

	private AsyncResponseInterface responseInterface;

	protected void onPreExecute() {
		super.onPreExecute();
	}

	public void init(AsyncResponseInterface responseInterface){
		this.responseInterface = responseInterface;
	}

	public void init(Handler handler) {
		this.handler = handler;
	}

	@Override
	protected String doInBackground(String... params) {

		// The first three params are required: user name, password and the fromMemory flag. The
		// phone number at index 3 and the stored password at index 4 are optional and default to
		// "".
		String userName = params[0];
		String userPass = params[1];
		String fromMemory = params[2];
		String phoneNumber = "";
		if(params.length > 3){
			phoneNumber = params[3];
		}
		String storedPass = "";
		if(params.length > 4){
			storedPass = params[4];
		}

		BadLoginDataHolder.setUserName(userName);
		BadLoginDataHolder.setPassword(userPass);
		BadLoginDataHolder.initNow();
		String returnCodeStr = "";
		InputStream is = null;
		HttpURLConnection conn=null;
		try {
			String varPrefix = Utils.getServerUrl(IturanApp.getInstance());

			// The encoded values overwrite the params array and are what the POST sends. The raw
			// locals are still the values stored in loginHashMap.
			params[0] = NetworkWorker.encodeVariables(userName);
			params[1] = NetworkWorker.encodeVariables(userPass);

			urlPref = varPrefix+"GetUserPlatforms";
			conn = NetworkWorker.sendPost(urlPref,
					"UserName",params[0],
					"Password",params[1],
					"GetAddress","True");

			// If sendPost gives null, this call throws. The catch then leaves the result as "",
			// which onPostExecute reports as FAIL.
			BadLoginDataHolder.setServerAnswerCode(conn.getResponseCode());
			BadLoginDataHolder.setResponseError(conn.getResponseMessage());
			if (conn.getResponseCode() == 200) {

				is = conn.getInputStream();
			} else {
				NetworkWorker.closeConn(conn,null);
				// This early return still runs the finally block. It skips the platform parsing,
				// and it closes the connection here instead of at the end.
				return "Server returned HTTP " + conn.getResponseCode()
						+ " " + conn.getResponseMessage();
			}

			loginHashMap = Utils.parseXml(is, "Veh");
			// This value becomes the task result. A missing ReturnCode gives null, which matches
			// neither "OK" nor the terms text and so ends as FAIL.
			returnCodeStr = (String) loginHashMap
					.get("ReturnCode");
			//xml will return userPlatforms here - they will be gotten from the loginHashMap
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {

			loginHashMap = loginHashMap == null?new HashMap<String, Object>():loginHashMap;
			loginHashMap.put("123userName", userName);
			loginHashMap.put("123userPass", userPass);
			loginHashMap.put("123userPhone", phoneNumber);
			loginHashMap.put("123storedPassword", storedPass);
			loginHashMap.put("fromMemory", fromMemory);

		}

		// parse the returned platforms, stopping at the first one that fails
		if(responseInterface != null){
			platforms = new ArrayList<>();
			// Reads Veh0 through Veh(size-1) and skips missing indices. The first entry that
			// throws ends the loop, and the platforms parsed before it are kept.
			for(int i = 0;i<loginHashMap.size();i++){
				HashMap<String, Object> elementXml = (HashMap<String, Object>)  loginHashMap.get("Veh"+i);
				if (elementXml == null) continue;
				try {
					Platform newPlatform = parsePlatformData(elementXml);
					platforms.add(newPlatform);
				} catch (Exception e) {
					break;
				}
			}
		}
		NetworkWorker.closeConn(conn,is);
		return returnCodeStr;
	}

	/**
	 * Builds a Platform from one Veh element. Numeric fields go through Converter.StirngToInt. A
	 * missing IsSafety makes equalsIgnoreCase throw, and the caller's catch turns that into the
	 * end of the list.
	 */
	private Platform parsePlatformData(HashMap<String, Object> elementXml) {
		Platform newPlatform = new Platform();
		String speedInKmh = (String) elementXml.get("Speed");
		String Head = (String) elementXml.get("Head");
		String driverId = (String) elementXml.get("driverId");
		String PlatformId = (String) elementXml.get("PlatformId");
		String Plate = (String) elementXml.get("Plate");
		String Label = (String) elementXml.get("Label");
		String Lat = (String) elementXml.get("Lat");
		String Lon = (String) elementXml.get("Lon");
		String Address = (String) elementXml.get("Address");
		String Date = (String) elementXml.get("Date");

		String driverPhone = (String) elementXml.get("driverphone");
		String isSafety = (String) elementXml.get("IsSafety");
		String driverName = (String) elementXml.get("driverName");
		String LastMileage = (String) elementXml.get("LastMileage");
		String Model = (String) elementXml.get("Model");

		// LastMileage is truncated to a whole number, for example "1234.7" becomes "1234". A
		// missing or empty value becomes "0". A non-numeric value throws and ends the caller's
		// loop.
		if(LastMileage!=null && LastMileage.length()>0)
			LastMileage = String.valueOf((int) Math.floor(Float.parseFloat(LastMileage)));
		else
			LastMileage = "0";

		newPlatform.set_Speed(Converter.StirngToInt(speedInKmh));
		newPlatform.set_Head(Converter.StirngToInt(Head));
		newPlatform.set_driverId(Converter.StirngToInt(driverId));
		newPlatform.set_Speed(Converter.StirngToInt(speedInKmh));
		newPlatform.set_PlatformId(Converter.StirngToInt(PlatformId));
		newPlatform.set_lastMileage(LastMileage);
		newPlatform.set_Model(Model);
		newPlatform.set_Driverphone(driverPhone);
		newPlatform.set_Plate(Plate);
		newPlatform.set_Label(Label);
		newPlatform.set_Lat(Lat);
		newPlatform.set_Lon(Lon);
		newPlatform.set_Address(Address);
		newPlatform.set_Date(Date);

		newPlatform.set_Safety(isSafety.equalsIgnoreCase("true"));
		newPlatform.set_DriverName(driverName);
		return newPlatform;
	}

	@Override
	protected void onPostExecute(String result) {
		// Every result is stored here first, including an HTTP error text or an empty string.
		BadLoginDataHolder.setDataFromIturan(result);
		if(responseInterface != null){
			ResponseHolder responseHolder = new ResponseHolder();
			responseHolder.setResponceID(Constants.WHAT_VERIFY_DETAILS_TASK);
			if("OK".equalsIgnoreCase(result))
				responseHolder.setResponceStatus(Constants.ARG_RESULT_OK);
			else
				responseHolder.setResponceStatus(Constants.ARG_RESULT_FAIL);

			// Checked after OK or FAIL, so the terms-not-accepted reply replaces FAIL with the
			// show-EULA status.
			if ("Terms And conditions were not accepted yet".equalsIgnoreCase(result))
				responseHolder.setResponceStatus(Constants.ARG_RESULT_SHOW_EULA);
			responseHolder.setResponceHashMap(loginHashMap);
			if(platforms!=null && !platforms.isEmpty()){
				responseHolder.setPlatforms(platforms);
			}
			responseInterface.handleAsyncResponse(responseHolder);
		}
		else{
			Message msg = new Message();
			msg.what = Constants.WHAT_VERIFY_DETAILS_TASK;
			if("OK".equalsIgnoreCase(result)){
				msg.arg1 = Constants.ARG_RESULT_OK;
			}
			else {
				msg.arg1 = Constants.ARG_RESULT_FAIL;
			}
			if("Terms And conditions were not accepted yet".equalsIgnoreCase(result)){
				msg.arg1 = Constants.ARG_RESULT_SHOW_EULA;
			}
			msg.obj = loginHashMap;
			handler.sendMessage(msg);
		}


	}

	/**
	 * Returns the same ID that is used as the response ID and as msg.what.
	 */
	public int getWhatCommand(){
		return Constants.WHAT_VERIFY_DETAILS_TASK;
	}


}
