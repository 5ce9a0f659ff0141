/*
 * Mutable model of one day in a trip view: weekday text, a day/month string, a color, a day
 * offset, a has-trip flag and a list of interval entries. getDay and getMonth split the date
 * string on a slash and read its two parts in an order set by the english flag. Call setEnglish to
 * match the string's format before reading day or month.
 */
package com.quavatia.ituranbaseproj.dataHolder;

import java.util.ArrayList;

public class TripData {
    private String weekday;
    private String dd_mm;
    private String color;
    private int day_offset;
    private boolean has_trip;
    private ArrayList<FifteenMinuteIntervals_Data> allEvents = null;
    private boolean english = false;

    public void setEnglish(boolean isEn){
        english = isEn;
    }

    public ArrayList<FifteenMinuteIntervals_Data> get_AllEvents(){
        return allEvents;
    }

    /**
     * Creates the list on the first add, so get_AllEvents returns null until an event is added or
     * a list is set.
     */
    public void add_Event(FifteenMinuteIntervals_Data e) {
        if( allEvents == null )
            allEvents = new ArrayList<FifteenMinuteIntervals_Data>();
        allEvents.add(e);
    }

    /**
     * Empties the existing list in place. It requires the list to exist already.
     */
    public void clearEvents(){
        allEvents.clear();
    }

    public void set_AllEvents(ArrayList<FifteenMinuteIntervals_Data> array) {
        allEvents = array;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getWeekday() {
        return weekday;
    }

    public void setWeekday(String weekday) {
        this.weekday = weekday;
    }

    public int getDay_offset() {
        return day_offset;
    }

    public void setDay_offset(int day_offset) {
        this.day_offset = day_offset;
    }

    public boolean isHas_trip() {
        return has_trip;
    }

    public void setHas_trip(boolean has_trip) {
        this.has_trip = has_trip;

        // Clearing the flag forces the color to white, replacing any earlier setColor. Setting the
        // flag to true leaves the color unchanged.
        if(!this.has_trip) {
            this.color = "white";
        }
    }

    public void setDd_mm(String mm){
        dd_mm = mm;
    }

    public String getDd_mm(){
        return dd_mm;
    }

    public int getDay(){
        // With english false, 05/03 gives day 5 and month 3. With english true, the same text
        // gives day 3 and month 5. Integer.parseInt throws on non-numeric parts.
        String[] split = dd_mm.split("/");
        if(!english){
            return Integer.parseInt(split[0]);
        }else {
            return Integer.parseInt(split[1]);
        }
    }
    public int getMonth(){
        String[] split = dd_mm.split("/");
        if(!english){
            return Integer.parseInt(split[1]);
        }else {
            return Integer.parseInt(split[0]);
        }
    }
}
