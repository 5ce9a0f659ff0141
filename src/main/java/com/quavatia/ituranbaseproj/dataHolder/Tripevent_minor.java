package com.quavatia.ituranbaseproj.dataHolder;

import com.google.android.gms.maps.model.LatLng;

/**
 * The start or end point of a trip. A position that can't be read is (0,0), which the trip map
 * shows as a missing fix.
 */
public class Tripevent_minor {

    private final LatLng point;
    private final String time;
    private final String location;

    public Tripevent_minor(String latitude, String longitude, String time, String location) {
        // Each coordinate is read on its own, so one unreadable value makes only that coordinate
        // 0.
        this.point = new LatLng(toDouble(latitude), toDouble(longitude));
        this.time = time;
        this.location = location;
    }

    private static double toDouble(String value) {
        try {
            // A comma is read as a decimal point, so "32,5" gives 32.5. A null or unreadable value
            // gives 0.
            return Double.parseDouble(value.replace(',', '.'));
        } catch (Exception e) {
            return 0;
        }
    }

    public LatLng getPoint() {
        return point;
    }

    public String getTime() {
        return time;
    }

    public String getLocation() {
        return location;
    }
}
