// Stand-in for Google Play services maps: a marker that the map keeps until it is removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final MarkerOptions options;
    private final List<Marker> owner;
    private boolean infoWindowShown;

    public Marker(MarkerOptions options, List<Marker> owner) {
        this.options = options;
        this.owner = owner;
    }

    public LatLng getPosition() { return options.position; }
    public String getTitle() { return options.title; }
    public String getSnippet() { return options.snippet; }
    public BitmapDescriptor getIcon() { return options.icon; }
    /**
     * The setters here write into the MarkerOptions the marker was built from, so that object
     * changes too, unlike Google Maps.
     */
    public void setIcon(BitmapDescriptor icon) { options.icon = icon; }
    public float getRotation() { return options.rotation; }
    public void setAnchor(float u, float v) { options.anchorU = u; options.anchorV = v; }
    public boolean isVisible() { return options.visible; }
    public void setVisible(boolean visible) { options.visible = visible; }
    public void showInfoWindow() { infoWindowShown = true; }
    public void hideInfoWindow() { infoWindowShown = false; }
    public boolean isInfoWindowShown() { return infoWindowShown; }
    public void remove() { owner.remove(this); }
}
