/*
 * Holds one trip or event row of a vehicle calendar report as strings and derives display text
 * from its start and end timestamps. Timestamps arrive with a T between date and time. Each time
 * method swaps the T for a space, parses the value with the shared yyyy-MM-dd HH:mm:ss format and
 * loads the result into one reusable Calendar created on first use. Because that Calendar is
 * shared, each method reads its fields straight after its own parse. requestType 106 switches the
 * output to a single start time with speed; any other value shows start and end as a range.
 */
package com.quavatia.ituranbaseproj.dataHolder;

import com.quavatia.ituranbaseproj.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class VehicleCalendarTripsReport {
    private int requestType;
    private String startLat        ;
    private String startLon        ;
    private String endLat          ;
    private String endLon          ;
    private String startDate       ;
    private String endDate         ;
    private String startAdress     ;
    private String endAdress       ;
    private String speed;
    private String ecm;
    /**
     * Scratch calendar reused by every parse; between calls it keeps the last date that parsed
     * successfully.
     */
    private Calendar time;
    /**
     * Pattern the T-less timestamp must match, seconds included, so a value without seconds fails
     * to parse.
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


    public void setEcm(String ecm) {
        this.ecm = ecm;
    }

    public String getEcm() {
        return ecm;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public int getRequestType() {
        return requestType;
    }

    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }

    public String getStartLat() {
        return startLat;
    }

    public void setStartLat(String startLat) {
        this.startLat = startLat;
    }

    public String getStartLon() {
        return startLon;
    }

    public void setStartLon(String startLon) {
        this.startLon = startLon;
    }

    public String getEndLat() {
        return endLat;
    }

    public void setEndLat(String endLat) {
        this.endLat = endLat;
    }

    public String getEndLon() {
        return endLon;
    }

    public void setEndLon(String endLon) {
        this.endLon = endLon;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    /**
     * Returns true only when the start date falls on the same year, month and day of month as the
     * given calendar. A start date that fails to parse prints its stack trace and returns false.
     */
    public boolean isCurrentDay(Calendar calendar){
        if (time == null)
            time = Calendar.getInstance();
        // Replacing the T makes the incoming form match the space in the pattern.
        String parsableString = startDate.replace("T", " ");
        try {
            Date date = format.parse(parsableString);
            time.setTime(date);
            boolean sameYear = time.get(Calendar.YEAR) == calendar.get(Calendar.YEAR);
            boolean sameMonth = time.get(Calendar.MONTH) == calendar.get(Calendar.MONTH);
            boolean sameDay = time.get(Calendar.DAY_OF_MONTH) == calendar.get(Calendar.DAY_OF_MONTH);
            if (sameDay && sameMonth && sameYear)
                return true;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the hour, 0 to 23, of the start date when isStart is true, otherwise of the end
     * date, and -1 if that value fails to parse.
     */
    public int getStartHourFromDate(boolean isStart){
        if (time == null)
            time = Calendar.getInstance();
        String parsable = isStart?startDate:endDate;
        parsable= parsable.replace("T"," ");

        try {
            Date date = format.parse(parsable);
            time.setTime(date);
            return time.get(Calendar.HOUR_OF_DAY);
        }catch (ParseException e){
            e.printStackTrace();
        }
        return -1;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getStartAdress() {
        return startAdress;
    }

    public void setStartAdress(String startAdress) {
        this.startAdress = startAdress;
    }

    public void setEndAdress(String endAdress) {
        this.endAdress = endAdress;
    }

    /**
     * Formats the start time as HH:mm, so a start at 14:07:09 gives "14:07".
     */
    public String getShortTime(){
        if (time == null)
            time = Calendar.getInstance();
        String parsedString = startDate.replace("T", " ");
        try {
            Date date = format.parse(parsedString);
            time.setTime(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        int hours = time.get(Calendar.HOUR_OF_DAY);
        int minutes = time.get(Calendar.MINUTE);
        return Utils.formatString("%02d:%02d",hours,minutes);
    }

    /**
     * Works like getShortTime with seconds added, so a start at 14:07:09 gives "14:07:09".
     */
    public String getLongTime(){
        if (time == null)
            time = Calendar.getInstance();
        String parsedString = startDate.replace("T", " ");
        try {
            Date date = format.parse(parsedString);
            time.setTime(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        int hours = time.get(Calendar.HOUR_OF_DAY);
        int minutes = time.get(Calendar.MINUTE);
        int seconds = time.get(Calendar.SECOND);
        return Utils.formatString("%02d:%02d:%02d",hours,minutes,seconds);
    }

    /**
     * Parses the start and then the end into the same calendar, copying hours and minutes out
     * after each parse so the second parse cannot overwrite the first.
     */
    public String getFormattedTime() {
        if (time == null)
            time = Calendar.getInstance();
        String parsedString = startDate.replace("T", " ");
        try {
            Date date = format.parse(parsedString);
            time.setTime(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        int firstHours = time.get(Calendar.HOUR_OF_DAY);
        int firstMinutes = time.get(Calendar.MINUTE);

        parsedString = endDate.replace("T", " ");
        try {
            Date date = format.parse(parsedString);
            time.setTime(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        int secondHours = time.get(Calendar.HOUR_OF_DAY);
        int secondMinutes = time.get(Calendar.MINUTE);

        // For type 106 only the start time is shown; any other type gives a range such as "08:15 -
        // 09:40".
        if (requestType == 106)
            return Utils.formatString("%02d:%02d",firstHours,firstMinutes);
        else
          return Utils.formatString("%02d:%02d - %02d:%02d",firstHours,firstMinutes,secondHours,secondMinutes);
    }

    /**
     * Produces two layouts. Type 106 gives the start address, speed and time on one line; any
     * other type gives "start - end" addresses, then a line break, then the time range.
     */
    public String print_formatted(){
        if (requestType == 106)
          return Utils.formatString("%s %s %s", startAdress, speed, getFormattedTime());
          else
          return Utils.formatString("%s - %s\n%s", startAdress, endAdress, getFormattedTime());
    }




}
