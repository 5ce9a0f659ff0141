/*
 * Shows the activity's selected vehicles as markers on a Google map, with one of them as the
 * current car whose plate, address, speed, date, time, heading and status icons fill the panel.
 * The first selected car becomes current when the view is made. A marker tap switches it, and
 * selectCar also writes it into the activity for the other screens. The activity pushes new data
 * through updateMapData and UpdateView, and device positions come through locationChange or the
 * LocationWathcer callback. The fragment registers itself with the activity through a weak
 * reference while resumed, and it forwards the life-cycle calls to its MapView.
 */
package com.quavatia.ituranbaseproj;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.quavatia.ituranbaseproj.dataHolder.Platform;
import com.quavatia.ituranbaseproj.utils.GraphicHelper;
import com.quavatia.ituranbaseproj.utils.LocationWathcer;
import com.quavatia.ituranbaseproj.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * The live map of the selected vehicles. One of them is the current car: its plate, address,
 * speed, time and statuses are shown, and the bar buttons (alerts, safety, history, commands)
 * work on it. From here the car can be located now, navigated to, or shown in detail.
 */
public class PlatformMapFragment extends Fragment implements LocationWathcer {

    /**
     * One icon per view id in statusIds; statuses beyond this count are not shown.
     */
    private static final int MAX_STATUS_ICONS = 5;

    /**
     * Set from outside through setContextHolder; main() falls back to getActivity() while it is
     * null.
     */
    private MainActivity contextHolder;
    private View platformView = null;
    private MapView mMapView;
    private GoogleMap googleMap;
    private Button btnShowMap, btnShowSet;
    private TextView txtPlate, txtStreet, txtCity, txtSpeed, txtDate, txtTime, txtToolTip;
    private ImageView imgCompassArrow;
    private ImageView[] imgStatus = new ImageView[MAX_STATUS_ICONS];
    private Platform currentCar;
    /**
     * Maps each drawn marker back to its car, so marker taps can find the car. It is rebuilt on
     * every drawCars call.
     */
    private HashMap<Marker, Platform> carMarkers = new HashMap<Marker, Platform>();
    /**
     * The marker at the device's newest location fix, or null before the first fix.
     */
    private Marker me = null;
    /**
     * Made once, on the first map-ready call, and kept across later ones.
     */
    private CurrentLocationProvider provider;
    private CarTrackerManager carTracker;
    /**
     * The weak reference registered with the activity as a location watcher. Null means the
     * fragment is not registered at the moment; onPause removes it and onResume adds a new one.
     */
    WeakReference<LocationWathcer> pointer = null;

    /**
     * Not every caller hands the activity in, so the fragment falls back to its own activity.
     */
    public void setContextHolder(MainActivity contextHolder) {
        this.contextHolder = contextHolder;
    }

