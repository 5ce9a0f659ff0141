package com.quavatia.ituranbaseproj;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.quavatia.ituranbaseproj.dataHolder.HistoryData;
import com.quavatia.ituranbaseproj.dataHolder.Report_extended;
import com.quavatia.ituranbaseproj.dataHolder.VehicleCalendarTripsReport;
import com.quavatia.ituranbaseproj.utils.Constants;
import com.quavatia.ituranbaseproj.utils.GraphicHelper;
import com.quavatia.ituranbaseproj.utils.LocationWathcer;
import com.quavatia.ituranbaseproj.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows a recorded trip on a map as one marker per report, lets the user step or auto-play through
 * the reports, and keeps the user's own position marker up to date. The selected report is tracked
 * by selectedIndex, and its marker is drawn in the red variant of its icon.
 */
public class HistoryPlatformMapFragment extends Fragment implements LocationWathcer {
    //android UI
    View platformView = null;
    ImageView imgCar, btnExit;
    ImageView imgLeft, imgMenu, imgCompassArrow, imgRight;
    TextView txtTime, txtDate;
    TextView txtStreet, txtCity;
    TextView txtSpeed, txtPlate;
    Button btnPickDate, btnShowMap, btnShowSet, btnTail, btnZoomIn, btnZoomOut;
    ImageView historyPlayerBackImg, historyPlayerPlayImg, historyPlayerForwardImg;
    ImageView imgStatus0, imgStatus1, imgStatus2, imgStatus3, imgStatus4;
    TextView txtToolTip, txtHistoryDateDay, txtHistoryDateMonth, txtHistoryHour, txtHistoryStreet, txtHistoryExtraData;
    SeekBar seekHistory;
    MapView mMapView;
    ListView lsthistory;
    View dataHolder;
    View DatePickerholder;
    DatePicker datePicker;
    //===========open prames=============

    //===========process PArams==========
    int selectedIndex = 0;
    /**
     * Maps each history marker back to its position in _reportItems. Clicks use it to tell history
     * markers from the user's own marker, and moveToMarker uses it to find the previous item's
     * index.
     */
    HashMap<Marker, Integer> dataList = new HashMap<Marker, Integer>();
    /**
     * Keyed by report index plus one, not by the index itself, because the key is the counter i
     * after it has already been incremented. The marker for report 0 is stored under key 1, so
     * every lookup must use index + 1.
     */
    SparseArray<Marker> markerList = new SparseArray<Marker>();
    ArrayList<Polyline> lines = new ArrayList<Polyline>();
    ArrayList<HistoryData> history_Array = new ArrayList<HistoryData>();
    boolean centerOnMe = true;
    /**
     * Becomes false as soon as the user pans the map. While it is false, the my-location button
     * only restores focus and does not toggle centerOnMe.
     */
    boolean Focused = true;
    /**
     * True while the camera is being moved by the app rather than by the user. The camera change
     * listener reads it once and clears it, so it must be set just before each animateCamera or
     * moveCamera call.
     */
    boolean SystemMove = true;
    View historyListHolder;
    /**
     * A value of -1 means no starting report was given, so the map zooms to fit all markers. Any
     * other value centers the map on that report at zoom 17.
     */
    int startingIndex = -1;
    CurrentLocationProvider provider = null;
    ArrayList<Report_extended> _reportItems = null;
    VehicleCalendarTripsReport _trip = null;
    /**
     * ******************************************************* View Events *****************************************************
     */
    View.OnClickListener Exit = new View.OnClickListener() {
        // Sends a full back key press, down then up, so the activity handles leaving this screen
        // the same way as the hardware button.
        public void onClick(View arg0) {
            // go back!
            getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
    };
    Runnable clearToolTip = new Runnable() {

        @Override
        public void run() {
            // clear if exist
            txtToolTip.setVisibility(View.INVISIBLE);

        }
    };
    View.OnClickListener statusClickHandler = new View.OnClickListener() {

        // The tooltip is shared by all five status icons. Any pending hide is cancelled first so
        // an older timer cannot hide the new text early.
        public void onClick(View arg0) {

            // make sure no pending clear
            txtToolTip.removeCallbacks(clearToolTip);
            // invisibale in case of old data
            txtToolTip.setVisibility(View.INVISIBLE);
            // set place
            int viewWidth = arg0.getWidth();
            statusData data = (statusData) arg0.getTag();
            // set the text
            txtToolTip.setText(data.text + "\n" + data.fullDateTime);
            // Slot 0 is pinned to the start edge and slot 4 to the end edge, so the tooltip never
            // runs off screen. Middle slots are shifted from the start edge instead.
            switch (data.statusIndex) {
                case 0:
                    // left the translate to 0
                    ((RelativeLayout.LayoutParams) txtToolTip.getLayoutParams())
                            .removeRule(RelativeLayout.ALIGN_PARENT_END);
                    ((RelativeLayout.LayoutParams) txtToolTip.getLayoutParams())
                            .addRule(RelativeLayout.ALIGN_PARENT_START);
                    // leave a little margin
                    ((RelativeLayout.LayoutParams) txtToolTip.getLayoutParams())
                            .setMarginStart(IturanApp.getInstance().dipToPx(10));
                    ((RelativeLayout.LayoutParams) txtToolTip.getLayoutParams())
                            .setMarginEnd(0);
                    txtToolTip.setTranslationX(0);
                    break;
                case 4:
                    // right the translate to 0
                    ((RelativeLayout.LayoutParams) txtToolTip.getLayoutParams())
                            .addRule(RelativeLayout.ALIGN_PARENT_END);
                    ((RelativeLayout.LayoutParams) txtToolTip.getLayoutParams())
                            .removeRule(RelativeLayout.ALIGN_PARENT_START);
                    // leave a little margin
                    ((RelativeLayout.LayoutParams) txtToolTip.getLayoutParams())
                            .setMarginEnd(IturanApp.getInstance().dipToPx(10));
                    ((RelativeLayout.LayoutParams) txtToolTip.getLayoutParams())
                            .setMarginStart(0);
                    txtToolTip.setTranslationX(0);
                    break;
                default:
                    // set to left and retify size
                    ((RelativeLayout.LayoutParams) txtToolTip.getLayoutParams())
                            .setMarginEnd(0);
                    ((RelativeLayout.LayoutParams) txtToolTip.getLayoutParams())
                            .setMarginStart(0);
                    ((RelativeLayout.LayoutParams) txtToolTip.getLayoutParams())
                            .removeRule(RelativeLayout.ALIGN_PARENT_END);
                    ((RelativeLayout.LayoutParams) txtToolTip.getLayoutParams())
                            .addRule(RelativeLayout.ALIGN_PARENT_START);
                    // now translete to mid
                    txtToolTip.setTranslationX((data.statusIndex * viewWidth) - (viewWidth / 2f));
                    break;
            }

            // set on popup
            txtToolTip.setVisibility(View.VISIBLE);
            // hide after 3 seconds
            txtToolTip.postDelayed(clearToolTip, 3000);
        }
    };
    /**
     * *********************************************************** Map Events *****************************************************
     */
    boolean Attached = false;
    /**
     * Default camera change listener, replaced once the map is ready
     */
    GoogleMap.OnCameraChangeListener cameraChange = new GoogleMap.OnCameraChangeListener() {
        public void onCameraChange(CameraPosition pos) {

        }
    };
    /**
     * Marker click events will show him the details of the item
     */
    GoogleMap.OnMarkerClickListener changeFocus = new GoogleMap.OnMarkerClickListener() {
        public boolean onMarkerClick(final Marker marker) {
            // check if the marker belongs to the history items
            Integer data = dataList.get(marker);
            // No index means this is not a history marker, which in practice is the user's own
            // position marker. In that case the camera returns to myLoc at the current zoom.
            if (data == null) {
                // go back in repeat to original location
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(myLoc.getLatitude(), myLoc.getLongitude()))      // Sets the center of the map to location user
                        .zoom(googleMap.getCameraPosition().zoom)
                        .build();                   // Creates a CameraPosition from the builder
                // tell that change is from app
                SystemMove = true;
                // focus on camera
                Focused = true;
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                // true to prevent built in
                return true;

            }
            // move the selected marker
            Report_extended dataItem = moveToMarker(data);
            // update this item as local focus
            selectedIndex = data;
            // show data on ui
            showData(dataItem);
            // check that on sync state
            if (googleMap != null) {
                // Sets the center of the map to location user
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(marker.getPosition().latitude, marker.getPosition().longitude))      // Sets the center of the map to location user
                        .zoom(googleMap.getCameraPosition().zoom)                   // Sets the zoom
                        .build();                   // Creates a CameraPosition from the builder
                // change default view to focus on current item and not my loc
                SystemMove = true;
                // focus this item
                Focused = true;
                // animate camera
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
            // show info
            marker.showInfoWindow();
            // close after 5s
            txtTime.postDelayed(new Runnable() {
                @Override
                public void run() {
                    marker.hideInfoWindow();
                }
            }, 5000);
            // return that I already handle move
            return true;
        }
    };

