/*
 * Builds the login screen: it inflates the layout, reads a remember-me flag and stored accounts
 * from the private "prefs" SharedPreferences, and starts a VerifyDetailsAsyncTask with either the
 * typed credentials or a picked stored account. The enter button checks both fields, sends two
 * special credential pairs to the server-switch branch, and otherwise locks the form and shows the
 * progress bar until setProgressVisibility or showLoginButton is called. The down arrow parses
 * stored names into StoredNameDataArray and shows a single-choice list, whose answer comes back
 * through popupReceiver. The view fields are assigned in onCreateView, so the public helpers that
 * touch them can only be used after it has run.
 */
package com.quavatia.ituranbaseproj;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.quavatia.ituranbaseproj.asynctasks.VerifyDetailsAsyncTask;
import com.quavatia.ituranbaseproj.utils.Constants;
import com.quavatia.ituranbaseproj.utils.GraphicHelper;
import com.quavatia.ituranbaseproj.utils.Utils;

import java.util.ArrayList;

public class LoginFragment extends Fragment{

	EditText username;
	EditText password;
	EditText phone;
	ImageView tick;
	ProgressBar progress;
	Button enter;
	/**
	 * Filled by createPhoneList and createUserPasswordList from the part after "!!!" in each
	 * entry; they are only appended to, so repeated calls add duplicates.
	 */
	ArrayList<String> storedPhoneDataArray = new ArrayList<String>();
	ArrayList<String> storedUserPasswordsDataArray = new ArrayList<String>();
	

	
	boolean forceStoreLogin = false;
	
	/**
	 * Request code handed to the stored-name picker and matched against msg.what in popupReceiver.
	 */
	final int PickStoredName =4097;

	int numberOfStoredUsers =0;

	/**
	 * Compacted parsed accounts in picker order, so the picker's chosen position can index it
	 * directly.
	 */
	StoredNameData[] StoredNameDataArray;
	
	
	/**
	 * Assigned in onCreateView; changeCheckBox and the list builders read it, so they need the
	 * view to have been created first.
	 */
	private SharedPreferences myPrefs;

	TextView txtVer;
	
	public boolean isForceStoreLogin() {
		return forceStoreLogin;
	}
	
	public void setForceStoreLogin(boolean forceStoreLogin) {
		this.forceStoreLogin = forceStoreLogin;
	}
	
	public void clearOldData(){
		username.setText("");
		
		password.setText("");
		
		phone.setText("");
	}
	
	/**
	 * Moves the two fields and the button 1000 px left, then animates each back by 1000 px, so
	 * they slide in with the button arriving first (700 ms, then 850 and 950).
	 */
	private void startAnimation(){
		username.setX(username.getX()-1000);
		password.setX(password.getX()-1000);
		enter.setX(enter.getX()-1000);
		
		username.animate().translationXBy(1000).setDuration(950).start();
		password.animate().translationXBy(1000).setDuration(850).start();
		enter.animate().translationXBy(1000).setDuration(700).start();
	}
	
	public void clearPassword(){
		password.setText("");
	}
	
	/**
	 * Appends " QA" or " PreProd" to the formatted version text; QA is checked first, and the
	 * enter handler clears the other flag whenever it sets one.
	 */
	public void updateVer(){
		String verText = Utils.formatString(getString(R.string.ver_title),"1.0.27");
		if(Constants.USE_TEST_SERVER){
			verText = verText + " QA";
		}
		else if(Constants.USE_PREPROD_SERVER){
			verText = verText + " PreProd";
		}
		
		txtVer.setText(verText);
	}
	
	/**
	 * VISIBLE shows the spinner, hides the button and locks both fields; any other value
	 * (INVISIBLE or GONE) goes to the spinner and the form is unlocked through showLoginButton.
	 */
	public void setProgressVisibility(int visibility){
		if (visibility == View.VISIBLE) {
			progress.setVisibility(View.VISIBLE);
			enter.setVisibility(View.INVISIBLE);
			username.setEnabled(false);
			password.setEnabled(false);
		} 
		else {
			progress.setVisibility(visibility);
			showLoginButton();
		}
	}
	
	/**
	 * Only the username and password fields are re-enabled; the phone field is never locked or
	 * unlocked here.
	 */
	public void showLoginButton(){
		enter.setVisibility(View.VISIBLE);
		username.setEnabled(true);
		password.setEnabled(true);
	}
	
