/*
 * Shows one trip on a Google map as a start point, a list of events and an end point, with one map
 * marker and one side-list thumbnail per point, and a detail panel for the selected one. The
 * caller hands in the data through setEvents and setTripData; onCreateView then starts the MapView
 * and requests the map. Once the map is ready, a delayed handler waits for the view to be laid out
 * and then builds the markers and thumbnails. Every selection, from a thumbnail or a marker, goes
 * through updateView: it fills the text fields, animates the camera, highlights the thumbnail and
 * redraws the markers with the selected one drawn in a highlight style. The flags SystemMove,
 * Focused and centerOnMe, which the camera listener and the my-location button share, tell moves
 * made by the code apart from moves made by the user.
 */
package com.quavatia.ituranbaseproj;

import android.app.Fragment;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.quavatia.ituranbaseproj.dataHolder.Tripevent;
import com.quavatia.ituranbaseproj.dataHolder.Tripevent_minor;
import com.quavatia.ituranbaseproj.utils.GraphicHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class FragmentTripMap extends Fragment {
    MapView mMapView;
    private GoogleMap googleMap;
    /**
     * Created on the first map-ready callback through MainActivity and reused after that; its
     * location receiver is detached in onDestroy.
     */
    CurrentLocationProvider provider;
    // data
    HashMap<Marker, Integer> dataList = new HashMap<Marker, Integer>();
    // views
    View myView = null;
    TextView txtTime;
    TextView txtStreet;
    TextView txtCity;
    TextView txtEventName;
    ScrollView imgScrollView;
    LinearLayout imgHolder;
    Button btnShowMap;
    Button btnShowSet;
    ImageView btnExit;
    Button btnZoomOut;
    Button btnZoomIn;
    // transported data
    int _currentEvent;
    /**
     * Event i is shown at position i + 1 in dataList and in the thumbnail list, because position 0
     * belongs to the start point. The list is iterated without a null check, so it must be set
     * before the map becomes ready.
     */
    ArrayList<Tripevent> _events=null;
    Tripevent_minor _startPoint = null;
    Tripevent_minor _endPoint = null;
    /**
     * Position of the marker most recently drawn as focused by AddMarkers(int); the my-location
     * button switches the camera between this point and the user's own position.
     */
    LatLng _eventLoc;

    /**
     * Opaque ARGB colours used as thumbnail backgrounds for events whose colour is "yellow" or
     * "red".
     */
    int Yellow = 0xFFFFFF00;
    int Red = 0xFFFF0000;
    /**
     * Chooses the my-location button's next target: true centres on _eventLoc, false on the user's
     * position.
     */
    boolean centerOnMe=false;
    /**
     * Cleared when the user moves the camera by hand; while it is false, the next press of the
     * my-location button re-centres without flipping centerOnMe.
     */
    boolean Focused=true;
    /**
     * Set just before each camera move that the code starts, so that the camera listener can take
     * the next camera change as not the user's.
     */
    boolean SystemMove=false;
    // locations
    Marker me = null;
    /**
     * Last known device location; the my-location button shows an alert instead of moving while
     * this is null.
     */
    Location myLoc = null;

    /**
     * Converts dp to pixels for the current display density and truncates the result, e.g. 48 dp
     * at density 1.5 gives 72 px, and at density 2.0 gives 96 px.
     */
    private int getRealSize(int dp) {
        Resources r = getActivity().getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        return (int) px;
    }

    /**
     * Selects position num in both views: it highlights and scrolls to the thumbnail, then
     * recentres the map and redraws the markers through updateView.
     */
    private void updateMarker(int num) {
        MarkImageAsselected(num, true);
        updateView(true);
    }

    /**
     * Resets every thumbnail to the disabled alpha read from a dimension resource, then raises
     * only the child at index num to the enabled alpha. Thumbnail indexes match the dataList
     * positions because AddMarkers adds them in the same order.
     */
    private void MarkImageAsselected(int num, boolean shouldMoveScroll) {
        int childCount = imgHolder.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View v = imgHolder.getChildAt(i);
            TypedValue value = new TypedValue();
            this.getResources().getValue(R.dimen.button_disable, value, true);
            v.setAlpha(value.getFloat());
            if (num == i) {
                TypedValue value2 = new TypedValue();
                this.getResources().getValue(R.dimen.button_enable, value2, true);
                v.setAlpha(value2.getFloat());
                if (shouldMoveScroll)
                    imgScrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            // Runs after layout through post, so getTop and getHeight are measured
                            // values. It puts the thumbnail's top edge at the middle of the scroll
                            // view, e.g. top 300 and height 400 scroll to 100.
                            imgScrollView.scrollTo(0, v.getTop() - (imgScrollView.getHeight() / 2));
                        }
                    });
            }
        }
    }
    /**
     * Shared by every thumbnail; the position comes from the Integer tag that addImageToList
     * stores.
     */
    View.OnClickListener imageClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag is always the Integer stored by addImageToList, so the cast unboxes it
            // directly.
            _currentEvent = (int) view.getTag();
            updateMarker(_currentEvent);

        }
    };

    /**
     * Adds one 48x48 dp thumbnail at index i. It must be called before the matching dataList.put:
     * the end image is chosen when i equals dataList.size() and eventName is null. That test only
     * holds while the end marker itself is not yet in the map. An event whose name is null at that
     * same index would also get the end image.
     */
    private void addImageToList(int i, String eventName, String eventColor) {
        final ImageView thumbnail = new ImageView(getActivity());
        // set click and tag.
        thumbnail.setTag(i);
        thumbnail.setOnClickListener(imageClicked);
        // set size
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getRealSize(48), getRealSize(48));
        // Margins of 5 dp above and below space the 48 dp thumbnails in the vertical holder.
        params.setMargins(0, getRealSize(5), 0, getRealSize(5));
        thumbnail.setLayoutParams(params);
        // get image from holder.
        if (i == 0)
            thumbnail.setImageResource(R.drawable.event_start);
        else if (i == dataList.size() && eventName == null)
            thumbnail.setImageResource(R.drawable.event_end);
        else
            thumbnail.setImageResource(((MainActivity) getActivity()).getEventImage(eventName));

        // The match is exact and case-sensitive; any other value leaves the default background.
        if (eventColor != null) {
            if (eventColor.equals("yellow"))
                thumbnail.setBackgroundColor(Yellow);
            if (eventColor.equals("red"))
                thumbnail.setBackgroundColor(Red);
        }
        // set alpha
        TypedValue value = new TypedValue();
        this.getResources().getValue(R.dimen.button_disable, value, true);
        thumbnail.setAlpha(value.getFloat());

        // add to list
        imgHolder.addView(thumbnail);
    }

    /**
     * Stores references only; nothing is drawn until the map-ready flow calls AddMarkers.
     */
    public void setEvents(ArrayList<Tripevent> events, int currentEvent) {
        this._events = events;
        this._currentEvent = currentEvent;
    }

    /**
     * Either point may be null, and that point then gets no marker. updateView still reads
     * position 0 as the start and the last position as the end.
     */
    public void setTripData(Tripevent_minor start, Tripevent_minor finish) {
        this._startPoint = start;
        this._endPoint = finish;
    }
    /**
     * Removes every marker listed in dataList and draws them all again, using the same positions
     * as AddMarkers() but without touching the thumbnails. The marker at position focus gets a
     * highlight icon and its position is stored in _eventLoc. If the map is not loaded, it returns
     * without clearing dataList.
     */
    private void AddMarkers(int focus)
    {
        // clear old markers.
        double markerlatitude;
        double markerlongitude;
        if (googleMap != null) {
            for (Marker marker : dataList.keySet()) {
                marker.remove();
            }
        } else
            // failed to load map
            return;
        dataList.clear();
        LatLng toLoc;
        dataList.clear();
        // Running position shared by start, events and end, e.g. start 0, three events 1 to 3 and
        // end 4 when both end points exist.
        int count=0;
        if (_startPoint != null)
        {
            markerlatitude = _startPoint.getPoint().latitude;
            markerlongitude = _startPoint.getPoint().longitude;

            toLoc = new LatLng(markerlatitude, markerlongitude);
            BitmapDescriptor descriptor;
            // The start point is always position 0, so it is highlighted only when focus is 0.
            if(focus!=0)
                descriptor = BitmapDescriptorFactory.fromResource(R.drawable.event_start);
            else {
                _eventLoc = toLoc;
                descriptor = BitmapDescriptorFactory.fromResource(R.drawable.event_start_red);
            }

            MarkerOptions marker_op = new MarkerOptions().position(toLoc).icon(descriptor);
            Marker marker = googleMap.addMarker(marker_op);
            // A latitude or longitude of exactly 0 counts as missing, so the marker is still added
            // to dataList but hidden.
            if (markerlatitude == 0 || markerlongitude == 0)
                marker.setVisible(false);
            dataList.put(marker, 0);
            count++;
        }
        for (Tripevent event : _events) {
            markerlatitude = Double.parseDouble(event.get_latitude());
            markerlongitude = Double.parseDouble(event.get_longtitude());
            toLoc = new LatLng(markerlatitude, markerlongitude);
            BitmapDescriptor descriptor;
            // The highlighted pin follows the event's colour, and any value other than "yellow" or
            // "red" gets the plain pin.
            if(count==focus) {
                _eventLoc = toLoc;
                String color=event.get_color();
                // A switch on a null String throws NullPointerException, so null is mapped to the
                // default branch.
                if(color==null) color="";
                switch (color) {
                    case "yellow":
                        descriptor = BitmapDescriptorFactory.fromResource(R.drawable.yellowpin);
                        break;
                    case "red":
                        descriptor = BitmapDescriptorFactory.fromResource(R.drawable.event_pin_red);
                        break;
                    default:
                        descriptor = BitmapDescriptorFactory.fromResource(R.drawable.event_pin);
                        break;
                }
            }
            else
                descriptor = BitmapDescriptorFactory.fromResource(R.drawable.event_pin);
            MarkerOptions marker_op = new MarkerOptions().position(toLoc).icon(descriptor);
            Marker marker = googleMap.addMarker(marker_op);
            if (markerlatitude == 0 || markerlongitude == 0)
                marker.setVisible(false);
            dataList.put(marker, count);
            count++;
        }
        if (_endPoint != null) {
            markerlatitude = _endPoint.getPoint().latitude;
            markerlongitude = _endPoint.getPoint().longitude;

            toLoc = new LatLng(markerlatitude, markerlongitude);
            BitmapDescriptor descriptor;
            // count has not been incremented after the last event, so the end point takes position
            // _events.size() + 1 when a start point exists.
            if(count !=focus)
                descriptor = BitmapDescriptorFactory.fromResource(R.drawable.event_end);
            else {
                _eventLoc = toLoc;
                descriptor = BitmapDescriptorFactory.fromResource(R.drawable.event_end_red);
            }
            MarkerOptions marker_op = new MarkerOptions().position(toLoc).icon(descriptor);

            Marker marker = googleMap.addMarker(marker_op);
            if (markerlatitude == 0 || markerlongitude == 0)
                marker.setVisible(false);

            dataList.put(marker, count);
        }
    }
    /**
     * First full build of the markers and the thumbnail list, run once by fixMarkers after the map
     * is laid out. It adds each thumbnail before its dataList entry, as addImageToList needs, and
     * ends by selecting _currentEvent.
     */
    private void AddMarkers() {
        // clear old markers.
        double markerlatitude;
        double markerlongitude;
        if (googleMap != null) {
            for (Marker marker : dataList.keySet()) {
                marker.remove();
            }
        } else
            // failed to load map
            return;
        dataList.clear();
        LatLng toLoc;
        int count=0;
        if (_startPoint != null)
        {
            markerlatitude = _startPoint.getPoint().latitude;
            markerlongitude = _startPoint.getPoint().longitude;
            toLoc = new LatLng(markerlatitude, markerlongitude);
            BitmapDescriptor descriptor = BitmapDescriptorFactory.fromResource(R.drawable.event_start);
            MarkerOptions marker_op = new MarkerOptions().position(toLoc).icon(descriptor);
            Marker marker = googleMap.addMarker(marker_op);
            if (markerlatitude == 0 || markerlongitude == 0)
                marker.setVisible(false);
            // The start thumbnail is always index 0 and always uses the start image.
            addImageToList(0, null, null);
            dataList.put(marker, 0);
            count++;
        }
        // Without a start point, count starts at 0, so the first event takes position 0 and gets
        // the start thumbnail image.
        for (Tripevent event : _events) {
            markerlatitude = Double.parseDouble(event.get_latitude());
            markerlongitude = Double.parseDouble(event.get_longtitude());

            toLoc = new LatLng(markerlatitude, markerlongitude);
            BitmapDescriptor descriptor = BitmapDescriptorFactory.fromResource(R.drawable.event_pin);
            MarkerOptions marker_op = new MarkerOptions().position(toLoc).icon(descriptor);
            addImageToList(count, event.get_event_name(), event.get_color());
            Marker marker = googleMap.addMarker(marker_op);
            if (markerlatitude == 0 || markerlongitude == 0)
                marker.setVisible(false);
            dataList.put(marker, count);
            count++;
        }
        if (_endPoint != null) {
            markerlatitude = _endPoint.getPoint().latitude;
            markerlongitude = _endPoint.getPoint().longitude;

            toLoc = new LatLng(markerlatitude, markerlongitude);
            BitmapDescriptor descriptor = BitmapDescriptorFactory.fromResource(R.drawable.event_end);
            MarkerOptions marker_op = new MarkerOptions().position(toLoc).icon(descriptor);
            addImageToList(count, null, null);
            Marker marker = googleMap.addMarker(marker_op);
            if (markerlatitude == 0 || markerlongitude == 0)
                marker.setVisible(false);

            dataList.put(marker, count);
        }
        // Shows the position given to setEvents, which also redraws the markers with that position
        // highlighted.
        updateView(true);
    }

    /**
     * Shown instead of moving the camera when the selected point has a zero coordinate.
     */
    private void NotifyBadPoint() {
        String badLoackTile = getString(R.string.Safety);
        String badLockText = getString(R.string.badPoint);
        GraphicHelper.ShowPopup_alert(getActivity(), badLoackTile, badLockText, 0, null, false);
    }

    /**
     * Removes two phrases read from string resources. Any exception, such as a null name, returns
     * the name unchanged as it was at that point.
     */
    private String clearUnwantedWords(String eventName) {

        try {
            String toRemove = getString(R.string.removePrahse1);
            if (eventName.indexOf(toRemove) != -1)
                eventName = eventName.replace(toRemove, "");
            toRemove = getString(R.string.removePrahse2);
            if (eventName.indexOf(toRemove) != -1) {
                // shield "Dangerously" with a placeholder so removing the phrase leaves it intact
                eventName = eventName.replace("Dangerously", "qwerty123456");
                eventName = eventName.replace(toRemove, "");
                eventName = eventName.replace("qwerty123456", "Dangerously");
            }
        } catch (Exception e) {
        }
        return eventName;
    }

    /**
     * Returns where the resource search phrase starts in the name, or -1 when it is absent or the
     * name is null. updateView keeps only the text before it; for example, a match at index 8
     * keeps the first 8 characters.
     */
    private int getRemoveIndex(String eventName) {
        int removeIndex = -1;
        try {
            removeIndex = eventName.indexOf(getString(R.string.searchPrahse));
        } catch (Exception e) {
            removeIndex = -1;
        }
        return removeIndex;
    }

    /**
     * Switches to the road map and shows the left toggle as pressed with white text, and the right
     * one unpressed with black text.
     */
    View.OnClickListener showMap = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (googleMap == null)
                return;
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            // init buttton
            btnShowMap.setBackgroundResource(R.drawable.toggle_left_pressed);
            btnShowMap.setTextColor(0xFFFFFFFF);

            btnShowSet.setBackgroundResource(R.drawable.toggle_right);
            btnShowSet.setTextColor(0xFF000000);

        }
    };

    /**
     * Switches to satellite imagery and gives the right toggle the pressed look.
     */
    View.OnClickListener showSet = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (googleMap == null)
                return;
            googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);

            // init buttton
            btnShowMap.setBackgroundResource(R.drawable.toggle_left);
            btnShowMap.setTextColor(0xFF000000);

            btnShowSet.setBackgroundResource(R.drawable.toggle_right_pressed);
            btnShowSet.setTextColor(0xFFFFFFFF);


        }
    };
    float alphaAmount = 0.3f;
    GoogleMap.OnMarkerClickListener changeFocus = new GoogleMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            Integer id = dataList.get(marker);
            if (id != null) {
                _currentEvent = id;
            }
            return true;
        }
    };
    /**
     * Acts as a Back press by sending a key-down and then a key-up event to the activity, so the
     * activity's normal Back handling closes the screen.
     */
    View.OnClickListener Exit = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
            getActivity().dispatchKeyEvent(key);
            key = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
            getActivity().dispatchKeyEvent(key);
        }
    };

    /**
     * Replaces the my-position marker with one at the new location. Any exception, such as a map
     * that is not loaded yet, is swallowed.
     */
    private void UpdateMyLoc(Location myLoc){
        try{
            Bitmap myLoc_bmp = BitmapFactory.decodeResource(getResources(),R.drawable.my_pos); // Convert to bitmap

            LatLng toLoc = new LatLng(myLoc.getLatitude(), myLoc.getLongitude());
            if(this.me!=null)
                this.me.remove();
            // Stored before the marker is added, so the my-location button can use the location
            // even when adding the marker fails.
            this.myLoc = myLoc;
            MarkerOptions meMaker = new MarkerOptions().position(toLoc).icon(
                    BitmapDescriptorFactory.fromBitmap(myLoc_bmp));
            me = googleMap.addMarker(meMaker);
        }catch (Exception e){
        }
    }

    /**
     * Runs on the main looper, so map calls from location updates happen on the UI thread. msg.obj
     * must be a Location.
     */
    Handler locationChange = new Handler(Looper.getMainLooper()) {
        @Override
        public void dispatchMessage(Message msg) {

            // Drops updates that arrive after the fragment has been detached.
            if (getActivity() == null)
                return; // died
            Location l = (Location) msg.obj;
            UpdateMyLoc(l); // add my loc to map
        }
    };
    /**
     * Makes position _currentEvent the selection. Positions strictly between 0 and dataList.size()
     * - 1 are events, read at _events.get(_currentEvent - 1); 0 is the start and the last position
     * is the end. It returns false, leaving the camera, the markers and the highlight as they
     * were, when the point has a zero coordinate.
     */
    private boolean updateView(boolean shouldMoveScroll) {
        double markerlatitude=0D;
        double markerlongitude=0D;
        // With a start, three events and an end, the size is 5, so positions 1 to 3 take this
        // branch, 0 the start branch and 4 the end branch.
        if (_currentEvent > 0 && _currentEvent < dataList.size() - 1) {
            Tripevent event = _events.get(_currentEvent - 1);
            markerlatitude = Double.parseDouble(event.get_latitude());
            markerlongitude = Double.parseDouble(event.get_longtitude());
            // The same zero rule that hides markers; a hidden marker cannot be focused.
            if (markerlatitude == 0 || markerlongitude == 0) {
                NotifyBadPoint();
                return false;
            }
            txtTime.setText(event.get_time());
            String eventName = event.get_event_name();
            // A null name gives -1 here, and clearUnwantedWords also returns null as it was.
            int removeIndex = getRemoveIndex(eventName);

            // clear unwanted words.
            eventName = (removeIndex != -1) ? eventName.substring(0, removeIndex) : eventName;
            eventName = clearUnwantedWords(eventName);
            String addressTemp = event.get_location();
            String[] address;
            if (addressTemp == null)
                addressTemp = "";
            // The address is split on commas: "Main St, Springfield" gives street "Main St" and
            // city " Springfield" with its leading space kept. With no comma only the street is
            // set, and txtCity keeps its earlier text.
            address = addressTemp.split(",");
            if (address.length > 1) {
                txtStreet.setText(address[0]);
                txtCity.setText(address[1]);
            } else
                txtStreet.setText(addressTemp);
            txtEventName.setText(eventName);

        }
        else {
            // If the start is the only point, this case and the end case below both match, and the
            // end case runs second.
            if (_currentEvent == 0) {
                markerlatitude = _startPoint.getPoint().latitude;
                markerlongitude = _startPoint.getPoint().longitude;

                if (markerlatitude == 0 || markerlongitude == 0) {
                    NotifyBadPoint();
                    return false;
                }
                txtTime.setText(_startPoint.getTime());
                txtEventName.setText(getResources().getString(R.string.StartPoint_oneLine));
                String addressTemp = _startPoint.getLocation();
                String[] address;
                if (addressTemp == null)
                    addressTemp = "";
                address = addressTemp.split(",");
                if (address.length > 1) {
                    txtStreet.setText(address[0]);
                    txtCity.setText(address[1]);
                } else
                    txtStreet.setText(addressTemp);
            }
            // When _currentEvent matches no known position, both coordinates stay 0 and the camera
            // moves to 0,0.
            if (_currentEvent == dataList.size() - 1) {
                markerlatitude = _endPoint.getPoint().latitude;
                markerlongitude = _endPoint.getPoint().longitude;

                if (markerlatitude == 0 || markerlongitude == 0) {
                    NotifyBadPoint();
                    return false;
                }
                txtEventName.setText(R.string.EndPoint_oneLine);
                txtTime.setText(_endPoint.getTime());
                String addressTemp = _endPoint.getLocation();
                String[] address;
                if (addressTemp == null)
                    addressTemp = "";
                address = addressTemp.split(",");
                if (address.length > 1) {
                    txtStreet.setText(address[0]);
                    txtCity.setText(address[1]);
                } else
                    txtStreet.setText(addressTemp);
            }
        }
        // Zoom 15 is the fixed zoom used for every selection and for the my-location button.
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(new LatLng(markerlatitude, markerlongitude))      // Sets the center of the map
                .zoom(15)                   // Sets the zoom
                .build();                   // Creates a CameraPosition from the builder
        // Both flags are set so the coming camera change is not taken as a user move, and a later
        // my-location press flips centerOnMe.
        SystemMove=true;
        Focused=true;
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        // The highlight is set before the redraw; AddMarkers(int) also updates _eventLoc for the
        // my-location button.
        MarkImageAsselected(_currentEvent, shouldMoveScroll);
        AddMarkers(_currentEvent);
        return true;
    }
    /**
     * Zooms in by one step around the current centre; SystemMove keeps Focused from being cleared,
     * but Focused is not set to true.
     */
    View.OnClickListener zoomIn = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (googleMap == null)
                return;
            CameraPosition cameraPosition = googleMap.getCameraPosition(); // your map object
            CameraPosition cameraPosition1 = new CameraPosition.Builder()
                    .target(cameraPosition.target)      // Sets the center of the map
                    .zoom(cameraPosition.zoom+1)                   // Sets the zoom
                    .build();                   // Creates a CameraPosition from the builder
            SystemMove=true;
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition1));

        }
    };
    /**
     * The same as zoomIn, one zoom step out.
     */
    View.OnClickListener zoomOut = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (googleMap == null)
                return;
            CameraPosition cameraPosition = googleMap.getCameraPosition(); // your map object
            CameraPosition cameraPosition1 = new CameraPosition.Builder()
                    .target(cameraPosition.target)      // Sets the center of the map
                    .zoom(cameraPosition.zoom-1)                   // Sets the zoom
                    .build();                   // Creates a CameraPosition from the builder
            SystemMove=true;
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition1));
        }
    };

    /**
     * Forwards destroy to the MapView, which needs its lifecycle calls forwarded, and detaches the
     * handler so that no more location messages reach this fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mMapView != null)
            mMapView.onDestroy();
        if (provider != null)
            provider.removeReciver(locationChange);
    }

    /**
     * Sets up the map, its listeners and the location provider when the map is ready, then always
     * schedules fixMarkers, even if the map is null; AddMarkers then returns at once.
     */
    OnMapReadyCallback mapReadyCallback = new OnMapReadyCallback() {
        @Override
        public void onMapReady(GoogleMap googleMapHolder) {
            googleMap = googleMapHolder;
            if (googleMap != null) {
                googleMap.setMyLocationEnabled(true);
                googleMap.setTrafficEnabled(false);
                googleMap.setOnMarkerClickListener(changeFocus);
                if (provider == null)
                    provider = ((MainActivity) getActivity()).createLocationProvider();
                // get attached to provider
                provider.setReciver(locationChange);
                // The provider also feeds the map's own my-location layer, so updates can arrive
                // both through locationChange and through the my-location change listener below.
                googleMap.setLocationSource(provider);
                googleMap.getUiSettings().setRotateGesturesEnabled(false);
                // SystemMove is consumed by the next camera change. Any other change clears
                // Focused, so the next my-location press re-centres without flipping.
                googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition cameraPosition) {
                        // a move not made by the code drops the focus
                        if(!SystemMove)
                            Focused=false;
                        if(SystemMove)
                            SystemMove=false;
                    }
                });
                // Only markers found in dataList change the selection; the my-position marker and
                // any other marker return false without doing anything.
                googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        Integer index = dataList.get(marker);
                        if (index == null)
                            return false;
                        _currentEvent=index;
                        updateMarker(_currentEvent);
                        // Returning false leaves the map's default marker handling in place as
                        // well.
                        return false;
                    }
                });
                // Keeps the my-position marker and myLoc current from the map's own location
                // updates.
                googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                    @Override
                    public void onMyLocationChange(Location location) {
                        UpdateMyLoc(location);
                    }
                });
                googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                    @Override
                    public boolean onMyLocationButtonClick() {
                        if (myLoc != null) {
                            // Example: with Focused true and centerOnMe false, the first press
                            // flips to true and goes to _eventLoc, and the second flips back to
                            // the user. After a manual pan, a press only restores Focused and goes
                            // to the same target again.
                            if(Focused)
                                centerOnMe =!centerOnMe; // flip
                            else
                                Focused=true;
                            // centerOnMe false targets the device; true targets _eventLoc, or the
                            // device when no point has been focused yet.
                            LatLng camPos= !centerOnMe ?  new LatLng(myLoc.getLatitude(), myLoc.getLongitude()) :  _eventLoc!=null ? _eventLoc : new LatLng(myLoc.getLatitude(), myLoc.getLongitude());
                            SystemMove=true;
                            Focused=true;
                            CameraPosition cameraPosition = new CameraPosition.Builder()
                                    .target(camPos)        // Sets the center of the map
                                    .zoom(15)                   // Sets the zoom
                                    .build();                   // Creates a CameraPosition from the builder
                            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                        } else {
                            String title = getString(R.string.Cany_loac_Location_title);
                            String text = getString(R.string.Cant_loac_Location);
                            GraphicHelper.ShowPopup_alert(getActivity(), title, text, 0, null, false);
                        }
                        // Returning true keeps the map from running its own my-location move after
                        // this animation.
                        return true;
                    }
                });
            } else {
                String title = getString(R.string.no_map_title);
                String text = getString(R.string.no_map_message);
                GraphicHelper.ShowPopup_alert(getActivity(), title, text, 0, null, false);
            }
            // The first layout check runs 50 ms after the map is ready.
            fixMarkers.sendEmptyMessageDelayed(0,50);
        }
    };
    /**
     * Waits until the MapView has a non-zero width, meaning it has been laid out, before the first
     * AddMarkers. msg.what counts the attempts.
     */
    Handler fixMarkers = new Handler(Looper.getMainLooper()) {
        @Override
        public void dispatchMessage(Message msg) {
            if (getActivity() == null)
                return; // died
            // Messages 0 to 9 are checked 50 ms apart; if the width is still 0 at attempt 9, the
            // message sent with what 10 does nothing, and no markers or thumbnails are ever built.
            if(msg.what <10)
            if(mMapView.getWidth()>0){
                AddMarkers();
            }else{
                fixMarkers.sendEmptyMessageDelayed(msg.what +1,50);

            }
        }
    };
    /**
     * Looks up the views and wires the buttons, then drives the MapView through onCreate and
     * onResume, initialises Maps and requests the map. Everything that needs the map waits for
     * mapReadyCallback.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // inflate and return the layout
        myView = inflater.inflate(R.layout.fragment_trip_map, container, false);
        mMapView = (MapView) myView.findViewById(R.id.Platformmap);
        txtTime = (TextView) myView.findViewById(R.id.txtTime);
        txtStreet = (TextView) myView.findViewById(R.id.txtStreet);
        txtCity = (TextView) myView.findViewById(R.id.txtCity);
        txtEventName = (TextView) myView.findViewById(R.id.txtEventName);
        imgHolder = (LinearLayout) myView.findViewById(R.id.imgHolder);
        imgScrollView = (ScrollView) myView.findViewById(R.id.imgScrollView);
        btnExit = (ImageView) myView.findViewById(R.id.btnExit);
        btnShowMap = (Button) myView.findViewById(R.id.btnShowMap);
        btnShowSet = (Button) myView.findViewById(R.id.btnShowSet);
        btnZoomIn =(Button)myView.findViewById(R.id.btnZoomIn);
        btnZoomOut = (Button)myView.findViewById(R.id.btnZoomOut);
        btnZoomIn.setOnClickListener(zoomIn);
        btnZoomOut.setOnClickListener(zoomOut);
        btnExit.setOnClickListener(Exit);
        // MapView needs onCreate before any other lifecycle call or getMapAsync.
        mMapView.onCreate(savedInstanceState);
        this.btnShowMap.setOnClickListener(showMap);
        this.btnShowSet.setOnClickListener(showSet);
        mMapView.onResume();
        try {
            // Initialisation failures are only logged; the map request below still runs, and a
            // null map is reported in mapReadyCallback.
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        mMapView.getMapAsync(mapReadyCallback);
        return myView;
    }
}
