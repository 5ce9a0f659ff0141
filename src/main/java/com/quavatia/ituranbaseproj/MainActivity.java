/*
 * Hosts the whole app in one activity: a single top_fragment container whose screens are swapped
 * by fragment tag, a wheel fragment below it, and a map layer shown or hidden over the container.
 * Login runs as a chain of async tasks, and their results come back either as Messages on
 * messageHandler or as ResponseHolder objects in handleAsyncResponse. The chain verifies the
 * credentials, parses the vehicles into mPlatformData, fetches permissions and then drivers, opens
 * the vehicle list and starts a repeating auto-update poll. muserName and mpassword hold the
 * current credentials that every later task is run with, and several flows keep name/secret pairs
 * in the "prefs" shared preferences. Back handling, the map controls and location tracking all
 * read the same visibility states and fragment tags, so tags such as ExtraData, PLATFORMS and
 * PLATFORM_MAP must stay in step across methods.
 */
package com.quavatia.ituranbaseproj;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.quavatia.ituranbaseproj.asynctasks.AcceptEulaTask;
import com.quavatia.ituranbaseproj.asynctasks.AsyncResponseInterface;
import com.quavatia.ituranbaseproj.asynctasks.AutoUpdateTask;
import com.quavatia.ituranbaseproj.asynctasks.CheckIP;
import com.quavatia.ituranbaseproj.asynctasks.GetUserDrivers;
import com.quavatia.ituranbaseproj.asynctasks.GetUserpermissions;
import com.quavatia.ituranbaseproj.asynctasks.ManageUserContactForPush;
import com.quavatia.ituranbaseproj.asynctasks.RegisterToPush;
import com.quavatia.ituranbaseproj.asynctasks.ResponseHolder;
import com.quavatia.ituranbaseproj.asynctasks.SendChangePassword;
import com.quavatia.ituranbaseproj.asynctasks.VerifyDetailsAsyncTask;
import com.quavatia.ituranbaseproj.dataHolder.AnswerFor2LineQuestion;
import com.quavatia.ituranbaseproj.dataHolder.BadLoginDataHolder;
import com.quavatia.ituranbaseproj.dataHolder.ContactData;
import com.quavatia.ituranbaseproj.dataHolder.FifteenMinuteIntervals_Data;
import com.quavatia.ituranbaseproj.dataHolder.Platform;
import com.quavatia.ituranbaseproj.dataHolder.Report_extended;
import com.quavatia.ituranbaseproj.dataHolder.SafetyDataHelper;
import com.quavatia.ituranbaseproj.dataHolder.TripData;
import com.quavatia.ituranbaseproj.dataHolder.Tripevent;
import com.quavatia.ituranbaseproj.dataHolder.Tripevent_minor;
import com.quavatia.ituranbaseproj.dataHolder.UserDriver;
import com.quavatia.ituranbaseproj.dataHolder.VehicleCalendarTripsReport;
import com.quavatia.ituranbaseproj.models.CustomerServiceCenter;
import com.quavatia.ituranbaseproj.utils.Constants;
import com.quavatia.ituranbaseproj.utils.Converter;
import com.quavatia.ituranbaseproj.utils.GraphicHelper;
import com.quavatia.ituranbaseproj.utils.LocaleWrapper;
import com.quavatia.ituranbaseproj.utils.LocationWathcer;
import com.quavatia.ituranbaseproj.utils.PasswordChangedHelper;
import com.quavatia.ituranbaseproj.utils.ServiceCenterDetailsDialog;
import com.quavatia.ituranbaseproj.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import ly.count.android.sdk.Countly;
import ly.count.android.sdk.DeviceId;

/**
 * Implements the fragment-change callbacks, the back-stack listener, the Play services connection
 * and location callbacks and the async-result callback, so each collaborator can be handed this
 * activity directly.
 */