    private MainActivity main() {
        return contextHolder != null ? contextHolder : (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (pointer == null) {
            pointer = new WeakReference<LocationWathcer>(this);
            main().addRefernce(pointer);
        }
        // The view is inflated once; later calls return it with its map, markers and current car
        // kept.
        if (platformView == null) {
            platformView = inflater.inflate(R.layout.fragment_platform_map, container, false);
            mMapView = (MapView) platformView.findViewById(R.id.Platformmap);
            txtPlate = (TextView) platformView.findViewById(R.id.txtPlate);
            txtStreet = (TextView) platformView.findViewById(R.id.txtStreet);
            txtCity = (TextView) platformView.findViewById(R.id.txtCity);
            txtSpeed = (TextView) platformView.findViewById(R.id.txtSpeed);
            txtDate = (TextView) platformView.findViewById(R.id.txtDate);
            txtTime = (TextView) platformView.findViewById(R.id.txtTime);
            txtToolTip = (TextView) platformView.findViewById(R.id.txtToolTip);
            imgCompassArrow = (ImageView) platformView.findViewById(R.id.imgCompassArrow);
            // The ids are in the same order as the imgStatus slots, so slot i shows the i-th
            // visible status.
            int[] statusIds = {R.id.imgStatus0, R.id.imgStatus1, R.id.imgStatus2, R.id.imgStatus3, R.id.imgStatus4};
            for (int i = 0; i < MAX_STATUS_ICONS; i++) {
                imgStatus[i] = (ImageView) platformView.findViewById(statusIds[i]);
                imgStatus[i].setOnClickListener(showToolTip);
            }
            btnShowMap = (Button) platformView.findViewById(R.id.btnShowMap);
            btnShowSet = (Button) platformView.findViewById(R.id.btnShowSet);
            btnShowMap.setOnClickListener(showMap);
            btnShowSet.setOnClickListener(showSet);
            platformView.findViewById(R.id.btnZoomIn).setOnClickListener(zoomIn);
            platformView.findViewById(R.id.btnZoomOut).setOnClickListener(zoomOut);
            platformView.findViewById(R.id.btnLocate).setOnClickListener(locateNow);
            platformView.findViewById(R.id.btnDetails).setOnClickListener(openDetails);

            // The current car is chosen before the map is ready, so onMapReady can center on it.
            ArrayList<Platform> cars = main().getSelectedCars();
            if (cars != null && !cars.isEmpty()) {
                selectCar(cars.get(0));
            }

            // The MapView is created and resumed here because it is being made while the fragment
            // is already starting; later resumes come through onResume.
            mMapView.onCreate(savedInstanceState);
            mMapView.onResume();
            // A failure to initialise is printed and ignored, and the map is still requested.
            try {
                MapsInitializer.initialize(getActivity().getApplicationContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
            mMapView.getMapAsync(mapReadyCallback);
        }
        return platformView;
    }

    OnMapReadyCallback mapReadyCallback = new OnMapReadyCallback() {
        @Override
        public void onMapReady(GoogleMap map) {
            if (getActivity() == null) return;
            googleMap = map;
            // The device's own location layer is turned on only with location access; without it
            // the activity shows its dialog.
            if (main().canAcssesLocation()) {
                googleMap.setMyLocationEnabled(true);
            } else {
                main().showNoLocationEnabledDialog();
            }
            googleMap.setOnMarkerClickListener(markerClick);
            if (provider == null) {
                provider = main().createLocationProvider();
            }
            provider.setReciver(locationChange);
            // The map's location layer takes its fixes from the provider, and the provider also
            // posts them to locationChange.
            googleMap.setLocationSource(provider);
            googleMap.getUiSettings().setRotateGesturesEnabled(false);
            // The map type comes from the setting the activity keeps, so it survives leaving the
            // screen.
            updateMapViewType(main().showNormalMap());
            drawCars(main().getSelectedCars());
            // With no usable position for the current car the camera stays where the map put it.
            LatLng car = carPosition(currentCar);
            if (car != null) {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(car, 15));
            }
        }
    };

    /**
     * The car's position, or null when it has none (a "0" or unreadable coordinate).
     */
    private static LatLng carPosition(Platform car) {
        // A comma decimal separator is accepted: "32,08" parses as 32.08. A null or unreadable
        // coordinate is caught and gives null, as does 0 for both.
        if (car == null) return null;
        try {
            double lat = Double.parseDouble(car.get_Lat().replace(',', '.'));
            double lon = Double.parseDouble(car.get_Lon().replace(',', '.'));
            return (lat == 0 && lon == 0) ? null : new LatLng(lat, lon);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Old markers are removed before the new ones are added, so each car with a position has one
     * marker. Cars without a position get none, and the icon shows whether the engine is on.
     */
    private void drawCars(ArrayList<Platform> cars) {
        if (googleMap == null || cars == null) return;
        for (Marker marker : carMarkers.keySet()) {
            marker.remove();
        }
        carMarkers.clear();
        for (Platform car : cars) {
            LatLng position = carPosition(car);
            if (position == null) continue;
            Marker marker = googleMap.addMarker(new MarkerOptions().position(position)
                    .title(car.get_Plate()).snippet(car.get_Address())
                    .icon(BitmapDescriptorFactory.fromResource(car.is_engineOn() ? R.drawable.compas_bg_small : R.drawable.compas_bg_small_grey)));
            carMarkers.put(marker, car);
        }
    }

    /**
     * Makes the car the current one, for this screen and for the bar buttons that act on it.
     */
    private void selectCar(Platform car) {
        // Both of the activity's selected items are set to this car, so the bar buttons and the
        // safety screens act on it.
        currentCar = car;
        main().setSelectedItem(car);
        main().setSafetySelectedItem(car);
        showCar();
    }

    private void showCar() {
        // A null txtPlate means the view has not been inflated yet; the car is shown once it is.
        if (currentCar == null || txtPlate == null) return;
        txtPlate.setText(currentCar.get_Plate() + "  " + currentCar.getName());
        String address = currentCar.get_Address() == null ? "" : currentCar.get_Address();
        // The address is split at its last comma: "Main St 5, Town" gives street "Main St 5" and
        // city "Town". With no comma, the whole address is the street.
        int comma = address.lastIndexOf(',');
        txtStreet.setText(comma < 0 ? address : address.substring(0, comma).trim());
        txtCity.setText(comma < 0 ? "" : address.substring(comma + 1).trim());
        txtSpeed.setText(currentCar.get_Speed() + " " + getString(R.string.speed_units));
        // Text before the first "T" is the date and the part after it is the time. With no "T" the
        // whole string is the date and the time is empty.
        String[] dateTime = (currentCar.get_Date() == null ? "" : currentCar.get_Date()).split("T");
        txtDate.setText(dateTime[0]);
        txtTime.setText(dateTime.length > 1 ? dateTime[1] : "");
        // The car's heading turns the compass arrow by that many degrees.
        imgCompassArrow.setRotation(currentCar.get_Head());
        showStatuses(currentCar);
    }

    /**
     * Reads the "ActiveStatuse" entries of the car's last status answer into the status icons and
     * into the car's comma-separated status names.
     */
    private void showStatuses(Platform car) {
        // Every slot is hidden first, so a car with fewer statuses than the last one leaves no old
        // icons.
        for (ImageView img : imgStatus) {
            img.setVisibility(View.GONE);
        }
        HashMap<String, Object> statusData = car.get_statusData();
        if (statusData == null) return;
        int shown = 0;
        // Entries are keyed "ActiveStatuse0", "ActiveStatuse1" and so on, up to the map's size.
        // Each shown icon's tag holds the name and start time on two lines, for the tooltip.
        for (int i = 0; i < statusData.size(); i++) {
            HashMap<String, Object> status = (HashMap<String, Object>) statusData.get("ActiveStatuse" + i);
            if (status == null || shown >= MAX_STATUS_ICONS) continue;
            imgStatus[shown].setImageResource(Utils.getIconResId((String) status.get("IconID")));
            imgStatus[shown].setTag(status.get("StatName") + "\n" + status.get("StatStartTime"));
            imgStatus[shown].setVisibility(View.VISIBLE);
            shown++;
        }
    }

    /**
     * Joins the status names with commas: statuses A and B give "A,B". A null map gives null, and
     * a map with no status entries gives "".
     */
    private static String statusNames(HashMap<String, Object> statusData) {
        if (statusData == null) return null;
        String names = "";
        for (int i = 0; i < statusData.size(); i++) {
            HashMap<String, Object> status = (HashMap<String, Object>) statusData.get("ActiveStatuse" + i);
            if (status == null) continue;
            names = names.length() == 0 ? (String) status.get("StatName") : names + "," + status.get("StatName");
        }
        return names;
    }

    /**
     * New statuses and engine states of the selected cars.
     */
    public void updateMapData(ArrayList<Platform> cars) {
        // Each car gets its joined status names before the redraw. The current car object is not
        // swapped here, so showCar shows it as it stands.
        if (cars == null) return;
        for (Platform car : cars) {
            car.set_status(statusNames(car.get_statusData()));
        }
        drawCars(cars);
        showCar();
    }

    /**
     * New positions of the selected cars; the current car is kept by its platform id.
     */
    public void UpdateView(ArrayList<Platform> cars) {
        if (cars == null) return;
        for (Platform car : cars) {
            // The current car is replaced by the new object with the same platform id, so the
            // panel shows the new position and data.
            if (currentCar != null && car.get_PlatformId() == currentCar.get_PlatformId()) {
                currentCar = car;
            }
        }
        drawCars(cars);
        showCar();
    }

    public void GetHistory_Func() {
        MainActivity main = main();
        // The activity's answer decides whether today's history opens, the history calendar opens,
        // or a no-permission alert is shown.
        switch (main.canOpenHistory()) {
            case MainActivity.CAN_OPEN_CURRENT_HISTORY:
                main.openHistoryDayView(Calendar.getInstance());
                break;
            case MainActivity.CAN_OPEN_HISTORY:
                main.openHistoryCalender(Calendar.getInstance());
                break;
            default:
                GraphicHelper.ShowPopup_alert(main, getString(R.string.no_history_permission_title),
                        getString(R.string.error_no_permission), 0, null, false);
                break;
        }
    }

    /**
     * This map has no history mode of its own; history opens in its own screens.
     */
    public boolean wasInHistoryMode() {
        return false;
    }

    /**
     * Stops a running locate request and drops the tracker, so a later tap can start a new one.
     */
    public void abortCarTracking() {
        if (carTracker != null) {
            carTracker.Abort();
            carTracker = null;
        }
    }

    GoogleMap.OnMarkerClickListener markerClick = new GoogleMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            Platform car = carMarkers.get(marker);
            // Markers not in carMarkers, such as the device marker, return false and get the map's
            // own tap handling.
            if (car == null) return false;
            selectCar(car);
            marker.showInfoWindow();
            // Returning true consumes the tap, so the info window is opened here by hand.
            return true;
        }
    };

    View.OnClickListener locateNow = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tracker's static flag blocks a new locate request while one is running.
            if (currentCar == null || CarTrackerManager.CAR_TRACKING_IN_PROGRESS) return;
            final MainActivity main = main();
            // The tracker gets the credentials, the car's platform id and a Runnable that plays
            // the activity's sonar sound; main is final so the Runnable can use it.
            carTracker = new CarTrackerManager(main.muserName, main.mpassword, "" + currentCar.get_PlatformId(),
                    getActivity(), null, new Runnable() {
                        @Override
                        public void run() {
                            main.playSonar();
                        }
                    }, null);
            carTracker.startCarTracking();
        }
    };