	/**
	 * Bound to the main looper, so the view changes in dispatchMessage run on the UI thread;
	 * createUserList passes it to the picker popup.
	 */
	Handler popupReceiver = new Handler(Looper.getMainLooper())
	   {
	        @Override
	        public void dispatchMessage(Message msg) {
	            
	        	// The picker can answer after the fragment has been detached; without this check
	        	// the activity casts and keyboard lookup below would hit a null activity.
	        	if(getActivity() == null){
	        		return;
	        	}
	        	
	        	
	            // arg1 holds the popup's button result and arg2 is used as the picked index into
	            // StoredNameDataArray.
	            if(msg.what ==  PickStoredName && msg.arg1 == GraphicHelper.POSITIVE){
	            	closeKeyboard();
	            	loginInSavedUser(msg.arg2);
					setProgressVisibility(View.VISIBLE);
					// GONE rather than the INVISIBLE set by setProgressVisibility, so the button
					// also gives up its layout space.
					enter.setVisibility(View.GONE);
					username.setEnabled(false);
	    			password.setEnabled(false);
	            }
	            
	        }
	   };
	   
	   
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Tells MainActivity's background handler that the login screen is shown; only what is
		// set, no arguments.
		Message backMsg = new Message();
		backMsg.what = Constants.FRAGMENT_LOGIN;
		((MainActivity)getActivity()).getBackgroundHandler().sendMessage(backMsg);
		
		myPrefs = getActivity().getSharedPreferences("prefs", getActivity().MODE_PRIVATE);
		boolean remeberChecked = myPrefs.getBoolean("remember_me", false);

		
		View loginView = inflater.inflate(R.layout.fragment_login, container,
				false);

		final View topLayout = loginView.findViewById(R.id.topLayout);
		final View scrollLayout = loginView.findViewById(R.id.scrollLayout);

        // The saved flag sets the first tick state: under one constant the checkbox image is
        // swapped, otherwise the tick image is shown or hidden; changeCheckBox repeats the same
        // two branches.
        tick = (ImageView) loginView.findViewById(R.id.remember_me_tick);
        if(remeberChecked){
            if (Constants.IS_LACAJA) {
                tick.setImageResource(R.drawable.login_checkbox_checked);
            } else {
                tick.setVisibility(View.VISIBLE);
            }
        }
        else{
            if (Constants.IS_LACAJA) {
                tick.setImageResource(R.drawable.login_checkbox_unchecked);
            } else {
                tick.setVisibility(View.INVISIBLE);
            }
        }

