/*
 * Shows a month as a grid of six week rows, lets the user page between months and tap a day, and
 * colours the days that have trip data for that month. Paging changes the shared currentMonth
 * Calendar, redraws the plain grid with populteCalender, then askToLoadData posts a delayed
 * message to askForMonth. Month replies handled by connHandler are parsed day by day with
 * parseCalenderEvent, merged into tripsData, and drawn by populteCalenderStatus through
 * popluteWeekStatus. Each cell's tag decides what a tap does: -1 or 1 pages the month, a TripData
 * opens the day view, and a tmpDate opens a plain day. The plain grid must be drawn before the
 * colouring pass, because drawing resets every cell's tag and listener.
 */
package com.quavatia.ituranbaseproj;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;

import com.quavatia.ituranbaseproj.dataHolder.FifteenMinuteIntervals_Data;
import com.quavatia.ituranbaseproj.dataHolder.SafetyDataHelper;
import com.quavatia.ituranbaseproj.dataHolder.TripData;
import com.quavatia.ituranbaseproj.utils.Constants;
import com.quavatia.ituranbaseproj.utils.Converter;
import com.quavatia.ituranbaseproj.utils.GraphicHelper;
import com.quavatia.ituranbaseproj.utils.PasswordChangedHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class CalenderHistoryFragment extends Fragment {
    /**
     * The six week rows, filled in onCreateView; every drawing method indexes them 0 to 5 and
     * treats each row's children as seven day TextViews.
     */
    ViewGroup [] weeks = new ViewGroup [6];
    SafetyDataHelper item;
    /**
     * Month on display, shared and changed in place by the paging listeners, dayClick and both
     * drawing methods; drawing leaves it on the last day of the month, and dayClick leaves it on
     * day 1.
     */
    Calendar currentMonth = null;

    /**
     * Day entries for the displayed month in list order; connHandler replaces the list, and
     * dayClick uses an entry's index in it as a day position.
     */
    ArrayList<TripData> tripsData = new ArrayList<TripData>();
    TextView txtDateTitle;
    ProgressBar prog_calender ;
    ImageView btnExit;
    int endOfMonth ;
    View myView = null;
    ImageView imgLeft ;
    ImageView imgRight ;
    /**
     * Read from the LTR string resource; when true, column i is drawn into child count-1-i, so the
     * row order is mirrored.
     */
    boolean LTR = false ;
    TextView txtPlatformTitle ;
    /**
     * Delay in milliseconds before askForMonth runs, so quick repeated paging sends only the last
     * request.
     */
    int askMonthDelayTime = 300;

    /**
     * Tag for a plain day of the displayed month; month is the 0-based Calendar.MONTH value.
     */
    private class tmpDate{
        int day ;
        int month ;
    }

    /**
     * Handles taps on plain days drawn by popluteWeek. Future days are refused with a popup; other
     * days go to changeHistoryDayView.
     */
    View.OnClickListener fillerClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            tmpDate tag = (tmpDate) view.getTag();
            Calendar selectedCal = Calendar.getInstance();
            // With no tag, selectedCal stays at the current moment, so the activity is asked for
            // today.
            if (tag != null) {
                int selectedYear = currentMonth.get(Calendar.YEAR);
                int selectedMonth = tag.month;
                int selectedDay = tag.day;

                selectedCal.set(Calendar.YEAR, selectedYear);
                selectedCal.set(Calendar.MONTH, selectedMonth);
                selectedCal.set(Calendar.DAY_OF_MONTH, selectedDay);

                Calendar today = Calendar.getInstance();
                int todayYear = today.get(Calendar.YEAR);
                int todayMonth = today.get(Calendar.MONTH);
                int todayDay = today.get(Calendar.DAY_OF_MONTH);

                // All three parts are 0-based Calendar values, so the year, month and day can be
                // compared directly.
                boolean isFuture =
                        (selectedYear > todayYear) ||
                                (selectedYear == todayYear && selectedMonth > todayMonth) ||
                                (selectedYear == todayYear && selectedMonth == todayMonth && selectedDay > todayDay);

                if (isFuture) {
                    String title = getString(R.string.history_error_title);
                    String message = getString(R.string.Futre_day);
                    GraphicHelper.ShowPopup_alert(getActivity(), title, message, 0, null, false);
                    return;
                }
            }

            ((MainActivity) getActivity()).changeHistoryDayView(selectedCal);
        }
    };


    /**
     * One listener for every kind of cell; the tag's type picks the branch: Integer for paging,
     * TripData for a coloured day, and anything else (the null tag set on future coloured days)
     * for the future-day popup.
     */
    View.OnClickListener dayClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Object tag = view.getTag();
            // -1 comes from previous-month cells and 1 from next-month cells; forward paging is
            // first checked against today by checkIfMoveMonthIsAllowed.
            if (tag instanceof Integer) {
                Integer dir = (Integer) tag;
                if(dir == -1)
                {
                    currentMonth.add(Calendar.MONTH, -1);
                    populteCalender(currentMonth);
                    askToLoadData();
                }
                else if(dir == 1)
                {
                    if (!checkIfMoveMonthIsAllowed()){
                        return;
                    }
                    currentMonth.add(Calendar.MONTH, 1);
                    populteCalender(currentMonth);
                    askToLoadData();
                }
            } else if (tag instanceof TripData) {
                MainActivity activity = (MainActivity) getActivity();

                TripData selectedItem = (TripData) tag;
                // Index of the tapped entry in tripsData, found with indexOf; it is used as the
                // day's position in the list.
                int dayInCal = tripsData.indexOf((TripData)tag);

                // Moves currentMonth to the tapped day just to read its weekday (Sunday is 1),
                // then back to day 1 to read the month's first weekday.
                currentMonth.set(Calendar.DAY_OF_MONTH, selectedItem.getDay());
                int dayInWeekOfSelectedInCal = currentMonth.get(Calendar.DAY_OF_WEEK);

                currentMonth.set(Calendar.DAY_OF_MONTH, 1);
                int dayInWeekOfFirstInCal = currentMonth.get(Calendar.DAY_OF_WEEK);

                int selectedYear = currentMonth.get(Calendar.YEAR);
                int selectedMonth = selectedItem.getMonth();
                int selectedDay = selectedItem.getDay();

                Calendar today = Calendar.getInstance();
                int todayYear = today.get(Calendar.YEAR);
                // TripData months are 1-based (connHandler matches them against MONTH+1), so
                // today's month is shifted by one to compare.
                int todayMonth = today.get(Calendar.MONTH)+1;
                int todayDay = today.get(Calendar.DAY_OF_MONTH);

                boolean isFuture =
                        (selectedYear > todayYear) ||
                                (selectedYear == todayYear && selectedMonth > todayMonth) ||
                                (selectedYear == todayYear && selectedMonth == todayMonth && selectedDay > todayDay);

                if (isFuture) {
                    String title = getString(R.string.history_error_title);
                    String message = getString(R.string.Futre_day);
                    GraphicHelper.ShowPopup_alert(getActivity(), title, message, 0, null, false);
                    return;
                }
                for(int i = 0;i<dayInCal;i++) {
                    dayInWeekOfFirstInCal++;
                    if(dayInWeekOfFirstInCal%7==0)
                        dayInWeekOfFirstInCal=0;
                }
                // Refuses the tap when the list holds too few entries before the tapped one to
                // reach back to its week's Sunday. For example, day 10 falling on a Tuesday
                // (weekday 3) at index 1 gives 1-3 < 0 and 10-3 > 0, so the not-ready popup is
                // shown.
                if((dayInCal - dayInWeekOfSelectedInCal<0 && selectedItem.getDay()-dayInWeekOfSelectedInCal>0) || (dayInCal+1 - dayInWeekOfSelectedInCal<0 && selectedItem.getDay()-dayInWeekOfSelectedInCal==0))
                {
                    String title = getString(R.string.history_error_title);
                    String message = getString(R.string.dataNotReady);
                    GraphicHelper.ShowPopup_alert(getActivity(), title, message, 0, null, false);
                    return;
                }
                int position ;
                // A negative day minus weekday means the tapped day is in the month's first,
                // partial week, and that negative value is passed on. Otherwise position is
                // index+1-weekday: day 10 on a Tuesday at index 5 gives 5+1-3 = 3, the entry for
                // Sunday the 8th.
                if(selectedItem.getDay()-dayInWeekOfSelectedInCal<0){
                    position = selectedItem.getDay()-dayInWeekOfSelectedInCal;
                }
                else {
                    position = dayInCal + 1 - dayInWeekOfSelectedInCal;
                }
                // currentMonth is passed at day 1 because of the reset above.
                activity.openDayView(selectedItem,tripsData,currentMonth,position,selectedItem.getDay()-dayInWeekOfSelectedInCal);
            } else {
                // Reached by cells whose tag was cleared because their day is in the future.
                String title = getString(R.string.history_error_title);
                String message = getString(R.string.Futre_day);
                GraphicHelper.ShowPopup_alert(getActivity(), title, message, 0, null, false);
            }
        }
    };

    /**
     * Colours the cell in one row whose day equals tdata's day, starting at column startPosition
     * with day startDate. A future day gets a black colour and a null tag, so a tap on it shows
     * the future-day popup. Returns whether a cell matched.
     */
    private boolean popluteWeekStatus(ViewGroup v, TripData tdata, int startDate, int startPosition, int endOfMonth, boolean hasFutre) {
        boolean hasSomeTrips = false;
        int dayCounter = 0;
        for(int i = 0; i < 7; i++) {
            if (i >= startPosition) {
                // Same column mirroring as popluteWeek, so the colour lands on the cell that shows
                // that number.
                TextView dayV = (TextView) v.getChildAt(LTR ? v.getChildCount()-1-i : i);
                int currentDay = startDate + dayCounter;
                if(currentDay <= endOfMonth && currentDay == tdata.getDay()) {
                    dayV.setOnClickListener(dayClick);
                    dayV.setTag(tdata);
                    if (!hasFutre)
                        dayV.setTextColor(Converter.getColorFromString(tdata.getColor()));
                    else {
                        dayV.setTag(null);
                        dayV.setTextColor(Color.BLACK);
                    }
                    hasSomeTrips = true;
                }
                dayCounter++;
            }
        }
        return hasSomeTrips;
    }
    /**
     * Walks tripsData in order, matches each entry to the week row that holds its day, and colours
     * that cell. Returns false, drawing nothing, when there is no data or the first entry's month
     * is not the calendar's month. The passed calendar is left on the month's last day, and
     * isReverse only silences the no-data popup.
     */
    private boolean populteCalenderStatus(Calendar calendar, boolean isReverse) {
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        // DAY_OF_WEEK is 1 for Sunday, so monthStart is the 0-based column of day 1.
        int monthStart = calendar.get(Calendar.DAY_OF_WEEK) - 1; //calc this month start
        // Stepping back one day and forward again leaves the calendar on day 1; rolling
        // DAY_OF_MONTH by -1 from day 1 wraps to the same month's last day without changing the
        // month.
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.roll(Calendar.DAY_OF_MONTH, -1); //calc this month end
        int endOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

        int startPosition = monthStart;

        int startDay = 1;
        // First day of the second row, used as an exclusive end: a month that starts on Wednesday
        // (monthStart 3) fills days 1 to 4 in row 0, so endDay is 5.
        int endDay = 8-monthStart;

        int tmpCount = 0;

        Calendar calResult = Calendar.getInstance();

        int currentMonth = calendar.get(Calendar.MONTH);
        int currentYear = calendar.get(Calendar.YEAR);

        int todayMonth = calResult.get(Calendar.MONTH);
        int todayDay = calResult.get(Calendar.DAY_OF_MONTH);
        int todayYear = calResult.get(Calendar.YEAR);

        // Empty data is a failure; the popup appears only when not called with isReverse.
        if(tripsData == null || tripsData.size() == 0 ) {
            if(!isReverse) {
                String title = getString(R.string.no_calender_data_title);
                String body = getString(R.string.no_calender_data_message);
                GraphicHelper.ShowPopup_alert(getActivity(), title, body, 0, null, false);
            }
            return false;
        }
        TripData singleDay = tripsData.get(0);
        int currentTripDay = singleDay.getDay();
        int calenderDataMonth = singleDay.getMonth();

        // The calendar's month is 0-based and TripData months are 1-based.
        if((currentMonth+1) != calenderDataMonth){
            return false;
        }

        // Skips rows until the first entry's day is no later than the row's end, with at most six
        // rows. With monthStart 3 and first day 12, row 0 ends at 5, row 1 covers 5 to 12 and
        // stops the loop, and the next loop then moves 12 into row 2 (12 to 19).
        while (true) {
            if(currentTripDay <= startDay || currentTripDay <= endDay || tmpCount >= weeks.length)
                break;
            tmpCount ++;

            startPosition = 0;
            startDay = endDay;
            endDay +=  7- startPosition;
        }

        int currentWeek = tmpCount;
        int counter = 0;
        // Each entry either falls in the current row's half-open range and is coloured, or is at
        // or before the row's end and moves the walk one row down. A day past the row's end stops
        // the walk, as does reaching row six.
        while (currentWeek < weeks.length && counter < tripsData.size()) {
            TripData currentData = tripsData.get(counter);
            int currSubDay = currentData.getDay();

            if (currSubDay >= startDay && currSubDay < endDay) {

                // Both months are 0-based here: a later year or month counts as future, and in the
                // current month only days after today do.
                boolean hasFutre = currentYear > todayYear || (currentYear == todayYear && currentMonth >= todayMonth && (currentMonth != todayMonth || currSubDay > todayDay));
                popluteWeekStatus(weeks[currentWeek], currentData, startDay, startPosition, endOfMonth, hasFutre);

                counter++;
            } else if (currSubDay <= endDay) {
                // startPosition is 0 from the second row on, so each row spans seven days.
                startDay = endDay;
                startPosition = 0;
                endDay += 7 - startPosition;

                currentWeek++;
            } else if (currSubDay > startDay) {
                // Reached only when the day lies beyond endDay.
                break;
            }
        }
        return true;
    }
    /**
     * Draws one row of day numbers from startDate, starting at column startPosition. With previous
     * set, cells are grey and tagged -1 to page back. Otherwise in-month days get a tmpDate tag
     * and fillerClick, and numbers past endOfMonth wrap into the next month, grey and tagged 1.
     * Every drawn cell's tag, colour, text and listener are overwritten, which clears any trip
     * colouring left from before.
     */
    private void popluteWeek(ViewGroup v, int startDate, int startPosition, int endOfMonth, boolean previous) {
        int dayCounter = 0;
        for(int i = 0; i < 7; i++) {
            if (i >= startPosition) {
                // Mirrored column when LTR is true; the colouring pass uses the same mapping.
                TextView dayV = (TextView) v.getChildAt(LTR ? v.getChildCount()-1-i : i);
                dayV.setOnClickListener(dayClick);
                int currentDay = startDate + dayCounter;
                if(currentDay <= endOfMonth) {
                    if (previous) {
                        dayV.setTextColor(0xff767676);
                        dayV.setTag(-1);
                    }
                    else
                    {
                        tmpDate tmp = new tmpDate() ;
                        tmp.day = currentDay;
                        tmp.month = currentMonth.get(Calendar.MONTH);
                        dayV.setOnClickListener(fillerClick);
                        dayV.setTextColor(Color.BLACK);
                        dayV.setTag(tmp);
                    }
                    dayV.setText(""+currentDay);
                } else {
                    // For example, with endOfMonth 30 the counter value 32 is shown as 2 and pages
                    // forward when tapped.
                    dayV.setTextColor(0xff767676);
                    dayV.setText(""+(currentDay-endOfMonth));
                    dayV.setTag(1);
                }
                dayCounter++;
            }
        }
    }

    /**
     * Stores the caller's Calendar itself, so paging and drawing change that same object.
     */
    public void setStartingDate(Calendar date)
    {
        currentMonth = date;
    }

    /**
     * Draws the plain grid for the calendar's month and leaves the calendar on the month's last
     * day.
     */
    private void populteCalender(Calendar calendar){
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        int monthStart = calendar.get(Calendar.DAY_OF_WEEK) - 1; //calc this month start
        // One day before day 1 is the previous month's last day; its number seeds the first row.
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        int monthEnd = calendar.get(Calendar.DAY_OF_MONTH);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.roll(Calendar.DAY_OF_MONTH, -1); //calc this month end
        int endOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

        int startPosition = monthStart;

        int endOfPrevMonth = monthEnd;
        // Fills all of row 0 with previous-month days ending at that month's last day: a month
        // starting on Wednesday after a 30-day month shows 28, 29 and 30. The later columns
        // overflow and are then redrawn by the loop below, so this call must come first.
        popluteWeek(weeks[0], endOfPrevMonth-startPosition+1, 0, endOfPrevMonth,true);

        int startDay = 1;
        // From here on endOfPrevMonth holds the first day of the next row, not a month end.
        endOfPrevMonth = 8-monthStart;
        // All six rows are drawn; rows past the month's end show next-month numbers through
        // popluteWeek's overflow branch.
        for(int i = 0; i < weeks.length; i++) {
            popluteWeek(weeks[i], startDay, startPosition, endOfMonth,false);

            startDay =endOfPrevMonth;
            startPosition = 0;
            endOfPrevMonth += 7-startPosition;
        }
    }

    /**
     * Builds a TripData from one day map, collecting its numbered interval maps, Driver key first
     * and Vehicle key as the fallback, into a list of FifteenMinuteIntervals_Data.
     */
    private TripData parseCalenderEvent(HashMap<String, Object> calendarEvent){
        String color = (String) calendarEvent.get("color");
        String weekday = (String) calendarEvent.get("weekday");
        String dd_mm = (String) calendarEvent.get("dd_mm");
        String dayOffsetS = (String) calendarEvent.get("day_offset");
        String has_tripS = (String) calendarEvent.get("has_trip");
        ArrayList<FifteenMinuteIntervals_Data> list = null;

        // Numbered keys are probed from 0 up to the map's size; the map also holds the day's plain
        // fields, so this bound is larger than the number of interval entries.
        for(int i = 0; i < calendarEvent.size(); i++) {
            HashMap<String, Object> eventObj = (HashMap<String, Object>) calendarEvent.get("Driver_WeeklyCalendarReport_FifteenMinuteIntervals"+i);
            if (eventObj == null){
                eventObj = ( HashMap<String, Object>) calendarEvent.get("Vehicle_WeeklyCalendarReport_FifteenMinuteIntervals"+i);
            }
            if (eventObj != null)
            {
                if (list == null)
                    list = new ArrayList<FifteenMinuteIntervals_Data>();

                FifteenMinuteIntervals_Data item = new FifteenMinuteIntervals_Data();
                item.setHas_trip(eventObj.get("has_trip").equals("true") ? true : false);
                item.setColor((String) eventObj.get("color"));
                item.setDetails((String) eventObj.get("trip_details"));
                item.setId((String) eventObj.get("trip_id"));
                item.setDate((String) eventObj.get("date"));
                item.setTime((String) eventObj.get("time"));

                // An interval with a trip whose id is already listed is dropped if its hour
                // matches the first such entry, and kept but marked as a copy if the hour differs;
                // intervals without a trip are always added.
                boolean canInsert = true;
                if(item.isHas_trip()) {
                    for (int currentItemIndex = 0; currentItemIndex < list.size(); currentItemIndex++) {
                        FifteenMinuteIntervals_Data currentItem = list.get(currentItemIndex);
                        if(currentItem.isHas_trip() && currentItem.getId().equals(item.getId())) {
                            if (currentItem.getHour() != item.getHour()){
                                item.setCopy(true);
                                break;
                            }
                            else {
                                canInsert = false;
                                break;
                            }
                        }
                    }
                }
                if(canInsert) {
                    list.add(item);
                }
            }
        }

        TripData tripDataObj = new TripData();
        tripDataObj.setColor(color);
        tripDataObj.setDay_offset(Converter.StringToInt(dayOffsetS));
        tripDataObj.setDd_mm(dd_mm);
        tripDataObj.setHas_trip(has_tripS.equals("true") ? true: false);
        tripDataObj.setWeekday(weekday);
        // With no interval entries the list stays null and the events are not set.
        if(list != null)
            tripDataObj.set_AllEvents(list);
        return tripDataObj;
    }
    /**
     * Forward paging is refused with a popup when the shown month is the current month or later;
     * both months are 0-based.
     */
    private boolean checkIfMoveMonthIsAllowed(){
        Calendar calResult = Calendar.getInstance();
        int currentMonth = this.currentMonth.get(Calendar.MONTH);
        int currentYear = this.currentMonth.get(Calendar.YEAR);
        int todayMonth = calResult.get(Calendar.MONTH);
        int todayYear = calResult.get(Calendar.YEAR);

        if(currentYear > todayYear || (currentYear == todayYear && currentMonth >= todayMonth)){
            String title = getString(R.string.history_error_title);
            String body = getString(R.string.timeTravel);
            String confirmString = getString(R.string.confirm);
            GraphicHelper.ShowPopup_alertCustomButton(getActivity(), title, body,confirmString, 0,null,false);
            return false;
        }
        return true;
    }
    private boolean getMonthTripsDataReverse(final Calendar currentDate, int currentPosition){
        return true;
    }

    /**
     * Runs once paging has settled; it passes today's day of month when the current month is
     * shown, and -7 for any other month.
     */
    Handler askForMonth = new Handler(Looper.getMainLooper()) {
        @Override
        public void dispatchMessage(Message msg) {
            // Messages can arrive after the fragment has been detached from its activity.
            if (getActivity() == null)
                return;

            Calendar currentDate = Calendar.getInstance();  //Get the current date
            int currentMonth = currentDate.get(Calendar.MONTH);
            int selectedMonth = CalenderHistoryFragment.this.currentMonth.get(Calendar.MONTH);
            int currentDay = currentDate.get(Calendar.DAY_OF_MONTH);
            int currentYear = currentDate.get(Calendar.YEAR);
            int selectedYear = CalenderHistoryFragment.this.currentMonth.get(Calendar.YEAR);

            if (selectedYear == currentYear && currentMonth == selectedMonth)
                getMonthTripsDataReverse(CalenderHistoryFragment.this.currentMonth, currentDay);
            else
                getMonthTripsDataReverse(CalenderHistoryFragment.this.currentMonth, -7);
        }
    };
    /**
     * Handles month data replies: what 112 with arg1 1000, or 1003/1006, which send the user back
     * to login.
     */
    Handler connHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void dispatchMessage(Message msg) {
            // A newer reply still queued is handled instead of this one, so only the latest counts.
            if (hasMessages(msg.what))
                return;
            // The reply is ignored once the fragment is detached.
            if (getActivity() == null)
                return;

            // Only calendar-event replies with an OK, change-password or remove-user result go on.
            if( msg.what != Constants.WHAT_GET_CALENDER_EVENT || (msg.arg1 != Constants.ARG_RESULT_OK && msg.arg1 != Constants.ARG_RESULT_CHANGE_PASS && msg.arg1 != Constants.ARG_RESULT_REMOVE_USER)){
                return;
            }

            int status = msg.arg1;
            if(status == Constants.ARG_RESULT_CHANGE_PASS || status == Constants.ARG_RESULT_REMOVE_USER) {
                PasswordChangedHelper.revertFragmentBackToLogin(getActivity(), status);
                return;
            }
            MainActivity mainActivity = ((MainActivity) getActivity());
            HashMap<String, Object> calendardata = (HashMap<String, Object>)msg.obj;

            if (calendardata == null){
                return;
            }

            // The reply carries the credentials it was requested with; if they no longer match the
            // activity's, the reply is dropped.
            String req_user = (String) calendardata.get("123userName");
            String req_password = (String) calendardata.get("123userPass");

            if(mainActivity == null)
                return;

            if(mainActivity.muserName == null)
                return;

            if(mainActivity.mpassword == null)
                return;

            if (mainActivity.muserName.equals(req_user) == false || mainActivity.mpassword.equals(req_password) == false) {
                return;
            }
            ArrayList<TripData> receivedTripsData = new ArrayList<TripData>();
            // Holds the day of the last accepted entry; it stays 1 when none is accepted.
            int dateFound = 1;
            boolean brokeLoop = false;
            int i;
            // Day maps are probed by index up to the map's size, Driver key first. The first day
            // whose month differs from the shown month stops the loop and sets brokeLoop, and i
            // then records how many keys were probed.
            for (i = 0; i < calendardata.size(); i++) {
                HashMap<String, Object> calendarEvent = (HashMap<String, Object>) calendardata.get("Driver_WeeklyCalendarReport_Day" + i);
                if (calendarEvent == null){
                    calendarEvent = ( HashMap<String, Object>) calendardata.get("Vehicle_WeeklyCalendarReport_Day" + i);
                }
                if (calendarEvent != null) {
                    TripData tripInfo = parseCalenderEvent(calendarEvent);
                    tripInfo.setEnglish(!LTR);
                    if(currentMonth.get(Calendar.MONTH)+1 != tripInfo.getMonth()){
                        brokeLoop = true;
                        break;
                    }
                    receivedTripsData.add(tripInfo);
                    dateFound = tripInfo.getDay();
                }
            }
            // Received days come first, then the old list from just after the entry whose dd_mm
            // matches the last received day; only the first seven old entries are checked. If the
            // old list starts with the 9th and 10th and the last received day is the 10th, j is 2;
            // with no match, j stays 0 and the whole old list is appended.
            if(receivedTripsData.size() > 0){
                TripData lastData = receivedTripsData.get(receivedTripsData.size() - 1);
                int j = 0;
                for(int k= 0;k<7 && k < CalenderHistoryFragment.this.tripsData.size();k++) {
                    String d = CalenderHistoryFragment.this.tripsData.get(k).getDd_mm();
                    if (lastData.getDd_mm().equals(d))
                        j = k + 1;
                }
                for(int k = j; k < CalenderHistoryFragment.this.tripsData.size() ;k++) {
                    receivedTripsData.add(CalenderHistoryFragment.this.tripsData.get(k));
                }

                CalenderHistoryFragment.this.tripsData = receivedTripsData;
            }
            // Recolours the grid and leaves currentMonth on the month's last day. It returns early
            // only when drawing failed and the very first probed key already belonged to another
            // month.
            if(!populteCalenderStatus(currentMonth, brokeLoop) && brokeLoop && i==0){
                return;
            }

            // A loading dialog is hidden when no day was accepted or the last accepted day was the
            // 1st.
            if( dateFound == 1)
                GraphicHelper.hideDialog();

            // With nothing received, the title is reset and the progress bar hidden.
            if(receivedTripsData.size()==0){
                String MonthS = mainActivity.MonthConvertor(currentMonth.get(Calendar.MONTH));
                txtDateTitle.setText(MonthS+" " +currentMonth.get(Calendar.YEAR));
                prog_calender.setVisibility(View.INVISIBLE);
                GraphicHelper.hideDialog();
            }
        }
    };
    /**
     * Same as dayClick's -1 branch, for the arrow image.
     */
    View.OnClickListener leftEvent = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            currentMonth.add(Calendar.MONTH, -1);
            populteCalender(currentMonth);
            askToLoadData();
        }
    };

    /**
     * Same as dayClick's 1 branch, including the check against today.
     */
    View.OnClickListener rightEvent = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!checkIfMoveMonthIsAllowed()){
                return;
            }
            currentMonth.add(Calendar.MONTH, 1);
            populteCalender(currentMonth);
            askToLoadData();
        }
    };

    /**
     * Sets the title for the new month and restarts the delayed askForMonth message. Removing the
     * pending message first means a burst of taps yields one dispatch, askMonthDelayTime after the
     * last tap.
     */
    private void askToLoadData()
    {
        String MonthS = ((MainActivity)getActivity()).MonthConvertor(currentMonth.get(Calendar.MONTH));

        getString(R.string.loadingData);
        txtDateTitle.setText(MonthS+" "+currentMonth.get(Calendar.YEAR));
        askForMonth.removeMessages(0);
        askForMonth.sendEmptyMessageDelayed(0, askMonthDelayTime);

    }
    /**
     * Sends a full back key press, down then up, to the activity.
     */
    View.OnClickListener Exit  = new View.OnClickListener() {
        @Override
        public void onClick(View view) {//exit
            getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,  KeyEvent.KEYCODE_BACK));
            getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,  KeyEvent.KEYCODE_BACK));
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is kept and reused, so lookups, listeners and the first drawing run
        // only on the first call.
        if(myView == null) {
            // Inflate the layout for this fragment
            myView = inflater.inflate(R.layout.fragment_calender, container, false);

            weeks[0] = (ViewGroup) myView.findViewById(R.id.tblWeekDays1);
            weeks[1] = (ViewGroup) myView.findViewById(R.id.tblWeekDays2);
            weeks[2] = (ViewGroup) myView.findViewById(R.id.tblWeekDays3);
            weeks[3] = (ViewGroup) myView.findViewById(R.id.tblWeekDays4);
            weeks[4] = (ViewGroup) myView.findViewById(R.id.tblWeekDays5);
            weeks[5] = (ViewGroup) myView.findViewById(R.id.tblWeekDays6);

            txtDateTitle = (TextView) myView.findViewById(R.id.txtDateTitle);
            prog_calender = (ProgressBar) myView.findViewById(R.id.prog_calender);

            btnExit = (ImageView) myView.findViewById(R.id.btnExit);
            txtPlatformTitle = (TextView) myView.findViewById(R.id.txtPlatformTitle);
            imgLeft = (ImageView) myView.findViewById(R.id.imgLeft);
            imgRight = (ImageView) myView.findViewById(R.id.imgRight);
            TableRow daysTitle = (TableRow) myView.findViewById(R.id.tblWeekDaysTitle);

            GraphicHelper.initDaysTtlFromResource(daysTitle,true);
            // The resource value must be exactly YES to turn on mirrored columns.
            LTR = getString(R.string.LTR).equals("YES");

            imgLeft.setOnClickListener(leftEvent);
            imgRight.setOnClickListener(rightEvent);

            // Without a date from setStartingDate, the current month is shown.
            if (currentMonth == null)
                currentMonth = Calendar.getInstance();

            int currentDay = 1;
            // Drawing starts from day 1, although populteCalender also sets this itself.
            currentMonth.set(Calendar.DAY_OF_MONTH, currentDay);
            populteCalender(currentMonth);

            btnExit.setOnClickListener(Exit);
            MainActivity mainActivity = (MainActivity) getActivity();
            item = mainActivity.getSafetySelectedItem();
            txtPlatformTitle.setText(getString(R.string.history));
            String MonthS = mainActivity.MonthConvertor(currentMonth.get(Calendar.MONTH));
            txtDateTitle.setText(MonthS+" " +currentMonth.get(Calendar.YEAR));
            prog_calender.setVisibility(View.INVISIBLE);
            // When canOpenHistory returns 2, the day view for today is opened at once.
            if(mainActivity.canOpenHistory() == 2){
                mainActivity.openHistoryDayView(Calendar.getInstance());
            }
        }
        return myView;
    }


}
