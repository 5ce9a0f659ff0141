/*
 * Shows one alert rule's name, its first contact's phone and email, and switches for the rule
 * itself and for SMS, email and push delivery. setData must supply the AlertData before the
 * fragment resumes, because onResume calls updateUI, which reads it, sets currentActive and picks
 * mContact. Tapping a switch starts a ChangeRuleEvent or an UpdateAlertReciveType request. Both
 * report back to connHandler on the main looper, which redraws the switches and hides the progress
 * dialog. currentActive and mContact are shared state, read and written by the click listeners and
 * by the handler.
 */
package com.quavatia.ituranbaseproj;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavatia.ituranbaseproj.asynctasks.ChangeRuleEvent;
import com.quavatia.ituranbaseproj.asynctasks.UpdateAlertReciveType;
import com.quavatia.ituranbaseproj.dataHolder.AlertData;
import com.quavatia.ituranbaseproj.dataHolder.Alert_RuleContact;
import com.quavatia.ituranbaseproj.utils.Constants;
import com.quavatia.ituranbaseproj.utils.GraphicHelper;
import com.quavatia.ituranbaseproj.utils.PasswordChangedHelper;

public class PaltformAlertDetail extends Fragment {

	TextView txtAlertTitle, txtPhone, txtEmail;
	ImageView imgGeneralActive, imgSMSActive, imgEmailActive, btnExit, imgPUSHActive ;
	AlertData _AlertData;
	/**
	 * Mirrors the image on imgGeneralActive; updateUI sets it from _AlertData, and after that only
	 * a 1000 status in connHandler changes it.
	 */
	boolean currentActive =false;
	/**
	 * Stays null when the rule has no contacts; the delivery listener changes its flags in place
	 * before sending, and the handler redraws the switches from them.
	 */
	Alert_RuleContact mContact;
	
	/**
	 * Must be called before onResume, since updateUI reads _AlertData with no null check.
	 */
	public void setData(AlertData mData) {
		_AlertData = mData;
	}