        ImageView info = (ImageView) loginView.findViewById(R.id.login_info);

        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), InfoActivity.class);
                startActivityForResult(intent,1);
            }
        });



		username = (EditText) loginView.findViewById(R.id.login_username);
		password = (EditText) loginView.findViewById(R.id.login_password);
		phone = (EditText) loginView.findViewById(R.id.login_phone);
		
		txtVer = (TextView)loginView.findViewById(R.id.txtVer);
		// Needs txtVer, so it has to come after that lookup.
		updateVer();
		
        Button tickBtn = (Button)loginView.findViewById(R.id.login_remember_me);
        LinearLayout tickLayout = (LinearLayout)loginView.findViewById(R.id.login_remember_me_holder);
        // The button and its whole row toggle the same preference.
        tickBtn.setOnClickListener(changeCheckBox);
        tickLayout.setOnClickListener(changeCheckBox);
        Button arrow = (Button)loginView.findViewById(R.id.login_down_arrow);

        arrow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				((MainActivity)getActivity()).closeDialer();
				
				// Passing true makes the list builder show either the picker or an alert when no
				// valid entry exists.
				createUserList(true);
				
			}
		});
        
        progress = (ProgressBar)loginView.findViewById(R.id.login_progress_bar);
        
        
        enter = (Button)loginView.findViewById(R.id.login_btn_enter);
        
        

        enter.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				((MainActivity)getActivity()).closeDialer();
				
				closeKeyboard();

				

				
				// Checks for null and for an empty string only; input made only of spaces passes.
				if(username.getText() == null || username.getText().toString().isEmpty()){
					GraphicHelper.ShowPopup_alert(getActivity(), getString(R.string.login_error), getString(R.string.missing_username_alert) ,getString(R.string.confirm), true);

					return;
				}
				
				if(password.getText() == null || password.getText().toString().isEmpty()){
					GraphicHelper.ShowPopup_alert(getActivity(), getString(R.string.login_error), getString(R.string.missing_password_alert) ,getString(R.string.confirm), true);

					return;
				}
				
				enter.setVisibility(View.GONE);
				username.setEnabled(false);
    			password.setEnabled(false);
    			
				// Special credentials, kept in the settings, switch the app to the QA or pre-production server
				if(username.getText().toString().equals(getString(R.string.qa_user)) && password.getText().toString().equals(getString(R.string.qa_password))){
					
					// Unlocks the form at once, since no network request follows this branch.
					showLoginButton();
					
					// These are static fields, so the switch lasts for the whole process, not only
					// this fragment; updateVer then shows the QA suffix.
					Constants.CURRENT_URL = getString(R.string.baseUrl_test);
					Constants.USE_TEST_SERVER = true;
					Constants.USE_PREPROD_SERVER = false;
					String title = getString(R.string.use_test_popup_title);
					String msg = getString(R.string.use_test_popup_body);
					GraphicHelper.ShowPopup_alert(getActivity(),title,msg, 0, null, false);
					updateVer();
					return;
				}
				else if(username.getText().toString().equals(getString(R.string.preprod_user)) && password.getText().toString().equals(getString(R.string.preprod_password))){
					
					showLoginButton();
					
					Constants.CURRENT_URL = getString(R.string.baseUrl_preProd);
					Constants.USE_PREPROD_SERVER = true;
					Constants.USE_TEST_SERVER = false;
					String title = getString(R.string.use_preprod_popup_title);
					String msg = getString(R.string.use_preprod_popup_body);
					GraphicHelper.ShowPopup_alert(getActivity(),title,msg,0, null, false);
					updateVer();
					return;
				}
				

				enter.setVisibility(View.GONE);
				username.setEnabled(false);
    			password.setEnabled(false);
				
				
				
				// Typed logins pass "no" as the third task argument, while the stored-account
				// paths pass "yes".
				MainActivity act = (MainActivity) getActivity();
				
				VerifyDetailsAsyncTask task = new VerifyDetailsAsyncTask();
				task.init(act);
				setProgressVisibility(View.VISIBLE);
				task.execute(username.getText().toString(),password.getText().toString(),"no");
			}
		});
		
        // Pin the top layout's height to its first measured height
        topLayout.getViewTreeObserver().addOnPreDrawListener(
			    new ViewTreeObserver.OnPreDrawListener() {

			        @Override
			        public boolean onPreDraw() {
			            // Removes itself first so it runs only once; returning false skips this
			            // frame, so the next one is drawn with the fixed height.
			            topLayout.getViewTreeObserver().removeOnPreDrawListener(this);
			            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams)topLayout.getLayoutParams();
			        	lp.height = topLayout.getHeight();
			        	topLayout.setLayoutParams(lp);
			            return false;
			        }
			    });

		Intent intent = getActivity().getIntent();

		autoEnterToApp(intent);
        
        return loginView;
	}

	/**
	 * Reads the saved flag and writes its opposite, updating the tick to match; unchecking saves
	 * with apply (asynchronous) and checking with commit (synchronous).
	 */
	View.OnClickListener changeCheckBox = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            SharedPreferences.Editor editor = myPrefs.edit();

            boolean remeberChecked = myPrefs.getBoolean("remember_me", false);

            if (remeberChecked) {
                editor.putBoolean("remember_me", false);
                editor.apply();

                if (Constants.IS_LACAJA) {
                    tick.setImageResource(R.drawable.login_checkbox_unchecked);
                } else {
                    tick.setVisibility(View.INVISIBLE);
                }
            }
            else {
                editor.putBoolean("remember_me", true);

                if (Constants.IS_LACAJA) {
                    tick.setImageResource(R.drawable.login_checkbox_checked);
                }
                else {
                    tick.setVisibility(View.VISIBLE);
                }

                editor.commit();
            }

        }
    };

    public void autoEnterToApp(Intent intent) {

    }
	
	

	
	
	
	/**
	 * Any view in the window gives the same window token, so the username field's token hides the
	 * keyboard whichever field has focus.
	 */
	private void closeKeyboard() {
		InputMethodManager imm =  (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(username.getWindowToken(), 0);
	}
	
	
	/**
	 * When showCases is true, shows a picker of the valid names, or an alert if the preference is
	 * empty or every entry is malformed; when false it only rebuilds StoredNameDataArray.
	 */
	private void createUserList(boolean showCases) {
		String c = myPrefs.getString(Constants.storedNamesPrefName, "");
		// Cleared first so no list from an earlier call remains.
		StoredNameDataArray = null;
		
		ArrayList<String> userNameData = new ArrayList<String>();
		
		StoredNameData[] storedNameDataAt =  null;
		
		String title = getString(R.string.login_pick_user_title);
		String msg = getString(R.string.login_pick_user_message);
		
		
		if(c.length() > 0){
			// mark counts skipped entries as a negative offset so valid ones pack to the front:
			// for "a!!!1,;,b,;,c!!!3", "b" has no password part, mark becomes -1 and "c" is stored
			// at index 1.
			int mark=0;
			
			// Entries are separated by ",;,", name and password by "!!!"
			String[] tmpNamesAr = c.split(",;,");
			storedNameDataAt = new StoredNameData[tmpNamesAr.length];
			StoredNameDataArray = storedNameDataAt;
			
			for(int i=0 ;i<  tmpNamesAr.length ; i++){
				String[] tmpNameDataAr = tmpNamesAr[i].split("!!!");
				StoredNameData newName = new StoredNameData();
			
				if(tmpNameDataAr.length < 2){
					mark--;
					continue;
				}
				
				newName.userName = tmpNameDataAr[0];
				newName.userPass = tmpNameDataAr[1];
				storedNameDataAt[i+mark] = newName;
				
				userNameData.add(tmpNameDataAr[0]);
				
			}
			
			
			
			// Every entry was malformed, so the same alert as for an empty preference is shown.
			if(userNameData.size() == 0){
				
				
				if(showCases == true){
					GraphicHelper.ShowPopup_alert(getActivity(),title,msg, 0, null, false);
				}
				return;
			}
			
			
			numberOfStoredUsers = c.length();
			
			// After compaction the first size() slots are exactly the valid entries in order, so
			// picker position i matches index i of StoredNameDataArray.
			String[] nameStrings = new String[userNameData.size()];
			StoredNameData[] newStoredNameDataArray = new StoredNameData[userNameData.size()]; 
			
			for(int i=0;i<userNameData.size();i++){
				nameStrings[i] = userNameData.get(i);
				newStoredNameDataArray[i] = storedNameDataAt[i];
			}
			
			StoredNameDataArray = newStoredNameDataArray;
			
			if(showCases == true){
				GraphicHelper.ShowPopup_signleChoseList(getActivity(), title, nameStrings,PickStoredName,popupReceiver,true);
			}
		}
		else{
			
			if(showCases == true){
				GraphicHelper.ShowPopup_alert(getActivity(),title,msg, 0, null, false);
			}
		}

	}
	
	/**
	 * Skipped entries here leave no gap, so these indices line up with StoredNameDataArray only
	 * when the same entries are well formed in both preferences.
	 */
	private void createUserPasswordList(){
		String c = myPrefs.getString(Constants.storedUserDataPrefName, "");
		
		if(c.length() > 0){
			
			String[] tmpNamesAr = c.split(",;,");
			
			for(int i=0 ;i<  tmpNamesAr.length ; i++){
				String[] tmpNameDataAr = tmpNamesAr[i].split("!!!");
				
				if(tmpNameDataAr.length < 2){
					continue;
				}
				
				storedUserPasswordsDataArray.add(tmpNameDataAr[1]);
			}
			
		}
	}
	
	/**
	 * Same parsing as createUserPasswordList, applied to the stored-phone preference.
	 */
	private void createPhoneList(){
		String c = myPrefs.getString(Constants.storedPhonePrefName, "");
		
		if(c.length() > 0){
			
			String[] tmpNamesAr = c.split(",;,");
			
			for(int i=0 ;i<  tmpNamesAr.length ; i++){
				String[] tmpNameDataAr = tmpNamesAr[i].split("!!!");
				
				if(tmpNameDataAr.length < 2){
					continue;
				}
				
				storedPhoneDataArray.add(tmpNameDataAr[1]);
			}
			
		}
	}
	
	/**
	 * One parsed entry: the text before the first "!!!" and the text between it and the next
	 * "!!!"; later parts are dropped.
	 */
	private class StoredNameData{
		String userName;
		String userPass;
	}

	/**
	 * Fills both fields from the entry at index and verifies with "yes"; the task reads back the
	 * text just set, which equals the stored values.
	 */
	private void loginInSavedUser(int index){
		StoredNameData storedNameData = StoredNameDataArray[index];
		username.setText(storedNameData.userName);
		
		password.setText(storedNameData.userPass);
		

		
		MainActivity act = (MainActivity) getActivity();
		
		VerifyDetailsAsyncTask task = new VerifyDetailsAsyncTask();
		task.init(act);
		task.execute(username.getText().toString(),password.getText().toString(),"yes");
		
		
	}
	
	/**
	 * Returns without doing anything unless index is valid in all three lists; otherwise it fills
	 * all three fields and passes the stored phone and the stored-user-data value as extra task
	 * arguments.
	 */
	private void loginANASavedUser(int index){
		
		if(index < 0 || index >= StoredNameDataArray.length || index >= storedPhoneDataArray.size() || index >= storedUserPasswordsDataArray.size()){
			return;
		}
		StoredNameData storedNameData = StoredNameDataArray[index];
		String storedPhone = storedPhoneDataArray.get(index);
		String storedEmail = storedUserPasswordsDataArray.get(index);
		
		username.setText(storedNameData.userName);
		
		password.setText(storedNameData.userPass);
		
		phone.setText(storedPhone);
		
		MainActivity act = (MainActivity) getActivity();
		
		VerifyDetailsAsyncTask task = new VerifyDetailsAsyncTask();
		task.init(act);
		task.execute(username.getText().toString(),password.getText().toString(),"yes",storedPhone,storedEmail);
	}

}
