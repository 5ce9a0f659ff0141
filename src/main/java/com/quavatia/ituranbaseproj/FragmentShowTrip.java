/*
 * Shows the events of one trip and its start and end in a header. setTripID has to be called
 * before the first view creation, because that is when the GetTripEvents task starts with the
 * driver id and trip id. The task's reply goes to connHandler on the main thread, which parses the
 * first trip entry and fills the header, the adapter's trip points and its event rows. Later view
 * creations return the same view, so the list is fetched once per fragment instance.
 */
package com.quavatia.ituranbaseproj;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavatia.ituranbaseproj.adapters.TripReportAdapter;
import com.quavatia.ituranbaseproj.asynctasks.GetTripEvents;
import com.quavatia.ituranbaseproj.dataHolder.EventsReport_Events;
import com.quavatia.ituranbaseproj.dataHolder.Tripevent;
import com.quavatia.ituranbaseproj.dataHolder.Tripevent_minor;
import com.quavatia.ituranbaseproj.utils.Constants;
import com.quavatia.ituranbaseproj.utils.Converter;
import com.quavatia.ituranbaseproj.utils.GraphicHelper;
import com.quavatia.ituranbaseproj.utils.PasswordChangedHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One trip of the safety calendar: its events in a list. A tap on an event opens the trip map
 * with the trip's start and end points.
 */
public class FragmentShowTrip extends Fragment {

	private String tripId;
	private String driverId;
	private View tripView = null;
	private TripReportAdapter tripAdapter;
	private TextView txtTripTitle, txtTripSummary;

	/**
	 * A call after the view has been created does not fetch again; the ids are read only when the
	 * task starts.
	 */
	public void setTripID(String tripId, String driverId) {
		this.tripId = tripId;
		this.driverId = driverId;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only the first call inflates and starts the fetch; going back to this screen shows the
		// same list.
		if (tripView == null) {
			tripView = inflater.inflate(R.layout.fragment_show_trip, container, false);
			txtTripTitle = (TextView) tripView.findViewById(R.id.txtTripTitle);
			txtTripSummary = (TextView) tripView.findViewById(R.id.txtTripSummary);
			ListView lstTripEvents = (ListView) tripView.findViewById(R.id.lstTripEvents);
			((ImageView) tripView.findViewById(R.id.btnExit)).setOnClickListener(btnExitAction);

			MainActivity context = (MainActivity) getActivity();
			// The adapter gets the activity through setMainAct as well as the usual context.
			tripAdapter = new TripReportAdapter(context, R.layout.trip_item);
			tripAdapter.setMainAct(context);
			lstTripEvents.setAdapter(tripAdapter);

			GetTripEvents task = new GetTripEvents();
			task.init(context, connHandler);
			GraphicHelper.showProgress(context, getString(R.string.Safety), getString(R.string.loadingData));
			// Arguments go in the order user, password, driver id, trip id.
			task.execute(context.muserName, context.mpassword, driverId, tripId);
		}
		return tripView;
	}

	/**
	 * Reads the trip's fields and its numbered "EventsReport_Events" entries.
	 */
	private EventsReport_Events parseTrip(HashMap<String, Object> obj) {
		// Every trip field stays the string the answer gave, including coordinates, distance and
		// times.
		EventsReport_Events trip = new EventsReport_Events();
		trip.set_trip_id((String) obj.get("trip_id"));
		trip.set_start_time((String) obj.get("start_time"));
		trip.set_end_time((String) obj.get("end_time"));
		trip.set_lat_start((String) obj.get("lat_start"));
		trip.set_lon_start((String) obj.get("lon_start"));
		trip.set_lat_end((String) obj.get("lat_end"));
		trip.set_lon_end((String) obj.get("lon_end"));
		trip.set_start_location((String) obj.get("start_location"));
		trip.set_end_location((String) obj.get("end_location"));
		trip.set_total_km((String) obj.get("total_km"));
		trip.set_total_time((String) obj.get("total_time"));

		ArrayList<Tripevent> events = new ArrayList<Tripevent>();
		// Event entries are keyed "EventsReport_Events0", "EventsReport_Events1" and so on. The
		// map's size, which also counts the trip's own fields, bounds the index, and missing keys
		// are skipped. The events keep their index order.
		for (int i = 0; i < obj.size(); i++) {
			HashMap<String, Object> eventObj = (HashMap<String, Object>) obj.get("EventsReport_Events" + i);
			if (eventObj == null) continue;
			Tripevent event = new Tripevent();
			event.set_time((String) eventObj.get("time"));
			event.set_event_name((String) eventObj.get("event_name"));
			// Speed is the only event field turned into a number, through Converter.
			event.set_speed(Converter.StringToInt((String) eventObj.get("speed")));
			event.set_color((String) eventObj.get("color"));
			event.set_location((String) eventObj.get("location"));
			event.set_latitude((String) eventObj.get("latitude"));
			event.set_longtitude((String) eventObj.get("longitude"));
			events.add(event);
		}
		trip.setEventsData(events);
		return trip;
	}

	Handler connHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void dispatchMessage(Message msg) {
			if (msg.what != Constants.WHAT_GET_TRIP_DATA) return;
			// A changed password or a removed user returns to login before the progress dialog is
			// hidden.
			if (msg.arg1 == Constants.ARG_RESULT_CHANGE_PASS || msg.arg1 == Constants.ARG_RESULT_REMOVE_USER) {
				PasswordChangedHelper.revertFragmentBackToLogin(getActivity(), msg.arg1);
				return;
			}
			GraphicHelper.hideDialog();
			// The dialog is hidden first, so it closes even when the reply comes after the
			// fragment has left its activity.
			if (getActivity() == null) return;

			// Only the first trip entry of the answer is read.
			HashMap<String, Object> tripObj = (HashMap<String, Object>) ((HashMap<String, Object>) msg.obj).get("EventsReport_Trip0");
			if (tripObj == null) {
				// A reply with no trip entry leaves the list and the header as they were.
				GraphicHelper.ShowPopup_alert(getActivity(), getString(R.string.Safety), getString(R.string.dataNotReady), 0, null, false);
				return;
			}
			EventsReport_Events trip = parseTrip(tripObj);
			// For example, a start of "08:00" and an end of "08:30" give "08:00 - 08:30".
			txtTripTitle.setText(trip.get_start_time() + " - " + trip.get_end_time());
			// For example, total_km "12.5" and total_time "00:30" give "12.5", the km text, ",
			// 00:30".
			txtTripSummary.setText(trip.get_total_km() + " " + getString(R.string.km) + ", " + trip.get_total_time());
			// The start and end points are handed to the adapter before the rows are added, so
			// rows tapped later can use them.
			tripAdapter.setTripPoints(
					new Tripevent_minor(trip.get_lat_start(), trip.get_lon_start(), trip.get_start_time(), trip.get_start_location()),
					new Tripevent_minor(trip.get_lat_end(), trip.get_lon_end(), trip.get_end_time(), trip.get_end_location()));
			// Cleared before adding, so a repeated reply does not duplicate rows.
			tripAdapter.clear();
			for (Tripevent event : trip.getEventsData()) {
				tripAdapter.add(event);
			}
		}
	};

	/**
	 * Sends a back key press and release through the activity, so the exit icon acts like the back
	 * key.
	 */
	View.OnClickListener btnExitAction = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
			getActivity().dispatchKeyEvent(event);
			event = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
			getActivity().dispatchKeyEvent(event);
		}
	};
}
