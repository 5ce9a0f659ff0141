/*
 * Mutable holder for one trip in an events report. It holds start and end times, start and end
 * coordinates and locations, total distance and time, a trip ID, and the list of Tripevent entries
 * for the trip. Every scalar value, including the coordinates and totals, is kept as a string
 * exactly as set, so callers must parse them before any arithmetic or map use.
 */
package com.quavatia.ituranbaseproj.dataHolder;

import java.util.ArrayList;

public class EventsReport_Events {

    private String _start_time;
    private String _end_time;
    /**
     * Coordinates are plain strings, and nothing here checks that they parse. A malformed value
     * only fails where a caller converts it.
     */
    private String _lat_start;
    private String _lon_start;
    private String _lat_end;
    private String _lon_end;
    private String _start_location;
    private String _end_location;
    /**
     * Distance and duration are stored as given, with no unit conversion or formatting here.
     */
    private String _total_km;
    private String _total_time;
    private String _trip_id;
    /**
     * Events of this trip. The list is null until setEventsData is called, and the given list is
     * kept by reference, not copied.
     */
    private ArrayList<Tripevent> eventsData;

    public ArrayList<Tripevent> getEventsData() {
        return eventsData;
    }

    public void setEventsData(ArrayList<Tripevent> eventsData) {
        this.eventsData = eventsData;
    }

    public String get_trip_id() {
        return _trip_id;
    }

    public void set_trip_id(String _trip_id) {
        this._trip_id = _trip_id;
    }

    public String get_start_time() {
        return _start_time;
    }

    public void set_start_time(String _start_time) {
        this._start_time = _start_time;
    }

    public String get_end_time() {
        return _end_time;
    }

    public void set_end_time(String _end_time) {
        this._end_time = _end_time;
    }

    public String get_lat_start() {
        return _lat_start;
    }

    public void set_lat_start(String _lat_start) {
        this._lat_start = _lat_start;
    }

    public String get_lon_start() {
        return _lon_start;
    }

    public void set_lon_start(String _lon_start) {
        this._lon_start = _lon_start;
    }

    public String get_lat_end() {
        return _lat_end;
    }

    public void set_lat_end(String _lat_end) {
        this._lat_end = _lat_end;
    }

    public String get_lon_end() {
        return _lon_end;
    }

    public void set_lon_end(String _lon_end) {
        this._lon_end = _lon_end;
    }

    public String get_start_location() {
        return _start_location;
    }

    public void set_start_location(String _start_location) {
        this._start_location = _start_location;
    }

    public String get_end_location() {
        return _end_location;
    }

    public void set_end_location(String _end_location) {
        this._end_location = _end_location;
    }

    public String get_total_km() {
        return _total_km;
    }

    public void set_total_km(String _total_km) {
        this._total_km = _total_km;
    }

    public String get_total_time() {
        return _total_time;
    }

    public void set_total_time(String _total_time) {
        this._total_time = _total_time;
    }

}
