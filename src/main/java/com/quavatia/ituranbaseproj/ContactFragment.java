/*
 * Collects first name, last name and email, adds the phone and account details given to initData,
 * and sends them through ManageUserContactForPush. initData has to run before the view is built,
 * since its phone fills edtPhone and its credentials travel with the request. The enter button is
 * disabled and dimmed while a request is out; dataRecived enables it again with the alpha taken
 * from a dimension resource. The view is inflated once and reused by later onCreateView calls.
 */
package com.quavatia.ituranbaseproj;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.quavatia.ituranbaseproj.asynctasks.ManageUserContactForPush;
import com.quavatia.ituranbaseproj.dataHolder.ContactData;
import com.quavatia.ituranbaseproj.utils.GraphicHelper;

public class ContactFragment extends Fragment {

	EditText edtFirstName;
	EditText edtLastName;
	EditText edtMail;
	EditText edtPhone;
	Button btnEnter;

	View contactView;
	String firstName;
	String lastName;
	String email;
	String phone;

	String userName;
	String password;
	String uuid;

	public void initData(String user, String pass, String phone) {
		this.userName = user;
		this.password = pass;
		this.uuid = IturanApp.getInstance().getUuid();
		this.phone = phone;
	}

	/**
	 * Uses btnEnter, so it only works after onCreateView has run.
	 */
	public void dataRecived() {
		btnEnter.setEnabled(true);
		TypedValue outValue = new TypedValue();
		this.getResources().getValue(R.dimen.button_enable, outValue, true);
		btnEnter.setAlpha(outValue.getFloat());
	}

	/**
	 * Stores the three fields into members the click handler uses; the phone checked is the one
	 * from initData, not the text of edtPhone. Text made only of spaces counts as filled.
	 */
	private boolean checkInput() {
		firstName = edtFirstName.getText().toString();
		lastName = edtLastName.getText().toString();
		email = edtMail.getText().toString();

		if (TextUtils.isEmpty(firstName)) {
			return false;
		} else if (TextUtils.isEmpty(lastName)) {
			return false;
		} else if (TextUtils.isEmpty(email)) {
			return false;
		} else if (TextUtils.isEmpty(phone)) {
			return false;
		}

		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		if (contactView == null) {
			// Built only once, so a later onCreateView returns the same view, with any text
			// already typed still in place.
			contactView = inflater.inflate(R.layout.fragment_contact, container, false);
			edtFirstName = (EditText) contactView.findViewById(R.id.edtFirstName);
			edtLastName = (EditText) contactView.findViewById(R.id.edtLastName);
			edtMail = (EditText) contactView.findViewById(R.id.edtMail);
			edtPhone = (EditText) contactView.findViewById(R.id.edtPhone);
			btnEnter = (Button) contactView.findViewById(R.id.btn_enter);
			edtPhone.setText(phone);
			btnEnter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The cast needs the host activity to be MainActivity.
					final MainActivity activity = (MainActivity) getActivity();

					if (!checkInput()) {
						//Invalid Input alert
						GraphicHelper.ShowPopup_alert(activity,
								getString(R.string.contact_dialog_title),
								getString(R.string.contact_dialog_msg),
								getString(R.string.contact_dialog_confirm), true);
						return;
					}
					// Disabled before sending so another tap cannot start a second request while
					// one is pending.
					btnEnter.setEnabled(false);
					TypedValue outValue = new TypedValue();
					getResources().getValue(R.dimen.button_disable, outValue, true);
					btnEnter.setAlpha(outValue.getFloat());

					ContactData contact = new ContactData("",
							firstName,
							lastName, phone, email, uuid);

					ManageUserContactForPush aTask = new ManageUserContactForPush();
					// init receives the activity before addAccount starts the request.
					aTask.init(activity);
					aTask.addAccount(userName, password, contact);
				}
			});

			final View otpTitle = contactView.findViewById(R.id.txtOtpTitle);
			otpTitle.getViewTreeObserver().addOnPreDrawListener(

					new ViewTreeObserver.OnPreDrawListener() {
						// Once the title has been measured, fix its height to the measured value.
						public boolean onPreDraw() {
							// Removing the listener first makes this run once; returning false
							// cancels this drawing pass, so the next pass uses the fixed height.
							otpTitle.getViewTreeObserver().removeOnPreDrawListener(this);
							ConstraintLayout.LayoutParams lpContent = (ConstraintLayout.LayoutParams) otpTitle.getLayoutParams();
							lpContent.height = otpTitle.getHeight();
							otpTitle.setLayoutParams(lpContent);
							return false;
						}
					});
		}
		return contactView;
	}
}
