/*
 * Moves a user's alert notifications for one contact onto push delivery, in the background. The
 * background step encodes the credentials and fetches the IDs of the basic rule alerts. It then
 * fetches the user's rule alerts, keeps only those whose RuleID is in that set, and posts an add
 * or edit for the contact on each, with push always on. All three requests share the failed flag
 * and loginHashMap. onPostExecute turns them into one status, sent to responseInterface if set,
 * otherwise to handler, so one init call must come before the task completes.
 */
package com.quavatia.ituranbaseproj.asynctasks;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.quavatia.ituranbaseproj.IturanApp;
import com.quavatia.ituranbaseproj.dataHolder.AlertData;
import com.quavatia.ituranbaseproj.dataHolder.Alert_RuleContact;
import com.quavatia.ituranbaseproj.dataHolder.Alert_Rulesecm;
import com.quavatia.ituranbaseproj.network.NetworkWorker;
import com.quavatia.ituranbaseproj.utils.Constants;
import com.quavatia.ituranbaseproj.utils.Converter;
import com.quavatia.ituranbaseproj.utils.PasswordChangedHelper;
import com.quavatia.ituranbaseproj.utils.Utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class UpdateAlertsFromSmsToPush extends AsyncTask<String, Integer, String> {

	/**
	 * Created on first use by whichever finally block runs first. It holds only the encoded user
	 * name and password under "123userName" and "123userPass". PasswordChangedHelper reads it, and
	 * it is delivered as the result map.
	 */
	private HashMap<String, Object> loginHashMap;
	/**
	 * Any of the three requests sets this to true on a non-200 reply or an exception, and nothing
	 * resets it. One failed alert update among many therefore turns the whole result into "Error".
	 */
	private boolean failed = false;

	private Handler handler;

	private AsyncResponseInterface responseInterface;

	/**
	 * When set, this listener takes precedence over any handler in onPostExecute.
	 */
	public void init(AsyncResponseInterface responseInterface){
		this.responseInterface = responseInterface;
	}
	/**
	 * Used only when no AsyncResponseInterface was given.
	 */
	public void init(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Builds an AlertData from one parsed RuleAlert element. Numeric fields go through
	 * Converter.StringToInt. A missing IsActive becomes "", so the rule counts as active unless
	 * the value is "false" in any case. Each contact flag is true only for "true", and a missing
	 * value gives false.
	 */
	private AlertData parseAlert(HashMap<String, Object> alertHashInAlertsData){
		ArrayList<Alert_Rulesecm> alertsAlert_RulesecmArrayList = new ArrayList<Alert_Rulesecm>();
		String RuleID = (String) alertHashInAlertsData.get("RuleID");
		String Rulename = (String) alertHashInAlertsData.get("Rulename");
		String IsActive = (String) alertHashInAlertsData.get("IsActive");
		String RuleType = (String) alertHashInAlertsData.get("RuleType");
		String imageId = (String) alertHashInAlertsData.get("ImageId");
		String MapAction = (String) alertHashInAlertsData.get("MapAction");
		String Description = (String) alertHashInAlertsData.get("Description");
		// returns null if there is no element
		if(IsActive == null)
			IsActive = "";
		// Rulesecm
		String AlgoritemId ;
		String Ecmcode;
		boolean prevIsNotNull = false;
		// Scans the indexed keys Rulesecm0, Rulesecm1, and so on, up to the map size. Leading gaps
		// are skipped, but the first missing index after a found one stops the scan. Example: if
		// keys 1 and 2 exist, i=0 finds nothing and goes on, 1 and 2 are added, and i=3 breaks. If
		// keys 0 and 2 exist, the scan breaks at 1 and key 2 is never read.
		for(int i = 0;i<alertHashInAlertsData.size();i++){
			HashMap<String, Object> Rulesecm = (HashMap<String, Object>) alertHashInAlertsData.get("Rulesecm" + i);
			if(prevIsNotNull && Rulesecm == null)
				break;
			else{
				prevIsNotNull = Rulesecm!=null;
			}
			if(Rulesecm != null){
				AlgoritemId = (String)Rulesecm.get("AlgoritemId");
				Ecmcode = (String)Rulesecm.get("Ecmcode");
				Alert_Rulesecm alertsAlert_Rulesecm = new Alert_Rulesecm();
				alertsAlert_Rulesecm.setAlgoritemId(Converter.StringToInt(AlgoritemId));
				alertsAlert_Rulesecm.setEcmcode(Converter.StringToInt(Ecmcode));
				alertsAlert_RulesecmArrayList.add(alertsAlert_Rulesecm);

			}
		}
		// RuleContact
		String ContactID;
		String Contactname;
		String Contactemail;
		String Contactphone;
		String IsSms;
		String IsEmail;
		String contactIsActive;
		String push;
		// Stays null when no RuleContact key is found, so the AlertData then carries null rather
		// than an empty list.
		ArrayList<Alert_RuleContact> contactData = null;
		prevIsNotNull = false;
		// Uses the same gap rule as the Rulesecm scan above, applied to the RuleContact0,
		// RuleContact1, and following keys.
		for(int i = 0;i<alertHashInAlertsData.size();i++){
			HashMap<String, Object> contact = (HashMap<String, Object>) alertHashInAlertsData.get("RuleContact" + i);
			if(prevIsNotNull && contact == null)
				break;
			else{
				prevIsNotNull = contact!=null;
			}
			if(contact != null){

				if(contactData == null){
					contactData = new ArrayList<Alert_RuleContact>();
				}
				ContactID = (String)contact.get("ContactID");
				Contactname = (String)contact.get("Contactname");
				Contactemail = (String)contact.get("Contactemail");
				Contactphone = (String)contact.get("Contactphone");
				IsSms = (String)contact.get("IsSms");
				IsEmail = (String)contact.get("IsEmail");
				contactIsActive = (String)contact.get("IsActive");
				push= (String)contact.get("IsPush");
				if(IsSms == null)
					IsSms = "";
				if(IsEmail == null)
					IsEmail = "";
				if(contactIsActive == null)
					contactIsActive = "";
				if(push == null)
					push = "";
				Alert_RuleContact contactsInAlertsRule = new Alert_RuleContact();
				contactsInAlertsRule.setContactID(ContactID);
				contactsInAlertsRule.setContactemail(Contactemail);
				contactsInAlertsRule.setContactname(Contactname);
				contactsInAlertsRule.setContactphone(Contactphone);
				contactsInAlertsRule.setIsActive(contactIsActive.equalsIgnoreCase("true"));
				contactsInAlertsRule.setIsEmail(IsEmail.equalsIgnoreCase("true"));
				contactsInAlertsRule.setIsSms(IsSms.equalsIgnoreCase("true"));
				contactsInAlertsRule.setPush(push.equalsIgnoreCase("true"));

				contactData.add(contactsInAlertsRule);
			}
		}
		AlertData returnLine = new AlertData();
		returnLine.setRuleID(RuleID);
		returnLine.setRulename(Rulename);
		returnLine.setRuleType(Converter.StringToInt(RuleType));
		// Inverted test, so any value other than "false", including an empty one, marks the alert
		// as active.
		returnLine.setActive(!IsActive.equalsIgnoreCase("false"));
		returnLine.setImageId(Converter.StringToInt(imageId));
		returnLine.setMapAction(Converter.StringToInt(MapAction));
		returnLine.setDescription(Description);
		returnLine.setRulesstatuses(alertsAlert_RulesecmArrayList);
		returnLine.setContactData(contactData);
		return returnLine;
	}

	/**
	 * Returns the RuleIDs of the basic rule alerts. It returns an empty set on a non-200 reply, on
	 * no connection or on any exception, and then every user alert is dropped later. A non-200
	 * reply or an exception also marks the task as failed.
	 */
	private HashSet<String> getValidAlertsForAna(String userName, String password) {
		HashSet<String> hashSet = new HashSet<String>();
		String answer = null;
		InputStream is = null;
		HttpURLConnection conn = null;
		try {
			String varPrefix = Utils.getServerUrl(IturanApp.getInstance());
			String urlPref = varPrefix+"GetBasicRuleAlerts_WebService";
			conn = NetworkWorker.sendPost(urlPref, "UserName",userName,"Password",password,"isEncr","false");
			if (conn != null){

				if ((conn.getResponseCode()) != 200) {
					NetworkWorker.closeConn(conn,is);
					failed = true;
					return hashSet;
				}
				is = conn.getInputStream();

				answer =Converter.inputToString(is);
				Utils.writeLog("dev_2", "GetBasicRuleAlerts_WebService answer = "+answer);
				InputStream xmlIs = Converter.textToInput(answer);
				String tagName = "BasicRuleAlert_WebService";
				HashMap<String,Object> allAlerts = Utils.parseXml(xmlIs, tagName);
				xmlIs.close();
				//check for every alert
				int i = 0;
				HashMap<String,Object> elementXml = (HashMap<String,Object>)allAlerts.get(tagName+i);
				// Reads BasicRuleAlert_WebService0, 1, and so on, and stops at the first missing
				// index, so a gap hides every later entry.
				while(elementXml!=null) {
					String alertId = (String)elementXml.get("RuleID");
					hashSet.add(alertId); // add as an allowed alert id
					i+=1;
					elementXml = (HashMap<String,Object>)allAlerts.get(tagName+i);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			failed = true;
		}
		finally {
			// The finally block also runs on the early non-200 return, so after each request
			// loginHashMap holds the credentials the request used.
			loginHashMap = loginHashMap == null?new HashMap<String, Object>():loginHashMap;
			loginHashMap.put("123userName", userName);
			loginHashMap.put("123userPass", password);
		}
		// Reached after a success or a caught exception. The non-200 path closes the connection
		// inside its own branch instead.
		NetworkWorker.closeConn(conn,is);
		return hashSet;
	}

	/**
	 * Returns only the user alerts whose RuleID is in validRuleIds. Failures give an empty list and
	 * mark the task as failed.
	 */
	private ArrayList<AlertData> getUserRuleAlerts(String userName, String password, HashSet<String> validRuleIds) {
		ArrayList<AlertData> alertDataList = new ArrayList<AlertData>();
		String answer = null;
		InputStream is = null;
		HttpURLConnection conn = null;
		try {
			String varPrefix = Utils.getServerUrl(IturanApp.getInstance());
			String urlPref = varPrefix+"GetUserRuleAlerts";
			conn = NetworkWorker.sendPost(urlPref, "UserName",userName,"Password",password,"isEncr","false");
			if (conn != null){

				if ((conn.getResponseCode()) != 200) {
					NetworkWorker.closeConn(conn,is);
					failed = true;
					return alertDataList;
				}
				is = conn.getInputStream();

				answer =Converter.inputToString(is);
				Utils.writeLog("dev_2", "getUserRuleAlerts answer = "+answer);
				InputStream xmlIs = Converter.textToInput(answer);
				String tagName = "RuleAlert";
				HashMap<String,Object> allAlerts = Utils.parseXml(xmlIs, tagName);
				xmlIs.close();
				//check for every alert
				int i = 0;
				HashMap<String,Object> elementXml = (HashMap<String,Object>)allAlerts.get(tagName+i);
				// Each element is parsed before filtering. If the basic rule fetch failed,
				// validRuleIds is empty, so nothing is kept and no update is sent.
				while(elementXml!=null) {
					AlertData alertData = parseAlert(elementXml);

					String alertId = alertData.getRuleID();
					// keep only alerts whose rule id is valid
					if(validRuleIds.contains(alertId)) {
						alertDataList.add(alertData);
					}
					i+=1;
					elementXml = (HashMap<String,Object>)allAlerts.get(tagName+i);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			failed = true;
		}
		finally {
			loginHashMap = loginHashMap == null?new HashMap<String, Object>():loginHashMap;
			loginHashMap.put("123userName", userName);
			loginHashMap.put("123userPass", password);
		}
		NetworkWorker.closeConn(conn,is);
		return alertDataList;
	}

	/**
	 * Returns the first non-null contact whose ContactID equals contactId. It returns null when
	 * the alert has no contacts or no match. It also returns null when the alert is special and
	 * the match does not have SMS on. The caller treats null as a contact to add.
	 */
	private Alert_RuleContact getContactToUpdate(String contactId,AlertData alertData){
		Alert_RuleContact contactToUpdate = null;
		ArrayList<Alert_RuleContact> contactData = alertData.getContactData();
		if(contactData==null)return null;

		for(Alert_RuleContact alert_ruleContact : contactData){
			if(alert_ruleContact == null)
				continue;
			if(contactId.equals(alert_ruleContact.getContactID())){
				contactToUpdate = alert_ruleContact;
				break;
			}
		}
		if(contactToUpdate == null)
			return null;
		if(isSpecialAlert(alertData)){
			// a special alert keeps only a contact that already has sms enabled
			if(!contactToUpdate.isIsSms()){
				return null;
			}
		}
		return contactToUpdate;
	}

	/**
	 * True if any Rulesecm entry has Ecmcode 210 together with AlgoritemId 1. Since parseAlert
	 * always sets a list, the loop never sees null from that path.
	 */
	private boolean isSpecialAlert(AlertData alertData) {
		for(Alert_Rulesecm alert_rulesecm : alertData.getRulesstatuses()){
			if(alert_rulesecm.getEcmcode() == 210 && alert_rulesecm.getAlgoritemId() == 1)
				return true;

		}
		return false;
	}

	/**
	 * Chooses between an add and an edit for the contact on one alert. Example: a special alert
	 * whose contact has SMS off gets null from getContactToUpdate, so it posts action 1 with SMS
	 * true and email false. A non-special alert whose contact exists with email on posts action 2
	 * with SMS false and email true.
	 */
	private void updateAlertFromSMSToPush(String userName, String password,String contactId, AlertData alertData) {
		Alert_RuleContact contactToUpdate = getContactToUpdate(contactId,alertData);
		InputStream is = null;
		HttpURLConnection conn = null;
		try {
			// This base URL comes from getNewServerUrl, while the two fetch requests use
			// getServerUrl.
			String varPrefix = Utils.getNewServerUrl(IturanApp.getInstance());
			String urlPref = varPrefix+"AppAlertContacts";
			String action = "2"; // EDIT
			boolean isSendSMS = false;
			boolean isEmail = false;
			if(contactToUpdate ==null){
				// creating a new entry of contact
				action = "1"; // ADD
				isSendSMS = isSpecialAlert(alertData);
			}else {
				if (isSpecialAlert(alertData)) {
					isSendSMS = contactToUpdate.isIsSms();
				}
				isEmail = contactToUpdate.isIsEmail();
			}

			String isSendEmail = isEmail?"true":"false";
			String sIsSendSMS = (isSendSMS?"true":"false");
			conn = NetworkWorker.sendPost(urlPref,
					"UserName",userName,
					"Password",password,
					"action",action,
					"contactId",contactId,
					"alertId",alertData.getRuleID(),
					"isSendSMS",sIsSendSMS,
					"isSendEmail", isSendEmail,

					"isSendPush","true",
					"appId","62");

			if (conn != null){
				if ((conn.getResponseCode()) != 200) {
					NetworkWorker.closeConn(conn,is);
					failed = true;
					return;
				}
				is = conn.getInputStream();

				// The reply body is only logged. Success depends only on the HTTP 200 code.
				String answerContact =Converter.inputToString(is);
				Utils.writeLog("dev_2", "updateAlertFromSMSToPush answer = "+answerContact);
			}

		} catch (Exception e) {
			e.printStackTrace();
			failed = true;
		}
		finally {
			loginHashMap = loginHashMap == null?new HashMap<String, Object>():loginHashMap;
			loginHashMap.put("123userName", userName);
			loginHashMap.put("123userPass", password);
		}
		NetworkWorker.closeConn(conn,is);
	}

	/**
	 * The parameter order must match what doInBackground reads: user name, password, then contact
	 * ID. As with any AsyncTask, each instance can run only once.
	 */
	public void startProcess(String userName, String password,String contactId){
		this.execute(userName,password,contactId);
	}

	@Override
	protected String doInBackground(String... params) {
		String userName = params[0];
		String password = params[1];
		String contactId = params[2];
		// The credentials are encoded once here. These encoded values go to all three requests and
		// into loginHashMap.
		userName = NetworkWorker.encodeVariables(userName);
		password = NetworkWorker.encodeVariables(password);
		HashSet<String> validRuleIds = getValidAlertsForAna(userName,password);

		ArrayList<AlertData> useAlertData = getUserRuleAlerts(userName,password,validRuleIds);

		// The list is empty when either fetch failed or when none of the user's alerts is a basic
		// rule alert.
		if(!useAlertData.isEmpty()){
			for(AlertData alertData : useAlertData){
				updateAlertFromSMSToPush(userName,password,contactId, alertData);
			}
		}
		// "OK" gives status 1000 unless the password-change check on loginHashMap overrides it; a
		// failed request gives 1001.
		return failed ? "Error" : "OK";
	}

	@Override
	protected void onPostExecute(String result) {
		// The status starts as OK or FAIL. PasswordChangedHelper's reading of loginHashMap can
		// then replace it with change-password or remove-user.
		if (responseInterface != null) {
			ResponseHolder responseHolder = new ResponseHolder();
			responseHolder.setResponceID(Constants.WHAT_GET_USER_ALERTS);
			if ("OK".equalsIgnoreCase(result))
				responseHolder.setResponceStatus(Constants.ARG_RESULT_OK);
			else
				responseHolder.setResponceStatus(Constants.ARG_RESULT_FAIL);

			if (PasswordChangedHelper.checkIfAnswerContinansPassChange(loginHashMap) == PasswordChangedHelper.CHANGE_PASSWORD){
				responseHolder.setResponceStatus(Constants.ARG_RESULT_CHANGE_PASS);
			}
			if (PasswordChangedHelper.checkIfAnswerContinansPassChange(loginHashMap) == PasswordChangedHelper.REMOVE_USER){
				responseHolder.setResponceStatus(Constants.ARG_RESULT_REMOVE_USER);
			}
			responseHolder.setResponceHashMap(loginHashMap);
			responseInterface.handleAsyncResponse(responseHolder);

		} else {
			// Carries the same status logic as the listener branch, with the status in arg1 and
			// the map in obj.
			Message msg = new Message();
			msg.what = Constants.WHAT_GET_USER_ALERTS;
			if ("OK".equalsIgnoreCase(result)){
				msg.arg1 = Constants.ARG_RESULT_OK;
			}
			else{
				msg.arg1 = Constants.ARG_RESULT_FAIL;
			}
			if (PasswordChangedHelper.checkIfAnswerContinansPassChange(loginHashMap) == PasswordChangedHelper.CHANGE_PASSWORD){
				msg.arg1 = Constants.ARG_RESULT_CHANGE_PASS;
			}
			if (PasswordChangedHelper.checkIfAnswerContinansPassChange(loginHashMap) == PasswordChangedHelper.REMOVE_USER){
				msg.arg1 = Constants.ARG_RESULT_REMOVE_USER;
			}
			msg.obj = loginHashMap;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Returns the same ID that is used as the response ID and as msg.what.
	 */
	public int getWhatCommand(){
		return Constants.WHAT_GET_USER_ALERTS;
	}


}