	/**
	 * Bound to the main looper so that results posted by the async tasks can touch views directly.
	 */
	Handler connHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void dispatchMessage(Message msg) {

			// result of the rule change request
			if (msg.what == Constants.WHAT_CHANGE_RULE) {
				// The request outcome arrives as a status code in arg1.
				int mErrorStatus = msg.arg1;
				// 1003 / 1006: session is no longer valid
				if (mErrorStatus == 1003
						|| mErrorStatus == 1006) {
					// back to login page
					PasswordChangedHelper.revertFragmentBackToLogin(
							getActivity(), mErrorStatus);

					// Returning here skips hideDialog and the state update below, leaving the
					// screen to the login redirect.
					return;
				} else
					GraphicHelper.hideDialog();

				// When changing the active rule has ended successfully
				if (mErrorStatus == 1000) {
					// The flag flips only when the server reports 1000, so on any other status the
					// switch keeps its previous image and the rule's flag is set back to match it.
					currentActive = !currentActive;
					if (currentActive) {
						imgGeneralActive
								.setImageResource(R.drawable.switch_on);
						currentActive = true;
					} else {
						imgGeneralActive
								.setImageResource(R.drawable.switch_off);
						currentActive = false;
					}

					// Delivery switches become usable only while the rule is on and the rule has a
					// contact, the same condition updateUI applies.
					showSendOptionAsEnabled(
							currentActive && AlertAttahcedToContact);
				}
				// Runs for every status that reaches this point, so it overwrites the optimistic
				// setActive made in the click listener.
				_AlertData.setActive(currentActive);

			}
			// result of the receive type update
			if (msg.what == Constants.WHAT_UPDATE_ALERT_SEND) {
				// The switches are drawn from mContact's flags as the listener already set them;
				// arg1 is not read for this reply.
				if(mContact.isIsSms())
					imgSMSActive.setImageResource(R.drawable.switch_on);
				else imgSMSActive.setImageResource(R.drawable.switch_off);
				
				if(mContact.isIsEmail())
					imgEmailActive.setImageResource(R.drawable.switch_on);
				else imgEmailActive.setImageResource(R.drawable.switch_off);
				
				if(mContact.isPush())
					imgPUSHActive.setImageResource(R.drawable.switch_on);
				else imgPUSHActive.setImageResource(R.drawable.switch_off);
				GraphicHelper.hideDialog();
			}

		}
	};

	OnClickListener imgGeneralActiveEvent = new OnClickListener() {

		@Override
		public void onClick(View v) {

			MainActivity mMainActivity = (MainActivity) PaltformAlertDetail.this
					.getActivity();

			// The permission check comes before the progress dialog and any request, so a refused
			// tap changes nothing.
			if (!mMainActivity.canUpdateAlerts()) {
				showNoPermission();
				return;
			}

			ChangeRuleEvent mEvent = new ChangeRuleEvent();

			mEvent.init(mMainActivity, connHandler);

			String title = PaltformAlertDetail.this
					.getString(R.string.alerts);
			String message = PaltformAlertDetail.this
					.getString(R.string.loadingData);
			GraphicHelper.showProgress(PaltformAlertDetail.this
					.getActivity(), title, message);
			
			// Sends the requested state, not the current one: with currentActive true the server
			// is asked for "false".
			String sCurrentState = currentActive?"false":"true";
			/*
			 * When set to active need to first show the email sending options
			 * if no active when get alert send state according to contact
			 */
			_AlertData.setActive(!currentActive);
			// The rule ID is turned into a string by concatenating it with "".
			mEvent.execute(mMainActivity.muserName, mMainActivity.mpassword,
					_AlertData.getRuleID()+"", sCurrentState);
			
			// When switching on, the contact's email and SMS flags are resent and push is forced
			// to true, here as on the server. Both requests report to connHandler, so code 111 and
			// code 133 can arrive in either order.
			if(!currentActive && mContact!=null) {
				mContact.setPush(true);
				sendAlertSendStatus(mContact.isIsEmail(), mContact.isIsSms(), true);
			}

		}
	};

	/**
	 * Dispatches a BACK key down and then a BACK key up to the activity, so its normal back
	 * handling closes this screen.
	 */
	OnClickListener btnExitAction  = (v)->{
		PaltformAlertDetail.this.
						 getActivity().dispatchKeyEvent(
								new KeyEvent(KeyEvent.ACTION_DOWN,
										KeyEvent.KEYCODE_BACK));
				PaltformAlertDetail.this
						.getActivity().dispatchKeyEvent(
								new KeyEvent(KeyEvent.ACTION_UP,
										KeyEvent.KEYCODE_BACK));
	};

	OnClickListener sendTypeEvent = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Taps are ignored while the rule is off, on top of the disabled look set by
			// showSendOptionAsEnabled.
			if(!currentActive) return;
			
			// One listener serves all three switches; comparing the clicked view's id flips only
			// the matching flag.
			if(v.getId() == imgSMSActive.getId())
				mContact.setIsSms((!mContact.isIsSms()));
			if(v.getId() == imgEmailActive.getId())
				mContact.setIsEmail((!mContact.isIsEmail()));
			if(v.getId() == imgPUSHActive.getId())
				mContact.setPush((!mContact.isPush()));
			
			String title = PaltformAlertDetail.this
						.getString(R.string.alerts);
			String message = PaltformAlertDetail.this
						.getString(R.string.loadingData);
			GraphicHelper.showProgress(PaltformAlertDetail.this
						.getActivity(), title, message);
			
			// All three flags are sent on every tap, so each request carries the full delivery
			// state, not just the changed one.
			sendAlertSendStatus(mContact.isIsEmail(), mContact.isIsSms(), mContact.isPush());
			
		}
	};
	
	private void showNoPermission(){
		GraphicHelper.ShowPopup_alert(((MainActivity)this.getActivity()), getString(R.string.dialog_active_alert_title),
				getString(R.string.dialog_active_alert_body), 
				 getString(R.string.dialog_active_alert_button), true);
		}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// initViews attaches the delivery listeners, while the rule switch listener is attached in
		// updateUI after currentActive is known.
		View v = inflater.inflate(R.layout.alert_detail, container, false);

		initViews(v);

		btnExit.setOnClickListener(btnExitAction);

		return v;

	}

	private void initViews(View v) {
		txtAlertTitle = (TextView) v.findViewById(R.id.txtAlertTitle);
		txtPhone = (TextView) v.findViewById(R.id.txtPhone);
		txtEmail = (TextView) v.findViewById(R.id.txtEmail);
		imgGeneralActive = (ImageView) v.findViewById(R.id.imgGeneralActive);
		imgSMSActive = (ImageView) v.findViewById(R.id.imgSMSActive);
		imgEmailActive = (ImageView) v.findViewById(R.id.imgEmailActive);
		btnExit = (ImageView) v.findViewById(R.id.btnExit);
		imgPUSHActive = (ImageView) v.findViewById(R.id.imgPushActive);
		imgSMSActive.setOnClickListener(sendTypeEvent);
		imgEmailActive.setOnClickListener(sendTypeEvent);
		imgPUSHActive.setOnClickListener(sendTypeEvent);
	}

	/**
	 * The contact ID comes from the first contact, the same object updateUI stores in mContact, so
	 * the rule needs at least one contact.
	 */
	private void sendAlertSendStatus(boolean bIsEmail, boolean bIsSMS, boolean bIsPUSH){

		MainActivity mMainActivity = (MainActivity) PaltformAlertDetail.this
				.getActivity();
					
		UpdateAlertReciveType mEvent = new UpdateAlertReciveType();
		mEvent.init(connHandler);
		mEvent.updateSendStatus(mMainActivity.muserName, mMainActivity.mpassword,
				((Alert_RuleContact) _AlertData.getContactData().get(0)).getContactID(), _AlertData.getRuleID()+"", bIsEmail,
				bIsSMS, bIsPUSH);
	}

	/**
	 * Starts true and is set to false in updateUI when the rule has no contacts; nothing here sets
	 * it back to true.
	 */
	boolean AlertAttahcedToContact = true;

	private void showSendOptionAsEnabled(boolean canSet){
		imgSMSActive.setEnabled(canSet);
		imgEmailActive.setEnabled(canSet);
		imgPUSHActive.setEnabled(canSet);
		// The alpha for enabled and disabled switches comes from dimension resources, read as a
		// float through TypedValue.
		TypedValue value = new TypedValue();
		if(canSet)
			getResources().getValue(
					R.dimen.button_enable, value, true);
		else
			getResources().getValue(
					R.dimen.button_disable, value, true);
	imgSMSActive.setAlpha(value.getFloat());
	imgEmailActive.setAlpha(value.getFloat());
	imgPUSHActive.setAlpha(value.getFloat());

	}

	/**
	 * Runs on every resume, so it rebuilds the screen from _AlertData each time.
	 */
	private void updateUI() {

		txtAlertTitle.setText(_AlertData.getRulename());
		/*
		 * initial active state and previews send state
		 */
		if (_AlertData.isActive()) {
			imgGeneralActive.setImageResource(R.drawable.switch_on);
			currentActive = true;
		} else {
			imgGeneralActive.setImageResource(R.drawable.switch_off);
			currentActive = false;

		}

		imgGeneralActive.setOnClickListener(imgGeneralActiveEvent);

		// Only the first contact in the list is shown or edited.
		if ((_AlertData.getContactData() != null)
				&& (_AlertData.getContactData().size() > 0)) {

			mContact = (Alert_RuleContact) _AlertData.getContactData().get(0);
			
			if(mContact.isIsSms())
				imgSMSActive.setImageResource(R.drawable.switch_on);
			else imgSMSActive.setImageResource(R.drawable.switch_off);
			
			if(mContact.isIsEmail())
				imgEmailActive.setImageResource(R.drawable.switch_on);
			else imgEmailActive.setImageResource(R.drawable.switch_off);
			
			if(mContact.isPush())
				imgPUSHActive.setImageResource(R.drawable.switch_on);
			else imgPUSHActive.setImageResource(R.drawable.switch_off);

			txtPhone.setText(mContact.getContactphone());
			txtEmail.setText(mContact.getContactemail());

		} else {
			AlertAttahcedToContact = false;
		}
		
		showSendOptionAsEnabled(currentActive && AlertAttahcedToContact);

	}
	
	@Override
	public void onResume() {
		super.onResume();
		updateUI();
	}

}
