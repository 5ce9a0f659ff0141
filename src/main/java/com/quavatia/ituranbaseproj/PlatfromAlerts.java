/*
 * Shows the alert rules of the platform selected in MainActivity as a list and opens a detail
 * screen for a tapped rule. onCreateView builds the view once, shows a progress dialog, posts a
 * delayed message with arg1 1001 to connHandler and starts GetRuleAlerts with the login and
 * platform id. connHandler checks that the reply matches the current login and platform, then
 * fills alert_adapter with one AlertData per numbered "RuleAlert" entry, built by parseAlert. The
 * exit button and popupReceiver both leave the screen by sending a Back key press to the activity.
 */
package com.quavatia.ituranbaseproj;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavatia.ituranbaseproj.adapters.AlertAdapter;
import com.quavatia.ituranbaseproj.asynctasks.GetRuleAlerts;
import com.quavatia.ituranbaseproj.dataHolder.AlertData;
import com.quavatia.ituranbaseproj.dataHolder.Alert_RuleContact;
import com.quavatia.ituranbaseproj.dataHolder.Alert_Rulesecm;
import com.quavatia.ituranbaseproj.dataHolder.Platform;
import com.quavatia.ituranbaseproj.utils.Constants;
import com.quavatia.ituranbaseproj.utils.Converter;
import com.quavatia.ituranbaseproj.utils.GraphicHelper;
import com.quavatia.ituranbaseproj.utils.PasswordChangedHelper;
import com.quavatia.ituranbaseproj.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class PlatfromAlerts extends Fragment
{
    /**
     * Cached root view. onCreateView inflates and fetches only while this is null, so coming back
     * to the fragment reuses the old list and sends no new request.
     */
    View alertView=null;
    public PlatfromAlerts()
	{
	}
    ListView lstAlerts;
    Platform item;
	TextView txtName,txtPlate;
    ImageView btnExit;
	AlertAdapter  alert_adapter;
	
	/**
	 * Given to every popup shown here. Any message it gets sends Back down and up to the activity,
	 * so closing the popup also closes this screen.
	 */
	Handler popupReceiver = new Handler(Looper.getMainLooper())
			{
				@Override public void dispatchMessage(Message msg)
				{
					if (getActivity()==null) return;
					KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK) ;
					getActivity().dispatchKeyEvent(event);
					event = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK) ;
					getActivity().dispatchKeyEvent(event);
				}
			} ;
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,  
            Bundle savedInstanceState) 
	{
    	if (alertView==null)
	    {
	    	
	    	alertView = inflater.inflate(R.layout.fragment_alert_list, container, false);
	        lstAlerts=(ListView)  alertView.findViewById(R.id.lstAlerts);
	        txtName=(TextView)  alertView.findViewById(R.id.txtName);
	        txtPlate=(TextView)  alertView.findViewById(R.id.txtPlate);
	        btnExit=(ImageView)  alertView.findViewById(R.id.btnExit);
	        
		    alert_adapter = new AlertAdapter(getActivity(), 0);
			lstAlerts.setAdapter(alert_adapter);
			MainActivity context =(MainActivity)getActivity();
			// The platform whose alerts are listed. Its id is sent with the request, and
			// connHandler drops replies for any other id.
			item=((MainActivity)getActivity()).getSelectedItem();
			
			txtName.setText(item.getName());
			txtPlate.setText(item.get_Plate());
	    	GetRuleAlerts alert=new GetRuleAlerts();

	    	btnExit.setOnClickListener(btnExitAction);
	    	// Must run before execute so the task reports to connHandler.
	    	alert.init(context, connHandler);
	    	String title= getString(R.string.alerts);
	    	String txt= getString(R.string.loadingData);
			// A 1000 result hides the progress dialog; on any other result the error popup
			// replaces it.
			GraphicHelper.showProgress(getActivity(), title, txt);
			// timeout message, removed when the real response arrives
			Message msg= connHandler.obtainMessage(alert.getWhatCommand(),
					1001, 0);
			connHandler.sendMessageDelayed(msg, Constants.TIME_OUT);
			// Parameters are user name, password and platform id as text. connHandler expects them
			// echoed back under "123userName", "123userPass" and "123platformID".
			alert.execute(new String[] { context.muserName,
					context.mpassword, "" + item.get_PlatformId() });
			lstAlerts.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
						long arg3) {
					((MainActivity) getActivity()).UnSelectAllPlatforms();
					// Shadows the platform field. This is the tapped row's alert.
					AlertData item=(AlertData)alert_adapter.getItem(arg2);
					showAlertDetail(item);
				}
				
			});
	    }
	      
        return alertView;
	}
    /**
     * Sets showPlatformMap to true, which connHandler requires before it fills the list. It then
     * swaps the detail fragment into top_fragment on the back stack, so Back returns to this list.
     */
    public void showAlertDetail(AlertData item)
	  {
		  ((MainActivity)getActivity()).closeDialer();
		  ((MainActivity)getActivity()).showPlatformMap = true;
		  ((MainActivity)getActivity()).showImageHolders();
		  
		
		  Fragment newFragment = new PaltformAlertDetail();
		  
		  ((PaltformAlertDetail)newFragment).setData(item);
			                    		  
		 FragmentTransaction transaction = getFragmentManager().beginTransaction();
		 transaction.replace(R.id.top_fragment, newFragment,"ExtraData");
		 transaction.addToBackStack("ExtraData");
	     transaction.commit();	  
	  }
    /**
     * Reads numbered sub-maps from index 0 until the first missing one, so a gap ends the scan.
     * With "Rulesecm0", "Rulesecm1" and "Rulesecm3", two rules are kept. rulesstatuses is always a
     * list, possibly empty.
     */
    private AlertData parseAlert(HashMap<String, Object> obj)
	{
		ArrayList<Alert_Rulesecm> rulesstatuses = new ArrayList<Alert_Rulesecm>();
		HashMap<String,String> hashItem ;
		String RuleId,RuleName,IsActive,Ruletype,imageId,mapAction,description;
		RuleId=(String)obj.get("RuleID");
		RuleName=(String)obj.get("Rulename");
		IsActive=(String)obj.get("IsActive");
		Ruletype=(String)obj.get("RuleType");
		imageId=(String)obj.get("ImageId");
		mapAction=(String)obj.get("MapAction");
		description=(String)obj.get("Description");
		hashItem=(HashMap<String,String>)obj.get("Rulesecm"+0);
		int ind=0;
		while (hashItem!=null)
		{
			String Algoritemid,Ecmcode;
			
			
			Algoritemid=(String)hashItem.get("AlgoritemId");
			Ecmcode=(String)hashItem.get("Ecmcode");
			Alert_Rulesecm rule = new Alert_Rulesecm();
			rule.setAlgoritemId(Converter.StringToInt(Algoritemid));
			rule.setEcmcode(Converter.StringToInt(Ecmcode));
			rulesstatuses.add(rule);
			ind++;
			hashItem=(HashMap<String,String>)obj.get("Rulesecm"+ind);
		}
		ArrayList<Alert_RuleContact> contactData =null ;
		ind=0;
		hashItem=(HashMap<String,String>)obj.get("RuleContact"+0);
		while (hashItem!=null)
		{
			// Created only on the first contact, so contactData stays null, not empty, when there
			// is no "RuleContact0".
			if (contactData==null) contactData = new ArrayList<Alert_RuleContact>();
			String ContactId,Contactemail,Contactname,Contactphone,IsSms,IsEmail,IsPush,ContactIsActive;
			ContactId=(String)hashItem.get("ContactID");
			Contactname=(String)hashItem.get("Contactname");
			Contactemail=(String)hashItem.get("Contactemail");
			Contactphone=(String)hashItem.get("Contactphone");
			IsSms=(String)hashItem.get("IsSms");
			IsEmail=(String)hashItem.get("IsEmail");
			IsPush=(String)hashItem.get("IsPush");
			ContactIsActive=(String)hashItem.get("IsActive");
			// Missing flags become empty text, so the equalsIgnoreCase checks below give false.
			if (IsSms==null) IsSms="";
			if (IsEmail==null) IsEmail="";
			if (IsPush==null) IsPush="";
			if (ContactIsActive==null) ContactIsActive="";
			Alert_RuleContact data = new Alert_RuleContact();
			data.setContactID(ContactId);
			data.setContactemail(Contactemail);
			data.setContactname(Contactname);
			data.setContactphone(Contactphone);
			data.setPush(IsPush.equalsIgnoreCase("true"));
			data.setIsActive(ContactIsActive.equalsIgnoreCase("true"));
			data.setIsEmail(IsEmail.equalsIgnoreCase("true"));
			data.setIsSms(IsSms.equalsIgnoreCase("true"));
			contactData.add(data);
			
			ind++;
			hashItem=(HashMap<String,String>)obj.get("RuleContact"+ind);
		}
		AlertData data = new AlertData();
		data.setRuleID(RuleId);
		data.setRulename(RuleName);
		data.setRuleType(Converter.StringToInt(Ruletype));
		// Active unless the text is "false" in any case. So "TRUE", "0" or "yes" all count as
		// active.
		data.setActive(!(IsActive.equalsIgnoreCase("false")));
		data.setImageId(Converter.StringToInt(imageId));
		data.setMapAction(Converter.StringToInt(mapAction));
		data.setDescription(description);
		data.setRulesstatuses(rulesstatuses);
		data.setContactData(contactData);

		return data;
	}
	Handler connHandler = new Handler(Looper.getMainLooper()) 
	{
		@Override
		public void dispatchMessage(Message msg) 
		{
			if (msg.what==Constants.WHAT_GET_ALERTS)
			{
				// credentials rejected: go back to login
				if ( msg.arg1==Constants.ARG_RESULT_CHANGE_PASS ||
						msg.arg1==Constants.ARG_RESULT_REMOVE_USER)	
				{
					PasswordChangedHelper.revertFragmentBackToLogin(getActivity(),msg.arg1);
					return;
				}
				// Cancels any pending message of this kind, including the delayed 1001 one, before
				// the detach check. It is skipped only when credentials were rejected.
				removeMessages(msg.what);
				if (getActivity() == null) return;
				if (msg.arg1 == Constants.ARG_RESULT_OK) 
				{
					GraphicHelper.hideDialog();

					MainActivity context = ((MainActivity) getActivity());
					HashMap<String, Object> hashRes = (HashMap<String, Object>) msg.obj;
					// The reply echoes its request parameters. A reply for another platform, or
					// for a login changed since the request, is ignored without touching the list.
					String userName = (String) hashRes.get("123userName");
					String userPass = (String) hashRes.get("123userPass");
					String platformID = (String) hashRes.get("123platformID");
					int platform = Integer.parseInt(platformID);
					if (context==null) return;
					if (context.muserName==null) return;
					if (context.mpassword==null) return;
					if (item.get_PlatformId()!=platform) return;
					if (!context.muserName.equals(
							userName)
							|| !context.mpassword
									.equals(userPass))
					{
						return;
					}
					// Results are dropped while showPlatformMap is false.
					if (!context.showPlatformMap) return;
					if (alert_adapter!=null) alert_adapter.clear();
					HashMap<String, Object> ob=(HashMap<String, Object>) hashRes.get("RuleAlert"+0);
					int ind=0;
					while (ob!=null)
					{
						AlertData data = parseAlert(ob);
						alert_adapter.add(data);
						ind++;
						ob=(HashMap<String, Object>) hashRes.get("RuleAlert"+ind);
					}
					// Nothing came back. The popup tells the user, and dismissing it closes the
					// screen through popupReceiver.
					if (alert_adapter.getCount()==0)
					{
						String title= getString(R.string.search_alerts);
		    	    	String txt= getString(R.string.search_alerts_fail);
						GraphicHelper.ShowPopup_alert(getActivity(), title, txt,0,popupReceiver,false);
					}
				
				} 
				else
				{
					String title;
	    	    	String errorTxt;
			    	// Reached for the 1001 message and for any other non-OK result. The text
			    	// depends on whether the device has a network connection.
			    	if (Utils.isNetworkConnected(getActivity()))
			    	{
			    		title= getString(R.string.search_alerts);
		    	    	errorTxt= getString(R.string.search_alerts_fail);

			    	}
			    	else
			    	{
			    		title= getString(R.string.Internet_Error_Title);
		    	    	errorTxt= getString(R.string.Internet_Error);

			    	}
					GraphicHelper.ShowPopup_alert(getActivity(), title, errorTxt,0,popupReceiver,false);

				}//else of response
				
			}//of command
			
			
		}
	};
	 /**
	  * Same Back key press as popupReceiver, but without the detached check.
	  */
	 View.OnClickListener btnExitAction= new View.OnClickListener() 
	 {

			@Override
			public void onClick(View v) 
			{
					KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK) ;
					getActivity().dispatchKeyEvent(event);
					event = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK) ;
					getActivity().dispatchKeyEvent(event);
				
			}
		}; 
}