    /**
     * shows the history list
     */
    View.OnClickListener ShowHistoryList = new View.OnClickListener() {

        public void onClick(View arg0) {

            // if there is one in history,make sure a list showed
            if (history_Array.size() > 0) {
                // dont show again the list if it already showing
                if (historyListHolder.getVisibility() != View.VISIBLE) {
                    // slide up
                    historyListHolder.setVisibility(View.VISIBLE);
                } else {
                    // slide down
                    historyListHolder.setVisibility(View.GONE);
                }
            }
        }
    };
    boolean autoMove = false;
    /**
     * Show the tail
     */
    View.OnClickListener ShowTail = new View.OnClickListener() {

        public void onClick(View arg0) {
            btnTail.setBackgroundResource(R.drawable.tail_active);
            btnTail.setTextColor(Color.WHITE);
            btnTail.setPadding(15, 0, 15, 0);
            // Change the text
            btnTail.setText(getString(R.string.show_tail));
            // change the click function
            btnTail.setOnClickListener(DontShowTail);
            // go over my lines  and show them
            for (Polyline line : lines) {
                if (!line.isVisible()) {
                    line.setVisible(true);
                }
            }
        }
    };
    /**
     * dont Show the tail
     */
    View.OnClickListener DontShowTail = new View.OnClickListener() {

        public void onClick(View arg0) {
            btnTail.setBackgroundResource(R.drawable.tail_unactive);
            btnTail.setTextColor(Color.BLACK);
            btnTail.setPadding(15, 0, 15, 0);
            // Change the text
            btnTail.setText(R.string.dont_show_tail);
            // change the click function
            btnTail.setOnClickListener(ShowTail);
            // go over my lines  and hide them
            for (Polyline line : lines) {
                if (line.isVisible()) {
                    line.setVisible(false);
                }
            }
        }
    };

    View.OnClickListener showMap = new View.OnClickListener() {

        public void onClick(View arg0) {
            // save globaly that I want normel map
            ((MainActivity) getActivity()).setShowNormalMap(true);
            // move to the activity
            updateMapViewType(true);
        }
    };
    View.OnClickListener showSet = new View.OnClickListener() {

        public void onClick(View arg0) {
            // save globaly that I want sat map
            ((MainActivity) getActivity()).setShowNormalMap(false);
            // move to the activity
            updateMapViewType(false);
        }
    };

