// Stand-in for Google Play services maps: the gesture and control switches of a map.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean rotateGestures = true;
    private boolean myLocationButton = true;

    public void setRotateGesturesEnabled(boolean enabled) { rotateGestures = enabled; }
    public boolean isRotateGesturesEnabled() { return rotateGestures; }
    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButton = enabled; }
    public boolean isMyLocationButtonEnabled() { return myLocationButton; }
}
