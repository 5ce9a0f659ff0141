/*
 * Mutable holder for one point of a vehicle's history: latitude and longitude as floats, speed,
 * heading and Ecm code as ints, and address and date strings. The trailing comments name a key for
 * each field.
 */
package com.quavatia.ituranbaseproj.dataHolder;

public class HistoryData {
    /**
     * A float holds about seven significant digits. A coordinate given with many decimal places
     * can lose precision in its last digits when stored here.
     */
    private float _Lat;//"Lat"
    private float _Lon;//"Lon"
    private int _Speed;//"Speed"
    private int _Head;//"Head"
    private int _Ecm;//"Ecm"
    private String _Address;//"Address"
    private String _Date;//"Date"

    public float get_Lat() {
        return _Lat;
    }

    public void set_Lat(float _Lat) {
        this._Lat = _Lat;
    }

    public float get_Lon() {
        return _Lon;
    }

    public void set_Lon(float _Lon) {
        this._Lon = _Lon;
    }

    public int get_Speed() {
        return _Speed;
    }

    public void set_Speed(int _Speed) {
        this._Speed = _Speed;
    }

    public int get_Head() {
        return _Head;
    }

    public void set_Head(int _Head) {
        this._Head = _Head;
    }

    public int get_Ecm() {
        return _Ecm;
    }

    public void set_Ecm(int _Ecm) {
        this._Ecm = _Ecm;
    }

    public String get_Address() {
        return _Address;
    }

    public void set_Address(String _Address) {
        this._Address = _Address;
    }

    public String get_Date() {
        return _Date;
    }

    public void set_Date(String _Date) {
        this._Date = _Date;
    }
}
