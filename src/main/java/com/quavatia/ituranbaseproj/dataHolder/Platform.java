/*
 * Mutable model of one tracked vehicle, holding position, speed, heading, plate, label, driver,
 * status details and a selection flag used only by the UI. Through SafetyDataHelper, getDriverID
 * turns the int driver ID into text. getName picks between the label and the driver name using the
 * static MainActivity.inAvaterMode flag, which shouldDisplayInSpecialColor also reads. isEnabled
 * is computed from the address text. Both constructors start with the engine off and the vehicle
 * unselected.
 */
package com.quavatia.ituranbaseproj.dataHolder;

import android.util.Log;

import com.quavatia.ituranbaseproj.MainActivity;

import java.util.HashMap;

public class Platform implements SafetyDataHelper {
    private int _Speed;      // "Speed"
    private int _Head;       // "Head"
    private int _driverId;  //"driverId"
    private int _PlatformId; // "PlatformId"
    private String _Plate;   // "Plate"
    private String _Label;   // "Label"
    /**
     * Lat and Lon are strings here, unlike the numeric speed and heading, and this class never
     * parses them.
     */
    private String _Lat;     // "Lat"
    private String _Lon;     // "Lon"
    private String _Address; // "Address"
    private String _Date;    // "Date"
    private String _Driverphone; // "Driverphone"
    private boolean _hasSafety;
    private boolean _engineOn;
    /**
     * Status map, replaced as a whole by set_statusData and returned by reference. It is null
     * until set.
     */
    private HashMap<String, Object> _statusData;
    private String _status;
    private boolean _Selected;  // This is not part of the car data but allow to enlighten the current selected car.
    private String _Model;
    private String _lastMileage;
    private String _driverName;
    private boolean isEnabled = true;

    public String get_lastMileage() {
        return _lastMileage;
    }

    public void set_lastMileage(String _lastMileage) {
        this._lastMileage = _lastMileage;
    }

    /**
     * For filling by setters: ints start at 0 and strings at null.
     */
    public Platform() {
        _engineOn = false;
        _Selected = false;
    }

    /**
     * Sets each field passed in. _hasSafety, _statusData, _status, _Model, _lastMileage and
     * _driverName keep their defaults (false or null) until their setters run.
     */
    public Platform(int speed, int head, int driverId, int platformId, String plate, String label, String lat, String lon, String address, String date,
                    String driverphone) {
        _engineOn = false;
        _Speed = speed;
        _Head = head;
        _driverId = driverId;
        _PlatformId = platformId;
        _Plate = plate;
        _Label = label;
        _Lat = lat;
        _Lon = lon;
        _Address = address;
        _Date = date;
        _Driverphone = driverphone;
        _Selected = false;
    }

    /*
    A single, very short line of the car data, meant for printing the object to the log.*/
    public String writeShort() {
        // Null fields print as the text null. For example, plate 12-345, label Van and ID 7 give
        // Plate 12-345 Label Van id 7.
        return "Plate " + _Plate + " Label " + _Label + " id " + _PlatformId;
    }

    public String get_driverName() {
        return _driverName;
    }

    /**
     * A non-null name here changes getName's result and makes shouldDisplayInSpecialColor return
     * false, but only while inAvaterMode is on.
     */
    public void set_DriverName(String driverName) {
        this._driverName = driverName;
    }

    public boolean is_Safety() {
        return _hasSafety;
    }

    public void set_Safety(boolean safety) {
        this._hasSafety = safety;
    }

    public boolean is_engineOn() {
        return _engineOn;
    }

    public void set_engineOn(boolean on) {
        this._engineOn = on;
    }

    public HashMap<String, Object> get_statusData() {
        return _statusData;
    }

    public void set_statusData(HashMap<String, Object> data) {
        this._statusData = data;
    }

    public String get_status() {
        return _status;
    }

    public void set_status(String status) {
        this._status = status;
    }

    public boolean is_Selected() {
        return _Selected;
    }

    public void set_Selected(boolean _Selected) {
        this._Selected = _Selected;
    }

    public void set_Model(String model) {
        _Model = model;
    }

    public String get_Model() {
        return _Model;
    }

    public boolean isEnabled() {
        // Returns true when the address is null or lacks the exact lowercase text not found. For
        // example, Location not found gives false, while null or Main St 5 give true. The check is
        // case-sensitive, so Not Found still counts as enabled.
        return _Address == null || !_Address.contains("not found");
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

    public int get_driverId() {
        return _driverId;
    }

    public void set_driverId(int _driverId) {
        this._driverId = _driverId;
    }

    public int get_PlatformId() {
        return _PlatformId;
    }

    public void set_PlatformId(int _PlatformId) {
        this._PlatformId = _PlatformId;
    }

    public String get_Plate() {
        return _Plate;
    }

    public void set_Plate(String _Plate) {
        this._Plate = _Plate;
    }

    public String get_Label() {
        return _Label;
    }

    public void set_Label(String _Label) {
        this._Label = _Label;
    }

    public String get_Lat() {
        return _Lat;
    }

    public void set_Lat(String _Lat) {
        this._Lat = _Lat;
    }

    public String get_Lon() {
        return _Lon;
    }

    public void set_Lon(String _Lon) {
        this._Lon = _Lon;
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

    public String get_Driverphone() {
        return _Driverphone;
    }

    public void set_Driverphone(String _Driverphone) {
        this._Driverphone = _Driverphone;
    }

    @Override
    public String getDriverID() {
        // Appending an empty string turns the int into its decimal text, so 42 gives 42 and the
        // default 0 gives 0. The result is never null.
        return _driverId+"";
    }

    @Override
    public String getName() {
        Log.d("purple_debug", "getName");
        Log.d("purple_debug", "inAvaterMode "+MainActivity.inAvaterMode);
        Log.d("purple_debug", "_driverName "+_driverName);
        // Starts from the label and may switch to the driver name below. If both the chosen value
        // and the label are null, the fallback turns it into an empty string, so callers always
        // receive a non-null name. The log lines do not affect the result.
        String res = _Label;
        // Show the driverName instead of the _Label if the platform is in Avatar mode and also has custom driverName
        if(MainActivity.inAvaterMode && _driverName != null){
            res = _driverName;
        }

        if(res == null) res = "";

        return res;
    }

    /**
     * The outcomes are: inAvaterMode off gives true, inAvaterMode on with no driver name gives
     * true, and inAvaterMode on with a driver name gives false. So the only vehicles drawn in the
     * normal color are those getName shows by driver name.
     */
    public boolean shouldDisplayInSpecialColor() {
        Log.d("purple_debug", "shouldDisplayInSpecialColor");
        Log.d("purple_debug", "inAvaterMode "+MainActivity.inAvaterMode);
        Log.d("purple_debug", "_driverName "+_driverName);

        if(MainActivity.inAvaterMode) {
            // The Plastform is both in Avater mode and does not have custom driverName - it should be displayed in a special color to signify this
            return _driverName == null;
        } else {
            // Plastform is not even in Avatar mode - it should be displayed in a special color to signify this
            return true;
        }
    }

}
