// Stand-in for Google Play services maps: the gesture and control switches of a map.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean rotateGestures = true;

    public void setRotateGesturesEnabled(boolean enabled) { rotateGestures = enabled; }
    public boolean isRotateGesturesEnabled() { return rotateGestures; }
}
