/*
 * Shows a monthly safety report (current and previous grade, fuel gauge, distance digits and one
 * small gauge per event group) for a vehicle or one of its drivers. onCreateView inflates the
 * layout once, resolves the selected item against the activity's drivers list and calls
 * RequestSafetyReport. That method starts GetSafety or GetSafetyByVec for one calendar month and
 * hands them connHandler. connHandler fills the views from the returned map. The month and driver
 * pickers post their choice to popupReceiver, which sets the new month or driver and requests
 * again, while several paths leave the screen by sending a back key down/up pair to the activity.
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
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.quavatia.ituranbaseproj.asynctasks.GetSafety;
import com.quavatia.ituranbaseproj.asynctasks.GetSafetyByVec;
import com.quavatia.ituranbaseproj.customview.FuelGaudge;
import com.quavatia.ituranbaseproj.customview.FullGaudge;
import com.quavatia.ituranbaseproj.customview.Gaudge;
import com.quavatia.ituranbaseproj.dataHolder.Platform;
import com.quavatia.ituranbaseproj.dataHolder.SafetyData;
import com.quavatia.ituranbaseproj.dataHolder.SafetyDataHelper;
import com.quavatia.ituranbaseproj.dataHolder.UserDriver;
import com.quavatia.ituranbaseproj.utils.Constants;
import com.quavatia.ituranbaseproj.utils.Converter;
import com.quavatia.ituranbaseproj.utils.GraphicHelper;
import com.quavatia.ituranbaseproj.utils.PasswordChangedHelper;
import com.quavatia.ituranbaseproj.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class PlatformSafety extends Fragment {

	/**
	 * Cached root view; onCreateView builds and wires everything only while this is null, so a
	 * later call returns the same view without starting another request.
	 */
	View myView = null;
	FullGaudge fGradeCurrentGrade;
	FuelGaudge fuelGaudge;
	WebView webNoSafety;
	TextView txtCurrentGrade, txtLastGrade, txtDist0, txtDist1, txtDist2, txtDist3;

	Button btnPickDate, btnPickDriver;
	ImageView btnExit,imgCaledner;
	TableRow tblCalender;
	ViewGroup GaudgeHolder;
	String currSafetyGrade, prevSafetyGrade, currFuelGrade, total_km;

    /**
     * Leaves the screen by sending a full back key press (down then up) to the activity, as the
     * other exit paths here do.
     */
    View.OnClickListener btnExitAction = new View.OnClickListener() {
		public void onClick(View v) {
			PlatformSafety.this.getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			PlatformSafety.this.getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			return;
		}
	};
	/**
	 * Opens the activity's calendar at currentDate, the month of the report on screen.
	 */
	View.OnClickListener btnCalenderAction = new View.OnClickListener() {
		public void onClick(View v) {
			MainActivity activity = (MainActivity) PlatformSafety.this.getActivity();
			activity.openCalender(currentDate);
			return;
		}
	};
	
	
	
	/**
	 * Month of the current report; replaced on a PICK_DATE choice and reused unchanged when a new
	 * driver is picked, so switching drivers keeps the month.
	 */
	Calendar currentDate = Calendar.getInstance();
	/**
	 * Request codes handed to GraphicHelper popups and seen again as msg.what in popupReceiver.
	 */
	static final int PICK_DATE = 4097;
	static final int PICK_DRIVER = 4098;
	static final int NO_DATA = 4099;


	/**
	 * Receives popup results; returns early when the fragment is no longer attached, since every
	 * branch needs the activity.
	 */
	Handler popupReceiver = new Handler(Looper.getMainLooper()) {
		public void dispatchMessage(Message msg) {
			if (getActivity() == null)
				return;
			switch (msg.what) {
			case NO_DATA: {
				getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
				break;
			}
			case PICK_DRIVER: {
				if (msg.arg1 == GraphicHelper.POSITIVE) {
					MainActivity activity = (MainActivity) getActivity();
					ArrayList<UserDriver> drivers = ((MainActivity) getActivity()).getDriversList();
					// arg2 indexes getDriversList directly, which holds because ShowDriverPicker
					// builds its names in that same list order.
					item = drivers.get(msg.arg2);
					activity.setSafetySelectedItem(item);
					RequestSafetyReport(currentDate);
				}
				break;
			}
			case PICK_DATE: {
				if (msg.arg1 == GraphicHelper.POSITIVE) {
					// arg2 is the row picked in ShowDatePicker, where row i is i months back, so
					// subtracting arg2 months from now gives that month; e.g. row 2 picked in
					// month 5 gives month 3. Only year and month of newDate are used later.
					Calendar newDate = Calendar.getInstance();
					newDate.add(Calendar.MONTH, -1 * msg.arg2);
					currentDate = newDate;
					RequestSafetyReport(newDate);
				}
				break;
			}
			}
		}
	};

	/**
	 * Used by popups whose dismissal must also close the screen.
	 */
	Handler exitPopupReceiver = new Handler(Looper.getMainLooper()) {
		public void dispatchMessage(Message msg) {
			if (getActivity() == null)
				return;
			PlatformSafety.this.getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			PlatformSafety.this.getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		}
	};

	/**
	 * Event groups arrive in the result map under these prefixes plus a 0-based index; driver
	 * reports use the first, vehicle reports the second.
	 */
	private static String listKey = "Driver_EvaluationReport_EventGroups";
	private static String listKeyVec = "Vehicle_EvaluationReport_EventGroups";
	Handler connHandler = new Handler(Looper.getMainLooper()) {
		public void dispatchMessage(Message msg) {
			if (getActivity() == null)
				return;
			switch (msg.what) {

			case Constants.WHAT_GET_SAFETY: {
				boolean emptyData = true;

				// A changed password or removed user sends the app back to login before
				// dataReturned is set.
				if (msg.arg1 == Constants.ARG_RESULT_CHANGE_PASS || msg.arg1 == Constants.ARG_RESULT_REMOVE_USER) {
					PasswordChangedHelper.revertFragmentBackToLogin(getActivity(), msg.arg1);

                    return;
				}
                // Marks that an answer arrived, so fakeBack no longer leaves the screen.
                dataReturned = true;
                if(msg.arg1==Constants.ARG_RESULT_FAIL){
                    GraphicHelper.hideDialog();
                }
				// Drops any other queued result messages so only this one is shown.
				removeMessages(msg.what);
				MainActivity activity = (MainActivity) getActivity();
				HashMap<String, Object> resultData = (HashMap<String, Object>) msg.obj;

				if (resultData == null) {
					GraphicHelper.hideDialog();
					String title = getString(R.string.no_safety_data_title);
					String body = getString(R.string.no_safety_data_body);
					GraphicHelper.ShowPopup_alert(getActivity(), title, body, NO_DATA, popupReceiver, false);
					return;
				}
				// The map carries the credentials the request was made with; they are compared
				// with the activity's current ones below so a reply for another login fills
				// nothing.
				String userName = (String) resultData.get("123userName");
				String userPass = (String) resultData.get("123userPass");

				if (activity == null)
					return;
				if (activity.muserName == null)
					return;
				if (activity.mpassword == null)
					return;

				// Clears the previous report's gauges and best/worst marks so repeated requests do
				// not stack gauges.
				maxGaudge = null;
				minGaudge = null;
				GaudgeHolder.removeAllViews();

				if (activity.muserName.equals(userName) && activity.mpassword.equals(userPass)) {
					if (activity.showPlatformMap) {
						currSafetyGrade = (String) resultData.get("currSafetyGrade");
						prevSafetyGrade = (String) resultData.get("prevSafetyGrade");
						currFuelGrade = (String) resultData.get("currFuelGrade");
						total_km = (String) resultData.get("total_km");
						if (currSafetyGrade != null) {
							int grade=Integer.parseInt(currSafetyGrade);

                            fGradeCurrentGrade.setValue(grade);
                            // grade color: red, yellow above 26, green above 76
                            txtCurrentGrade.setText(currSafetyGrade);
                            txtCurrentGrade.setTextColor(getResources().getColor(R.color.calender_red));
                            // Checks are strict and the later one wins, so e.g. 26 stays red, 27
                            // to 76 turn yellow and 77 turns green.
                            if(grade > 26)
                                txtCurrentGrade.setTextColor(getResources().getColor(R.color.calender_yellow));
                            if(grade > 76)
                                txtCurrentGrade.setTextColor(getResources().getColor(R.color.calender_green));


                            emptyData = false;
						}

						if (prevSafetyGrade != null) {
							txtLastGrade.setText(prevSafetyGrade);
							emptyData = false;
						}

						if (currFuelGrade != null) {
												
							fuelGaudge.setValue(Converter.StringToInt(currFuelGrade));
							emptyData = false;
						}
						if (total_km != null) {
							// Splits the whole kilometres into four boxes; e.g. "2345.7" becomes
							// 2345, giving 2, 3, 4 and 5. The first box holds all the thousands,
							// so 12345 shows 12 there.
							int distance = (int)Float.parseFloat(total_km);
							int thousand=distance/1000;
							setNumberInText(txtDist0,  thousand);
							if(thousand>0){
								distance-=(thousand * 1000);
							}
							int hundred=distance/100;
							setNumberInText(txtDist1, hundred);
							if(hundred>0){
								distance-=(hundred * 100);
							}
							int tens=distance/10;
							setNumberInText(txtDist2, tens);
							if(tens>0){
								distance-=(tens * 10);
							}
							setNumberInText(txtDist3, distance);

							emptyData = false;
						}

						// Group indexes are probed from 0 up to the map's entry count, which
						// bounds them because each group is itself an entry; a missing index is
						// skipped, not treated as the end.
						for (int i = 0; i < resultData.size(); i++) {

							HashMap<String, Object> eventDatas = (HashMap<String, Object>) resultData.get(listKey + i);
							if (eventDatas == null)
								eventDatas = (HashMap<String, Object>) resultData.get(listKeyVec + i);
							if (eventDatas == null)
								continue;

							SafetyData data = parseSafetyData(eventDatas);

							AddGaudge(data);

							emptyData = false;
						}

					}

				}
				// The no-data popup uses exitPopupReceiver, which leaves the screen when dismissed. It
				// also shows when the credentials did not match or showPlatformMap is false.
				if (emptyData) {
					String title = getString(R.string.no_safety_data_title);
					String body = getString(R.string.no_safety_data_body);
					GraphicHelper.ShowPopup_alert(getActivity(), title, body, 0, exitPopupReceiver, false);
				} else {
					// Best and worst marks are applied only after all gauges were added, because
					// AddGaudge resets each new gauge to NONE.
					if (maxGaudge != null) {
						maxGaudge.setShowImage(Gaudge.BEST);
					}
					if (minGaudge != null) {
						minGaudge.setShowImage(Gaudge.WARNING);
					}
					GraphicHelper.hideDialog();
				}
				break;
			}
			}
		}
	};

	/**
	 * Labels the date button as month name plus 4-digit year, using MonthConvertor for the 0-based
	 * month.
	 */
	private void UpdateDatePickerText(Calendar calendar) {
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		String monthName = ((MainActivity) getActivity()).MonthConvertor(month);
		btnPickDate.setText(Utils.formatString("%s %04d", monthName, year));
	}

	View.OnClickListener pickDateAction = new View.OnClickListener() {
		public void onClick(View v) {
			ShowDatePicker();
		}
	};

	/**
	 * Builds 12 labels from the current month backwards, wrapping to month 11 of the previous year
	 * after month 0, so label i is i months ago, matching the PICK_DATE handling.
	 */
	private void ShowDatePicker() {
		String months[] = new String[12];
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);

		for (int i = 0; i < 12; i++) {
			months[i] = Utils.formatString("%s %04d", ((MainActivity) getActivity()).MonthConvertor(month), year);
			month--;
			if (month < 0) {
				year--;
				month = 11;
			}
		}

		GraphicHelper.ShowPopup_signleChoseList(getActivity(), getString(R.string.safety_dialog_pick_date_title),
				months, PICK_DATE, popupReceiver, true);
	}

	View.OnClickListener pickDriverAction = new View.OnClickListener() {
		public void onClick(View v) {
			ShowDriverPicker();
		}
	};

	/**
	 * Names are listed in getDriversList order so the returned index maps straight back to a
	 * UserDriver.
	 */
	private void ShowDriverPicker() {
		ArrayList<UserDriver> drivers = ((MainActivity) getActivity()).getDriversList();
		String drv[] = new String[drivers.size()];
		for (int i = 0; (i < drivers.size()); i++) {
			drv[i] = drivers.get(i).getName();
		}

		GraphicHelper.ShowPopup_signleChoseList(getActivity(), getString(R.string.safety_dialog_pick_diriver_title),
				drv, PICK_DRIVER, popupReceiver, true);
	}

	/**
	 * Converts dp to pixels with the display density; e.g. 74 dp at density 2 gives 148 px.
	 */
	private float RealSize(int px) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, px, getActivity().getResources()
				.getDisplayMetrics());
	}
	
	private SafetyData parseSafetyData(HashMap<String, Object> eventDatas){
		String event_grade = (String) eventDatas.get("event_grade");
		String event_count = (String) eventDatas.get("event_count");
		String event_name = (String) eventDatas.get("event_name");
		String event_caption = (String) eventDatas.get("event_caption");

		SafetyData data = new SafetyData();
		data.setEvent_grade(event_grade);
		data.setEvent_count(event_count);
		data.setEvent_name(event_name);
		data.setEvent_caption(event_caption);
		return data;
	}
	
	private void setNumberInText(TextView textBox, int number ){
		textBox.setText(String.valueOf(number));
	}

	Gaudge maxGaudge = null;
	Gaudge minGaudge = null;

	/**
	 * Appends one event gauge and tracks the highest and lowest value seen since the last reset.
	 * Each gauge is 74 dp by 133 dp (74 * 1.8 = 133.2, truncated), with 18 dp side and 6 dp top
	 * and bottom margins. The first gauge becomes both max and min; strict comparisons keep the
	 * earliest gauge on ties.
	 */
	private void AddGaudge(SafetyData data) {
		Gaudge gaudge = new Gaudge(getActivity());
		gaudge.setValue(Converter.StringToInt(data.getEvent_grade()));
		gaudge.setLabel(data.getEvent_name());

		int width = (int) RealSize(74);
		int hieght = (int) RealSize((int) (74 * 1.8));
		int margin = (int) RealSize(6);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, hieght);
		lp.setMargins(margin * 3, margin, margin * 3, margin);

		GaudgeHolder.addView(gaudge, lp);

		if (maxGaudge == null)
			maxGaudge = gaudge;
		if (minGaudge == null)
			minGaudge = gaudge;
		
		gaudge.setShowImage(Gaudge.NONE);
		if (gaudge.getValue() > maxGaudge.getValue()) {
			maxGaudge = gaudge;
		}
		if (gaudge.getValue() < minGaudge.getValue()) {
			minGaudge = gaudge;
		}
	}

	/**
	 * Subject of the report: a Platform (vehicle) or a UserDriver, both read through
	 * SafetyDataHelper.
	 */
	SafetyDataHelper item;
	
	/**
	 * Requests one whole month. lastDay is set to the 1st and then rolled back one day; roll wraps
	 * inside the month without changing it, giving the month's last day, e.g. 30 for a 30-day
	 * month. The month is printed 1-based without padding and the day with two digits.
	 */
	private void RequestSafetyReport(Calendar value) {
		Calendar lastDay = Calendar.getInstance();
		lastDay.setTimeInMillis(value.getTimeInMillis());
		lastDay.set(Calendar.DAY_OF_MONTH, 1);
		lastDay.roll(Calendar.DAY_OF_MONTH, -1);

		int fromYear = value.get(Calendar.YEAR);
		int fromMonth = value.get(Calendar.MONTH);

		int toYear = lastDay.get(Calendar.YEAR);
		int toMonth = lastDay.get(Calendar.MONTH);
		int toDay = lastDay.get(Calendar.DAY_OF_MONTH);

		String from = Utils.formatString("%04d-%d-%02d", fromYear, fromMonth + 1, 1);
		String to = Utils.formatString("%04d-%d-%02d", toYear, toMonth + 1, toDay);

		MainActivity activity = (MainActivity) getActivity();
		UpdateDatePickerText(value);
		
		btnPickDriver.setText(item.getName());
		// A Platform with driver id "-1", or a vehicle with no drivers, gets the vehicle report
		// keyed by plate; any other item gets the driver report keyed by driver id.
		if (item instanceof Platform) {
			Platform platform = (Platform) item;
			if (platform.getDriverID().equals("-1") || activity.getDriversList().size() == 0) {
				GetSafetyByVec GetSafetyReport = new GetSafetyByVec();
				GetSafetyReport.initData(activity, connHandler);

				String title = getString(R.string.Safety);
				String body = getString(R.string.loadingData);
				GraphicHelper.showProgressNoStopUI(getActivity(), title, body, this);
				GetSafetyReport.execute(activity.muserName, activity.mpassword, "" + platform.get_Plate(), from, to);
			} else {
				GetSafety GetSafetyReport = new GetSafety();
				GetSafetyReport.initData(activity, connHandler);

				String title = getString(R.string.Safety);
				String body = getString(R.string.loadingData);
				GraphicHelper.showProgressNoStopUI(getActivity(), title, body, this);
				GetSafetyReport.execute(activity.muserName, activity.mpassword, "" + platform.getDriverID(),
						from, to);
			}

		} else {
			GetSafety GetSafetyReport = new GetSafety();
			GetSafetyReport.initData(activity, connHandler);

			String title = getString(R.string.Safety);
			String body = getString(R.string.loadingData);
			GraphicHelper.showProgressNoStopUI(getActivity(), title, body, this);
			GetSafetyReport.execute(activity.muserName, activity.mpassword, "" + item.getDriverID(),
					from, to);

		}
	}

	/**
	 * False until the first report result arrives; nothing in this class sets it back to false.
	 */
	private boolean dataReturned = false;

    /**
     * Leaves the screen only while no result has arrived yet.
     */
    public void fakeBack() {
        if (!dataReturned) {
            if(getActivity()==null)
                return;
            PlatformSafety.this.getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            PlatformSafety.this.getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if (myView == null) {
			myView = inflater.inflate(R.layout.fragment_safety, container, false);

			GaudgeHolder = (ViewGroup) myView.findViewById(R.id.GaudgeHolder);

			fGradeCurrentGrade = (FullGaudge) myView.findViewById(R.id.fGradeCurrentGrade);
			fuelGaudge = (FuelGaudge) myView.findViewById(R.id.fuelGaudge);

			webNoSafety = (WebView) myView.findViewById(R.id.webNoSafety);

			txtCurrentGrade = (TextView) myView.findViewById(R.id.txtCurrentGrade);
			txtLastGrade = (TextView) myView.findViewById(R.id.txtLastGrade);

			txtDist0 = (TextView) myView.findViewById(R.id.txtDist0);
			txtDist1 = (TextView) myView.findViewById(R.id.txtDist1);
			txtDist2 = (TextView) myView.findViewById(R.id.txtDist2);
			txtDist3 = (TextView) myView.findViewById(R.id.txtDist3);

			btnPickDate = (Button) myView.findViewById(R.id.btnPickDate);
			btnPickDriver = (Button) myView.findViewById(R.id.btnPickDriver);
			btnExit = (ImageView) myView.findViewById(R.id.btnExit);
			imgCaledner = (ImageView) myView.findViewById(R.id.imgCaledner);
			tblCalender = (TableRow) myView.findViewById(R.id.tblCalender);

			btnPickDate.setOnClickListener(pickDateAction);
			btnPickDriver.setOnClickListener(pickDriverAction);
			btnExit.setOnClickListener(btnExitAction);
			tblCalender.setOnClickListener(btnCalenderAction);

			
			MainActivity activity = (MainActivity) getActivity();
			item = activity.getSelectedItem();

			// With nothing selected the screen leaves after 500 ms; the view is still returned so
			// the fragment can attach first, and the runnable checks the fragment is still
			// attached.
			if (item == null) {
				myView.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (getActivity() == null)
							return;
						getActivity().dispatchKeyEvent(
								new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
						getActivity()
								.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
					}
				}, 500);

				return myView;
			}
			
			// A vehicle-level selection switches to the first driver when the vehicle has drivers.
			if (item.getDriverID().equals("-1")
					&& activity.getDriversList().size() > 0) {
				item = activity.getDriversList().get(0);
			}
			
			
			
			
			// With no drivers the driver button shows a no-drivers text and is made inert.
			if (activity.getDriversList().size() == 0) {
				// no drivers
				String noDrivers = getString(R.string.no_drivers_title);
				btnPickDriver.setText(noDrivers);
				btnPickDriver.setOnClickListener(null);
			} else if (item.getDriverID().equals("-1")) {
				// no drivers

				String noDrivers = getString(R.string.no_drivers_title);
				btnPickDriver.setText(noDrivers);
				btnPickDriver.setOnClickListener(null);
			} else {
				// The selected id must match a listed driver; the list entry then replaces the
				// item. With no match a popup is shown and its dismissal leaves the screen, with
				// no request made.
				boolean toleave = true;
				for (UserDriver od : activity.getDriversList()) {
					if (od.doesDriverIdMatch(item.getDriverID())) {
						item = od;
						toleave = false;
						break;
					}
				}
				if (toleave) {
					String title = getString(R.string.no_driver_data_title);
					String body = getString(R.string.no_driver_data_body);
					GraphicHelper.ShowPopup_alert(getActivity(), title, body, 0, exitPopupReceiver, false);
					return myView;
				}

			}
			
			
			
			// Stores the resolved item on the activity, then reads the selection back as a
			// Platform to decide between requesting a report and showing the no-safety page.
			activity.setSafetySelectedItem(item);

			Platform platform = (Platform) activity.getSelectedItem();

            // The page is loaded in either case but made visible only when the platform has no
            // safety service.
            String urlSafety = getString(R.string.no_safety_url);
			webNoSafety.loadUrl(urlSafety);
			if (platform.is_Safety()) {
				RequestSafetyReport(Calendar.getInstance());
			} else {
				webNoSafety.setVisibility(View.VISIBLE);
			}

		}
		return myView;
	}
}
