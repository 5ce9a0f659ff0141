// Stand-in for Google Play services maps (no map can render on these machines): keeps what the
// app puts on the map (markers, lines, camera, map type, traffic, listeners) so that it can be
// read back, and hands the location source's fixes to the my-location listener.
package com.google.android.gms.maps;

import android.location.Location;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnMyLocationChangeListener { void onMyLocationChange(Location location); }
    public interface OnMyLocationButtonClickListener { boolean onMyLocationButtonClick(); }
    public interface OnCameraChangeListener { void onCameraChange(CameraPosition position); }
    public interface OnCameraMoveListener { void onCameraMove(); }
    public interface OnMapLoadedCallback { void onMapLoaded(); }
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean trafficEnabled, myLocationEnabled, buildingsEnabled = true;
    private LocationSource locationSource;
    private OnMarkerClickListener markerClickListener;
    private OnMyLocationChangeListener myLocationChangeListener;
    private OnMyLocationButtonClickListener myLocationButtonClickListener;
    private OnCameraChangeListener cameraChangeListener;
    private OnCameraMoveListener cameraMoveListener;
    private InfoWindowAdapter infoWindowAdapter;
    private Location myLocation;

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline line = new Polyline(options, polylines);
        polylines.add(line);
        return line;
    }

    public List<Marker> getMarkers() { return new ArrayList<>(markers); }
    public List<Polyline> getPolylines() { return new ArrayList<>(polylines); }

    public CameraPosition getCameraPosition() { return camera; }

    public void moveCamera(CameraUpdate update) {
        camera = update.move.from(camera);
        if (cameraMoveListener != null) cameraMoveListener.onCameraMove();
        if (cameraChangeListener != null) cameraChangeListener.onCameraChange(camera);
    }

    /**
     * The camera jumps and the listeners run at once, whereas Play services animates the move over
     * time.
     */
    public void animateCamera(CameraUpdate update) { moveCamera(update); }

    public UiSettings getUiSettings() { return uiSettings; }
    public int getMapType() { return mapType; }
    public void setMapType(int type) { mapType = type; }
    public boolean isTrafficEnabled() { return trafficEnabled; }
    public void setTrafficEnabled(boolean enabled) { trafficEnabled = enabled; }
    public boolean isBuildingsEnabled() { return buildingsEnabled; }
    public void setBuildingsEnabled(boolean enabled) { buildingsEnabled = enabled; }
    public boolean isMyLocationEnabled() { return myLocationEnabled; }
    public Location getMyLocation() { return myLocation; }

    /**
     * Without a location source no fix ever arrives here, whereas Play services falls back on its
     * own location provider; nor does this stub check location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        if (locationSource != null) {
            if (enabled) locationSource.activate(this::onLocation);
            else locationSource.deactivate();
        }
    }

    public void setLocationSource(LocationSource source) {
        locationSource = source;
        if (myLocationEnabled && source != null) source.activate(this::onLocation);
    }

    /** A new fix for the my-location layer, as the location source hands it on. */
    public void onLocation(Location location) {
        myLocation = location;
        if (myLocationChangeListener != null) myLocationChangeListener.onMyLocationChange(location);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener l) { markerClickListener = l; }
    public void setOnMyLocationChangeListener(OnMyLocationChangeListener l) { myLocationChangeListener = l; }
    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener l) { myLocationButtonClickListener = l; }
    public void setOnCameraChangeListener(OnCameraChangeListener l) { cameraChangeListener = l; }
    public void setOnCameraMoveListener(OnCameraMoveListener l) { cameraMoveListener = l; }
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { infoWindowAdapter = adapter; }
    public InfoWindowAdapter getInfoWindowAdapter() { return infoWindowAdapter; }

    /**
     * The callback runs at once on the caller's thread, whereas Play services calls it only after
     * the map has rendered.
     */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        if (callback != null) callback.onMapLoaded();
    }

    /** A tap on a marker, as a person's tap on the map would give it. */
    public boolean clickMarker(Marker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) return true;
        // When the listener does not take the tap, only the info window opens here; Play services
        // would also move the camera to the marker.
        marker.showInfoWindow();
        return false;
    }

    /** A tap on the my-location button. */
    public boolean clickMyLocationButton() {
        return myLocationButtonClickListener != null && myLocationButtonClickListener.onMyLocationButtonClick();
    }
}
