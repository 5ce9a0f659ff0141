/*
 * Mutable record of one vehicle report: request type, heading, speed, position, Ecm code, date
 * strings and an optional status map whose values are themselves maps. getStatusDataText walks the
 * keys StatusData0, StatusData1 and onward to build popup text. equals(lat, lon, ecm, date)
 * matches reports by coordinates truncated to four decimals and by exact Ecm and date text. The
 * outer map is only created on the first setStatusData call, so until then print and printForPopup
 * add no status output.
 */
package com.quavatia.ituranbaseproj.dataHolder;

import java.util.HashMap;

public class Report_extended {
    private int requestType;
    private String head;
    private String speed;
    private String dateFormat;
    private String Address;
    private String lat;
    private String lon;
    private String ecm;
    private String date;
    private String dateUTC;
    /**
     * Package-private and null until the first setStatusData call. The no-argument getStatusData
     * returns it as is, so callers may receive null.
     */
    HashMap<String, Object> statusData = null;

    public int getRequestType() {
        return requestType;
    }

    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }



    public String getHead() {
        return head;
    }

    public void setHead(String head) {
        this.head = head;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public String getAddress() {
        return Address;
    }

    public void setAddress(String address) {
        Address = address;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLon() {
        return lon;
    }

    public void setLon(String lon) {
        this.lon = lon;
    }

    public String getEcm() {
        return ecm;
    }

    public void setEcm(String ecm) {
        this.ecm = ecm;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDateUTC() {
        return dateUTC;
    }

    public void setDateUTC(String dateUTC) {
        this.dateUTC = dateUTC;
    }

    public HashMap<String, Object> getStatusData() {
        return statusData;
    }

    /**
     * Returns the entry for index only if that entry is itself a HashMap. A missing key, a value
     * of another type, or no outer map all give null. The cast is unchecked, so the inner map's
     * value types are not verified.
     */
    public HashMap<String, Object> getStatusData(String index) {
        if(statusData != null && statusData.get(index) instanceof HashMap) {
            return (HashMap<String, Object>) statusData.get(index);
        } else {
            return null;
        }
    }

    /**
     * Creates the outer map on first use. Reusing an index replaces the earlier entry.
     */
    public void setStatusData(String index, HashMap<String,Object> obj) {
        if (statusData == null) {
            statusData = new HashMap<>();
        }
        statusData.put(index, obj);
    }

    /**
     * Matches a report by position, ecm and date. It returns false when any of lat, lon, ecm or
     * date is unset here; the incoming strings must parse as floats.
     */
    public boolean equals(String lat, String lon, String ecm, String date) {
        if (this.lat == null || this.lon == null || this.ecm == null || this.date == null)
            return false;

        // Float.parseFloat throws on malformed or null text, so both incoming coordinates must be
        // present and numeric.
        float curLat = Float.parseFloat(lat);
        float curLon = Float.parseFloat(lon);
        float thisLat = Float.parseFloat(this.lat);
        // Each coordinate is scaled by 10000 and cast to int, which truncates toward zero. For
        // example, 32.08567 and 32.08561 both become 320856 and match. Values on either side of a
        // step, such as 32.08569 and 32.08571, become 320856 and 320857 and do not match.
        float thisLon = Float.parseFloat(this.lon);

        // Coordinates are compared to 4 decimal places
        return (int)(10000.0F*thisLat) == (int)(10000.0F*curLat) &&
                (int)(10000.0F*thisLon) == (int)(10000.0F*curLon) &&
                this.ecm.equals(ecm) &&
                this.date.equals(date);
    }

    /**
     * Joins the StatName values of consecutive entries with newlines and stops at the first
     * missing key. Entries 0 and 1 named A and B give A, a newline, then B. With keys 0 and 2
     * only, entry 2 is never read. statusData must be non-null, which printForPopup checks before
     * calling.
     */
    private String getStatusDataText(){
        HashMap<String, Object> thisStatusData = (HashMap<String, Object>) statusData.get("StatusData0");
        int i = 1;
        String totalData = "";

        while(thisStatusData != null){
            if(totalData.length() > 0)
                totalData += "\n";
            totalData += thisStatusData.get("StatName");
            thisStatusData = (HashMap<String, Object>) statusData.get("StatusData" + i);
            i++;
        }

        return totalData;
    }

    /**
     * The bullet is added only before the first status name. With no status map the result is an
     * empty string.
     */
    public String printForPopup(){

        if(statusData != null)
            return "•" + getStatusDataText();

        return "";
    }

    public String print(){
        // A null address or coordinate prints as the text null. When a status map exists, it is
        // appended in HashMap's toString form.
        String res = Address + "\n" + lat + "," + lon;
        if (statusData != null)
            res += "\n" + statusData;
        return res;
    }
}