    View.OnClickListener openDetails = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (currentCar == null) return;
            Intent intent = new Intent(getActivity(), PlatformDetail.class);
            intent.putExtra("Plate", currentCar.get_Plate());
            intent.putExtra("Adress", currentCar.get_Address());
            intent.putExtra("Date", currentCar.get_Date());
            intent.putExtra("Status", currentCar.get_status());
            intent.putExtra("Name", currentCar.getName());
            // The coordinates go as one string, latitude then longitude joined by a comma.
            intent.putExtra("coordinates", currentCar.get_Lat() + "," + currentCar.get_Lon());
            intent.putExtra("Speed", currentCar.get_Speed());
            intent.putExtra("Heading", currentCar.get_Head());
            startActivity(intent);
        }
    };

    Runnable clearToolTip = new Runnable() {
        @Override
        public void run() {
            txtToolTip.setVisibility(View.INVISIBLE);
        }
    };

    View.OnClickListener showToolTip = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A pending hide is cancelled first, so each tap shows the tooltip for a full three
            // seconds.
            txtToolTip.removeCallbacks(clearToolTip);
            txtToolTip.setText((String) v.getTag());
            txtToolTip.setVisibility(View.VISIBLE);
            txtToolTip.postDelayed(clearToolTip, 3000);
        }
    };

    View.OnClickListener showMap = new View.OnClickListener() {
        public void onClick(View arg0) {
            // The choice is saved in the activity before the map changes, so onMapReady restores
            // it later.
            main().setShowNormalMap(true);
            updateMapViewType(true);
        }
    };

    View.OnClickListener showSet = new View.OnClickListener() {
        public void onClick(View arg0) {
            main().setShowNormalMap(false);
            updateMapViewType(false);
        }
    };

    /**
     * The toggle buttons are updated even before the map is ready; the map type is set then from
     * the saved choice.
     */
    private void updateMapViewType(boolean isShowNormalMap) {
        if (googleMap != null) {
            googleMap.setMapType(isShowNormalMap ? GoogleMap.MAP_TYPE_NORMAL : GoogleMap.MAP_TYPE_SATELLITE);
        }
        btnShowMap.setBackgroundResource(isShowNormalMap ? R.drawable.toggle_left_pressed : R.drawable.toggle_left);
        btnShowMap.setTextColor(isShowNormalMap ? Color.WHITE : Color.BLACK);
        btnShowSet.setBackgroundResource(isShowNormalMap ? R.drawable.toggle_right : R.drawable.toggle_right_pressed);
        btnShowSet.setTextColor(isShowNormalMap ? Color.BLACK : Color.WHITE);
    }

    /**
     * Keeps the camera's target and changes only the zoom: at zoom 15, a zoom in animates to 16.
     */
    private void zoomBy(float change) {
        if (googleMap == null) return;
        CameraPosition current = googleMap.getCameraPosition();
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(
                new CameraPosition.Builder().target(current.target).zoom(current.zoom + change).build()));
    }

    View.OnClickListener zoomIn = new View.OnClickListener() {
        public void onClick(View arg0) {
            zoomBy(1);
        }
    };

    View.OnClickListener zoomOut = new View.OnClickListener() {
        public void onClick(View arg0) {
            zoomBy(-1);
        }
    };

    /**
     * The provider posts each Location in msg.obj; fixes arriving after the fragment has left its
     * activity are dropped.
     */
    Handler locationChange = new Handler(Looper.getMainLooper()) {
        @Override
        public void dispatchMessage(Message msg) {
            if (getActivity() == null) return;
            locationChanged((Location) msg.obj);
        }
    };

    /**
     * Keeps one "me" marker at the newest fix.
     */
    @Override
    public void locationChanged(Location loc) {
        if (loc == null || googleMap == null || getActivity() == null) return;
        // The old marker is removed before the new one is added, so at most one device marker
        // exists.
        if (me != null) me.remove();
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.my_pos);
        me = googleMap.addMarker(new MarkerOptions().position(new LatLng(loc.getLatitude(), loc.getLongitude()))
                .icon(BitmapDescriptorFactory.fromBitmap(icon)));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers again after a pause, because onPause drops the reference.
        if (pointer == null) {
            pointer = new WeakReference<LocationWathcer>(this);
            main().addRefernce(pointer);
        }
        if (mMapView != null) mMapView.onResume();
    }

    @Override
    public void onPause() {
        // Unregisters before pausing, so the activity stops sending locations while the fragment
        // is not on screen.
        if (pointer != null) {
            main().removeRefernce(pointer);
            pointer = null;
        }
        super.onPause();
        if (mMapView != null) mMapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mMapView != null) mMapView.onDestroy();
        // Detaches the handler from the provider, so later fixes are not posted to it.
        if (provider != null) provider.removeReciver(locationChange);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mMapView != null) mMapView.onLowMemory();
    }
}