    Marker me = null;
    Location myLoc = null;
    /**
     * Runs on the main thread because it touches map markers. Messages that arrive after the
     * fragment has left its activity are dropped.
     */
    Handler locationChange = new Handler(Looper.getMainLooper()) {
        @Override
        public void dispatchMessage(Message msg) {
            if (getActivity() == null) {
                return;
            }
            Location p = (Location) msg.obj;
            UpdateMyLoc(p);

        }
    };
    /* ============= interface-extranl component prop ============= */
    private GoogleMap googleMap;
    /**
     * The activity holds only this weak reference to the fragment. The same instance must be used
     * to remove the fragment again in onPause and onDestroy.
     */
    WeakReference<LocationWathcer> pointer = null;
    /**
     * The marker currently drawn in its red, selected icon. moveToMarker resets it to its normal
     * icon before it selects another marker.
     */
    Marker lastMarker = null;
    /**
     * internal method to run on the Run Loop
     */
    Runnable moveNextItemRunnable = new Runnable() {
        @Override
        public void run() {
            // if still run and not reure end
            if (autoMove && selectedIndex < _reportItems.size()) {
                // move next item
                moveNextItem(true);
                // keep to recalc
                btnExit.postDelayed(moveNextItemRunnable, 1000);
            }
            // if at end stop
            if (selectedIndex == _reportItems.size() - 1) {
                // make if end
                autoMove = false;
                // change the ui
                updateAutoPlayGraphic();
            }
        }
    };
    /**
     * map ready complete callback
     */
    OnMapReadyCallback mapReadyCallback = new OnMapReadyCallback() {
        @Override
        public void onMapReady(GoogleMap googleMap) {

            HistoryPlatformMapFragment.this.googleMap = googleMap;
            if (HistoryPlatformMapFragment.this.googleMap != null) {
                // Now that map has loaded, let's sent to map on location changes
                // first check persmin. if want relace with diffrent me
                boolean permisionOn = ((MainActivity) getActivity()).canAcssesLocation();
                // When location permission is missing, the blue my-location layer stays off and a
                // dialog is shown instead.
                if (permisionOn == true) {
                    HistoryPlatformMapFragment.this.googleMap.setMyLocationEnabled(true);
                } else {
                    ((MainActivity) getActivity()).showNoLocationEnabledDialog();
                }
                //Disable traffic view
                HistoryPlatformMapFragment.this.googleMap.setTrafficEnabled(false);
                //Enable 3d buildings View
                HistoryPlatformMapFragment.this.googleMap.setBuildingsEnabled(true);


                // Reside calback for click event
                HistoryPlatformMapFragment.this.googleMap.setOnMarkerClickListener(changeFocus);
                // Reciver for camera move event
                HistoryPlatformMapFragment.this.googleMap.setOnCameraChangeListener(cameraChange);

                // The provider comes from the activity and is reused. Its receiver is switched to
                // this fragment's handler and removed again in onDestroy.
                if (provider == null) {
                    // get provider
                    provider = ((MainActivity) getActivity()).createLocationProvider();
                }
                // change the reciver for my need
                provider.setReciver(locationChange);
                //Set my location provider
                HistoryPlatformMapFragment.this.googleMap.setLocationSource(provider);
                //Disable rotate map
                HistoryPlatformMapFragment.this.googleMap.getUiSettings().setRotateGesturesEnabled(false);

                HistoryPlatformMapFragment.this.googleMap.setInfoWindowAdapter(new MyInfoWindowAdapter());


                // This listener replaces the cameraChange listener that was set just above.
                HistoryPlatformMapFragment.this.googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition arg0) {
                        // check if change by internal system move
                        if (!SystemMove) {
                            // user change the location, so dont focod until they touch
                            Focused = false;
                        }
                        // reset flag
                        if (SystemMove) {
                            SystemMove = false;
                        }
                    }
                });
                //Setup my position update
                HistoryPlatformMapFragment.this.googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                    @Override
                    public void onMyLocationChange(Location myloc) {
                        UpdateMyLoc(myloc);

                        // store for Later use
                        HistoryPlatformMapFragment.this.myLoc = myloc;
                    }
                });
                //Change the mode: Between 2 places.In start focus on my car, After on my pos.
                HistoryPlatformMapFragment.this.googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {

                    // The first tap after the user has panned only restores focus on the current
                    // target. Later taps switch the target between the user's position and the
                    // selected report.
                    @Override
                    public boolean onMyLocationButtonClick() {
                        // Check if is focused
                        if (Focused) {
                            // invert the location
                            centerOnMe = !centerOnMe;
                        } else {
                            // we move the first time,so dont change to keep focus
                            Focused = true;
                        }

                        // create feed to empty
                        LatLng loc;
                        // check if my loc
                        if (centerOnMe == false && myLoc != null) {
                            // Uses myLoc as it was last stored. Until a location has been
                            // received, the report is the target instead.
                            loc = new LatLng(myLoc.getLatitude(), myLoc.getLongitude());
                        } else {

                            String latStr = _reportItems.get(selectedIndex).getLat();
                            String LonStr = _reportItems.get(selectedIndex).getLon();
                            // set that his loc is focused
                            double lat = Double.parseDouble(latStr);
                            double lon = Double.parseDouble(LonStr);

                            loc = new LatLng(lat, lon);
                        }
                        // set flag that we move
                        SystemMove = true;
                        //  Sets the center of the map to location user
                        CameraPosition cameraPosition = new CameraPosition.Builder()
                                .target(loc)
                                .zoom(googleMap.getCameraPosition().zoom)                   // Sets the zoom
                                .build();               // Creates a CameraPosition from the builder
                        // move to dest
                        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                        // Returning true keeps the map from running its own my-location button
                        // behavior.
                        return true;
                    }
                });
            } else {
                // Show error staf
                String title = getString(R.string.no_map_title);
                String message = getString(R.string.no_map_message);
                GraphicHelper.ShowPopup_alert(getActivity(), title, message, 0, null, false);

            }
            // check i i have data to add
            if (_reportItems == null) {
                if (getActivity() != null) {
                    getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                }
            } else {
                //Save all the locations
                int i = 0;
                // A value of 0 means there is no previous point yet, so no line is drawn before
                // the first report. A real point that lies exactly on latitude 0 or longitude 0 is
                // also skipped as a line start.
                double oldLat = 0;
                double oldLon = 0;
                double lastLat = 0;
                double lastLon = 0;
                //show first item
                Report_extended startRepItem = _reportItems.get(0);
                showData(startRepItem);
                for (Report_extended item : _reportItems) {

                    // iterator holds this report's 0-based index, while i already holds index + 1.
                    // That is why markerList is keyed one higher than dataList.
                    int iterator = i++;
                    //================================ Get and check Lat,Lon ==============================
                    double lat = Double.parseDouble(item.getLat());
                    double Lon = Double.parseDouble(item.getLon());

                    //================================ Add Pins to Map ==============================
                    if (HistoryPlatformMapFragment.this.googleMap != null) {
                        //Get the image
                        float head = Float.parseFloat(item.getHead());
                        //assume marker gets a rotated arrow
                        boolean withArrow = true;

                        BitmapDescriptor icon;
                        // The start and end reports always get their own icons. Middle reports use
                        // a pin when speed is the string "0" and a rotated arrow otherwise.
                        // moveToMarker repeats the same rules when it resets an icon.
                        if (iterator == 0) {
                            icon = BitmapDescriptorFactory.fromResource(R.drawable.event_start);
                            // No arrow for the start marker
                            withArrow = false;
                        } else if (iterator == _reportItems.size() - 1) {
                            icon = BitmapDescriptorFactory.fromResource(R.drawable.event_end);
                            // No arrow for the end marker
                            withArrow = false;
                        } else if (item.getSpeed().equals("0")) {
                            icon = BitmapDescriptorFactory.fromResource(R.drawable.event_pin);
                            // No arrow while standing
                            withArrow = false;
                        } else {
                            icon = BitmapDescriptorFactory.fromResource(R.drawable.map_arrow);
                        }

                        MarkerOptions markerOption;


                        if (withArrow == false) {
                            //dont mark arror
                            markerOption = new MarkerOptions()
                                    .position(new LatLng(lat, Lon))
                                    .title(item.getAddress())
                                    .snippet(item.printForPopup())
                                    .icon(icon);
                        } else {
                            markerOption = new MarkerOptions()
                                    .position(new LatLng(lat, Lon))
                                    .title(item.getAddress())
                                    .snippet(item.printForPopup())
                                    .icon(icon)
                                    .rotation(head);
                        }

                        Marker currentMarker = null;
                        // increse i at end
                        iterator++;
                        // check if first marker
                        if (iterator - 1 == 0) {
                            currentMarker = HistoryPlatformMapFragment.this.googleMap.addMarker(markerOption);
                            // Anchors the start flag at its bottom-right corner.
                            currentMarker.setAnchor(1, 1);
                            //Add new ojbect so later on it whill el whihc no item the marker referes
                            dataList.put(currentMarker, iterator - 1);
                            markerList.put(i, currentMarker);
                        }//Check for last marker
                        else if (iterator - 1 == _reportItems.size() - 1) {
                            currentMarker = HistoryPlatformMapFragment.this.googleMap.addMarker(markerOption);
                            // shift the anchor of the end icon
                            currentMarker.setAnchor(-0.05f, 1);
                            //Add new ojbect so later on it whill el whihc no item the marker referes
                            dataList.put(currentMarker, iterator - 1);
                            markerList.put(i, currentMarker);
                        } else {
                            currentMarker = HistoryPlatformMapFragment.this.googleMap.addMarker(markerOption);
                            //Add new ojbect so later on it whill el whihc no item the marker referes
                            dataList.put(currentMarker, iterator - 1);
                            markerList.put(i, currentMarker);
                        }

                        //================================ Draw Lines ==============================
                        if (oldLat != 0 && oldLon != 0) {
                            Polyline line = HistoryPlatformMapFragment.this.googleMap.addPolyline(new PolylineOptions()
                                    .add(new LatLng(oldLat, oldLon), new LatLng(lat, Lon))
                                    .width(12)
                                    .color(Color.BLUE));
                            //Store local
                            lines.add(line);
                        }
                    }

                    //======================save last position for next item==========================
                    oldLat = lat;
                    lastLat = oldLat;
                    oldLon = Lon;
                    lastLon = oldLon;
                }
                //================================Draw final Line ==============================
                if (oldLat != 0 && oldLon != 0 && lastLat != 0 && lastLon != 0) {
                    Polyline line = HistoryPlatformMapFragment.this.googleMap.addPolyline(new PolylineOptions()
                            .add(new LatLng(oldLat, oldLon), new LatLng(lastLat, lastLon))
                            .width(12)
                            .color(Color.BLUE));
                    //Store local
                    lines.add(line);
                }

                // move to start and add marker back, now that the markers exist
                moveToMarker(0);
                //Hide the tail lines until user command
                showTail(false);

                //Zoom to see all locations
                if (startingIndex == -1) {
                    // Fitting bounds has to wait until the map has been laid out. The camera is
                    // moved after each marker is added, so the last move frames all of them. The
                    // padding is 0, so edge markers sit on the map border.
                    googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                        @Override
                        public void onMapLoaded() {
                            // zoom so all markers will be visible
                            LatLngBounds.Builder builder = new LatLngBounds.Builder();

                            for (Marker cm : dataList.keySet()) {
                                builder.include(cm.getPosition());
                                LatLngBounds bounds = builder.build();
                                int padding = 0; // offset from edges of the map in pixels
                                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                                googleMap.moveCamera(cu);
                            }
                        }
                    });
                } else {
                    // move to element
                    Report_extended dataItem = _reportItems.get(startingIndex);
                    // show data on ui
                    showData(dataItem);
                    // focus on his location
                    String latStr = dataItem.getLat();
                    String LonStr = dataItem.getLon();
                    // set that his loc is focused
                    double lat = Double.parseDouble(latStr);
                    double lon = Double.parseDouble(LonStr);
                    // update this item as local focus
                    selectedIndex = startingIndex;
                    // Sets the center of the map to location user
                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(new LatLng(lat, lon))      // Sets the center of the map to location user
                            .zoom(17)                   // Sets the zoom
                            .build();                   // Creates a CameraPosition from the builder
                    // mark internal system move
                    SystemMove = true;
                    // focus on user
                    Focused = true;
                    // chage camre view
                    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    // also high ligth maker
                    moveToMarker(startingIndex);
                }
            }
        }
    };
    /**
     * Event to mark user want to Zoom in map
     */
    View.OnClickListener zoomIn = new View.OnClickListener() {
        public void onClick(View arg0) {

            if (googleMap != null) {
                // get camere position
                CameraPosition currentCameraPosition = googleMap.getCameraPosition();
                // crate new loc with zoomed +1
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(currentCameraPosition.target)
                        .zoom(currentCameraPosition.zoom + 1)
                        .build();
                // Marks the zoom as an app move so it does not clear Focused.
                SystemMove = true;
                // zoom to it
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        }
    };
    /**
     * Envnet to mark that user waonts to zoom out a camera
     */
    View.OnClickListener zoomOut = new View.OnClickListener() {
        public void onClick(View arg0) {

            if (googleMap != null) {
                // get camre stat
                CameraPosition currentCameraPosition = googleMap.getCameraPosition();
                // crate new loc with zoomed -1
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(currentCameraPosition.target)
                        .zoom(currentCameraPosition.zoom - 1)
                        .build();
                SystemMove = true;
                // zoom to it
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        }
    };

    /**
     * init the reports data
     *
     * @param items
     * @param trip
     * @param startingItem
     */
    public void initReports(ArrayList<Report_extended> items, VehicleCalendarTripsReport trip, int startingItem) {
        _reportItems = items;
        _trip = trip;
        startingIndex = startingItem;
    }

    /**
     * init the reports data
     *
     * @param items
     * @param trip
     */
    public void initReports(ArrayList<Report_extended> items, VehicleCalendarTripsReport trip) {
        _reportItems = items;
        _trip = trip;

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void locationChanged(Location loc) {
        // Notify that some location changed and do what need to in Location
        UpdateMyLoc(loc);
    }

    /**
     * Reads the keys IconID, StatName and StatStartTime from one status entry and fills slot
     * statusIndex. A null data map throws here, and the caller catches that and stops.
     */
    private String parseHistoryStatus(HashMap<String, Object> data, int statusIndex) {
        // get icon string
        String iconID = (String) data.get("IconID");
        // get Name of stataus
        String StatName = (String) data.get("StatName");
        // the the date
        String dateTime = (String) data.get("StatStartTime");
        dateTime = Utils.serverDateToDeviceDate(dateTime, getActivity(), true, true);

        // get the relevent icon
        ImageView statusImage = null;
        switch (statusIndex) {
            case 0:
                // the img to uder
                statusImage = imgStatus0;
                break;
            case 1:
                // the img to uder
                statusImage = imgStatus1;
                break;
            case 2:
                // the img to uder
                statusImage = imgStatus2;
                break;
            case 3:
                // the img to uder
                statusImage = imgStatus3;
                break;

            case 4:
                statusImage = imgStatus4;
                // the img to uder
                break;

        }
        // check already data parse
        if (iconID != null)
            // now use this metiod to get string and icon
            setStatusIconAndName(iconID, StatName, statusIndex, statusImage, dateTime);
        // return stat name
        return StatName;
    }

    /**
     * Rass an icon id and return the resurce id
     *
     * @param iconID
     * @return
     */
    private int getIconResId(String iconID) {
        // place holder for int parse
        int place = -1;
        try {
            place = Integer.parseInt(iconID);
        } catch (NumberFormatException e) {

        }
        // Anything that is not a number, parsed here as -1, and any number without a case below
        // falls back to the general icon.
        int iconRes = R.drawable.general;
        //{check the icon
        switch (place) {
            case 0:
                iconRes = R.drawable.s_0;
                break;
            case 1:
                iconRes = R.drawable.s_1;
                break;
            case 2:
                iconRes = R.drawable.s_2;
                break;
            case 3:
                iconRes = R.drawable.s_3;
                break;
            case 4:
                iconRes = R.drawable.s_4;
                break;
            case 5:
                iconRes = R.drawable.s_5;
                break;
            case 6:
                iconRes = R.drawable.s_6;
                break;
            case 7:
                iconRes = R.drawable.s_7;
                break;
            case 8:
                iconRes = R.drawable.s_8;
                break;
            case 9:
                iconRes = R.drawable.s_9;
                break;
            case 10:
                iconRes = R.drawable.s_10;
                break;
            case 11:
                iconRes = R.drawable.s_11;
                break;
            case 12:
                iconRes = R.drawable.s_12;
                break;
            case 13:
                iconRes = R.drawable.s_13;
                break;

            case 21:
                iconRes = R.drawable.s_21;
                break;
            case 22:
                iconRes = R.drawable.s_22;
                break;
            case 23:
                iconRes = R.drawable.s_23;
                break;
            case 24:
                iconRes = R.drawable.s_24;
                break;
            case 25:
                iconRes = R.drawable.s_25;
                break;
            case 26:
                iconRes = R.drawable.s_26;
                break;
            case 27:
                iconRes = R.drawable.s_27;
                break;
            case 28:
                iconRes = R.drawable.s_28;
                break;
            case 29:
                iconRes = R.drawable.s_29;
                break;
            case 30:
                iconRes = R.drawable.s_30;
                break;
            case 31:
                iconRes = R.drawable.s_31;
                break;
            case 32:
                iconRes = R.drawable.s_32;
                break;
            case 33:
                iconRes = R.drawable.s_33;
                break;
            case 34:
                iconRes = R.drawable.s_34;
                break;
            case 35:
                iconRes = R.drawable.s_35;
                break;
            case 36:
                iconRes = R.drawable.s_36;
                break;
            case 37:
                iconRes = R.drawable.s_37;
                break;
            case 38:
                iconRes = R.drawable.s_38;
                break;
            case 39:
                iconRes = R.drawable.s_39;
                break;
            case 40:
                iconRes = R.drawable.s_40;
                break;
            case 41:
                iconRes = R.drawable.s_41;
                break;
            case 42:
                iconRes = R.drawable.s_42;
                break;
            case 43:
                iconRes = R.drawable.s_43;
                break;
            case 44:
                iconRes = R.drawable.s_44;
                break;
            case 45:
                iconRes = R.drawable.s_45;
                break;
            case 46:
                iconRes = R.drawable.s_46;
                break;
            case 47:
                iconRes = R.drawable.s_47;
                break;
            case 48:
                iconRes = R.drawable.s_48;
                break;
            case 49:
                iconRes = R.drawable.s_49;
                break;

            case 56:
                iconRes = R.drawable.s_56;
                break;
            case 57:
                iconRes = R.drawable.s_57;
                break;
            case 58:
                iconRes = R.drawable.s_58;
                break;
            case 59:
                iconRes = R.drawable.s_59;
                break;
            case 60:
                iconRes = R.drawable.s_60;
                break;
            case 61:
                iconRes = R.drawable.s_61;
                break;
            case 62:
                iconRes = R.drawable.s_62;
                break;
            case 63:
                iconRes = R.drawable.s_63;
                break;
            case 64:
                iconRes = R.drawable.s_64;
                break;
            case 65:
                iconRes = R.drawable.s_65;
                break;
            case 66:
                iconRes = R.drawable.s_66;
                break;
            case 67:
                iconRes = R.drawable.s_67;
                break;
            case 68:
                iconRes = R.drawable.s_68;
                break;
            case 69:
                iconRes = R.drawable.s_69;
                break;

            case 70:
                iconRes = R.drawable.s_70;
                break;
            case 71:
                iconRes = R.drawable.s_71;
                break;
            case 72:
                iconRes = R.drawable.s_72;
                break;
            case 73:
                iconRes = R.drawable.s_73;
                break;
            case 74:
                iconRes = R.drawable.s_74;
                break;
            case 75:
                iconRes = R.drawable.s_75;
                break;
            case 76:
                iconRes = R.drawable.s_76;
                break;
            case 77:
                iconRes = R.drawable.s_77;
                break;
            case 78:
                iconRes = R.drawable.s_78;
                break;
            case 79:
                iconRes = R.drawable.s_79;
                break;

            case 80:
                iconRes = R.drawable.s_80;
                break;
            case 81:
                iconRes = R.drawable.s_81;
                break;
            case 82:
                iconRes = R.drawable.s_82;
                break;
            case 83:
                iconRes = R.drawable.s_83;
                break;
            case 84:
                iconRes = R.drawable.s_84;
                break;
            case 85:
                iconRes = R.drawable.s_85;
                break;
            case 86:
                iconRes = R.drawable.s_86;
                break;
            case 87:
                iconRes = R.drawable.s_87;
                break;
            case 88:
                iconRes = R.drawable.s_88;
                break;
            case 89:
                iconRes = R.drawable.s_89;
                break;

            case 90:
                iconRes = R.drawable.s_90;
                break;
            case 91:
                iconRes = R.drawable.s_91;
                break;
            case 92:
                iconRes = R.drawable.s_92;
                break;
            case 93:
                iconRes = R.drawable.s_93;
                break;
            case 94:
                iconRes = R.drawable.s_94;
                break;
            case 95:
                iconRes = R.drawable.s_95;
                break;
            case 96:
                iconRes = R.drawable.s_96;
                break;
            case 97:
                iconRes = R.drawable.s_97;
                break;
            case 98:
                iconRes = R.drawable.s_98;
                break;
            case 99:
                iconRes = R.drawable.s_99;
                break;

            case 100:
                iconRes = R.drawable.s_100;
                break;
            case 101:
                iconRes = R.drawable.s_101;
                break;
            case 102:
                iconRes = R.drawable.s_102;
                break;
            case 103:
                iconRes = R.drawable.s_103;
                break;
            case 104:
                iconRes = R.drawable.s_104;
                break;
            case 105:
                iconRes = R.drawable.s_105;
                break;
            case 106:
                iconRes = R.drawable.s_106;
                break;
            case 107:
                iconRes = R.drawable.s_107;
                break;
            case 108:
                iconRes = R.drawable.s_108;
                break;
            case 109:
                iconRes = R.drawable.s_109;
                break;

            case 110:
                iconRes = R.drawable.s_110;
                break;
            case 111:
                iconRes = R.drawable.s_111;
                break;
            case 112:
                iconRes = R.drawable.s_112;
                break;
            case 113:
                iconRes = R.drawable.s_113;
                break;
            case 114:
                iconRes = R.drawable.s_114;
                break;


        }

        return iconRes;
    }

    /**
     * get icon id and set this icon ond imgvire
     *
     * @param IconID
     * @param statusName
     * @param statusIndex
     * @param imgView
     * @param dateTime
     */

    private void setStatusIconAndName(String IconID,
                                      String statusName,
                                      int statusIndex,
                                      ImageView imgView,
                                      String dateTime) {
        // get place of image
        int iconRes = getIconResId(IconID);

        // set ico source
        imgView.setImageResource(iconRes);
        // create new tag to bind this file
        statusData statusTag = new statusData();
        statusTag.statusIndex = statusIndex;
        statusTag.text = statusName;
        statusTag.fullDateTime = dateTime;
        // set the tag in view
        imgView.setTag(statusTag);
        // make vivible
        imgView.setVisibility(View.VISIBLE);
    }

    /**
     * handle status section
     *
     * @param statusdata
     */
    private void handleStatusView(HashMap<String, Object> statusdata) {
        // clear all exit data
        imgStatus0.setVisibility(View.INVISIBLE);
        imgStatus1.setVisibility(View.INVISIBLE);
        imgStatus2.setVisibility(View.INVISIBLE);
        imgStatus3.setVisibility(View.INVISIBLE);
        imgStatus4.setVisibility(View.INVISIBLE);
        // check
        if (statusdata == null) {
            // stop here
            return;
        }
        String alertsNames = "";
        // start iterate over status
        for (int i = 0; i < statusdata.size(); i++) {
            // get in forloop acording to index
            HashMap<String, Object> statusData = (HashMap<String, Object>) statusdata.get("StatusData" + i);

            try {
                // parse stat data
                String name = parseHistoryStatus(statusData, i);
                // check elable to add
                if (alertsNames.length() == 0) {
                    alertsNames = name;
                } else {
                    alertsNames += "," + name;
                }
            } catch (Exception e)

            {
                break;
            }
        }
    }

    /**
     * Event call to added new item stat
     *
     * @param report_extended
     */
    private void getActiveAlerts(Report_extended report_extended) {
        // make firs part of call a obj
        handleStatusView(report_extended.getStatusData());
    }

    public void onAttach(Context activity) {
        super.onAttach(activity);
        Attached = true;
    }

    public void onDetach() {
        super.onDetach();
        Attached = false;
    }

    /**
     * Place the data on ui
     *
     * @param dataItem
     */
    private void showData(Report_extended dataItem) {
        // Any parsing failure stops the update partway through, leaving the fields that were
        // already set.
        try {

            //Set speed
            txtSpeed.setText("" + dataItem.getSpeed());

            //Get address and date
            String cityStreet = dataItem.getAddress();
            String time = dataItem.getDate();

            // The text before the first comma is treated as the street and the text after it as
            // the city.
            String[] splittedAddress = cityStreet.split(",");
            // The date is expected in a form like 2020-01-05T14:32:10. That gives 14:32 for the
            // time field and the part before T for the date.
            String[] splittedTime = time.split("T"); // first is the date, second is the time

            //Set Address(city,Street)
            txtStreet.setText(splittedAddress[0]);
            // check if elable to show
            if (splittedAddress.length > 1) {
                // also show once lo
                txtCity.setText(splittedAddress[1]);
            } else {
                txtCity.setText("");// clear so the old text does not stay
            }

            String[] _splitTime = splittedTime[1].split(":");
            String timeText = "" + _splitTime[0] + ":" + _splitTime[1];
            //Set time (hour:minute)
            txtTime.setText(timeText);
            //Set Date
            String dateStr = Utils.serverDateToDeviceDate(splittedTime[0], getActivity(), false, false);
            txtDate.setText(dateStr);

            //Set compass
            imgCompassArrow.setRotation(Float.valueOf(dataItem.getHead()));

            //================================ Status ==============================
            getActiveAlerts(dataItem);

        } catch (Exception e) {

        }
    }

    /**
     * Shows correct button view status
     *
     * @param isShowNormalMap
     */
    private void updateMapViewType(boolean isShowNormalMap) {
        // if can be not exists and dont crush
        if (isShowNormalMap) {
            if (googleMap != null) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
            //Edit Views
            btnShowMap.setBackgroundResource(R.drawable.toggle_left_pressed);
            btnShowMap.setTextColor(Color.WHITE);
            btnShowSet.setBackgroundResource(R.drawable.toggle_right);
            // On the IS_LACAJA build the unselected toggle text keeps its layout color.
            if (!Constants.IS_LACAJA) {
                btnShowSet.setTextColor(Color.BLACK);
            }
        } else {
            if (googleMap != null) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            }
            //Edit Views
            btnShowMap.setBackgroundResource(R.drawable.toggle_left);
            if (!Constants.IS_LACAJA) {
                btnShowMap.setTextColor(Color.BLACK);
            }
            btnShowSet.setBackgroundResource(R.drawable.toggle_right_pressed);
            btnShowSet.setTextColor(Color.WHITE);
        }
    }

    /**
     * event chamge loc
     *
     * @param loc
     */
    private void UpdateMyLoc(Location loc) {
        // make sure flag show internal move
        SystemMove = true;
        try {
            myLoc = loc;

            addMarker();
        } catch (Exception e) {

        }
    }

    /**
     * crate new marker
     */
    private void addMarker() {
        // Only one position marker exists at a time: the old one is removed before the new one is
        // added.
        if (me != null)
            me.remove();

        if (myLoc != null && googleMap != null) {
            Bitmap icon = BitmapFactory.decodeResource(getResources(),
                    R.drawable.my_pos);
            LatLng marker = new LatLng(myLoc.getLatitude(), myLoc.getLongitude());
            me = googleMap.addMarker(new MarkerOptions()
                    .position(marker)
                    .icon(BitmapDescriptorFactory.fromBitmap(icon)));
        }
    }

    /**
     * Method to change the tail to choosen
     *
     * @param visibleState
     */
    private void showTail(boolean visibleState) {
        //We have all the lines in lines arrayList. Go through it and hide\show
        for (Polyline line : lines) {
            line.setVisible(visibleState);
        }
    }

    /**
     * highlight the marker at index and restore the icon of the previous one
     *
     * @param index
     * @return
     */
    private Report_extended moveToMarker(int index) {
        int lastMarkerIndex = -1;
        Report_extended lastMarkerDataItem = null;
        Marker lastMarkerTemp = null;
        if (lastMarker != null) {
            lastMarkerTemp = lastMarker;
            // find the item of the previous marker
            lastMarkerIndex = dataList.get(lastMarkerTemp);
            lastMarkerDataItem = _reportItems.get(lastMarkerIndex);
        }
        // get new marker
        Marker temp = markerList.get(index + 1);
        Report_extended dataItem = _reportItems.get(index);
        if (googleMap != null) {

            if (lastMarker != null) {

                BitmapDescriptor icon;
                if (lastMarkerIndex == 0) {
                    icon = BitmapDescriptorFactory.fromResource(R.drawable.event_start);
                } else if (lastMarkerIndex == _reportItems.size() - 1) {
                    icon = BitmapDescriptorFactory.fromResource(R.drawable.event_end);
                } else if (lastMarkerDataItem != null && lastMarkerDataItem.getSpeed().equals("0")) {
                    icon = BitmapDescriptorFactory.fromResource(R.drawable.event_pin);
                } else {
                    icon = BitmapDescriptorFactory.fromResource(R.drawable.map_arrow);
                }

                lastMarker.setIcon(icon);
            }
            // set as new global state
            lastMarker = temp;

            BitmapDescriptor icon;
            if (index == 0) {
                icon = BitmapDescriptorFactory.fromResource(R.drawable.event_start_red);
            } else if (index == _reportItems.size() - 1) {
                icon = BitmapDescriptorFactory.fromResource(R.drawable.event_end_red);
            } else if (dataItem.getSpeed().equals("0")) {
                icon = BitmapDescriptorFactory.fromResource(R.drawable.event_pin_history_red);
            } else {
                icon = BitmapDescriptorFactory.fromResource(R.drawable.map_arrow_history_red);
            }

            // get new mark
            if (temp != null)
                temp.setIcon(icon);

        }
        // set the new index
        selectedIndex = index;
        // return the need loc
        return dataItem;
    }

    /**
     * Switch position to prev of current item
     */
    private void movePrevItem() {
        // Does nothing on the first report.
        if (selectedIndex > 0) {
            // marke as selected iten
            Report_extended dataItem = moveToMarker(selectedIndex - 1);
            // check if availbe
            if (googleMap != null) {
                String latStr = dataItem.getLat();
                String LonStr = dataItem.getLon();
                // set that his loc is focused
                double lat = Double.parseDouble(latStr);
                double lon = Double.parseDouble(LonStr);

                // Sets the center of the map to location user
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(lat, lon))      // Sets the center of the map to location user
                        .zoom(googleMap.getCameraPosition().zoom)                   // Sets the zoom
                        .build();                   // Creates a CameraPosition from the builder
                // set the flag that we already move system comnad
                SystemMove = true;
                // mark that seccuest on this item
                Focused = true;
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
            // show data on ui
            showData(dataItem);
        }
    }

    /**
     * update selected Marker with dat in selectedIndex
     */
    private boolean moveNextItem(boolean triggerByUser) {
        boolean moveToIndex = false;
        // check end
        if (selectedIndex < _reportItems.size() - 1) {
            Report_extended dataItem = null;
            // move also
            if (triggerByUser) {
                // set over this maker
                dataItem = moveToMarker(selectedIndex + 1);
            } else {
                // set over this maker
                dataItem = moveToMarker(selectedIndex);
            }
            // check if availble
            if (googleMap != null) {
                String latStr = dataItem.getLat();
                String LonStr = dataItem.getLon();
                // set that his loc is focused
                double lat = Double.parseDouble(latStr);
                double lon = Double.parseDouble(LonStr);
                // Sets the center of the map to location user
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(lat, lon))      // Sets the center of the map to location user
                        .zoom(googleMap.getCameraPosition().zoom)                   // Sets the zoom
                        .build();                   // Creates a CameraPosition from the builder
                // first change indication that initiall
                SystemMove = true;
                // focud
                Focused = true;
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }

            // show data on ui
            showData(dataItem);
            // tell that we seccessd to move to next item
            moveToIndex = true;
        }
        return moveToIndex;
    }

    /**
     * play set of move to map
     */
    private void startPlay() {
        // check in can be to start play
        if (autoMove == false) {
            // mark as now found autlo mark
            autoMove = true;
            // check if at end
            if (selectedIndex == dataList.size() - 1) {
                // set to home and start
                selectedIndex = 0;
            }
            // move to next item
            boolean moved = moveNextItem(false);
            // check if able to robort
            if (moved) {
                // call aigagin ht elogic after deley
                btnExit.postDelayed(moveNextItemRunnable, 1000);
            }
        } else {
            // mark stop for mark passe
            autoMove = false;
            btnExit.removeCallbacks(moveNextItemRunnable);
        }
        // update the ywe graphic
        updateAutoPlayGraphic();
    }

    /**
     * Update to play graphic
     */
    private void updateAutoPlayGraphic() {
        // check if need a pelay
        if (autoMove == false) {
            //false means stopped, so mark play
            historyPlayerPlayImg.setImageResource(R.drawable.sign_play);
        } else {
            //Changed to pause
            historyPlayerPlayImg.setImageResource(R.drawable.sign_pause);
        }
    }

    /**
     * The view is built only once and kept. When the fragment comes back, the same view and map
     * are returned and nothing is set up again.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Add weaklisener to parent
        pointer = new WeakReference<LocationWathcer>(this);
        // push to location chnage
        ((MainActivity) getActivity()).addRefernce(pointer);
        // Setup must finish before the map callback runs, because onMapReady uses the text views
        // and buttons found below.
        if (platformView == null) {
            // inflate the layout
            platformView = inflater.inflate(R.layout.fragment_history_platform_map, container, false);
            // Set exit
            btnExit = (ImageView) platformView.findViewById(R.id.btnExit);
            btnExit.setOnClickListener(Exit);

            // getmy cat icon
            imgCar = (ImageView) platformView.findViewById(R.id.imgCar);

            //Setup Map
            mMapView = (MapView) platformView.findViewById(R.id.Platformmap);

            //Get player img
            historyPlayerBackImg = (ImageView) platformView.findViewById(R.id.historyPlayerBackImg);
            historyPlayerPlayImg = (ImageView) platformView.findViewById(R.id.historyPlayerPlayImg);
            historyPlayerForwardImg = (ImageView) platformView.findViewById(R.id.historyPlayerForwardImg);

            // get zoom whooper
            btnZoomIn = (Button) platformView.findViewById(R.id.btnZoomIn);
            btnZoomOut = (Button) platformView.findViewById(R.id.btnZoomOut);
            btnZoomIn.setOnClickListener(zoomIn);
            btnZoomOut.setOnClickListener(zoomOut);

            // set manual move to back
            historyPlayerBackImg.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    //Move to prev item functions
                    movePrevItem();
                }
            });
            // longclick back
            historyPlayerBackImg.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    //Move first item
                    Report_extended dataItem = moveToMarker(0);
                    // check if availbe
                    if (googleMap != null) {
                        String latStr = dataItem.getLat();
                        String LonStr = dataItem.getLon();
                        // set that his loc is focused
                        double lat = Double.parseDouble(latStr);
                        double lon = Double.parseDouble(LonStr);

                        // Sets the center of the map to location user
                        CameraPosition cameraPosition = new CameraPosition.Builder()
                                .target(new LatLng(lat, lon))      // Sets the center of the map to location user
                                .zoom(googleMap.getCameraPosition().zoom)                   // Sets the zoom
                                .build();                   // Creates a CameraPosition from the builder
                        // set the flag that we already move system comnad
                        SystemMove = true;
                        // mark that seccuest on this item
                        Focused = true;
                        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    }
                    // show data on ui
                    showData(dataItem);
                    // Returning false means a normal click can still follow the long press.
                    return false;
                }
            });
            // if user want to plkay
            historyPlayerPlayImg.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    //Switch play-pause when user clicks
                    startPlay();
                }
            });
            // manual move next
            historyPlayerForwardImg.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    //Move to next item functions
                    moveNextItem(true);
                }
            });
            // long click forward
            historyPlayerForwardImg.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Move last item
                    Report_extended dataItem = moveToMarker(_reportItems.size() - 1);
                    // check if elable
                    if (googleMap != null) {
                        //Get the latLng and show on map
                        String latStr = dataItem.getLat();
                        String LonStr = dataItem.getLon();
                        // set that his loc is focused
                        double lat = Double.parseDouble(latStr);
                        double lon = Double.parseDouble(LonStr);

                        // Sets the center of the map to location user
                        CameraPosition cameraPosition = new CameraPosition.Builder()
                                .target(new LatLng(lat, lon))      // Sets the center of the map to location user
                                .zoom(googleMap.getCameraPosition().zoom)                   // Sets the zoom
                                .build();                   // Creates a CameraPosition from the builder
                        // set the flag that we already move system comnad
                        SystemMove = true;
                        // mark that seccuest on this item
                        Focused = true;
                        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    }
                    // show data on ui
                    showData(dataItem);
                    return false;
                }
            });
            //======================================== Map ========================================

            //Set map
            mMapView.onCreate(savedInstanceState);

            // lets it dont lock
            btnExit.setKeepScreenOn(true);
            // resume the map right away
            mMapView.onResume();

            // Gets to GoogleMap from the MapView and does initialization stuff
            try {
                MapsInitializer.initialize(getActivity().getApplicationContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
            mMapView.getMapAsync(mapReadyCallback);


            //======================================== History ========================================
            //Get all hirstory items and set click on it
            imgStatus0 = (ImageView) platformView.findViewById(R.id.imgStatus0);
            imgStatus1 = (ImageView) platformView.findViewById(R.id.imgStatus1);
            imgStatus2 = (ImageView) platformView.findViewById(R.id.imgStatus2);
            imgStatus3 = (ImageView) platformView.findViewById(R.id.imgStatus3);
            imgStatus4 = (ImageView) platformView.findViewById(R.id.imgStatus4);

            //Get list view
            lsthistory = (ListView) platformView.findViewById(R.id.lsthistory);


            //lets set shearde click latser
            imgStatus0.setOnClickListener(statusClickHandler);
            imgStatus1.setOnClickListener(statusClickHandler);
            imgStatus2.setOnClickListener(statusClickHandler);
            imgStatus3.setOnClickListener(statusClickHandler);
            imgStatus4.setOnClickListener(statusClickHandler);
            //Get compass
            imgCompassArrow = (ImageView) platformView.findViewById(R.id.imgCompassArrow);

            //middle buttons
            imgLeft = (ImageView) platformView.findViewById(R.id.imgLeft);
            imgMenu = (ImageView) platformView.findViewById(R.id.imgMenu);
            imgRight = (ImageView) platformView.findViewById(R.id.imgRight);

            //Data
            txtTime = (TextView) platformView.findViewById(R.id.txtTime);
            txtDate = (TextView) platformView.findViewById(R.id.txtDate);

            txtStreet = (TextView) platformView.findViewById(R.id.txtStreet);
            txtCity = (TextView) platformView.findViewById(R.id.txtCity);

            txtSpeed = (TextView) platformView.findViewById(R.id.txtSpeed);
            txtPlate = (TextView) platformView.findViewById(R.id.txtPlate);

            //Text view
            txtHistoryDateDay = (TextView) platformView.findViewById(R.id.txtHistoryDateDay);
            txtHistoryDateMonth = (TextView) platformView.findViewById(R.id.txtHistoryDateMonth);
            txtHistoryHour = (TextView) platformView.findViewById(R.id.txtHistoryHour);
            txtHistoryStreet = (TextView) platformView.findViewById(R.id.txtHistoryStreet);
            txtHistoryExtraData = (TextView) platformView.findViewById(R.id.txtHistoryExtraData);
            txtToolTip = (TextView) platformView.findViewById(R.id.txtToolTip);

            //Seek
            seekHistory = (SeekBar) platformView.findViewById(R.id.seekHistory);
            //======================================== Date picker ========================================

            DatePickerholder = platformView.findViewById(R.id.DatePickerholder);
            datePicker = (DatePicker) platformView.findViewById(R.id.dt_picjer);
            btnPickDate = (Button) platformView.findViewById(R.id.btnPickDate);
            btnShowMap = (Button) platformView.findViewById(R.id.btnShowMap);
            btnShowSet = (Button) platformView.findViewById(R.id.btnShowSet);
            btnTail = (Button) platformView.findViewById(R.id.btnTail);

            imgMenu.setOnClickListener(ShowHistoryList);
            // Needs _trip, which initReports must have set before this point.
            txtPlate.setText(_trip.getFormattedTime());
            btnShowMap.setOnClickListener(showMap);

            btnShowSet.setOnClickListener(showSet);

            //Show the tail button
            btnTail.setBackgroundResource(R.drawable.tail_unactive);
            btnTail.setTextColor(Color.BLACK);
            btnTail.setPadding(15, 0, 15, 0);
            // Change the text
            btnTail.setText(getString(R.string.dont_show_tail));
            // change the click function
            btnTail.setOnClickListener(ShowTail);
            updateMapViewType(((MainActivity) getActivity()).showNormalMap());

        }
        return platformView;
    }

    public void onResume() {
        super.onResume();
        // onPause clears pointer, so this registers the fragment again when it returns to the
        // foreground.
        if (pointer == null) {
            pointer = new WeakReference<LocationWathcer>(this);
            ((MainActivity) getActivity()).addRefernce(pointer);
        }
        if (mMapView != null)
            mMapView.onResume();
    }

    public void onPause() {
        // Unregistering happens before the super call, while getActivity() is still available.
        if (pointer != null) {
            ((MainActivity) getActivity()).removeRefernce(pointer);
            pointer = null;
        }
        super.onPause();
        if (mMapView != null)
            mMapView.onPause();
    }

    public void onDestroy() {
        if (pointer != null) {
            ((MainActivity) getActivity()).removeRefernce(pointer);
            pointer = null;
        }
        super.onDestroy();
        if (mMapView != null)
            mMapView.onDestroy();
        // clear local resorce
        if (provider != null) {
            // remove resorce
            provider.removeReciver(locationChange);
        }
    }

    public void onLowMemory() {
        super.onLowMemory();
        if (mMapView != null)
            mMapView.onLowMemory();
    }

    /**
     * Data kept as the tag of each status icon, so the shared click handler knows which slot was
     * tapped and what text to show.
     */
    private class statusData {
        int statusIndex;
        String text;
        String fullDateTime;
    }

    /**
     * Function to draw infor window to map with relevent Data
     */
    private class MyInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        private final View myContentsView;


        MyInfoWindowAdapter() {
            myContentsView = getActivity().getLayoutInflater().inflate(R.layout.history_map_info, null);
        }

        public View getInfoWindow(Marker marker) {
            return null;
        }

        public View getInfoContents(Marker marker) {
            TextView tvTitle = ((TextView) myContentsView.findViewById(R.id.title));
            tvTitle.setText(marker.getTitle());
            TextView tvSnippet = ((TextView) myContentsView.findViewById(R.id.snippet));
            tvSnippet.setText(marker.getSnippet());

            //Hide the snippet when it is empty
            if (marker.getSnippet() == null || marker.getSnippet().length() == 0) {
                tvSnippet.setVisibility(View.GONE);
            } else {
                tvSnippet.setVisibility(View.VISIBLE);
            }

            return myContentsView;
        }

    }
}