public class MainActivity extends Activity implements OnChangeFragmentListener,
		FragmentManager.OnBackStackChangedListener, GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, LocationListener,
		AsyncResponseInterface {

	private Button trafficBtn;
	/**
	 * Static, so the traffic choice survives activity recreation; onResume and initGoogleMap
	 * reapply it through setTrafficEnabled.
	 */
	public static boolean isTrafficOn;

	CurrentLocationProvider provider;
	/**
	 * Results of canOpenHistory; callers compare against these rather than reading the permission
	 * flags themselves.
	 */
	public static final byte CANNOT_OPEN_HISTORY = 0x00;
	public static final byte CAN_OPEN_HISTORY = 0x01;
	public static final byte CAN_OPEN_CURRENT_HISTORY = 0x02;
	public static boolean toast_shown = false;
	public static byte bolyASovav = 0;

	LoginFragment loginFragment;
	RouletaFragment bottomFragment;
	View topFragment;
	Platform _selectedItem;
	SafetyDataHelper _safetyItem;
	/**
	 * Filled by handleGetUserDrivers and cleared on every drivers response, so a failed fetch
	 * leaves it empty rather than stale.
	 */
	ArrayList<UserDriver> _drivers = new ArrayList<UserDriver>();
	private static Handler backgroundHandler;

	private ContactData mcontactData;
	/**
	 * Current credentials, set by each login path and passed to every later task; after an OTP
	 * check mpassword holds the token rather than the typed password.
	 */
	public String muserName = "";
	public String mpassword = "";

	/**
	 * Set from the OTP check or, while still empty, from the 123storedPassword value of a login
	 * response.
	 */
	public String muserPassword = "";
	private String mPhone = "";

	/**
	 * Permission flags: reset and refilled in handleAskForPermission, or set directly from the
	 * permission value of the OTP check.
	 */
	boolean canrunreports = false;
	boolean canrunreportsmobile = false;
	boolean canUpdateAlerts = false;
	boolean _canOpenHistory = false;

	private String plateToAutoConnectTo;

	/**
	 * Returns CAN_OPEN_HISTORY only when canrunreports is set and canrunreportsmobile is not; any
	 * other mix with at least one flag set gives CAN_OPEN_CURRENT_HISTORY (both true, for
	 * example), and neither flag gives CANNOT_OPEN_HISTORY.
	 */
	public byte canOpenHistory(){
		if(canrunreports || canrunreportsmobile){
			if(!canrunreports || canrunreportsmobile){
				return CAN_OPEN_CURRENT_HISTORY;
			}
			return CAN_OPEN_HISTORY;
		}
		return CANNOT_OPEN_HISTORY;
	}
	
	/**
	 * Main-looper handler created in onCreate; tasks and dialogs report through it, and it also
	 * drives the auto-update poll by posting WHAT_AUTO_UPDATE_REQ to itself.
	 */
	public static Handler messageHandler;

	public boolean canUpdateAlerts(){
		return true;
	}
	public String getCurrentPassword(){
		return null;
	}
	/**
	 * mPlatformData is the vehicle list from login; mTmpPlatformData is scratch space for each
	 * auto-update parse; mSelectedCars is the subset shown on the platform map, rebuilt in
	 * handleAutoUpdate.
	 */
	public ArrayList<Platform> mPlatformData;
	public ArrayList<Platform> mTmpPlatformData;
	public ArrayList<Platform> mSelectedCars;
	public ArrayList<Platform> getSelectedCars() {
		return mSelectedCars;
	}


	public void setPlateToAutoConnectTo(String plate) {
		plateToAutoConnectTo = plate;
	}
	public String getPlateToAutoConnectTo() {
		return plateToAutoConnectTo;
	}

	public ArrayList<UserDriver> getDriversList(){
		return _drivers;
	}

	/**
	 * Filled when the service-centers download reports success; read to place map markers and to
	 * build the centers list.
	 */
	public static List<CustomerServiceCenter> mCenters;
	/**
	 * Set only by mapCallBack once the MapFragment is ready; map methods return early or skip
	 * their map calls while it is null.
	 */
	public static GoogleMap googleMap;
	public static boolean inAvaterMode = false;

	public CurrentLocationProvider createLocationProvider(){
		return new CurrentLocationProvider(MainActivity.this);
	}
	
	/**
	 * Becomes true once handleGetCenterTask receives a successful list.
	 */
	public static boolean DOWNLOAD_CENTERS_COMPLETED = false;
	/**
	 * True when login produced exactly one vehicle; onBackPressed then leaves the platform map
	 * with two default back presses.
	 */
	boolean singleCarUser = false;
	public boolean isSingleCarUser(){
		return singleCarUser;
	}

	/**
	 * Marks the user as out of the app and stops fused location updates so they no longer reach
	 * this destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		IturanApp.getInstance().setUserInApp(false);
		stopGoogleLocationChange();
	}

	/**
	 * Does nothing, not even updating isTrafficOn, until the map exists; the stored flag is
	 * reapplied when the map is initialised.
	 */
	private void setTrafficEnabled(boolean trafficOn) {
		if (googleMap == null) {
			return;
		}
		googleMap.setTrafficEnabled(trafficOn);
		if (trafficOn) {
			trafficBtn.setTextColor(Color.WHITE);
			trafficBtn.setBackgroundResource(R.drawable.traffic_bg_pressed);
		} else {
			trafficBtn.setTextColor(Color.BLACK);
			trafficBtn.setBackgroundResource(R.drawable.traffic_bg_unpressed);
		}
		isTrafficOn = trafficOn;
	}

	private Button btnShowMap;
	private Button btnShowSat;

	/**
	 * Styles the two toggle buttons as a pair, with the pressed background and white text on the
	 * active one; the inactive one's text turns black only when IS_LACAJA is false. The button
	 * styling runs even while the map is not ready.
	 */
	private void updateMapViewType(boolean isMap) {
		if (isMap) {
			if (googleMap != null) {
				googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			}

			btnShowMap.setBackgroundResource(R.drawable.toggle_left_pressed);
			btnShowMap.setTextColor(Color.WHITE);

			btnShowSat.setBackgroundResource(R.drawable.toggle_right);
			if(!Constants.IS_LACAJA)
				btnShowSat.setTextColor(Color.BLACK);
		} else {
			if (googleMap != null) {
				googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			}

			btnShowMap.setBackgroundResource(R.drawable.toggle_left);
			if(!Constants.IS_LACAJA)
				btnShowMap.setTextColor(Color.BLACK);

			btnShowSat.setBackgroundResource(R.drawable.toggle_right_pressed);
			btnShowSat.setTextColor(Color.WHITE);
		}

	}

	/**
	 * Remembers the map/satellite choice; reset to true on each successful login.
	 */
	boolean showNormalMap = true;

	public boolean showNormalMap() {
		return showNormalMap;
	}

	public void setShowNormalMap(boolean showNormalMap) {
		this.showNormalMap = showNormalMap;
	}

	private TableRow mapSatLayout;

	private LinearLayout zoomBtnsLayout;

	/**
	 * Zooms in one level around the current target; SystemMove marks the move as programmatic so
	 * onCameraMove does not treat it as the user panning away.
	 */
	View.OnClickListener zoomIn = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (googleMap == null) {
				return;
			}

			CameraPosition position = googleMap.getCameraPosition();

			CameraPosition currPos = new CameraPosition.Builder()
					.target(position.target).zoom(position.zoom + 1).build();

			SystemMove = true;
			googleMap.animateCamera(CameraUpdateFactory
					.newCameraPosition(currPos));
		}
	};

	/**
	 * Same as zoomIn but one level out, also flagged through SystemMove.
	 */
	View.OnClickListener zoomOut = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (googleMap == null) {
				return;
			}

			CameraPosition position = googleMap.getCameraPosition();

			CameraPosition currPos = new CameraPosition.Builder()
					.target(position.target).zoom(position.zoom - 1).build();

			SystemMove = true;
			googleMap.animateCamera(CameraUpdateFactory
					.newCameraPosition(currPos));
		}
	};

	/**
	 * Both toggle listeners record the choice before restyling, so later map screens can read it
	 * through showNormalMap().
	 */
	View.OnClickListener showMap = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			setShowNormalMap(true);
			updateMapViewType(true);
		}
	};

	View.OnClickListener showSat = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			setShowNormalMap(false);
			updateMapViewType(false);
		}
	};

	boolean showPlatformMap = false;
	
	/**
	 * centerOnMe alternates the my-location button between the user's position and the selected
	 * center; Focused is cleared by user camera moves; SystemMove flags a programmatic move so the
	 * next onCameraMove only resets the flag.
	 */
	boolean centerOnMe = false;
	boolean Focused = true;
	boolean SystemMove = false;
    /**
     * The center whose marker was last tapped; cleared when the user moves the camera.
     */
    CustomerServiceCenter selectedCenter = null;
	ServiceCenterDetailsDialog serviceCenterDetailsDialog;

	/**
	 * Holds the delayed mIdleAppKiller posted in onPause and removed in onResume.
	 */
	private Handler mIdleHandler = new Handler();

	/**
	 * Pops synchronously while an ExtraData fragment is visible, so stacked ExtraData screens all
	 * go, then pops a DayView tagged ExtraData_calender. popBackStackImmediate is needed because
	 * the loop looks the tag up again after each pop.
	 */
	private void exitNormalFragments() {
		Fragment tmp = getFragmentManager().findFragmentByTag(
				"ExtraData");
		while(tmp != null && tmp.isVisible()) {
			getFragmentManager().popBackStackImmediate();
			tmp = getFragmentManager().findFragmentByTag(
					"ExtraData");
		}
        exitDayView();
	}

	/**
	 * Clears visible calendar-tagged screens first, then the ExtraData layer beneath them.
	 */
	public void exitCalanderTrip(){
		Fragment tmp = getFragmentManager().findFragmentByTag(
				"ExtraData_calender");
		while(tmp != null && tmp.isVisible()) {
			getFragmentManager().popBackStackImmediate();
			tmp = getFragmentManager().findFragmentByTag(
					"ExtraData_calender");
		}

		exitNormalFragments();
	}

	/**
	 * Pops the history screens from the top down, map then calendar then day view, each only when
	 * visible and of the expected type, so callers may start at any depth of the history flow.
	 */
	private void exitHistoryFragments() {
		Fragment callFragment = getFragmentManager().findFragmentByTag(
				"ExtraData_History3");
		if (callFragment != null && callFragment.isVisible()) {
			FragmentManager fm = getFragmentManager();
			
			if (callFragment instanceof HistoryPlatformMapFragment) {
				fm.popBackStackImmediate();
			}
		}

		callFragment = getFragmentManager().findFragmentByTag(
				"ExtraData_History2");
		if (callFragment != null && callFragment.isVisible()) {
			FragmentManager fm = getFragmentManager();
			
			if (callFragment instanceof CalenderHistoryFragment) {
				fm.popBackStackImmediate();
			}
		}
		
		callFragment = getFragmentManager().findFragmentByTag(
				"ExtraData_History1");
		if (callFragment != null && callFragment.isVisible()) {
			FragmentManager fm = getFragmentManager();
			
			if (callFragment instanceof HistoryDayView) {
				fm.popBackStackImmediate();
			}
		}
	}
    /**
     * Unlike exitHistoryFragments there is no visibility check, and the pop is asynchronous, so it
     * runs after the current work on the main thread finishes.
     */
    private void exitDayHistoryFragments() {
        Fragment callFragment = getFragmentManager().findFragmentByTag(
                "ExtraData_History1");
        if (callFragment != null) {
            FragmentManager fm = getFragmentManager();
            if (callFragment instanceof HistoryDayView) {
                fm.popBackStack();
            }
        }
    }

    /**
     * Asynchronous pop of the history calendar, used before the history day view is replaced.
     */
    private void exitCalenderHistoryFragments() {
        Fragment callFragment = getFragmentManager().findFragmentByTag(
                "ExtraData_History2");
        if (callFragment != null) {
            FragmentManager fm = getFragmentManager();

            if (callFragment instanceof CalenderHistoryFragment) {
                fm.popBackStack();
            }
        }

    }

    /**
     * Pops a DayView under ExtraData_calender whether or not it is visible; changeDayView calls it
     * first so one day view replaces another instead of stacking.
     */
    public void exitDayView() {
        Fragment callFragment = getFragmentManager().findFragmentByTag(
                "ExtraData_calender");
        if (callFragment != null) {
            FragmentManager fm = getFragmentManager();

            if (callFragment instanceof DayView) {
                fm.popBackStack();
            }
        }
    }

	/**
	 * Pushes the trip map onto the top container; ExtraData screens share one tag so
	 * exitNormalFragments can pop them as a group.
	 */
	public void openTripMap(ArrayList<Tripevent> events, int currentEvent, Tripevent_minor first, Tripevent_minor last){
		FragmentTripMap map = new FragmentTripMap();

		map.setEvents(events, currentEvent);
		map.setTripData(first, last);

		FragmentTransaction transaction = getFragmentManager()
				.beginTransaction();
		transaction.replace(R.id.top_fragment, map, "ExtraData");

		transaction.addToBackStack("ExtraData");
		transaction.commit();
	}

	/**
	 * Needs a safety item chosen earlier through setSafetySelectedItem; its driver ID goes with
	 * the interval's ID to identify the trip.
	 */
	public void openTrip(FifteenMinuteIntervals_Data data){
		FragmentShowTrip map = new FragmentShowTrip();

		map.setTripID(data.getId(), getSafetySelectedItem().getDriverID());

		FragmentTransaction transaction = getFragmentManager()
				.beginTransaction();
		transaction.replace(R.id.top_fragment, map, "ExtraData");
		transaction.addToBackStack("ExtraData");
		transaction.commit();
	}

	/**
	 * Alerts, controls and safety first clear both the ExtraData and the history layers, so only
	 * one such screen sits above the vehicle screens.
	 */
	public void openAlerts(View v) {
		exitNormalFragments();
		exitHistoryFragments();
		
		PlatfromAlerts alerts = new PlatfromAlerts();

		FragmentTransaction transaction = getFragmentManager()
				.beginTransaction();
		transaction.replace(R.id.top_fragment, alerts, "ExtraData");

		transaction.addToBackStack("ExtraData");
		transaction.commit();
	}

	public void openControls(View v){
		exitNormalFragments();
		exitHistoryFragments();

		ControlsFragment control = new ControlsFragment();

		FragmentTransaction transaction = getFragmentManager()
				.beginTransaction();

		transaction.replace(R.id.top_fragment, control, "ExtraData");

		transaction.addToBackStack("ExtraData");
		transaction.commit();
	}

    /**
     * Replaces the current day view; openDayView pushes a new one without popping first.
     */
    public void changeDayView(TripData data, ArrayList<TripData> calanderTrips, Calendar mCurrentDate, int _currentTrip, int toSend) {
        exitDayView();

        DayView day = new DayView();
        day.setEvents(data);
        day.setAllEvents(calanderTrips);
        day.setCurrentMonth(mCurrentDate);
        day.setStartingIndexs(_currentTrip, toSend);

        FragmentTransaction transaction = getFragmentManager()
                .beginTransaction();

        transaction.replace(R.id.top_fragment, day, "ExtraData_calender");
        transaction.addToBackStack("ExtraData_calender");
        transaction.commit();
    }

	public void openDayView(TripData data, ArrayList<TripData> calanderTrips, Calendar mCurrentDate, int _currentTrip, int toSend) {

		DayView day = new DayView();
		day.setEvents(data);
		day.setAllEvents(calanderTrips);
		day.setCurrentMonth(mCurrentDate);
		day.setStartingIndexs(_currentTrip, toSend);


		FragmentTransaction transaction = getFragmentManager()
                .beginTransaction();
		
		transaction.replace(R.id.top_fragment, day, "ExtraData_calender");
		transaction.addToBackStack("ExtraData_calender");
		transaction.commit();
	}
	
	/**
	 * Clears ExtraData screens but not history ones, since the history map sits above the history
	 * calendar and day view. currentPlace picks the starting report; the overload without it
	 * leaves the start to initReports.
	 */
	public void openHistoryMap(ArrayList<Report_extended> reports, VehicleCalendarTripsReport selectedTrip, int currentPlace){
		exitNormalFragments();
		HistoryPlatformMapFragment map = new HistoryPlatformMapFragment();
		map.initReports(reports, selectedTrip, currentPlace);
		
		FragmentTransaction transaction = getFragmentManager()
				.beginTransaction();
		transaction.replace(R.id.top_fragment, map, "ExtraData_History3");
		transaction.addToBackStack("ExtraData_History3");
		transaction.commit();
	}

	public void openHistoryMap(ArrayList<Report_extended> reports, VehicleCalendarTripsReport selectedTrip){
		exitNormalFragments();
        HistoryPlatformMapFragment map = new HistoryPlatformMapFragment();
		map.initReports(reports, selectedTrip);

		FragmentTransaction transaction = getFragmentManager()
				.beginTransaction();
		transaction.replace(R.id.top_fragment, map, "ExtraData_History3");
		transaction.addToBackStack("ExtraData_History3");
		transaction.commit();
	}

	/**
	 * The History argument puts the calendar in history mode; the ExtraData_History2 tag lets
	 * exitHistoryFragments find it.
	 */
	public void openHistoryCalender(Calendar date){
		exitNormalFragments();

		CalenderHistoryFragment calender = new CalenderHistoryFragment();
		calender.setStartingDate(date);
		
		Bundle bundle = new Bundle();

		bundle.putBoolean("History", true);

		calender.setArguments(bundle);

		
		FragmentTransaction transaction = getFragmentManager()
				.beginTransaction();
		transaction.replace(R.id.top_fragment, calender, "ExtraData_History2");
		transaction.addToBackStack("ExtraData_History2");
		transaction.commit();
	}


    /**
     * Swaps the history day view in place: the calendar and the previous day view are popped
     * asynchronously before the new one is pushed.
     */
    public void changeHistoryDayView(Calendar current) {

        exitNormalFragments();
        exitCalenderHistoryFragments();
        exitDayHistoryFragments();
        HistoryDayView day = new HistoryDayView();
        day.setCurrentMonth(current);

        FragmentTransaction transaction = getFragmentManager()
                .beginTransaction();

        transaction.replace(R.id.top_fragment, day, "ExtraData_History1");
        transaction.addToBackStack("ExtraData_History1");
        transaction.commit();
    }

    /**
     * Starts the history flow afresh by clearing any history screens synchronously before pushing
     * the day view.
     */
    public void openHistoryDayView(Calendar current) {

        exitNormalFragments();
        exitHistoryFragments();

        HistoryDayView day = new HistoryDayView();
        day.setCurrentMonth(current);

        FragmentTransaction transaction = getFragmentManager()
                .beginTransaction();

        transaction.replace(R.id.top_fragment, day, "ExtraData_History1");
        transaction.addToBackStack("ExtraData_History1");
        transaction.commit();
    }

    /**
     * Pushed under the shared ExtraData tag, so exitNormalFragments removes it with the other
     * extra screens.
     */
    public void openCalender(Calendar date){

        CalenderFragment calender = new CalenderFragment();
        calender.setStartingDate(date);

        FragmentTransaction transaction = getFragmentManager()
                .beginTransaction();
        transaction.replace(R.id.top_fragment, calender, "ExtraData");
        transaction.addToBackStack("ExtraData");
        transaction.commit();
    }

	/**
	 * Opens an external maps app with a geo: query for the selected vehicle. A coordinate with a
	 * decimal comma and no dot is normalised and written back into the Platform, e.g. "32,08"
	 * becomes "32.08", giving geo:0,0?q=32.08,34.78. Nothing happens when no vehicle is selected.
	 */
	public void takeMeToMyCar(View view) {
		if (_selectedItem != null) {
			if (!_selectedItem.get_Lat().contains(".")
					&& _selectedItem.get_Lat().contains(",")) {
				_selectedItem.set_Lat(_selectedItem.get_Lat().replace(",", "."));
			}
			if (!_selectedItem.get_Lon().contains(".")
					&& _selectedItem.get_Lon().contains(",")) {
				_selectedItem.set_Lon(_selectedItem.get_Lon().replace(",", "."));
			}

			String _url = "geo:0,0?q=" + _selectedItem.get_Lat() + ","
					+ _selectedItem.get_Lon();

			Intent navigation = new Intent(Intent.ACTION_VIEW,
					Uri.parse(_url));
			startActivity(navigation);
		}
	}

	/**
	 * Commits the safety screen when the selected vehicle has safety, otherwise the no-safety
	 * screen; both are built but only one is used.
	 */
	public void openSafety(View v) {
		exitNormalFragments();
		exitHistoryFragments();

		PlatformNoSafety upSale = new PlatformNoSafety();
		PlatformSafety safety = new PlatformSafety();
		

		FragmentTransaction transaction = getFragmentManager()
				.beginTransaction();
		if (getSelectedItem().is_Safety()) {
			transaction.replace(R.id.top_fragment, safety, "ExtraData");
		} else {
			transaction.replace(R.id.top_fragment, upSale, "ExtraData");
		}

		transaction.addToBackStack("ExtraData");
		transaction.commit();
	}

	/**
	 * With the platform map on top, history is requested from it directly. Otherwise every extra
	 * and history layer is popped first; if that uncovers a visible platform map it is asked for
	 * history, else an alert says history cannot be reached.
	 */
	public void GetHistory(View view) {
		if (isPlatformFragmentMapActive()) {
			PlatformMapFragment _map = (PlatformMapFragment) getFragmentManager()
					.findFragmentByTag("PLATFORM_MAP");
			if (_map != null && _map.isVisible()) {
				_map.GetHistory_Func();
			}
		} else {
			exitNormalFragments();
			exitCalanderTrip();
			exitHistoryFragments();
			PlatformMapFragment _map = (PlatformMapFragment) getFragmentManager()
					.findFragmentByTag("PLATFORM_MAP");
			if (_map != null && _map.isVisible()) {
				_map.GetHistory_Func();
			} else {
				GraphicHelper.ShowPopup_alert(MainActivity.this, getString(R.string.history),
						getString(R.string.History_not_reachble), 0, null, false);
			}
		}
	}

	/**
	 * Delegates to the provider created in onCreate.
	 */
	public Location getLastKnownLoc() {
		return provider.getLastKnownLoc();
	}

	/**
	 * Sends a synthetic back key press, down then up, so the exit button goes down the same path
	 * as the hardware back key.
	 */
	public void ExitClick(View view) {
		dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/**
	 * Dismissing the center dialog keeps it from staying attached to a paused activity; the next
	 * marker tap creates a new one.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// close the app if it stays in the background for five minutes
		mIdleHandler.postDelayed(mIdleAppKiller , Constants.TIME_TO_KILL_APP);
		IturanApp.getInstance().setUserInApp(false);

		if (serviceCenterDetailsDialog != null) {
			serviceCenterDetailsDialog.dismiss();
			serviceCenterDetailsDialog = null;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Countly.sharedInstance().onStart(this);
	}

	/**
	 * Cancels the kill posted by onPause, so returning within Constants.TIME_TO_KILL_APP keeps the
	 * activity alive.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mIdleHandler.removeCallbacks(mIdleAppKiller);

		setTrafficEnabled(isTrafficOn);
		IturanApp.getInstance().setUserInApp(true);
	}

	/**
	 * Maps an event title to an icon by localised substring, testing in the order written; the
	 * first match wins, so a title containing both the acceleration and the braking text gets the
	 * acceleration icon. Null or unmatched titles get the general icon.
	 */
	public int getEventImage(String title) {
		if (title == null) {
			return R.drawable.event_general;
		}
		if (title.contains(getString(R.string.Acceleration))) {
			return R.drawable.event_accel;
		}
		if (title.contains(getString(R.string.Speeding_violation))) {
			return R.drawable.event_speed;
		}
		if (title.contains(getString(R.string.Speed_Limit_Exceeded))) {
			return R.drawable.event_speed;
		}
		if (title.contains(getString(R.string.Braking))) {
			return R.drawable.event_break;
		}
		if (title.contains(getString(R.string.Left_Turn))) {
			return R.drawable.event_left;
		}
		if (title.contains(getString(R.string.Right_Turn))) {
			return R.drawable.event_right;
		}
		if (title.contains(getString(R.string.Lane_deviation_Right))) {
			return R.drawable.event_ldwr;
		}
		if (title.contains(getString(R.string.Lane_deviation_Left))) {
			return R.drawable.event_ldwl;
		}
		if (title.contains(getString(R.string.Too_close_HW))
				|| title.contains(getString(R.string.Too_close))
				|| title.contains(getString(R.string.Too_close_FCW))) {
			return R.drawable.event_hw;
		}
		if (title.contains(getString(R.string.Bypassing))) {
			return R.drawable.event_bypass;
		}
		if (title.contains(getString(R.string.Circle))) {
			return R.drawable.event_kikar;
		}
		return R.drawable.event_general;
	}

	/**
	 * Indexes the months string array directly, so m must lie within its bounds; an out-of-range
	 * value throws.
	 */
	public String MonthConvertor(int m) {
		String[] arry = getResources().getStringArray(R.array.months);
		return arry[m];
	}

	public void setSelectedItem(Platform item) {
		_selectedItem = item;
	}
	public void setSafetySelectedItem(SafetyDataHelper item) {
		_safetyItem = item;
	}

	public Platform getSelectedItem() {
		return _selectedItem;
	}

	public SafetyDataHelper getSafetySelectedItem() {
		return _safetyItem;
	}

	public void showImageHolders() {
		if (bottomFragment != null) {
			bottomFragment.showImageHolders();
		}
	}
	public void closeDialer(){
		if (bottomFragment != null) {
			bottomFragment.closeDialer();
		}
	}

	public void hideImageHolders() {
		if (bottomFragment != null) {
			bottomFragment.hideImageHolders();
		}
	}

	/**
	 * Clears the selection flag on every vehicle; mPlatformData must already be set.
	 */
	public void UnSelectAllPlatforms() {
		for (int i = 0; i < mPlatformData.size(); i++) {
			mPlatformData.get(i).set_Selected(false);
		}
	}

	/**
	 * Changes the bottom margin on the view's existing layout params object in place; no new
	 * params object is set on the view.
	 */
	public void fixTopFragmentMargin(int px) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) topFragment
				.getLayoutParams();
		params.bottomMargin = px;
	}

	/**
	 * Pushes the selected cars to the platform map only while it is visible.
	 */
	public void UpdateStatusOnMap() {
		if (isPlatformFragmentMapActive()) {
			PlatformMapFragment platFragMap = (PlatformMapFragment) getFragmentManager()
					.findFragmentByTag("PLATFORM_MAP");
			platFragMap.updateMapData(getSelectedCars());
		}
	}

	/**
	 * Finishes the activity when the idle timer from onPause fires.
	 */
	private Runnable mIdleAppKiller = new Runnable() {
		
		@Override
		public void run() {
			finish();
		}
	};

	/**
	 * Builds a Locale from "US", makes it the JVM default and writes it into the resources
	 * configuration, so later getString calls resolve against it.
	 */
	private void forceLanguage() {
		Locale locale = new Locale("US");
		Locale.setDefault(locale);
		Configuration config = getResources().getConfiguration();
		config.setLocale(locale);
		createConfigurationContext(config);
		getResources().updateConfiguration(config, getResources().getDisplayMetrics());
	}

	/**
	 * An empty saved bundle is treated as a fresh start: the superclass gets null and the wheel's
	 * old state is cleared, so no fragments come back. A non-empty bundle restores normally and
	 * sets USE_TEST_SERVER to false.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

        if(savedInstanceState == null || savedInstanceState.size() == 0) {
            super.onCreate(null);
            RouletaFragment.clearOldWhell();
            savedInstanceState = null;
        }else{
            super.onCreate(savedInstanceState);
            Constants.USE_TEST_SERVER = false;
        }
        // Firebase and Countly start before the layout is set; the server URL falls back to the
        // baseUrl string only when nothing has set it yet.
        FirebaseApp.initializeApp(MainActivity.this);
		initCountly();
		if (Constants.CURRENT_URL == null || Constants.CURRENT_URL.isEmpty()) {
			Constants.CURRENT_URL = getString(R.string.baseUrl);
		}
		
		setContentView(R.layout.main);

		// The permission check runs right after setContentView, since
		// registerForGoogleLocationChange looks the map fragment up by id.
		initLocationChecker();

		topFragment = findViewById(R.id.top_fragment);
		zoomBtnsLayout = ((LinearLayout) findViewById(R.id.zoomBtns));

		trafficBtn = (Button) findViewById(R.id.traffic_btn);
		mapSatLayout = (TableRow) findViewById(R.id.mapSat);
		btnShowMap = (Button) findViewById(R.id.btnShowMap);
		btnShowSat = (Button) findViewById(R.id.btnShowSet);

		Button btnZoomIn = (Button) findViewById(R.id.btnZoomIn);
		Button btnZoomOut = (Button) findViewById(R.id.btnZoomOut);

		btnZoomIn.setOnClickListener(zoomIn);

		btnZoomOut.setOnClickListener(zoomOut);

		btnShowMap.setOnClickListener(showMap);
		btnShowSat.setOnClickListener(showSat);

		trafficBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setTrafficEnabled(!isTrafficOn);
			}
		});

		findViewById(R.id.zoomBtns).setVisibility(View.VISIBLE);

		if(Constants.IS_ARGENTINA){
			trafficBtn.setVisibility(View.VISIBLE);
		}

		// Starts with the map layer hidden and the fragment container shown.
		mapDisappear();
		provider = createLocationProvider();
        // Switches the main_layout background: Constants.FRAGMENT_LOGIN selects the login
        // background, 111 and every other value the plain one.
        backgroundHandler = new Handler(Looper.getMainLooper()){
			@Override
			public void handleMessage(Message msg) {
				View mainLayout = findViewById(R.id.main_layout);
				switch (msg.what) {
                    case Constants.FRAGMENT_LOGIN:
                    	mainLayout.setBackgroundResource(R.drawable.background_login); 
                        break;
                    case 111:
                    	mainLayout.setBackgroundResource(R.drawable.bg_plain);
                        break;
                    default:
                    	mainLayout.setBackgroundResource(R.drawable.bg_plain); 
                    	break;
				}
		    }
		};
		// Most result cases first divert change-password and remove-user outcomes to
		// revertFragmentBackToLogin and skip their normal handler.
		messageHandler = new Handler(Looper.getMainLooper()){
			@Override
		     public void handleMessage(Message msg) {
				switch (msg.what) {
                    case Constants.WHAT_ACCEPT_EUALA:
                        if (msg.arg1 == Constants.ARG_RESULT_CHANGE_PASS || msg.arg1 == Constants.ARG_RESULT_REMOVE_USER) {
                            PasswordChangedHelper.revertFragmentBackToLogin(MainActivity.this, msg.arg1);
                            break;
                        }
                        handleApproveEUALA((HashMap) msg.obj, msg.arg1);
                        break;
                    case Constants.WHAT_GET_USER_DRIVERS:
                        if (msg.arg1 == Constants.ARG_RESULT_CHANGE_PASS || msg.arg1 == Constants.ARG_RESULT_REMOVE_USER) {
                            PasswordChangedHelper.revertFragmentBackToLogin(MainActivity.this, msg.arg1);
                            break;
                        }
                        handleGetUserDrivers((HashMap) msg.obj, msg.arg1);
                        break;
                    case Constants.WHAT_GET_USER_PREMISSION:
                        if (msg.arg1 == Constants.ARG_RESULT_CHANGE_PASS || msg.arg1 == Constants.ARG_RESULT_REMOVE_USER) {
                            PasswordChangedHelper.revertFragmentBackToLogin(MainActivity.this, msg.arg1);
                            break;
                        }
                        handleAskForPermission((HashMap) msg.obj, msg.arg1);
                        break;
                    // Removing queued requests of the same kind keeps a single poll in flight; the
                    // task's result comes back as WHAT_AUTO_UPDATE_TASK, whose handler posts the
                    // next request after Constants.AUTO_UPDATE_TIME.
                    case Constants.WHAT_AUTO_UPDATE_REQ:
                        Utils.writeLog("debug", "WHAT_AUTO_UPDATE_REQ");
                        if (msg.arg2 == 123)
                            MainActivity.bolyASovav = 2;
                        removeMessages(msg.what);
                        AutoUpdateTask broadcast = new AutoUpdateTask();
                        broadcast.init(MainActivity.this, MainActivity.this);
                        broadcast.execute(muserName, mpassword);
                        break;
                    case Constants.WHAT_AUTO_UPDATE_TASK:
                        if (msg.arg1 == Constants.ARG_RESULT_CHANGE_PASS || msg.arg1 == Constants.ARG_RESULT_REMOVE_USER) {
                            PasswordChangedHelper.revertFragmentBackToLogin(MainActivity.this, msg.arg1);
                            break;
                        }

                        HashMap answer = (HashMap) msg.obj;
                        handleAutoUpdate(answer, msg.arg1);
                        break;
                    case Constants.WHAT_VERIFY_DETAILS_TASK:
                        handleLoginTask((HashMap) msg.obj, msg.arg1);
                        break;

                    case Constants.WHAT_GET_CENTERS_TASK:
                        if (msg.arg1 == Constants.ARG_RESULT_CHANGE_PASS || msg.arg1 == Constants.ARG_RESULT_REMOVE_USER) {
                            PasswordChangedHelper.revertFragmentBackToLogin(MainActivity.this, msg.arg1);
                            break;
                        }
                        handleGetCenterTask((List) msg.obj,
                                msg.arg1);
                        break;

                    // Only a positive answer with arg2 zero that carries an AnswerFor2LineQuestion
                    // sends the change, using its first line as the new password. A positive
                    // answer without that object shows a general error; a negative one resets the
                    // login form.
                    case Constants.USER_PICKED_PASSWORD:
                        if (msg.arg1 == GraphicHelper.POSITIVE &&
                                msg.arg2 == 0) {
                            AnswerFor2LineQuestion passwordAnswer = null;
                            if (msg.obj instanceof AnswerFor2LineQuestion) {
                                passwordAnswer = (AnswerFor2LineQuestion) msg.obj;
                            }
                            if (passwordAnswer != null) {
                                loginFragment.setProgressVisibility(View.VISIBLE);
                                SendChangePassword changePass = new SendChangePassword();
                                changePass.init(MainActivity.this, MainActivity.this);
                                changePass.execute(muserName, mpassword, passwordAnswer.getLine1());
                            } else {
                                loginFragment.showLoginButton();
                                loginFragment.clearOldData();

                                GraphicHelper.ShowPopup_alert(MainActivity.this,
                                        getString(R.string.change_pass_error_title),
                                        getString(R.string.change_pass_general_error), 0, null, false);
                            }
                        }
                        if (msg.arg1 == GraphicHelper.NEGATIVE) {
                            loginFragment.setProgressVisibility(View.GONE);
                            loginFragment.clearOldData();
                        }
                        break;
                    // Reopens the change-password dialog when the error alert built in
                    // handlePasswordChanged is dismissed.
                    case Constants.SHOW_USER_PASS_DIALOG_AGIAN:
                        showChangePassDialog(PasswordChangedHelper.CHANGE_PASSWORD);
                        break;
				}
 			}
		};
		// On a restore the method returns here, so the wheel fragment, the info screen, the sound
		// pool and the device details below are skipped too.
		if (findViewById(R.id.top_fragment) != null) {

			if (savedInstanceState != null) {
				return;
			}
			// mPlatformData is an instance field, so in a newly created activity it is normally
			// null and the login fragment is shown.
			if(mPlatformData != null && mPlatformData.size() > 0){
			PlatformFragment _listfrag = new PlatformFragment();
			_listfrag.initData(mPlatformData);
			FragmentTransaction transaction = getFragmentManager()
					.beginTransaction();
			transaction.replace(R.id.top_fragment, _listfrag, "PLATFORMS");

			transaction.addToBackStack("fragment");
			transaction.commit();
			}else{
			openLoginFragment();
			}
		}

		if (findViewById(R.id.rouleta_fragment) != null) {

			if (savedInstanceState != null) {
				return;
			}

			// The wheel is added, not replaced, and kept in bottomFragment for the image-holder
			// and dialer calls.
			RouletaFragment rFragment = new RouletaFragment();

			FragmentTransaction transaction = getFragmentManager()
					.beginTransaction();
			
			transaction.add(R.id.rouleta_fragment, rFragment);
			transaction.commit();
			bottomFragment = rFragment;
		}

		//shared preferences
		SharedPreferences prefs = getSharedPreferences(
				"prefs", MODE_PRIVATE);
		// The info screen opens whenever show_info is true or absent; this method writes only
		// not_first_run, never show_info.
		boolean showInfo = prefs.getBoolean("show_info", true);
		if (showInfo) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("not_first_run", true);
			editor.commit();

			Intent intent = new Intent(MainActivity.this, InfoActivity.class);
			startActivityForResult(intent, 1);
		}

		readySoundpool();

		// Device details are kept for a later bad-login report.
		BadLoginDataHolder.setOSVersion(Build.VERSION.SDK_INT);
		BadLoginDataHolder.setDeviceName(android.os.Build.MODEL);
	}

    /**
     * OPEN_UDID lets Countly derive the device ID itself; view tracking and crash reporting are
     * switched on for the session.
     */
    private void initCountly() {
        Utils.writeLog("debug", "initCountly");
        Countly.sharedInstance()
                .init(this, getString(R.string.countly_url) ,
                        getString(R.string.CountlyKey), null, DeviceId.Type.OPEN_UDID);
        Countly.sharedInstance().setViewTracking(true);
        Countly.sharedInstance().enableCrashReporting();
    }

	@Override
	protected void onNewIntent(Intent intent) {
		
		super.onNewIntent(intent);

		// The notification id GraphicHelper.SONAR_NOTIFICATION, turned into a string, also serves
		// as the extra name, so an intent carrying it cancels that notification.
		if (intent.hasExtra(String.valueOf(GraphicHelper.SONAR_NOTIFICATION))) {
			NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancel(GraphicHelper.SONAR_NOTIFICATION);
		}

		intent.hasExtra("plateFromAlert");
	}

	/**
	 * Stores entries as name!!!secret joined by ",;," under the given key. An entry for the same
	 * name is rewritten in place, e.g. "a!!!x,;,b!!!y" with a and z becomes "a!!!z,;,b!!!y";
	 * otherwise the new entry is appended, or becomes the whole value when the key is empty.
	 */
	private void AddUserDataToMemeory(String userName, String pass, String pref) {
		SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
		String removePhrase = userName + "!!!" + pass;
		
		SharedPreferences.Editor editor = prefs.edit();

		String names = prefs.getString(pref, "");
		String newVal = "";
		if (names.length() > 0) {
			if (names.contains(userName + "!!!")) {
					if(newStoredUsers == null){
						newStoredUsers = new StringBuilder();
					}else{
						newStoredUsers.delete(0, newStoredUsers.length());
						newStoredUsers.setLength(0);
					}
				
					String[] data = names.split(",;,");
					
					for(String user : data){
						if(newStoredUsers.length() > 0){
							newStoredUsers.append(",;,");
						}
						if(user.contains(userName + "!!!")){
							newStoredUsers.append(removePhrase);
						}else{
							newStoredUsers.append(user);
						}
					}
					newVal = newStoredUsers.toString();
			} else {
				String toAdd = names + ",;,";
				newVal = toAdd + userName + "!!!" + pass;
			}
		} else {
			newVal = names + userName + "!!!" + pass;
		}

		editor.putString(pref, newVal);

		editor.commit();
	}

	/**
	 * Reused buffer for rebuilding the stored-users string; emptied before each rebuild.
	 */
	StringBuilder newStoredUsers = null;

	/**
	 * Removes the exact phrase, collapses the doubled separator left behind and trims a separator
	 * at either end, e.g. removing "b!!!y" from "a!!!x,;,b!!!y,;,c!!!z" gives "a!!!x,;,c!!!z". An
	 * absent phrase leaves the value unchanged.
	 */
	private void DeleteStoredUser(String removePhrase, String pref) {
		SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		String names = prefs.getString(pref, "");
		if (names.length() > 0) {
			names = names.replace(removePhrase, "");
			names = names.replaceAll(",;,,;,",",;,");

			if(names.endsWith(",;,")){
				names = names.substring(0, names.length() - 3);				
			}
			if(names.startsWith(",;,")){
				names = names.substring(3);				
			}
		}
		editor.putString(pref, names);
		editor.commit();
	}

	/**
	 * Overrides dispatchMessage, so any message posted here, whatever its what, stops the sonar.
	 */
	Handler SonarStopper = new Handler(Looper.getMainLooper()){
		@Override
		public void dispatchMessage(Message msg) {
			stopSonar();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// An accepted EULA starts AcceptEulaTask with the saved credentials, reporting to
		// messageHandler; coming back from the location settings screen runs the permission check
		// again.
		if (requestCode == Constants.REQ_EUALA_SCREEN && data != null) {
			if (data.getBooleanExtra("accept", false)) {
				AcceptEulaTask task = new AcceptEulaTask();
				task.init(this, messageHandler);
				task.execute(muserName, mpassword);
			}
		}
		if(requestCode == Constants.REQ_SETTING_SCREEN){
			initLocationChecker();
		}
	}

	/**
	 * Reads one vehicle map whose values are strings. Numbers go through Converter.StringToInt;
	 * LastMileage is floored, e.g. "123.7" gives "123", and a missing or empty value gives "0".
	 * IsSafety must be present because equalsIgnoreCase is called on it; only "true" in any case
	 * marks safety. A null map throws at the first get, which handleAutoUpdate uses to end its
	 * loop.
	 */
	private Platform parsePlatformData(HashMap<String, Object> map) {
		Platform ret = new Platform();

		String Speed = (String) map.get("Speed");
		String Head = (String) map.get("Head");
		String driverID = (String) map.get("driverId");
		String platformID = (String) map.get("PlatformId");
		String plate = (String) map.get("Plate");
		String label = (String) map.get("Label");
		String lat = (String) map.get("Lat");
		String lon = (String) map.get("Lon");
		String address = (String) map.get("Address");
		String date = (String) map.get("Date");
		String driverPhone = (String) map.get("driverphone");
		String isSafety = (String) map.get("IsSafety");
		String driver_name = (String) map.get("driverName");
		String lastMileage = (String) map.get("LastMileage");
		String lastCarModel = (String) map.get("Model");
		String justMileage = lastMileage != null && lastMileage.length() > 0 ? String.valueOf((int) Math.floor(Float.parseFloat(lastMileage))): "0";
		
		ret.set_Speed(Converter.StringToInt(Speed));
		ret.set_Head(Converter.StringToInt(Head));
		ret.set_driverId(Converter.StringToInt(driverID));
		ret.set_Speed(Converter.StringToInt(Speed));

		ret.set_PlatformId(Converter.StringToInt(platformID));
		ret.set_lastMileage(justMileage);
		ret.set_Model(lastCarModel);
		ret.set_Driverphone(driverPhone);

		ret.set_Plate(plate);
		ret.set_Label(label);
		ret.set_Lat(lat);
		ret.set_Lon(lon);
		ret.set_Address(address);
		ret.set_Date(date);
		ret.set_Safety(isSafety.equalsIgnoreCase("true"));
		ret.set_DriverName(driver_name);

		return ret;
	}

	/**
	 * Missing names become empty strings; DriverId and DriverManagedCode must both be present. An
	 * entry where both are "-1" yields null, and the caller skips it.
	 */
	private UserDriver parseUserDriver(HashMap<String, Object> map) {

		String CustomerDriverID = (String) map.get("CustomerDriverID");
		String FirstName = (String) map.get("FirstName");
		if (FirstName == null) {
			FirstName = "";
		}
		String LastName = (String) map.get("LastName");
		if (LastName == null) {
			LastName = "";
		}
		String DriverId = (String) map.get("DriverId");
		String DriverManagedCode = (String) map.get("DriverManagedCode");

		if (DriverId.equals("-1") && DriverManagedCode.equals("-1")) {
			return null;
		}

		UserDriver ret = new UserDriver();
		ret.setCustomerDriverID(CustomerDriverID);
		ret.setFirstName(FirstName);
		ret.setLastName(LastName);
		ret.setDriverId(DriverId);
		ret.setDriverManagedCode(DriverManagedCode);

		return ret;

	}


	SoundPool soundPool = null;
	/**
	 * Allows up to 10 simultaneous streams on the music stream; a failed load is swallowed and
	 * leaves soundID at -1.
	 */
	private void readySoundpool() {
		
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		try {
			soundID = soundPool.load(this, R.raw.sonar, 1);
		} catch (RuntimeException r) {
		}
	}

	int soundID = -1;
	int streamID = 0;
	/**
	 * Loops the sound without end (loop -1) at full volume and schedules SonarStopper to stop it
	 * after 5000 ms.
	 */
	public void playSonar() {
		if (streamID != -1) {
			streamID = soundPool.play(soundID, 1, 1, 1, -1, 1);
			SonarStopper.sendEmptyMessageDelayed(0, 5000);
		}
	}

	/**
	 * Cancels the pending automatic stop before stopping the stream; streamID keeps its initial 0
	 * until a play returns a stream.
	 */
	public void stopSonar() {
		SonarStopper.removeMessages(0);
		if (streamID != 0) {
			soundPool.stop(streamID);
		}
	}

	@Override
	public void changeToCallAlert(int type) {
		// Hides the wheel images and the map before pushing the call/alert screen; the
		// fragment_type tag is what closeStackTabs and checkIfNeedToOpenPlatform look for.
		hideImageHolders();
		mapDisappear();

		Bundle bundle = new Bundle();
		bundle.putInt("alert_type", type);
		Fragment call_or_alert = new CallFragment();
		call_or_alert.setArguments(bundle);

		FragmentTransaction transaction = getFragmentManager()
				.beginTransaction();
		transaction.replace(R.id.top_fragment, call_or_alert, "fragment_type");

		transaction.addToBackStack("fragment_type");
		transaction.commit();

	}

	@Override
	public void changeToCentersDetails(int type) {
		// Type 13 shows the centers on the map, one marker per center, each recorded in
		// centersData so a tap can find its center; markers are added only once the map is ready.
		// Any other type shows the centers list with the type passed as details_type.
		hideImageHolders();

		if (type == 13) {
			mapAppear();
			// add markers
			if(googleMap == null) return;
			for(int i=0; i<mCenters.size(); i++){
				LatLng mCenterPosition = new LatLng(Double.parseDouble(mCenters.get(i).getCenterLatitude()),
						Double.parseDouble(mCenters.get(i).getCenterLongitude()));

				Marker me = googleMap.addMarker(new MarkerOptions().position(mCenterPosition)
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.white_marker_small)));
				centersData.put(me, mCenters.get(i));
			}
		} else {

			mapDisappear();

			Bundle bundle = new Bundle();
			bundle.putInt("details_type", type);
			CentersListFragment centersListFrag = new CentersListFragment();
			centersListFrag.initData(mCenters, false);
			centersListFrag.setArguments(bundle);

			FragmentTransaction transaction = getFragmentManager()
					.beginTransaction();
			transaction.replace(R.id.top_fragment, centersListFrag);

			transaction.addToBackStack("fragment");
			transaction.commit();

		}
	}

	/**
	 * Set true once the contact check succeeds and false when a new contact response starts;
	 * checkIfNeedToOpenPlatform does nothing while it is false.
	 */
	private boolean canOpenPlatformScreen = false;
	/**
	 * hide show top fragment (call / center / ....)
	 * */
	@Override
	public void onBackPressed() {

		// A visible map under a visible top container means a service screen sits over the map:
		// pop it, hide the container and possibly rebuild the vehicle list.
		if(findViewById(R.id.map).getVisibility() != View.INVISIBLE && 
				findViewById(R.id.top_fragment).getVisibility() == View.VISIBLE) {
			BackServiceMap();
			checkIfNeedToOpenPlatform();
			
			return;
		}
		
		// In current-day-only history mode the history day view is the history root, so back
		// leaves it the default way.
		if(isHistoryDayView() && canOpenHistory() == CAN_OPEN_CURRENT_HISTORY){
			super.onBackPressed();
			return;
		}
		boolean wasOnPlatformFragment = false;
		
		// Backing out of the vehicle list logs out: the vehicles and credentials are cleared.
		if(isPlatformFragmentActive()) {
			wasOnPlatformFragment = true;
			mPlatformData.clear();
			muserName = "";
			mpassword = "";
		}
		
		// From the platform map, a history display takes the back press entirely; otherwise
		// tracking stops, and a single-car user, for whom the list was only a step to the map,
		// leaves both map and list with two default back presses.
		boolean platformMapActive = isPlatformFragmentMapActive();
		if(platformMapActive) {
			PlatformMapFragment _map = (PlatformMapFragment) getFragmentManager()
					.findFragmentByTag("PLATFORM_MAP");
            if(_map.wasInHistoryMode()){
                return;
            }
			showPlatformMap = false;
            hideImageHolders();
            _map.abortCarTracking();
			if(isSingleCarUser()){
				super.onBackPressed();
				super.onBackPressed();
				return;
			}
		}

		int count = getFragmentManager().getBackStackEntryCount();

		// A visible map title means the centers map is showing, so back just hides it.
		if (findViewById(R.id.map_title).getVisibility() == View.VISIBLE) {
			mapDisappear();
			return;
		}

		if (count == 0) {
			super.onBackPressed();
		} else {
			if (platformMapActive) {
				// Pops every entry but the first; popBackStack is asynchronous, so the count does
				// not shrink while the loop runs.
				for (int i = 0; i < count - 1; i++) {
					getFragmentManager().popBackStack();
				}
				if (showPlatformMap) {
					showImageHolders();
				}
			} else if (count < 3) {
				if (!checkIfNeedToOpenPlatform()) {
					Fragment selectedDriver = getFragmentManager().findFragmentByTag("PLATFORMS");
					if ((count == 1 && selectedDriver != null) || !wasOnPlatformFragment) {
						super.onBackPressed();
					}
				}
			} else {

				getFragmentManager().popBackStack();

				// The 50 ms delay gives the asynchronous pop time to run before visibility is
				// checked; the wheel images return if a map, list, history or extra screen is now
				// visible.
				findViewById(R.id.map_title).postDelayed(new Runnable() {

					@Override
					public void run() {
						boolean isVisible = isPlatformFragmentMapActive()
								|| isPlatformFragmentActive()
								|| isHistoryDayView()
								|| isMapExtraView();
						if (isVisible) {
							showImageHolders();
						}

					}
				}, 50);
			}
		}
	}

	public Handler getBackgroundHandler() {
		return backgroundHandler;
	}

	/**
	 * Pops the service screen and hides the container so the map beneath shows.
	 */
	private void BackServiceMap() {
		getFragmentManager().popBackStack();

		findViewById(R.id.top_fragment).setVisibility(View.INVISIBLE);
		
	}

	/**
	 * Hides the map and its controls and shows the fragment container, the inverse of mapAppear;
	 * the traffic button is touched only when IS_ARGENTINA is set.
	 */
	private void mapDisappear() {
		mapSatLayout.setVisibility(View.GONE);
		zoomBtnsLayout.setVisibility(View.GONE);
		if(Constants.IS_ARGENTINA){
			trafficBtn.setVisibility(View.GONE);
		}

		findViewById(R.id.map).setVisibility(View.INVISIBLE);
		findViewById(R.id.map_title).setVisibility(View.GONE);
		findViewById(R.id.top_fragment).setVisibility(View.VISIBLE);

		
	}

	/**
	 * Wires the ready map to this activity: my-location layer, traffic state, marker taps,
	 * camera-move tracking and position updates. It runs on every mapAppear, and each setter
	 * replaces the previous listener.
	 */
	private void initGoogleMap(){
		if(googleMap == null) return;
		googleMap
				.setMyLocationEnabled(true);
		
		setTrafficEnabled(isTrafficOn);

		googleMap.setOnMarkerClickListener(changeFocus);


		if(provider == null){
            provider = createLocationProvider();
		}

		// The provider forwards positions to locationChange, which redraws the position marker;
		// the map gets a separate provider instance as its location source.
		provider.setReciver(locationChange);
		googleMap.setLocationSource(createLocationProvider());
		
		googleMap.getUiSettings().setRotateGesturesEnabled(false);

		// A camera move not flagged by SystemMove comes from the user, so focus and the selected
		// center are dropped; a flagged move just clears the flag.
		googleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
			@Override
			public void onCameraMove() {
				if(!SystemMove){
					Focused = false;
					selectedCenter = null;
				}
				if(SystemMove){
					SystemMove = false;
				}
			}
		});

		googleMap
				.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {

					@Override
					public void onMyLocationChange(Location loc) {
						UpdateMyLoc(loc);
					}
				});
		// While focused, each press flips between the user's position and the selected center (the
		// user's position if none is selected); a press after the user panned only refocuses. Zoom
		// is fixed at 15. Returning false lets the map also run its default handling. With no
		// known position an alert is shown.
		googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
			@Override
			public boolean onMyLocationButtonClick() {
				if(myLoc != null){
					LatLng mPosition;

					if (Focused) {
						centerOnMe = !centerOnMe;
					} else {
						Focused = true;
					}
					if (!centerOnMe) {
						mPosition = new LatLng(myLoc.getLatitude(), myLoc.getLongitude());
					} else {
						if (selectedCenter != null) {
							String lat_text = selectedCenter.getCenterLatitude();
							String lon_text = selectedCenter.getCenterLongitude();
							double lat = Double.parseDouble(lat_text);
							double lon = Double.parseDouble(lon_text);
							mPosition = new LatLng(lat, lon);
						} else {
							mPosition = new LatLng(myLoc.getLatitude(), myLoc.getLongitude());
						}
					}
					SystemMove = true;
					CameraPosition currPos = new CameraPosition.Builder()
							.target(mPosition).zoom(15).build();
					googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(currPos));
				}else{
					String errorTitle = getString(R.string.Cany_loac_Location_title);
					String msg = getString(R.string.Cant_loac_Location);
					GraphicHelper.ShowPopup_alert(MainActivity.this, errorTitle, msg, 0, null, false);
				}
				return false;
			}
		});

	}
	
	/**
	 * me is the custom position marker; myLoc the last position, read by the my-location button.
	 */
	Marker me = null;
	Location myLoc = null;
	/**
	 * Treats msg.obj of any message, whatever its what, as a Location from the provider.
	 */
	Handler locationChange = new Handler(Looper.getMainLooper()) {

		@Override
		public void dispatchMessage(Message msg) {
			Location loc = (Location) msg.obj;
			UpdateMyLoc(loc);
		}
	};

	
	/**
	 * Replaces the position marker: the old one is removed and a new one drawn with the my_pos
	 * icon. myLoc is updated even while the map is not ready, so the my-location button can still
	 * use it.
	 */
	public void UpdateMyLoc(Location loc) {
		Bitmap myPosIcon = BitmapFactory.decodeResource(getResources(),
				R.drawable.my_pos);
			LatLng myPosition = new LatLng(loc.getLatitude(), loc.getLongitude());
			if (me != null) {
				me.remove();
			}
				myLoc = loc;
			if (!(googleMap == null)) {
				me = googleMap.addMarker(new MarkerOptions().position(myPosition)
						.icon(BitmapDescriptorFactory.fromBitmap(myPosIcon)));
			}
	}

	/**
	 * Shows the map and its controls over a hidden container and resets camera_zoomed so the next
	 * screen zooms afresh.
	 */
	private void mapAppear() {

		mapSatLayout.setVisibility(View.VISIBLE);
		zoomBtnsLayout.setVisibility(View.VISIBLE);

		if(Constants.IS_ARGENTINA){
			trafficBtn.setVisibility(View.VISIBLE);
		}

		camera_zoomed = false;

		findViewById(R.id.map).setVisibility(View.VISIBLE);
		
		if (!(googleMap == null)) {
			initGoogleMap();
		}
		
		findViewById(R.id.map_title).setVisibility(View.VISIBLE);
		findViewById(R.id.top_fragment).setVisibility(View.INVISIBLE);
	}

	public static boolean camera_zoomed = false;
	/**
	 * Links each center marker to its center for the marker click listener; entries are added in
	 * changeToCentersDetails.
	 */
	HashMap<Marker,CustomerServiceCenter> centersData = new  HashMap<Marker, CustomerServiceCenter>();

	/**
	 * A tap on a center marker selects that center and opens its details dialog with the center
	 * serialised to JSON; any tap sets SystemMove. Returning false keeps the map's default marker
	 * behaviour, which moves the camera, hence the flag.
	 */
	GoogleMap.OnMarkerClickListener changeFocus = new GoogleMap.OnMarkerClickListener() {

		@Override
		public boolean onMarkerClick(Marker marker) {

			Bundle bundle = new Bundle();

			CustomerServiceCenter tmp = centersData.get(marker);
			if(tmp != null){
                selectedCenter = tmp;
				Gson gson = new Gson();
				bundle.putString("center_details", gson.toJson(tmp));

                serviceCenterDetailsDialog = new ServiceCenterDetailsDialog(MainActivity.this, bundle);
                serviceCenterDetailsDialog.show();
			}
			SystemMove = true;
			return false;}};

	/**
	 * Pops synchronously until the list tagged PLATFORMS is visible; does nothing when the stack
	 * is empty or the list already shows.
	 */
	private void goBackToListScreen() {
		FragmentManager fm = getFragmentManager();
		int count = fm.getBackStackEntryCount();
		
		UserGroupFragment _frag = (UserGroupFragment) getFragmentManager().findFragmentByTag(
				"PLATFORMS");
		
		if(count == 0 || ( _frag != null && _frag.isVisible())){
			return;
		}

		for (int i = 0; i < fm.getBackStackEntryCount(); ++i) {
			fm.popBackStackImmediate();
			
			if(_frag != null && _frag.isVisible()){
				break;
			}
		}


	}
	/**
	 * Active only after the contact step succeeded. It first pops synchronously back to a hidden
	 * call/alert screen, returning true if that brings it into view. Otherwise, with at most two
	 * entries and vehicles loaded, the stack is cleared and the vehicle list pushed again,
	 * followed by the platform map if it was showing. It returns false when inactive or when a
	 * rebuild is due but there are no vehicles.
	 */
	private boolean checkIfNeedToOpenPlatform() {
        if(!canOpenPlatformScreen){
            return false;
            }
		FragmentManager fm = getFragmentManager();
		int count = fm.getBackStackEntryCount();

		CallFragment call_or_alert = (CallFragment) getFragmentManager().findFragmentByTag(
                "fragment_type");
		
		boolean wasVisible = false;
		if(call_or_alert != null){
			wasVisible = call_or_alert.isVisible();
		}

        if(!(count == 0 || ( call_or_alert != null && call_or_alert.isVisible()))) {
            for (int i = 0; i < count; ++i) {
                fm.popBackStackImmediate();
                if (call_or_alert != null && call_or_alert.isVisible()) {
                    break;
                }
            }
        }
        if(call_or_alert != null && wasVisible != call_or_alert.isVisible()){
            return true;
        }


		if(count <= 2){
			if(mPlatformData == null || mPlatformData.size() <= 0){
				return false;
			}
			// popBackStack is asynchronous, so the count stays fixed and every entry is queued for
			// removal before the new list is pushed.
			for(int i=0; i<fm.getBackStackEntryCount(); i++){
				fm.popBackStack();
			}
			
			PlatformFragment _listfrag = new PlatformFragment();
			_listfrag.initData(mPlatformData);
			FragmentTransaction transaction = getFragmentManager()
					.beginTransaction();
			transaction.replace(R.id.top_fragment, _listfrag, "PLATFORMS");

			transaction.addToBackStack("fragment");
			transaction.commit();
			
			if (showPlatformMap) {
				FragmentTransaction transaction2 = getFragmentManager()
						.beginTransaction();

				PlatformMapFragment _listfrag2 = new PlatformMapFragment();
				transaction2.replace(R.id.top_fragment, _listfrag2,
						"PLATFORM_MAP");

				transaction2.addToBackStack("mapfragment");
				transaction2.commit();
                showImageHolders();
			}
		}
		
		return true;
	}
	@Override
	public void closeStackTabs(boolean withData) {
		// withData queues a pop for every entry, since the count does not change until the pops
		// run; otherwise one entry is popped only when a call/alert screen exists.
		if (withData) {
			FragmentManager fm = getFragmentManager();
			for (int i = 0; i < fm.getBackStackEntryCount(); ++i) {
				fm.popBackStack();
			}
		} else {
			FragmentManager fm = getFragmentManager();
			Fragment frag =fm.findFragmentByTag("fragment_type");
			
			if(frag != null){
				fm.popBackStack();
			}
		}
	}
	
	/**
	 * These checks find fragments by tag and count them only when visible; a fragment still held
	 * by the manager but covered by another counts as inactive.
	 */
	private boolean isMapExtraView() {
		Fragment map = getFragmentManager().findFragmentByTag("ExtraData");
		
		if(map != null && map.isVisible()){
			return true;
		}
		return false;
	}
	
	
	private boolean isHistoryDayView() {
		Fragment map = getFragmentManager().findFragmentByTag("ExtraData_History1");
		
		if(map != null && map.isVisible() && map instanceof HistoryDayView){
			return true;
		}
		return false;
	}

	private boolean isPlatformFragmentActive() {
		Fragment _listfrag = getFragmentManager()
				.findFragmentByTag("PLATFORMS");
		if (_listfrag != null && _listfrag.isVisible()) {
			return true;
		}
		return false;
	}

	private boolean isPlatformFragmentMapActive() {
		PlatformMapFragment _map = (PlatformMapFragment) getFragmentManager()
				.findFragmentByTag("PLATFORM_MAP");
		if (_map != null && _map.isVisible()) {
			return true;
		}

		return false;
	}

	@Override
	public void onBackStackChanged() {
		// An emptied stack re-creates the vehicle list when vehicles are loaded, or resets the
		// login form when not; otherwise a visible vehicle list reopens its map preview when
		// showPlatformMap is set.
		FragmentManager fm = getFragmentManager();
		int count = fm.getBackStackEntryCount();

		if (count == 0) {
			if(mPlatformData != null && mPlatformData.size() > 0){
				PlatformFragment _listfrag = new PlatformFragment();
				_listfrag.initData(mPlatformData);
				FragmentTransaction transaction = getFragmentManager()
						.beginTransaction();
				transaction.replace(R.id.top_fragment, _listfrag, "PLATFORMS");

				transaction.addToBackStack("fragment");
				transaction.commit();
			}else{
				loginFragment.clearOldData();
				loginFragment.showLoginButton();
			}
		} else {
			if (isPlatformFragmentActive()) {
				PlatformFragment _list = (PlatformFragment) getFragmentManager()
						.findFragmentByTag("PLATFORMS");

				if (showPlatformMap) {
					_list.showPlatformMap();
					showImageHolders();
				}
			}
		}
	}

	/**
	 * Question id for the delete-stored-user popup, matched in popupReceiver.
	 */
	final int Delete_User_question = 65348;
	
	/**
	 * newItem is the name!!!secret entry of the current login, used to delete it from the stored
	 * names; userItem is the name!!!password entry built on OTP success.
	 */
	String newItem = "";
	String userItem = "";
	
	/**
	 * Stores the map in the static field once it is ready; until then map operations are skipped.
	 */
	OnMapReadyCallback mapCallBack = new OnMapReadyCallback() {

		@Override
		public void onMapReady(GoogleMap googleMap) {
			MainActivity.googleMap = googleMap;
		}
	};
	
	@Override
	protected void attachBaseContext(Context newBase) {
        // Wraps the base context in the locale of Constants.CURRENT_LANGUAGE before any resource
        // is loaded; with no language set the context is used as given.
        if(Constants.CURRENT_LANGUAGE == null){
            super.attachBaseContext(newBase);
            return;
        }
        super.attachBaseContext(LocaleWrapper.localizeContext(newBase, new Locale(Constants.CURRENT_LANGUAGE)));
    }
	
	/**
	 * Handles the answer to the delete-stored-user question: positive removes the stored name
	 * entry and the name!!!phone entry; negative keeps them, clears only the password and forces
	 * the login to be stored again.
	 */
	Handler popupReceiver = new Handler(Looper.getMainLooper()) {

		@Override
		public void dispatchMessage(android.os.Message msg) {
			super.dispatchMessage(msg);
			
			if(msg.what == Delete_User_question){
				if(msg.arg1 == GraphicHelper.POSITIVE){
	
					loginFragment.clearOldData();
					DeleteStoredUser(newItem, Constants.storedNamesPrefName);

					String toDelete = muserName  + "!!!" + mPhone;
					DeleteStoredUser(toDelete, Constants.storedPhonePrefName);
					
					
					loginFragment.setProgressVisibility(View.GONE);
					loginFragment.clearOldData();
				}
				
				if(msg.arg1 == GraphicHelper.NEGATIVE){
					loginFragment.setProgressVisibility(View.GONE);
					loginFragment.clearPassword();
					loginFragment.setForceStoreLogin(true);
					loginFragment.showLoginButton();
				}
			}
		}
	};

	/**
	 * Runs the bad-login report in three steps on one handler: what 0 asks whether to send, what 1
	 * carries the answer and starts CheckIP on a yes, and what 2 carries the IP in msg.obj and
	 * builds the report.
	 */
	Handler badLogin = new Handler(Looper.getMainLooper()){
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			
			if(msg.what == 0){
				GraphicHelper
				.ShowPopup_askQuestion_NoEditTextWithCustomButtons(
						MainActivity.this,
						getString(R.string.login_error), 
						"Would you like to send bad login data?", 
						"Yes", 
						"No", 
						1, 
						badLogin,
						true);
			}
			if(msg.what == 1){
				if(msg.arg1 == GraphicHelper.POSITIVE){
					CheckIP task = new CheckIP();
					task.init(this);
					task.execute();
				}
			}
			if(msg.what == 2){
				
				Calendar runTime = BadLoginDataHolder.getNow();

				String ip = (String) msg.obj;

				// Day/month/year and hour:minute, zero-padded; Calendar.MONTH counts from zero,
				// hence the +1 so that March prints as 03.
				String now = Utils.formatString("%02d/%02d/%04d %02d:%02d",
						runTime.get(Calendar.DAY_OF_MONTH),
						runTime.get(Calendar.MONTH)+1,
						runTime.get(Calendar.YEAR),
						runTime.get(Calendar.HOUR_OF_DAY),
						runTime.get(Calendar.MINUTE));

				String body = Utils.formatString("Server response code : %d\n" +
						"Server response : %s\n" +
						"Ituran answer : %s\n" +
						"Date : %s\n" +
						"OS : %02d\n" +
						"IP : %s\n" +
						"Device name : %s", 
						BadLoginDataHolder.getServerAnswerCode(),
						BadLoginDataHolder.getResponseError(),
						BadLoginDataHolder.getDataFromIturan(),
						now,
						BadLoginDataHolder.getOSVersion(),
						ip,
						BadLoginDataHolder.getDeviceName());
				
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_EMAIL, new String[] {
						"bad-login@mail.example"
				});
				intent.putExtra(Intent.EXTRA_SUBJECT, "Bad login");
				intent.putExtra(Intent.EXTRA_TEXT, body);

				// The report goes through a chooser built by Utils.createEmailSendIntent, so the
				// user picks the mail app.
				startActivity(Utils.createEmailSendIntent(MainActivity.this, intent, "Please choose email program to use"));
			}
		}
	};

	/**
	 * Resets the login form, then, only when name and password are both non-empty, deletes the
	 * name!!!phone and name!!!password entries; withPopup adds the re-enter notice.
	 */
	private void removeAnaUser(String userName, String pass, String userPhone, boolean withPopup){
		loginFragment.showLoginButton();
		loginFragment.clearOldData();
		if(userName.length() > 0 && pass.length() > 0){ // make sure  we have some data

			String newItem = userName  + "!!!" + pass;

			String toDelete = userName  + "!!!" + userPhone;
			DeleteStoredUser(toDelete, Constants.storedPhonePrefName);
			DeleteStoredUser(newItem, Constants.storedNamesPrefName);

			if(withPopup){
				notifyNeedToReenter(true);
            }
		}
	}
	
	/**
	 * Returns true whenever an active network exists; its connected state is not consulted.
	 */
	private boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Keeps the credentials from the response so that, once the EULA screen returns accepted,
	 * onActivityResult can run AcceptEulaTask with them.
	 */
	private void handleShowingTheEuala(HashMap _data){
		if (_data != null) {
			muserName = (String) _data.get("123userName");
			mpassword = (String) _data.get("123userPass");
			
			Intent telIntent = new Intent(this, EualaScreen.class);
			startActivityForResult(telIntent, Constants.REQ_EUALA_SCREEN);
		}
	}
	
	String fromMemory = "false";
	
	/**
	 * With no data or no network only the no-connection alert is shown. A refused login that came
	 * from stored credentials (fromMemory "yes", which must be present) asks whether to delete
	 * that entry, recorded in newItem for popupReceiver; a typed login just gets the wrong-login
	 * alert.
	 */
	private void handleServerRefusedLogin(HashMap _data){
		if (_data != null && isNetworkConnected()) {
			String fromMemory = (String) _data.get("fromMemory");
			
			String ignore = (String) _data.get("ignoreFlavor");
			if(ignore == null){
				ignore = "no";
			}
			if(fromMemory.equals("yes")){
				String userName = (String) _data.get("123userName");
				String userPass = (String) _data.get("123userPass");
				String userPhone = (String) _data.get("123userPhone");
				
				newItem = userName + "!!!" + userPass;
				
				ignore.equals("yes");

				GraphicHelper
				.ShowPopup_askQuestion_NoEditTextWithCustomButtons(
						this,
						getString(R.string.delete_popup_title), 
						getString(R.string.delete_popup_body), 
						getString(R.string.delete_popup_positive), 
						getString(R.string.delete_popup_negative), 
						Delete_User_question, 
						popupReceiver,
						false);
			}else{
				loginFragment.showLoginButton();
				
				String errMsg = getString(R.string.Wrong_login);
				
				GraphicHelper.ShowPopup_alert(MainActivity.this, getString(R.string.login_error), errMsg, getString(R.string.confirm), true);
			}
		} else {
			loginFragment.showLoginButton();
			
			GraphicHelper.ShowPopup_alert(MainActivity.this, getString(R.string.login_error), getString(R.string.No_connection), getString(R.string.confirm), true);
		}
	}
	
	/**
	 * Permission code 1006 removes the stored user and asks them to sign in again; any other code
	 * opens the change-password dialog.
	 */
	public void showChangePassDialogForAna(int permissionCode){
		if(permissionCode == 1006){ //delete user
			removeAnaUser(muserName, mpassword, mPhone, true);
		}else{
			int change_pass = PasswordChangedHelper.CHANGE_PASSWORD;
            showChangePassDialog(change_pass);
		}
	}
	
	/**
	 * The answer comes back to messageHandler as USER_PICKED_PASSWORD, which expects an
	 * AnswerFor2LineQuestion in msg.obj.
	 */
	public void showChangePassDialog(int type){
		String message = getString(R.string.change_pass_msg);


		GraphicHelper.ShowPopup_2PartQuesion(MainActivity.this,
				getString(R.string.change_pass_title), message, getString(R.string.delete_popup_negative), getString(R.string.cancel), 
				Constants.USER_PICKED_PASSWORD, messageHandler, false, true, true, null);
		
	}

    /**
     * only for ANA user
     * */
    private void showNewContactDialog(final AnswerFor2LineQuestion _2LineResource){

        // Reports to messageHandler under CREATE_NEW_CONTACT, prefilled from the given answer.
        GraphicHelper.ShowPopup_2PartQuesion(MainActivity.this,
                "", "", "", "", Constants.CREATE_NEW_CONTACT, messageHandler, false, true, false, _2LineResource);

    }

	/**
	 * Saves the credentials (and, with remember_me on, the name entry), then reads vehicles from
	 * Veh0, Veh1, ... until the first missing index: Veh0 and Veh1 present with Veh2 absent gives
	 * two vehicles. A pending password change stops the flow before parsing, leaving the list
	 * empty. With vehicles found, the permissions request is the next step of the login chain.
	 */
	private void handleLoginReturnSucsses(final HashMap _data){
		showNormalMap = true;
		SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
		boolean rememberMe = prefs.getBoolean("remember_me", false);
		Utils.writeObject("Login", _data);
        final String hash_userName = (String) _data.get("123userName");
        final String hash_userPass = (String) _data.get("123userPass");
		muserName = hash_userName;
		mpassword = hash_userPass;

		newItem = hash_userName + "!!!" + hash_userPass;
		
		if (rememberMe) {
			AddUserDataToMemeory(hash_userName, hash_userPass,
					Constants.storedNamesPrefName);
		}

		if (mPlatformData == null) {
			mPlatformData = new ArrayList<>();
		}

		mPlatformData.clear();

		HashMap<String, Object> first = (HashMap<String, Object>) _data.get("Veh"
				+ 0);

        int whatToDoWithPass = PasswordChangedHelper.checkIfAnswerContinansPassChange(_data);
        if(whatToDoWithPass != PasswordChangedHelper.DO_NOTHING){
            showChangePassDialog(whatToDoWithPass);
            return;
        }

		int index = 0;
		while (first != null) {
			index++;
			Platform _platform = parsePlatformData(first);

			mPlatformData.add(_platform);

			first = (HashMap<String, Object>) _data.get("Veh" + index);
		}

		if (mPlatformData.size() == 0) {

			GraphicHelper.ShowPopup_alert(MainActivity.this,
					getString(R.string.no_cars_title),
					getString(R.string.no_cars_message), 0, null, false);
			return;
			}

		singleCarUser = false;
		if(mPlatformData.size() > 0){
			singleCarUser = mPlatformData.size() == 1;
			loginFragment.setProgressVisibility(View.VISIBLE);

			GetUserpermissions permissionsTask = new GetUserpermissions();
			permissionsTask.initData(MainActivity.this, this);
			permissionsTask.execute(new String[] { muserName, mpassword });
			return;
		}
	}

	/**
	 * Same flow for a ResponseHolder, which may already carry parsed platforms, so the Veh-index
	 * parsing is only the fallback. It also records the phone, the fromMemory flag (default
	 * "false") and the stored password, and resets the login form when no vehicles come back.
	 */
	private void handleLoginReturnSucsses(ResponseHolder holder){
		showNormalMap = true;
		SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
		boolean rememberMe = prefs.getBoolean("remember_me", false);
		HashMap _data = holder.getResponceHashMap();
		Utils.writeObject("Login", _data);
		String hash_userName = (String) _data.get("123userName");
		String hash_userPass = (String) _data.get("123userPass");
		mPhone = (String) _data.get("123userPhone");
		fromMemory = (String) _data.get("fromMemory");
		if (fromMemory == null) {
			fromMemory = "false";
		}
		if (muserPassword == null || muserPassword.isEmpty()) {
			muserPassword = (String) _data.get("123storedPassword");
		}
		muserName = hash_userName;
		mpassword = hash_userPass;

		newItem = hash_userName + "!!!" + hash_userPass;

		if (rememberMe) {
			AddUserDataToMemeory(hash_userName, hash_userPass,
					Constants.storedNamesPrefName);
		}

		if (mPlatformData == null) {
			mPlatformData = new ArrayList<>();
		}

		mPlatformData.clear();

		int whatToDoWithPass = PasswordChangedHelper.checkIfAnswerContinansPassChange(_data);
		if(whatToDoWithPass != PasswordChangedHelper.DO_NOTHING){
			showChangePassDialog(whatToDoWithPass);
			return;
		}

		if (holder.getPlatforms() != null && !holder.getPlatforms().isEmpty()) {
			mPlatformData = holder.getPlatforms();
		} else {
			HashMap<String, Object> first = (HashMap<String, Object>) _data.get("Veh"
					+ 0);
			int index = 0;
			while (first != null) {
				index++;
				Platform _platform = parsePlatformData(first);

				mPlatformData.add(_platform);

				first = (HashMap<String, Object>) _data.get("Veh" + index);
			}
		}

		if (mPlatformData.size() == 0) {

			GraphicHelper.ShowPopup_alert(MainActivity.this,
					getString(R.string.no_cars_title),
					getString(R.string.no_cars_message), 0, null, false);
			loginFragment.clearOldData();
			loginFragment.setProgressVisibility(View.GONE);
			return;
		}

		// Exactly one vehicle marks a single-car user, which changes back navigation from the
		// platform map.
		singleCarUser = mPlatformData.size() == 1;

		GetUserpermissions permissionsTask = new GetUserpermissions();
		permissionsTask.initData(MainActivity.this, this);
		permissionsTask.execute(new String[] { muserName, mpassword });
	}

	/**
	 * Resets the login form and shows the token-changed notice; custom adds a title, otherwise the
	 * title is empty.
	 */
	private void notifyNeedToReenter(boolean custom) {
		loginFragment.clearOldData();
		loginFragment.showLoginButton();
		loginFragment.setProgressVisibility(View.INVISIBLE);

		String title = "";
		if(custom){
			title = getString(R.string.otp_token_changed_title);
		}
		String msg = getString(R.string.otp_token_changed_body);
		
		String ok = getString(R.string.close);
		
		bottomFragment.hideImageHolders();
		GraphicHelper.ShowPopup_alert(MainActivity.this, title, msg, ok, true);
	}

	/**
	 * Result 1000 is success: the old stored entries go, mpassword takes the new password and
	 * login runs again with it and "no" for remembering. Result 1001 is failure: a no-connection
	 * alert without network, otherwise the server error text, whose dismissal posts
	 * SHOW_USER_PASS_DIALOG_AGIAN to reopen the dialog.
	 */
	private void handlePasswordChanged(HashMap<String, Object> _data,
        final int result, final int errType){
		if(result == 1000){ 
			String hash_userName = (String) _data.get("123userName");
			String hash_userPass = (String) _data.get("123userPass");
			String hash_newPass = (String) _data.get("NewPassword");

			String namePrefToRemove = hash_userName + "!!!" + hash_userPass;
			mpassword = hash_newPass;

			String NamePrefToRemove = muserName + "!!!" + mPhone;

			DeleteStoredUser(NamePrefToRemove, Constants.storedPhonePrefName);

			DeleteStoredUser(namePrefToRemove, Constants.storedNamesPrefName);
			singleCarUser = false;
			VerifyDetailsAsyncTask task = new VerifyDetailsAsyncTask();
			task.init(MainActivity.this);
			loginFragment.setProgressVisibility(View.VISIBLE);
			task.execute(hash_userName, hash_newPass, "no");
		}else if(result == 1001){
			loginFragment.setProgressVisibility(View.INVISIBLE);
			
			if(!isNetworkConnected()){
				loginFragment.showLoginButton();
				GraphicHelper.ShowPopup_alert(MainActivity.this, getString(R.string.login_error), getString(R.string.No_connection), getString(R.string.confirm), true);
				return;
			}
			
			String serverError = getString(getChangePassMsgRes(errType));

			GraphicHelper.ShowPopup_alert(MainActivity.this,
					getString(R.string.change_pass_error_title), 
					serverError, Constants.SHOW_USER_PASS_DIALOG_AGIAN, messageHandler, false);
		}
	}

	/**
	 * Maps a SendChangePassword error code to a message; an unknown code also resets the login
	 * form and falls back to the general error.
	 */
	private int getChangePassMsgRes(int errType) {
		int res = R.string.err_pass_not_secure;
		
		switch (errType) {
		case SendChangePassword.CONNECTION_ERROR:
			//no internet connection
			res = R.string.No_connection;
			break;
		case SendChangePassword.ERROR_OLD_PASS_NOT_SECURE: 
			res = R.string.err_pass_not_secure;
			break;
		case SendChangePassword.ERROR_WRONG_USR_PASS: 
			res = R.string.err_pass_wrong_usr_pass;
			break;
		case SendChangePassword.ERROR_CHARS_NOT_ALLOWED: 
			res = R.string.err_chars_not_allowed;
			break;
		case SendChangePassword.ERROR_USR_NOT_ACTIVATE: 
			res = R.string.err_usr_not_active;
			break;
		case SendChangePassword.ERROR_IP_RANGE_FAILED: 
			res = R.string.err_ip_range_failed;
			break;
		case SendChangePassword.ERROR_PASS_EMPTY: 
			res = R.string.err_pass_empty;
			break;
		case SendChangePassword.ERROR_PASS_SHORT: 
			res = R.string.err_pass_short;
			break;
		case SendChangePassword.ERROR_PASS_NOT_SECURE: 
			res = R.string.err_pass_not_secure;
			break;
		case SendChangePassword.ERROR_PASS_WEAK: 
			res = R.string.err_pass_weak;
			break;
		case SendChangePassword.ERROR_PASS_REPEATED: 
			res = R.string.err_pass_repeated;
			break;
		case SendChangePassword.ERROR_PASS_SAME_AS_USR: 
			res = R.string.err_pass_same_as_usr;
			break;
		case SendChangePassword.ERROR_PASS_ALREADY_CHANGED: 
			res = R.string.err_pass_already_changed;
			break;
		case SendChangePassword.ERROR_PASS_CHARS_NOT_ALLOWED: 
			res = R.string.err_pass_chars_not_allowed;
			break;
		case SendChangePassword.ERROR_PASS_MUST_CHANGED: 
			res = R.string.err_pass_must_change;
			break;

		default:
			loginFragment.showLoginButton();
			loginFragment.clearOldData();
			res = R.string.change_pass_general_error;
			break;
		}
		
		return res;
	}
	/**
	 * OK continues the login; SHOW_EULA stores the credentials and opens the EULA screen; every
	 * other status counts as a refused login. The HashMap overload below does the same for
	 * messageHandler results.
	 */
	private void handleLoginTask(ResponseHolder holder){
		int status = holder.getResponceStatus();

		switch (status) {
		case Constants.ARG_RESULT_OK:
			handleLoginReturnSucsses(holder);
			break;
		default:
			loginFragment.setProgressVisibility(View.INVISIBLE);
			if(status == Constants.ARG_RESULT_SHOW_EULA){
				handleShowingTheEuala(holder.getResponceHashMap());
				break;
			}
			handleServerRefusedLogin(holder.getResponceHashMap());
			break;
		}
	}
	private void handleLoginTask(HashMap _data, int msg_arg1){

		switch (msg_arg1) {
		case Constants.ARG_RESULT_OK:
			handleLoginReturnSucsses(_data);
			break;
		default:
			loginFragment.setProgressVisibility(View.INVISIBLE);
			if(msg_arg1 == Constants.ARG_RESULT_SHOW_EULA){
				handleShowingTheEuala(_data);
				break;
			}
			handleServerRefusedLogin(_data);
			break;
		}
	}
	/**
	 * One poll cycle. An empty OK result only reschedules. A result for other credentials than the
	 * current ones, such as a poll started before a logout, is dropped without rescheduling, which
	 * ends the cycle; a non-OK result ends it too.
	 */
	private void handleAutoUpdate(HashMap _data, int msg_arg1){
		switch (msg_arg1) {
		case Constants.ARG_RESULT_OK:
			if (_data == null || _data.size() == 0) {
				// nothing to update
                messageHandler.sendEmptyMessageDelayed(Constants.WHAT_AUTO_UPDATE_REQ, Constants.AUTO_UPDATE_TIME);

				break;
			}

			String id = (String) _data.get("123userName");
			String pass = (String) _data.get("123userPass");

            if(muserName == null){
				break;
			}
			if(mpassword == null){
				break;
			}
			if( !(  (muserName.equals(id))   &&   (mpassword.equals(pass))    ) ){
				break;
			}

			if (mTmpPlatformData == null) {
				mTmpPlatformData = new ArrayList<>();
			} else {
				mTmpPlatformData.clear();
			}
			Platform old = getSelectedItem();

			// The map also holds the credential keys, so its size is larger than the vehicle
			// count; the first missing Veh index makes parsePlatformData throw on the null map,
			// and the catch ends the loop.
			for (int i = 0; i < _data.size() ; i++){
				HashMap<String, Object> one = (HashMap<String, Object>) _data.get("Veh" +i);
					try {
						Platform platform = parsePlatformData(one);
						mTmpPlatformData.add(platform);
                    } catch (Exception e) {
						break;
                    }
			}

			ArrayList<Platform> selectedCars = new ArrayList<>();

			// Vehicles are matched by plate: the new object takes over the selection and status
			// fields, and the existing object takes the new position, speed, heading, date and
			// address, so both lists stay current.
			for (int i = 0; i < mTmpPlatformData.size(); ++i) {
				Platform received = mTmpPlatformData.get(i);

				for (int j = 0; j < mPlatformData.size(); ++j) {
					Platform existing = mPlatformData.get(j);

					try {
						if (received.get_Plate().equals(existing.get_Plate())) {
							received.set_Selected(existing.is_Selected());
							received.set_engineOn(existing.is_engineOn());
							received.set_status(existing.get_status());
							received.set_statusData(existing.get_statusData());
							existing.set_Speed(received.get_Speed());
							existing.set_Head(received.get_Head());
							existing.set_Date(received.get_Date());
							existing.set_Address(received.get_Address());
							existing.set_Lat(received.get_Lat());
							existing.set_Lon(received.get_Lon());
							break;
                        }
					} catch (Exception r) {
						break;
					}

				}

				// The selected set is every vehicle still marked selected plus the previously
				// selected item matched by platform ID; an empty set leaves mSelectedCars
				// unchanged.
				if (received.is_Selected()) {
					selectedCars.add(received);
				} else {
					if (old != null && old.get_PlatformId() == received.get_PlatformId()) {
						selectedCars.add(received);
					}
				}
			}
			if (selectedCars.size() > 0) {
				mSelectedCars = selectedCars;
				// The selected item moves to its fresh object only when driver, name and plate all
				// match.
				if (old != null) {
					for (int i = 0; i < selectedCars.size(); ++i) {
						Platform _plat = selectedCars.get(i);
						if (_plat != null && old.get_driverId() == _plat.get_driverId()
								&& old.getName().equals(_plat.getName())
								&& old.get_Plate().equals(_plat.get_Plate())) {
							setSelectedItem(_plat);
							break;
                        }
					}
				}
			}

			// The lists are refreshed from mPlatformData, the updated originals, and then the next
			// poll is scheduled.
			updatePlatformsFragmentViews(mPlatformData);
			if (isPlatformFragmentMapActive()) {
				PlatformMapFragment platFragMap = (PlatformMapFragment) getFragmentManager()
						.findFragmentByTag("PLATFORM_MAP");
				platFragMap.UpdateView(getSelectedCars());
			}
                messageHandler.sendEmptyMessageDelayed(Constants.WHAT_AUTO_UPDATE_REQ, Constants.AUTO_UPDATE_TIME);
            break;
		default:
			break;
                }
            }
	
	/**
	 * The PLATFORMS tag is shared by the vehicle list and the group list, so the fragment's type
	 * decides which update runs.
	 */
	private void updatePlatformsFragmentViews(ArrayList<Platform> mPlatformData) {
        Fragment _fragment = getFragmentManager().findFragmentByTag("PLATFORMS");
    
        if (_fragment != null) {
            if ((_fragment instanceof PlatformFragment)) {
                PlatformFragment _listFrag = (PlatformFragment) _fragment;
                _listFrag.UpdateView(mPlatformData);
            }
            if ((_fragment instanceof UserGroupFragment)) {
                UserGroupFragment _listFrag = (UserGroupFragment) _fragment;
                _listFrag.UpdateView(mPlatformData);
            }
        }
    }

	
	/**
	 * Hides the progress dialog in every case; on success stores the centers and, if the current
	 * screen implements FinishDownloadingListener, enables its search buttons.
	 */
	private void handleGetCenterTask(List<CustomerServiceCenter> _data, int msg_arg1){
		GraphicHelper.hideDialog();

		switch (msg_arg1) {
		case Constants.ARG_RESULT_OK:
			mCenters = (List<CustomerServiceCenter>) _data;
			DOWNLOAD_CENTERS_COMPLETED = true;
			
			Fragment current = getFragmentManager()
					.findFragmentById(R.id.top_fragment);
			
			if(current instanceof FinishDownloadingListener){
				((FinishDownloadingListener) current).enableSearchButtons();
			}
			break;
		default:
			break;
		}
	}
	/**
	 * Driver entries sit under DriverDetails0, DriverDetails1, ... possibly with gaps. counter
	 * counts entries found and driverCounter keys tried; the scan stops when either reaches its
	 * limit, e.g. a map of 5 keys holding 3 drivers is scanned through DriverDetails14. Success or
	 * failure, the vehicle screen opens next.
	 */
	private void handleGetUserDrivers(HashMap _data, int msg_arg1){
		switch (msg_arg1) {
		case Constants.ARG_RESULT_OK:
			String id = (String) _data.get("123userName");
			String pass = (String) _data.get("123userPass");
			muserName = id;
			mpassword = pass;
			
			_drivers.clear();
			int counter = 0;
			int driverCounter = 0;
			while (counter < _data.size() && driverCounter < (_data.size() * 3)) {
				
				Object one = _data.get("DriverDetails" + driverCounter);
				
				if(one == null){
					driverCounter++;
					continue;
				}
				
				HashMap<String, Object> _data2 = (HashMap<String, Object>) one;
				
				UserDriver newDriver = parseUserDriver(_data2);
				if(newDriver != null){
					_drivers.add(newDriver);
				}
				driverCounter++;
				counter++;
			}

            openPlatfromScreen();
			break;

		default:
			_drivers.clear();
            openPlatfromScreen();
            loginFragment.setProgressVisibility(View.INVISIBLE);
			break;
		}
	}

    /**
     * Returns without committing when the activity is finishing or, above JELLY_BEAN_MR1 where
     * isDestroyed is checked, destroyed. Otherwise pushes the vehicle list.
     */
    private void openPlatfromScreen() {
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (isDestroyed()) {
                    return;
                }
            }
            if (isFinishing()) {
                return;
            }
        } catch (NullPointerException e) {

            return;
        }
        if (mPlatformData != null) {
            PlatformFragment _listfrag = new PlatformFragment();
            inAvaterMode = true;
            _listfrag.initData(mPlatformData);
            FragmentTransaction transaction = getFragmentManager()
                    .beginTransaction();

            transaction.replace(R.id.top_fragment, _listfrag, "PLATFORMS");

            transaction.addToBackStack("fragment");
            transaction.commit();
            loginFragment.clearOldData();
            // This starts the poll cycle; each handled update posts the next request.
            messageHandler.sendEmptyMessageDelayed(Constants.WHAT_AUTO_UPDATE_REQ, Constants.AUTO_UPDATE_TIME);

        } else {
            GraphicHelper.ShowPopup_alert(MainActivity.this,
                    getString(R.string.DisplayCars),
                    getString(R.string.no_calender_data_title), 0, null, false);
        }
    }

	/**
	 * After the EULA is accepted, login is verified again with the saved credentials; the third
	 * argument passes the remember_me preference as "yes" or "no".
	 */
	private void handleApproveEUALA(HashMap _data, int msg_arg1){
		
		VerifyDetailsAsyncTask task = new VerifyDetailsAsyncTask();
		task.init(messageHandler);

		SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
		boolean rememberMe = prefs.getBoolean("remember_me", false);

		if (rememberMe) {
			task.execute(muserName, mpassword, "yes");
		} else {
			task.execute(muserName, mpassword, "no");
		}
	}
	
	/**
	 * Resets all permission flags, then reads names from string0, string1, ... until a gap,
	 * stopping early once all three known ones are found; other names are ignored. The drivers
	 * request follows.
	 */
	private void handleAskForPermission(HashMap _data, int msg_arg1){
		switch (msg_arg1) {
		case Constants.ARG_RESULT_OK: // got permissions

			_canOpenHistory = false;
			canrunreports = false;
			canrunreportsmobile = false;
			canUpdateAlerts = false;

			for (int counter = 0; counter < _data.size(); counter++) {
				HashMap item = (HashMap) _data.get("string"+counter);
				if (item == null) {
					break;
				}
				String  permission = (String) item.get("string");
				if(permission.equalsIgnoreCase("canrunreports")){
					canrunreports = true;
				}
				if(permission.equalsIgnoreCase("canrunreportsmobile")){
					canrunreportsmobile = true;
				}
				if(permission.equalsIgnoreCase("canmodifymobileservicealert")){
					canUpdateAlerts = true;
				}
				if(canrunreports && canrunreportsmobile && canUpdateAlerts){
					break;
				}
			}
			loginFragment.setProgressVisibility(View.VISIBLE);
			GetUserDrivers task = new GetUserDrivers();
			task.init(this, MainActivity.this);
			task.execute(new String[] {muserName, mpassword });
			break;

		default:
			loginFragment.setProgressVisibility(View.INVISIBLE);
			break;
		}
	}

	/**
	 * Added without a back-stack entry, so the login fragment stays beneath everything pushed
	 * later and is reused for progress and form resets.
	 */
	private void openLoginFragment(){
		loginFragment = new LoginFragment();
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.add(R.id.top_fragment, loginFragment);
		transaction.commit();
	}

	/**
	 * Pushed under ASK_OTP so handleAskOtp and handleCheckOtp can find it.
	 */
	private void openOTPFragment(String userName, String userpass, String userPhone) {
		OtpFragment call_or_alert = new OtpFragment();
		call_or_alert.initData(userName, userpass, userPhone);

		FragmentTransaction transaction = getFragmentManager()
				.beginTransaction();
		transaction.replace(R.id.top_fragment, call_or_alert, "ASK_OTP");

		transaction.addToBackStack("fragment");
		transaction.commit();
	}

	/**
	 * On success an OTP screen already showing is told the code was sent; otherwise one opens with
	 * the credentials from the response. On failure the form is reset and the alert tells no
	 * network apart from a wrong login.
	 */
	private void handleAskOtp(HashMap hm, int msg_arg1) {
		switch (msg_arg1) {
			case Constants.ARG_RESULT_OK:
				OtpFragment otpFragment =  (OtpFragment) getFragmentManager().findFragmentByTag("ASK_OTP");
				if(otpFragment != null && otpFragment.isVisible()) {
					otpFragment.dataRecived();
				} else {
					String userName = (String) hm.get("123userName");
					String userpass = (String) hm.get("123userPass");
					String userPhone = (String) hm.get("123userPhone");
					openOTPFragment(userName,  userpass, userPhone);
				}
			break;
		default:
			loginFragment.setProgressVisibility(View.INVISIBLE);
			loginFragment.clearOldData();

			if(!isNetworkConnected()){
				GraphicHelper.ShowPopup_alert(MainActivity.this, getString(R.string.login_error), getString(R.string.No_connection), getString(R.string.confirm), true);
			}else {
				GraphicHelper.ShowPopup_alert(MainActivity.this, getString(R.string.login_error), getString(R.string.Wrong_login), getString(R.string.confirm), true);
			}
			break;
		}
	}
	/**
	 * A verified code yields a token that takes the place of the password in mpassword. Three
	 * stored entries are written, name!!!password, name!!!token and name!!!phone, each under its
	 * own key. The OTP screen is popped, the permission value sets exactly one of the two report
	 * flags, and login is verified with the token and phone.
	 */
	private void handleCheckOtp(HashMap hm, int msg_arg1) {
		switch (msg_arg1) {
		case Constants.ARG_RESULT_OK:
			String _userName = (String)hm.get("123userName");
			String _token = (String)hm.get("token");
			String permission = (String)hm.get("permission");

			String _userPhone = (String)hm.get("123userPhone");
			String _userPass = (String)hm.get("123userPass");
			
			Utils.writeLog("otp", "checkOtp token received");
			
			muserName = _userName;
			mpassword = _token;
			muserPassword = _userPass;
			mPhone = _userPhone;
			

			userItem = _userName + "!!!" + _userPass;
			newItem = _userName + "!!!" + _token; //store in _name (with token)
			
			AddUserDataToMemeory(_userName, muserPassword, Constants.storedUserDataPrefName);
			AddUserDataToMemeory(_userName, _token,
					Constants.storedNamesPrefName);
			AddUserDataToMemeory(_userName, _userPhone, 
					Constants.storedPhonePrefName);
			
			// close old fragment
			FragmentManager fm = getFragmentManager();
			Fragment fragment = fm.findFragmentByTag("ASK_OTP");
			if (fragment != null)
				fm.popBackStackImmediate();

			if (!TextUtils.isEmpty(permission)) {
				if (permission.equals("canrunreports")) {
					canrunreports = true;
					canrunreportsmobile = false;
				} else {
					canrunreports = false;
					canrunreportsmobile = true;
				}
			}
			loginFragment.setProgressVisibility(View.VISIBLE);
			VerifyDetailsAsyncTask task = new VerifyDetailsAsyncTask();
			task.init(this);
			task.execute(_userName, _token, "no",  _userPhone);
			break;
		default:
			Fragment otpFragment = getFragmentManager().findFragmentByTag("ASK_OTP");
			if(otpFragment  != null)
				((OtpFragment) otpFragment).dataRecived();
			// A response with a token key means the code was wrong; without one the request did
			// not get through.
			if(hm.containsKey("token")) {
				GraphicHelper.ShowPopup_alert(MainActivity.this, getString(R.string.login_error), getString(R.string.Bad_OTP_try_again), getString(R.string.confirm), true);
			} else {
				GraphicHelper.ShowPopup_alert(MainActivity.this, getString(R.string.login_error), getString(R.string.No_connection_try_again), getString(R.string.confirm), true);
			}
			break;
		}
	}

	/**
	 * Asks Firebase messaging for the token; with a token it registers for push under the user
	 * name, and when the request fails it falls back to the contact account check. Both branches
	 * run their task through runOnUiThread.
	 */
	private void registerRefreshedToken(){
        FirebaseMessaging.getInstance()
                .getToken()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        runOnUiThread(() -> {
                            ManageUserContactForPush _pusher = new ManageUserContactForPush();
                            _pusher.init(MainActivity.this);
                            _pusher.checkAccount(muserName, mpassword, mPhone);
                        });
                    } else {
                        String token = task.getResult();
                        runOnUiThread(() -> {
                            RegisterToPush _push = new RegisterToPush();
                            _push.init(MainActivity.this);
                            _push.registerToPush(token, muserName);
                        });
                    }
                });
	}
	/**
	 * Pushed under ASK_CONTACT, which handleTalkToContact looks up.
	 */
	private void openContactFragment(String _userName, String _userpass, String _userPhone) {
		ContactFragment call_or_alert = new ContactFragment();
		call_or_alert.initData(_userName, _userpass, mPhone);
	
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.replace(R.id.top_fragment, call_or_alert, "ASK_CONTACT");
		transaction.addToBackStack("fragment");
		transaction.commit();
	}
	
	/**
	 * Every response first ends the contact screen's waiting state. Status 0 means no contact yet,
	 * and the contact screen opens unless already visible. Otherwise the contact screen is popped,
	 * platform rebuilding is enabled, the contact is kept in mcontactData, status 1 also sends it
	 * to the push account, and the vehicle screen opens.
	 */
	private void handleTalkToContact(HashMap hm, int msg_arg1) {
		
		FragmentManager fm = getFragmentManager();
		Fragment newOtpFragment = fm.findFragmentByTag("ASK_CONTACT");

		if (newOtpFragment != null)
			((ContactFragment) newOtpFragment).dataRecived();
		
		
		switch (msg_arg1) {
			case Constants.ARG_RESULT_OK:
				String _userName = muserName;
				String _token = mpassword;
                // ContactStatus must be a Byte in the response map; any other type fails the cast.
                byte contactStatus = (Byte) hm.get("ContactStatus");

                if (contactStatus == 0) {
					// no contact yet
					if (newOtpFragment != null && newOtpFragment.isVisible()){
						break;
					}
					openContactFragment(_userName, _token, mPhone);
                    break;
                }
                if (newOtpFragment != null)
                    fm.popBackStackImmediate();
                canOpenPlatformScreen = true;
                String firstNamePref= (String) hm.get("contactFirstName");
                String LastNamePref = (String) hm.get("contactLastName");
                String phonePref = (String) hm.get("contactPhone");
                String emailPref = (String) hm.get("contactEmail");
                String contactId = (String) hm.get("contactId");
                String contactPush = (String)hm.get("contactPush");
                mcontactData = new ContactData(contactId, firstNamePref, LastNamePref, phonePref, emailPref,  IturanApp.getInstance().getUuid());
                mcontactData.print();
                if (contactStatus == 1) {
                    ManageUserContactForPush _pusher = new ManageUserContactForPush();
                    _pusher.init(this);
                    _pusher.updateAccount(muserName, mpassword, mcontactData );
                }
                openPlatfromScreen();
				break;
			default:

				GraphicHelper.ShowPopup_alert(MainActivity.this, getString(R.string.login_error), getString(R.string.No_connection_try_again), getString(R.string.confirm), true);
				break;
		}
	}

	private void handleRegisterToPush() {
		ManageUserContactForPush _pusher = new ManageUserContactForPush();
		_pusher.init(this);
		_pusher.checkAccount(muserName, mpassword, mPhone);
	}

	/**
	 * Shows the group list under the same PLATFORMS tag as the vehicle list, then starts the
	 * auto-update poll.
	 */
	private void handleGettingUserGroups() {
		UserGroupFragment _listfrag = new UserGroupFragment();
		inAvaterMode = true;
		_listfrag.initData(mPlatformData);
		FragmentTransaction transaction = getFragmentManager()
				.beginTransaction();
		transaction.replace(R.id.top_fragment, _listfrag, "PLATFORMS");

		transaction.addToBackStack("fragment");
		transaction.commit();
		loginFragment.clearOldData();
		messageHandler.sendEmptyMessageDelayed(Constants.WHAT_AUTO_UPDATE_REQ, Constants.AUTO_UPDATE_TIME);
	}
	
	private void showErrorMessage(String title, String subTitle){

		GraphicHelper.ShowPopup_alert(MainActivity.this, title, subTitle, getString(R.string.confirm), true);
	}

	/**
	 * Dispatches ResponseHolder results by the task's response id. For centers, update, EULA,
	 * drivers, permission and group results, change-password and remove-user statuses go to
	 * revertFragmentBackToLoginForAna before any normal handling; unknown ids are ignored.
	 */
	@Override
	public void handleAsyncResponse(ResponseHolder _result) {
		ResponseHolder result = _result;

		int responce_id = result.getResponceID();
		int resultStatus = result.getResponceStatus();

		switch (responce_id) {
		case Constants.WHAT_VERIFY_DETAILS_TASK:
			Utils.writeLog("debug", "WHAT_VERIFY_DETAILS_TASK");
			handleLoginTask(_result);
			break;
		case Constants.WHAT_GET_CENTERS_TASK:
            if(resultStatus == Constants.ARG_RESULT_CHANGE_PASS || resultStatus == Constants.ARG_RESULT_REMOVE_USER){
                PasswordChangedHelper.revertFragmentBackToLoginForAna(this, resultStatus);
                return;
            }
			Utils.writeLog("debug", "WHAT_GET_CENTERS_TASK");
			handleGetCenterTask((List) _result.getResponseList(), resultStatus);
			break;
		case Constants.WHAT_AUTO_UPDATE_TASK:
            if(resultStatus == Constants.ARG_RESULT_CHANGE_PASS || resultStatus == Constants.ARG_RESULT_REMOVE_USER){
                PasswordChangedHelper.revertFragmentBackToLoginForAna(this, resultStatus);
                return;
            }
            Utils.writeLog("debug", "WHAT_AUTO_UPDATE_TASK");
			handleAutoUpdate(_result.getResponceHashMap(), resultStatus);
			break;
		case Constants.WHAT_SEND_CHANGE_PASS:
			Utils.writeLog("debug", "WHAT_SEND_CHANGE_PASS");
			handlePasswordChanged(_result.getResponceHashMap(), resultStatus, _result.getResponceStatusEx());
			break;
        // Clearing canOpenPlatformScreen first means only a successful contact result turns
        // platform rebuilding back on.
        case Constants.WHAT_TALK_TO_CONTACTS_TASK:
            GraphicHelper.hideDialog();
            canOpenPlatformScreen = false;
            handleTalkToContact(_result.getResponceHashMap(), resultStatus);
            break;
		case Constants.WHAT_REGISTER_PUSH:
			handleRegisterToPush();
			break;
		case Constants.WHAT_ACCEPT_EUALA:
			if(resultStatus == Constants.ARG_RESULT_CHANGE_PASS || resultStatus == Constants.ARG_RESULT_REMOVE_USER){
                PasswordChangedHelper.revertFragmentBackToLoginForAna(this, resultStatus);
                return;
            }
            Utils.writeLog("debug", "WHAT_ACCEPT_EUALA");
			handleApproveEUALA(_result.getResponceHashMap(), resultStatus);
			break;

		case Constants.WHAT_GET_USER_DRIVERS: //get drivers list
			if(resultStatus == Constants.ARG_RESULT_CHANGE_PASS || resultStatus == Constants.ARG_RESULT_REMOVE_USER){
                PasswordChangedHelper.revertFragmentBackToLoginForAna(this, resultStatus);
                return;
			}
			Utils.writeLog("debug", "WHAT_GET_USER_DRIVERS");
			handleGetUserDrivers(_result.getResponceHashMap(), resultStatus);
			break;
		case Constants.WHAT_GET_USER_PREMISSION:
			if(resultStatus == Constants.ARG_RESULT_CHANGE_PASS || resultStatus == Constants.ARG_RESULT_REMOVE_USER){
                PasswordChangedHelper.revertFragmentBackToLoginForAna(this, resultStatus);
                return;
			}
			Utils.writeLog("debug", "WHAT_GET_USER_PREMISSION");
			handleAskForPermission(_result.getResponceHashMap(), resultStatus);
			break;
		// The group result is checked for general failure, missing permission and a bad user
		// before the group list opens.
		case Constants.WHAT_GET_USER_GROUPS:
			if(resultStatus == Constants.ARG_RESULT_CHANGE_PASS || resultStatus == Constants.ARG_RESULT_REMOVE_USER){
                PasswordChangedHelper.revertFragmentBackToLoginForAna(this, resultStatus);
                return;
			}
			if(resultStatus == Constants.ARG_RESULT_FAIL){
				showErrorMessage(getString(R.string.login_error), getString(R.string.error_login_failed));
				loginFragment.setProgressVisibility(View.INVISIBLE);
				loginFragment.clearOldData();
				return;
			}
			if(resultStatus == Constants.ARG_RESULT_FAIL_NO_PERM){
				showErrorMessage(getString(R.string.login_error), getString(R.string.error_no_permission));
				loginFragment.setProgressVisibility(View.INVISIBLE);
				loginFragment.clearOldData();
				return;
			}
			if(resultStatus == Constants.ARG_RESULT_BAD_USER){
				handleServerRefusedLogin(_result.getResponceHashMap());
				return;
			}
			handleGettingUserGroups();
			break;
		case Constants.WHAT_ASK_OTP_TASK:
			handleAskOtp(_result.getResponceHashMap(), resultStatus);
			break;
		case Constants.WHAT_CHECK_OTP_TASK:
			handleCheckOtp(_result.getResponceHashMap(), resultStatus);
			break;
		default:
			// nothing
			break;
		}
		return;
	}

	private boolean hasLocationPermission = false;

	private GoogleApiClient mGoogleApiClient;

	/**
	 * Either button ends with onBackPressed; the settings button first opens location settings
	 * with REQ_SETTING_SCREEN, whose result runs initLocationChecker again.
	 */
	public void showNoLocationEnabledDialog(){
        GraphicHelper.ShowPopup_alert(MainActivity.this, getString(R.string.Location_not_enabled_title),
                getString(R.string.Location_not_enabled), getString(R.string.Location_not_enabled_open_settings), getString(R.string.Location_not_enabled_exit),
                new Runnable() {
                    @Override
                    public void run() {
                        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), Constants.REQ_SETTING_SCREEN);
                        onBackPressed();
                    }
                }, new Runnable() {
					@Override
					public void run() {
						onBackPressed();
					}
				}, false );
    }
	
	/**
	 * Weak references let watchers be collected without unregistering, and cleared ones are
	 * skipped when positions are sent out. Duplicate detection relies on WeakReference identity,
	 * so only the same reference object is recognised.
	 */
	ArrayList<WeakReference<LocationWathcer>> locWathcerPointerList = null;
	
	public void addRefernce(WeakReference<LocationWathcer> pointer){
		if(locWathcerPointerList == null){
			locWathcerPointerList = new ArrayList<WeakReference<LocationWathcer>>();
		}
		if(!locWathcerPointerList.contains(pointer)){
			locWathcerPointerList.add(pointer);
		}
	}
	
	public void removeRefernce(WeakReference<LocationWathcer> pointer){
		
		if(locWathcerPointerList == null ){
			return;
		}
		
		if(locWathcerPointerList.contains(pointer)){
			locWathcerPointerList.remove(pointer);
		}
	}

	Location currentLocation = null;
	@Override
	public void onLocationChanged(Location location) { 

		// Keeps the newest position and passes it to every watcher still alive.
		currentLocation = location;

		if(locWathcerPointerList != null){
			
			for (WeakReference<LocationWathcer> tmp : locWathcerPointerList) {
				if(tmp != null && tmp.get() != null){
					((LocationWathcer) tmp.get()).locationChanged(location); 
				}
			}
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult arg0) {
	}

	@Override
	public void onConnectionSuspended(int arg0) {
	}

	/**
	 * Writes nothing into outState and does not call super, so the activity's views and fragments
	 * are not saved here.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public void onConnected(Bundle arg0) {
		
		// Asks for high-accuracy fused updates every 1000 ms, delivered to onLocationChanged.
		LocationRequest mLocationRequest = LocationRequest.create();
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		mLocationRequest.setInterval(1000); // Update location every second

		LocationServices.FusedLocationApi.requestLocationUpdates(
				mGoogleApiClient, mLocationRequest, this);

	}
	
	public boolean canAcssesLocation() {
		return hasLocationPermission;
	}

	public void initLocationChecker() {
		// From API 23 on, permission is requested only when both fine and coarse are denied, so
		// holding either is enough; below 23 it is granted at install. Whenever permission is
		// held, the map and the location client are set up.
		if(Build.VERSION.SDK_INT >= 23){
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
					ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
						Manifest.permission.ACCESS_COARSE_LOCATION }, 1);
			} else {
				hasLocationPermission = true;
				registerForGoogleLocationChange();
			}
		}else{
			hasLocationPermission = true;
			registerForGoogleLocationChange();
		}
    }

	/**
	 *  google play services
	 * */
	private void registerForGoogleLocationChange() {

		// Requires the map fragment in the layout; the map itself arrives later through
		// mapCallBack.
		MapFragment frag = (MapFragment) getFragmentManager()
				.findFragmentById(R.id.map);
		frag.getMapAsync(mapCallBack);

		// A client left from an earlier call, such as before a visit to the location settings,
		// stops before the new one starts.
		stopGoogleLocationChange();
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addApi(LocationServices.API)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.build();

		mGoogleApiClient.connect();
	}

	/**
	 * Updates are removed while the client is still connected, then it disconnects; the client
	 * object is kept.
	 */
	private void stopGoogleLocationChange() {
		if (mGoogleApiClient != null) {
			LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
			mGoogleApiClient.disconnect();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Log.d("permissionCheck","aaa");
		Log.d("permissionCheck","requestCode = " + requestCode);
		// All results granted, including an empty result array, sets up location. Otherwise, if
		// any refused permission has no rationale to show, as after the user chose not to be asked
		// again, the method stops; when every one still allows a rationale, the request is made
		// again through initLocationChecker.
		boolean hasGoot = true;
		for(int res : grantResults){
			if(res != PackageManager.PERMISSION_GRANTED) hasGoot = false;
			if(!hasGoot) break;
		}
		if(hasGoot){
			hasLocationPermission = true;
			registerForGoogleLocationChange();
			return;
		}
		for(String permission : permissions){
			Log.d("permissionCheck","permission = " + permission);
			if(!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)){
				return;
			}
			Log.d("permissionCheck","shouldShowRequestPermissionRationale");
		}
		initLocationChecker();
	}

}
