/*
 * Carries the state of one slot: whether a trip falls in it, a colour, details, an id, its date
 * and time, and a copy flag, each set through plain accessors. getHour derives the hour from the
 * time text.
 */
package com.quavatia.ituranbaseproj.dataHolder;

/**
 * One fifteen-minute slot of a calendar day; time is "HH:mm".
 */
public class FifteenMinuteIntervals_Data {

    private boolean has_trip;
    private String color;
    private String details;
    private String id;
    private String date;
    private String time;
    private boolean copy;

    public boolean isHas_trip() {
        return has_trip;
    }

    public void setHas_trip(boolean has_trip) {
        this.has_trip = has_trip;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /**
     * The hour of the slot, or -1 when the time has none.
     */
    public int getHour() {
        try {
            // The hour is the text before the first colon: "08:45" gives 8 and " 9:30" gives 9,
            // while a null or empty time, or one with no number there, makes parsing fail and
            // returns -1.
            return Integer.parseInt(time.split(":")[0].trim());
        } catch (Exception e) {
            return -1;
        }
    }

    public boolean isCopy() {
        return copy;
    }

    public void setCopy(boolean copy) {
        this.copy = copy;
    }
}
