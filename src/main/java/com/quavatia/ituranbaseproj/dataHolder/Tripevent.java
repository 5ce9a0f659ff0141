/*
 * Mutable holder for one event inside a trip: time, event name, speed, color, location text, and
 * latitude and longitude strings. Only speed is numeric. The coordinates stay strings and are not
 * parsed here, and every string is null until set.
 */
package com.quavatia.ituranbaseproj.dataHolder;

public class Tripevent {

    private String _time;
    private String _event_name;
    private int _speed;
    private String _color;
    private String _location;
    private String _latitude;
    /**
     * Spelled _longtitude, with matching get_longtitude and set_longtitude. Code that refers to it
     * by name must use this spelling.
     */
    private String _longtitude;

    public String get_time() {
        return _time;
    }

    public void set_time(String _time) {
        this._time = _time;
    }

    public String get_event_name() {
        return _event_name;
    }

    public void set_event_name(String _event_name) {
        this._event_name = _event_name;
    }

    public int get_speed() {
        return _speed;
    }

    public void set_speed(int _speed) {
        this._speed = _speed;
    }

    public String get_color() {
        return _color;
    }

    public void set_color(String _color) {
        this._color = _color;
    }

    public String get_longtitude() {
        return _longtitude;
    }

    public void set_longtitude(String _longtitude) {
        this._longtitude = _longtitude;
    }

    public String get_latitude() {
        return _latitude;
    }

    public void set_latitude(String _latitude) {
        this._latitude = _latitude;
    }

    public String get_location() {
        return _location;
    }

    public void set_location(String _location) {
        this._location = _location;
    }
}
