/*
 * Shows one day of a vehicle's history as 24 hourly rows, with a week strip above for moving to
 * nearby days, and handles the server replies that come back through handleServerResponse.
 * popluteDay sets the title and week strip, then calls askHistoryData. That method starts either a
 * trips-report request (driver mode) or a full point-history request, chosen by the shared
 * fullHistoryMode flag. Each reply is parsed record by record into VehicleCalendarTripsReport
 * items in calendarItems and Report_extended points in reportItems, and FillDay places every item
 * in the row of its start hour. A trip still open when the day ends triggers askHistoryEndData for
 * the next day, and tapping an item either opens the map at once or first fetches an extended
 * report for that trip, while a visible prgWaiting blocks further taps.
 */
package com.quavatia.ituranbaseproj;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quavatia.ituranbaseproj.asynctasks.GetHistory;
import com.quavatia.ituranbaseproj.asynctasks.GetReportExtended;
import com.quavatia.ituranbaseproj.asynctasks.GetVehicleCalendarTripsReport;
import com.quavatia.ituranbaseproj.dataHolder.Report_extended;
import com.quavatia.ituranbaseproj.dataHolder.TripData;
import com.quavatia.ituranbaseproj.dataHolder.VehicleCalendarTripsReport;
import com.quavatia.ituranbaseproj.network.NetworkResponse;
import com.quavatia.ituranbaseproj.utils.Constants;
import com.quavatia.ituranbaseproj.utils.GraphicHelper;
import com.quavatia.ituranbaseproj.utils.PasswordChangedHelper;
import com.quavatia.ituranbaseproj.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

/**
 * Implements NetworkResponse, and the async tasks started here receive this fragment in init, so
 * their results come back through handleServerResponse. All views and loaded data live in instance
 * fields; only the display mode flag is static.
 */
public class HistoryDayView extends Fragment implements NetworkResponse {

    /**
     * Static, so the chosen mode is shared by every instance and survives recreating the fragment.
     * False means driver mode, which asks for the trips report; true asks for every recorded point
     * of the day.
     */
    public static boolean fullHistoryMode = false;
    /**
     * Day being shown. It must be set through setDate or setCurrentMonth before the view is
     * created, because popluteDay and askHistoryData read it without a null check.
     */
    Calendar _date = null;
    LinearLayout scrollHolder;
    TextView txtDayTitle, txtCurrentDay;
    ImageView imgCalender;
    ImageView btnExit, btnSwitchDisplayMode;
    /**
     * Set in popluteDay from the LTR string resource being "YES". It flips the order of the week
     * strip cells and the text gravity of trip rows.
     */
    boolean LTR;
    ViewGroup tblWeekDaysTitle, tblWeekDaysNumbers;
    ProgressBar prgWaiting;
    ImageView imgBusy;
    TextView txtSwitchDisplayMode;
    /**
     * Points from the latest response. Rebuilt for every history or extended-report response, and
     * handed to the map screen when an item is tapped.
     */
    ArrayList<Report_extended> reportItems;
    /**
     * Message codes given to the popups, so popupResponse can tell which dialog is answering.
     */
    final int NOTIFY_BEFORE_EXIT = 4097;
    final int NOTIFY_SWITCH_FULL = 4098;

    /**
     * Simulates a back press by sending a key-down and then a key-up event to the activity, so
     * leaving this screen goes through the activity's normal back handling.
     */
    View.OnClickListener Exit = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

        }
    };

    /**
     * Opens the calendar screen, starting from the day that is now shown.
     */
    View.OnClickListener OpenSwitchDate = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((MainActivity) getActivity()).openHistoryCalender(_date);
        }
    };

    /**
     * Only stores the new day. Nothing reloads here; the date takes effect on the next popluteDay
     * or askHistoryData call.
     */
    public void setDate(Calendar dt) {
        _date = dt;
    }

    /**
     * Same as setDate: the whole date is stored, not just its month.
     */
    public void setCurrentMonth(Calendar dt) {
        _date = dt;
    }

    /**
     * Kept across onCreateView calls, so a returning fragment reuses its inflated hierarchy, hour
     * rows and listeners instead of building and fetching again.
     */
    View myView = null;
    /**
     * Trip the user tapped last. It is passed to the map together with the points that are fetched
     * for it.
     */
    VehicleCalendarTripsReport activeTrip = null;
    /**
     * Decides what an extended-report response does: true turns the points into list items, false
     * opens the map. The list click handler sets it false before each per-trip request.
     */
    boolean loadDataForList = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning the cached view also skips the fetch below, so the day already loaded stays on
        // screen untouched.
        if (myView != null) {
            return myView;
        }

        myView = inflater.inflate(R.layout.platform_history_dayview, container, false);
        scrollHolder = myView.findViewById(R.id.scrollHolder);
        btnExit = (ImageView) myView.findViewById(R.id.btnExit);
        imgCalender = myView.findViewById(R.id.imgCalender);
        tblWeekDaysTitle = (ViewGroup) myView.findViewById(R.id.tblWeekDaysTitle);
        tblWeekDaysNumbers = (ViewGroup) myView.findViewById(R.id.tblWeekDaysNumbers);
        txtDayTitle = (TextView) myView.findViewById(R.id.txtDayTitle);
        // The title is the name of the item selected in MainActivity, so getSelectedItem must not
        // return null at this point.
        txtDayTitle.setText(((MainActivity) getActivity()).getSelectedItem().getName());
        txtCurrentDay = (TextView) myView.findViewById(R.id.txtCurrentDay);
        prgWaiting = (ProgressBar) myView.findViewById(R.id.prgWaiting);
        imgBusy = (ImageView) myView.findViewById(R.id.imgBusy);

        btnSwitchDisplayMode = (ImageView) myView.findViewById(R.id.btnSwitchDisplayMode);
        txtSwitchDisplayMode = (TextView) myView.findViewById(R.id.txtSwitchDisplayMode);
        btnSwitchDisplayMode.setOnClickListener(switchHistoryClick);

        btnExit.setOnClickListener(Exit);
        imgCalender.setOnClickListener(OpenSwitchDate);

        // Builds the 24 hour rows before any data arrives, so FillDay always has rows to place
        // items into.
        prepareDay(0, inflater);

        MainActivity activity = ((MainActivity) getActivity());
        // When canOpenHistory returns 2, the calendar button and both week strip rows are hidden.
        // popluteDay also skips filling the strip in that case.
        if (activity.canOpenHistory() == 2) {
            imgCalender.setVisibility(View.GONE);
            tblWeekDaysTitle.setVisibility(View.GONE);
            tblWeekDaysNumbers.setVisibility(View.GONE);
        }

        // history mode
        if (fullHistoryMode) {
            txtSwitchDisplayMode.setText(getString(R.string.history_btn_mode_full_mode));
        } else {
            txtSwitchDisplayMode.setText(getString(R.string.history_btn_mode_driver_mode));
        }

        // No list yet means a first load, which fetches from the server. Otherwise the kept items
        // are drawn again without a request.
        if (calendarItems == null) {
            popluteDay();
        } else {
            // get from list
            if (getActivity() != null) {
                FillDay(getActivity().getLayoutInflater());
            }
        }

        // Fills the row of weekday names; PopluteUpperBar2 fills the row of day numbers under it.
        GraphicHelper.initDaysTtlFromResource((TableRow) tblWeekDaysTitle, false);

        return myView;
    }

    /**
     * Attached to week strip cells when canOpenHistory returns 2. PaintAndSetText tags a past or
     * current day with a Calendar and a future day with null. A tagged cell therefore explains the
     * missing permission, and an untagged one reports a future date.
     */
    View.OnClickListener showNoPermission = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            Calendar cal = (Calendar) view.getTag();
            String ttl;
            String msg;

            if (cal != null) {
                ttl = getString(R.string.no_history_permission_title);
                msg = getString(R.string.no_history_change_permission_body);
            } else {
                ttl = getString(R.string.history_error_title);
                msg = getString(R.string.Futre_day);
            }

            GraphicHelper.ShowPopup_alert(
                    getActivity(),
                    ttl,
                    msg,
                    0,
                    null, false);
        }
    };

    /**
     * Tapping a strip cell makes its day the shown day and reloads the screen. A future cell
     * carries a null tag and only shows an error popup.
     */
    View.OnClickListener changeWeekDay = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Calendar cal = (Calendar) v.getTag();

            if (cal != null) {
                setDate(cal);
                ((HistoryDayView) HistoryDayView.this).popluteDay();
            } else {
                String ttl = getString(R.string.history_error_title);
                String msg = getString(R.string.Futre_day);
                GraphicHelper.ShowPopup_alert(
                        getActivity(),
                        ttl,
                        msg,
                        0,
                        null, false);
            }
        }
    };

    View.OnClickListener switchHistoryClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // A visible progress bar marks a running request. The tap is ignored so that two
            // responses don't fill the same rows.
            if (prgWaiting.getVisibility() == View.VISIBLE) {
                return;
            }

            switchHistoryMode();
        }
    };

    /**
     * Flips the shared mode flag, updates the button label and asks for the same day again in the
     * new mode. The response then replaces the list.
     */
    private void switchHistoryMode() {

        fullHistoryMode = !fullHistoryMode;

        if (fullHistoryMode) {
            txtSwitchDisplayMode.setText(getString(R.string.history_btn_mode_full_mode));
            askHistoryData(false);
        } else {
            txtSwitchDisplayMode.setText(getString(R.string.history_btn_mode_driver_mode));
            askHistoryData(true);
        }

    }

    /**
     * Event holder of each hour row: index 0 for 00:00 up to 23 for 23:00. Slot 24 is never filled
     * and stays null.
     */
    LinearLayout[] rows = null;

    /**
     * Runs once per fragment, guarded by rows being non-null. Each row is labelled with its hour
     * as two digits, so hour 7 shows 07:00. A non-zero from shifts the first hour; the loop then
     * stops at hour 24 and the remaining slots stay null.
     */
    private void prepareDay(int from, LayoutInflater inflater) {

        if (rows != null) {
            return;
        }

        rows = new LinearLayout[25];

        for (int i = 0; i < 24; i++) {
            int hour = from + i;
            if (hour >= 24) {
                return;
            }

            View rw = inflater.inflate(R.layout.day_row, scrollHolder, false);
            TextView txtTime = (TextView) rw.findViewById(R.id.txtTime);
            txtTime.setText(Utils.formatString("%02d:00", (hour >= 24 ? hour - 24 : hour)));

            rows[i] = ((LinearLayout) rw.findViewById(R.id.EventHolder));
            scrollHolder.addView(rw);
        }
    }

    /**
     * Converts density-independent pixels to pixels for the current screen, so 5 on a screen with
     * density 2.0 gives 10.
     */
    private float RealSize(int size) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size,
                getActivity().getResources().getDisplayMetrics());
    }

    /**
     * Adds one view per item in calendarItems to the row of its start hour. It never removes old
     * children; the callers clear the rows before refilling.
     */
    private void FillDay(LayoutInflater inflater) {

        prepareDay(0, inflater);

        int nSize = calendarItems != null ? calendarItems.size() : 0;

        if (nSize <= 0) {
            return;
        }

        // With a base hour of 0, row i stands for hour i.
        int minHour = 0;
        int rowIndex = minHour;

        for (int i = 0; i < nSize; i++) {

            // Each item gets its own horizontal container, and that container is what is added to
            // the hour row, so several items can share one hour.
            LinearLayout _cntr = new LinearLayout(getActivity());
            _cntr.setOrientation(LinearLayout.HORIZONTAL);

            VehicleCalendarTripsReport e = calendarItems.get(i);

            View historyItem;

            // 122: driver identification record
            if (e.getRequestType() == Constants.WHAT_GET_VEHICLE_CALENDAR_TRIPS_REPORT) {
                // Trip-report items are shown as a single padded text line built by
                // print_formatted.
                TextView tv = new TextView(getActivity());
                tv.setTextColor(Color.BLACK);
                historyItem = tv;

                int padding = (int) RealSize(5);
                // Gravity is LEFT when LTR is false and RIGHT when it is true.
                if (!LTR) {
                    tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                } else {
                    tv.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                }
                tv.setPadding(padding, padding, padding, padding);

                LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                tv.setLayoutParams(lp2);

                tv.setText(e.print_formatted());

            } else {

                // Every other item, such as a full-history point, uses the historyitem layout with
                // speed, address, icon and time.
                LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);

                LinearLayout cntr = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.historyitem, null);
                TextView txtSpeed = (TextView) cntr.findViewById(R.id.txtSpeed);
                TextView txtAdress = (TextView) cntr.findViewById(R.id.txtAdress);
                TextView txtTime = (TextView) cntr.findViewById(R.id.txtTime);
                TextView txtDate = (TextView) cntr.findViewById(R.id.txtDate);
                ImageView imghistoryEventIcon = (ImageView) cntr.findViewById(R.id.imghistoryEventIcon);

                txtSpeed.setText(e.getSpeed());
                txtAdress.setText(e.getStartAdress());
                txtTime.setText("");
                txtTime.setVisibility(View.GONE);

                // An Ecm of "-1" hides the icon but keeps its space (INVISIBLE), so the rows stay
                // aligned. convertReportItemsToCalenderItems sets "-1" for points that have no
                // IconID.
                if (imghistoryEventIcon != null) {
                    if (!e.getEcm().equals("-1")) {
                        imghistoryEventIcon.setVisibility(View.VISIBLE);
                        imghistoryEventIcon.setImageResource(Utils.getIconResId(e.getEcm()));
                    } else {
                        imghistoryEventIcon.setVisibility(View.INVISIBLE);
                    }
                }

                // Those two flags select the long time form; every other configuration shows the
                // short form.
                if (Constants.IS_ARGENTINA || Constants.IS_LACAJA) {
                    txtDate.setText(e.getLongTime());
                } else {
                    txtDate.setText(e.getShortTime());
                }

                txtSpeed.setTextColor(Color.BLACK);
                txtAdress.setTextColor(Color.BLACK);
                txtTime.setTextColor(Color.BLACK);
                txtDate.setTextColor(Color.BLACK);
                cntr.setLayoutParams(lp2);

                historyItem = cntr;
            }

            _cntr.addView(historyItem);
            // The item and its list position are stored on the view, so the shared click handler
            // can tell which record was tapped.
            historyItem.setTag(R.id.history_item, e);
            historyItem.setTag(R.id.history_index, i);

            historyItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Ignore taps while a request is running.
                    if (prgWaiting.getVisibility() == View.VISIBLE) {
                        return;
                    }

                    MainActivity activity = (MainActivity) getActivity();

                    VehicleCalendarTripsReport ve = (VehicleCalendarTripsReport) v.getTag(R.id.history_item);
                    Integer exclude_index = (Integer) v.getTag(R.id.history_index);

                    // 106: full history record, shown directly on the map
                    if (ve.getRequestType() == Constants.WHAT_GET_HISTORY) {
                        // A point already carries its own location, so the map opens at once with
                        // all points of the day and the tapped index.
                        activeTrip = ve;
                        ((MainActivity) getActivity()).openHistoryMap(reportItems, activeTrip, exclude_index);
                    } else {
                        // A trip has only a start and an end, so the points between its start and
                        // end dates are fetched first. With loadDataForList false, the response
                        // then opens the map with activeTrip.
                        activeTrip = ve;
                        loadDataForList = false;
                        GetReportExtended task = new GetReportExtended();
                        task.init(getActivity(), HistoryDayView.this);

                        Utils.writeLog("GET_REPORT_EXTENDED_2", "muserName = " + activity.muserName + ","
                                + activity.getSelectedItem().get_PlatformId() + "," + ve.getStartDate() + "," + ve.getEndDate());

                        // Shown before execute, so further taps are ignored until
                        // handleServerResponse hides it again.
                        prgWaiting.setVisibility(View.VISIBLE);
                        task.execute(activity.muserName,
                                activity.mpassword, activity.getSelectedItem().get_PlatformId() + "", ve.getStartDate(),
                                ve.getEndDate());
                    }

                }
            });

            // Start hour of the item, used to choose its row.
            int selected_hour = e.getStartHourFromDate(true);

            // search continues from the row of the previous item
            rowIndex = findRowIndex(minHour, rowIndex, selected_hour);

            Utils.writeLog("GET_REPORT_EXTENDED", "e = " + e.print_formatted() + " rowIndex = " + rowIndex + " minHour  = " + minHour
                    + " startHour = " + e.getStartHourFromDate(true));

            // Items must arrive sorted by start time, because each search starts at the previous
            // item's row. An item whose hour is earlier, or not found at all, gets -1 and is not
            // shown. Items at 08, 08 and 13 land in rows 8, 8 and 13; a fourth item at 07 would be
            // left out.
            if (rowIndex >= 0 && rowIndex < 25 && rows[rowIndex] != null) {
                rows[rowIndex].addView(_cntr);
            }

        }

    }

    /**
     * Fills one week strip cell. day_in_month is a zero-based offset from the 1st of refDate's
     * month: 0 to maxDaysInMonth−1 are days of that month, negative values fall in the previous
     * month and larger ones in the next. info is not read.
     */
    private void PaintAndSetText(ViewGroup tblRow, TripData info, int day_in_month, int index,
            int maxDaysInMonth, int maxDayInLastMonth, boolean monthSet, Calendar refDate) {
        int reverseIndex;

        ViewGroup cntr = tblRow;
        // With LTR false the cells are filled in index order; with LTR true they are filled from
        // the last child backwards, so Sunday ends up at the other end.
        if (!LTR) {
            reverseIndex = index;
        } else {
            reverseIndex = cntr.getChildCount() - 1 - index;
        }

        TextView txt = (TextView) cntr.getChildAt(reverseIndex);

        // Works on a copy, so setting the day or month here leaves the caller's refDate unchanged.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(refDate.getTimeInMillis());

        // Days of the month itself. Offset 4, for example, shows 05 and points the copy at the
        // 5th.
        if (day_in_month < maxDaysInMonth && day_in_month >= 0) {
            txt.setText(Utils.formatString("%02d", (day_in_month = day_in_month + 1)));
            c.set(Calendar.DAY_OF_MONTH, day_in_month);

            Calendar today = Calendar.getInstance();
            // A day later than now gets a null tag, which both click handlers treat as a future
            // day.
            if (c.getTimeInMillis() > today.getTimeInMillis()) {
                // future
                c = null;
            }

            txt.setTag(c);

            // Cells get changeWeekDay unless canOpenHistory returns 2. In that case only
            // non-highlighted cells get showNoPermission, and the highlighted cell keeps whatever
            // listener it had before.
            int n = ((MainActivity) getActivity()).canOpenHistory();
            if (n != 2) {
                txt.setOnClickListener(changeWeekDay);
            } else if (!monthSet) {
                txt.setOnClickListener(showNoPermission);
            }

            // The shown day is bold in the accent colour; the other days of the month are gray.
            if (monthSet) {
                txt.setTypeface(null, Typeface.BOLD);
                txt.setTextColor(ContextCompat.getColor(getActivity(), R.color.brightcolor));
            } else {
                txt.setTypeface(null, Typeface.NORMAL);
                txt.setTextColor(0xFF767676);
            }
        } else {
            // Days outside the month always get changeWeekDay, whatever canOpenHistory returns,
            // and are always drawn gray.
            txt.setOnClickListener(changeWeekDay);
            // Previous month: the day is offset + 1 + that month's length. With a 30-day previous
            // month, offset −2 gives 29 and −1 gives 30.
            if (day_in_month < 0) {

                c.add(Calendar.MONTH, -1);
                c.set(Calendar.DAY_OF_MONTH, (day_in_month = (((day_in_month + 1)) + maxDayInLastMonth)));
                txt.setText(Utils.formatString("%02d", day_in_month));
            } else {

                // Next month: the day is offset + 1 − this month's length. With a 31-day month,
                // offset 31 gives 01 and 32 gives 02.
                c.add(Calendar.MONTH, 1);
                c.set(Calendar.DAY_OF_MONTH, (day_in_month = (((day_in_month + 1)) - maxDaysInMonth)));
                txt.setText(Utils.formatString("%02d", day_in_month));
            }
            Calendar today = Calendar.getInstance();
            if (c.getTimeInMillis() > today.getTimeInMillis()) {
                // future
                c = null;
            }

            txt.setTag(c);

            txt.setTextColor(0xFF767676);
        }
    }

    /**
     * Fills the seven cells of the week that contains highlightDay, starting on Sunday.
     * currentMonth is zero-based, as read from Calendar.MONTH, and the year is taken from _date.
     */
    private void PopluteUpperBar2(int highlightDay, int currentMonth) {

        // Moving to the 1st of the previous month and rolling the day back by one wraps inside
        // that month to its last day, which gives its length; before May this is April's 30.
        Calendar currentMonthLastDay = Calendar.getInstance();
        currentMonthLastDay.set(Calendar.YEAR, _date.get(Calendar.YEAR));
        currentMonthLastDay.set(Calendar.MONTH, currentMonth - 1);
        currentMonthLastDay.set(Calendar.DAY_OF_MONTH, 1);
        currentMonthLastDay.roll(Calendar.DAY_OF_MONTH, -1);
        int maxDayInLastMonth = currentMonthLastDay.get(Calendar.DAY_OF_MONTH);

        // The same roll applied to the shown month gives that month's length.
        Calendar currentMonthCal = Calendar.getInstance();
        currentMonthCal.set(Calendar.YEAR, _date.get(Calendar.YEAR));
        currentMonthCal.set(Calendar.MONTH, currentMonth);
        currentMonthCal.set(Calendar.DAY_OF_MONTH, 1);
        currentMonthCal.roll(Calendar.DAY_OF_MONTH, -1);
        int lastDayOfCurrentMonth = currentMonthCal.get(Calendar.DAY_OF_MONTH);

        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday.
        currentMonthCal.set(Calendar.DAY_OF_MONTH, highlightDay);
        int highlightDayOfWeek = currentMonthCal.get(Calendar.DAY_OF_WEEK);

        // Offset of the week's Sunday from the 1st. For highlightDay 1 on a Tuesday (3) this is
        // −2. The cells then hold the previous month's last two days, then 01, highlighted at i =
        // 2, and then 02 to 05.
        int day_before_firstDay = highlightDay - highlightDayOfWeek;

        Utils.writeLog("PopluteUpperBar2", "MaxDayInMonth = " + lastDayOfCurrentMonth);
        Utils.writeLog("PopluteUpperBar2", "MaxDayInLastMonth = " + maxDayInLastMonth);
        Utils.writeLog("PopluteUpperBar2", "startDayOfWeek = " + day_before_firstDay);

        for (int i = 0; i < 7; i++) {
            int day_in_month = day_before_firstDay + i;

            Utils.writeLog("PopluteUpperBar2", "day of week = " + day_in_month);
            // A cell is highlighted when its column equals the shown day's weekday minus one.
            PaintAndSetText(
                    tblWeekDaysNumbers, null, day_in_month, i, lastDayOfCurrentMonth, maxDayInLastMonth,
                    ((i != highlightDayOfWeek - 1) ? (false)
                            : (true)),
                    currentMonthCal);
        }
    }

    /**
     * Refreshes the title and week strip for _date and starts the request for the current mode.
     * imgBusy is shown only when a list already exists, so on reloads; handleServerResponse or
     * popupResponse hides it again.
     */
    private void popluteDay() {

        if (calendarItems != null) {
            imgBusy.setVisibility(View.VISIBLE);
        }

        String ltr = getString(R.string.LTR);
        LTR = ltr.equals("YES");

        int rday = _date.get(Calendar.DAY_OF_MONTH);
        int rmounth = _date.get(Calendar.MONTH);
        int ryear = _date.get(Calendar.YEAR);
        int selectedWeekDay = _date.get(Calendar.DAY_OF_WEEK);

        String[] day_of_week_titles = getResources().getStringArray(R.array.day_of_week);

        String selectedMonthName = ((MainActivity) getActivity()).MonthConvertor(rmounth);
        // The two text directions order the title words differently. day_of_week is indexed by
        // DAY_OF_WEEK − 1, so Sunday is entry 0.
        if (LTR) {
            txtCurrentDay.setText(
                    getString(R.string.day) + " " + day_of_week_titles[selectedWeekDay - 1] + " " + rday + " " +
                            getString(R.string.of) + selectedMonthName + " " + ryear);

        } else {

            txtCurrentDay.setText(
                    day_of_week_titles[selectedWeekDay - 1] + " " + rday + " " + getString(R.string.of) + " " + selectedMonthName
                            + " " + ryear);
        }

        MainActivity activity = (MainActivity) getActivity();
        int n = activity.canOpenHistory();
        if (n != 2) {
            // The strip is filled only when canOpenHistory is not 2, which matches the hiding done
            // in onCreateView.
            PopluteUpperBar2(rday, rmounth);
        }

        // Driver mode is simply the opposite of the full-history flag.
        askHistoryData(!fullHistoryMode);
    }

    // Requests the following day's trips to find the end of a trip still open at midnight
    private void askHistoryEndData() {
        // Asks for the whole next day, from 00:00:00 to 23:59:00, with the same user, password and
        // platform as the first request.
        String muserName, mpassword, requestStartDate, requestEndDate, RequestPlatformID;
        MainActivity activity = (MainActivity) getActivity();
        Calendar nextDay = Calendar.getInstance();
        nextDay.setTimeInMillis(_date.getTimeInMillis());
        // add carries over month and year ends, so the last day of a month is followed by the 1st
        // of the next month.
        nextDay.add(Calendar.DAY_OF_MONTH, 1);

        int selectedStartYear = nextDay.get(Calendar.YEAR);
        int selectedStartDay = nextDay.get(Calendar.DAY_OF_MONTH);
        int selectedStartMonth = nextDay.get(Calendar.MONTH) + 1;

        int selectedEndYear = nextDay.get(Calendar.YEAR);
        int selectedEndDay = nextDay.get(Calendar.DAY_OF_MONTH);
        int selectedEndMonth = nextDay.get(Calendar.MONTH) + 1;

        requestStartDate = Utils.formatString("%04d-%02d-%02dT%02d:%02d:00", selectedStartYear, selectedStartMonth, selectedStartDay, 0,
                0);
        requestEndDate = Utils.formatString("%04d-%02d-%02dT%02d:%02d:00", selectedEndYear, selectedEndMonth, selectedEndDay, 23, 59);

        muserName = activity.muserName;
        mpassword = activity.mpassword;
        RequestPlatformID = activity.getSelectedItem().get_PlatformId() + "";

        GetVehicleCalendarTripsReport task = new GetVehicleCalendarTripsReport();
        task.init(activity, this);
        // prgWaiting is not touched here. It is still visible from the first request, whose
        // handling returned early before hiding it.
        task.markAsExtraRequest();

        task.execute(muserName, mpassword, RequestPlatformID, requestStartDate, requestEndDate);
    }

    /**
     * Asks for the whole of _date, from 00:00 to 23:59, in the given mode. When there is no
     * activity or no selected item, nothing is sent and prgWaiting stays as it was.
     */
    private void askHistoryData(boolean driverMode) {

        String muserName, mpassword, requestStartDate, requestEndDate, RequestPlatformID;

        MainActivity activity = (MainActivity) getActivity();

        Calendar calendar_before = Calendar.getInstance();
        calendar_before.setTimeInMillis(_date.getTimeInMillis());
        calendar_before.add(Calendar.DAY_OF_MONTH, -1);

        int selectedStartYear = _date.get(Calendar.YEAR);
        int selectedStartDay = _date.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH is zero-based, hence the + 1: March (2) is written as 03 in the request
        // dates.
        int selectedStartMonth = _date.get(Calendar.MONTH) + 1;

        int selectedEndYear = _date.get(Calendar.YEAR);
        int selectedEndDay = _date.get(Calendar.DAY_OF_MONTH);
        int selectedEndMonth = _date.get(Calendar.MONTH) + 1;

        requestStartDate = Utils.formatString("%04d-%02d-%02dT%02d:%02d:00", selectedStartYear, selectedStartMonth, selectedStartDay, 0,
                0);
        requestEndDate = Utils.formatString("%04d-%02d-%02dT%02d:%02d:00", selectedEndYear, selectedEndMonth, selectedEndDay, 23, 59);

        if (activity != null) {

            if (activity.getSelectedItem() != null) {
                muserName = activity.muserName;
                mpassword = activity.mpassword;
                RequestPlatformID = activity.getSelectedItem().get_PlatformId() + "";

                // Shown before the task starts. handleServerResponse hides it again, except when
                // it chains the next-day request.
                prgWaiting.setVisibility(View.VISIBLE);
                // Driver mode fetches the trips report; full mode fetches every recorded point of
                // the day.
                if (driverMode) {
                    GetVehicleCalendarTripsReport task = new GetVehicleCalendarTripsReport();
                    task.init(activity, this);
                    task.execute(muserName, mpassword, RequestPlatformID, requestStartDate, requestEndDate);
                } else {
                    GetHistory task = new GetHistory();
                    task.init(activity, this);
                    task.execute(muserName, mpassword, RequestPlatformID, requestStartDate, requestEndDate);
                }

            }
        }

    }

    /**
     * Turns one record map into a Report_extended, with missing keys becoming "0". Without a
     * previous event a new one is made. Otherwise the previous object is reused only when its
     * equals(lat, lon, ecm, date) matches, so consecutive records for the same point merge into
     * one object.
     */
    private Report_extended parseReport_extended(Report_extended lastReportEvent, HashMap<String, Object> items) {

        String strLat = "0";
        String strLon = "0";
        String strAddress = "0";
        String strDate = "0";
        String strDateTimeUTC = "0";
        String strDateTimeFormated = "0";
        String strEcm = "0";
        String strSpeed = "0";
        String strHead = "0";

        final String LatKey = "Lat";
        final String LonKey = "Lon";
        final String AddressKey = "Address";
        final String DateKey = "Date";
        final String DateTimeUTCKey = "DateTimeUTC";
        final String DateTimeFormatedKey = "DateTimeFormated";
        final String EcmKey = "Ecm";
        final String SpeedKey = "Speed";
        final String HeadKey = "Head";

        strLat = (String) items.get(LatKey);
        strLon = (String) items.get(LonKey);
        strAddress = (String) items.get(AddressKey);
        strDate = (String) items.get(DateKey);
        strDateTimeUTC = (String) items.get(DateTimeUTCKey);
        strDateTimeFormated = (String) items.get(DateTimeFormatedKey);
        strEcm = (String) items.get(EcmKey);
        strSpeed = (String) items.get(SpeedKey);
        strHead = (String) items.get(HeadKey);

        // Missing values become "0". The extended-report handler later drops any point whose Lat
        // or Lon is "0".
        if (strLat == null) {
            strLat = "0";
        }
        if (strLon == null) {
            strLon = "0";
        }
        if (strAddress == null) {
            strAddress = "0";
        }
        if (strDate == null) {
            strDate = "0";
        }
        if (strDateTimeUTC == null) {
            strDateTimeUTC = "0";
        }

        if (strDateTimeFormated == null) {
            strDateTimeFormated = "0";
        }

        if (strEcm == null) {
            strEcm = "0";
        }
        if (strSpeed == null) {
            strSpeed = "0";
        }

        if (strHead == null) {
            strHead = "0";
        }

        if (lastReportEvent == null) {

            lastReportEvent = new Report_extended();
            lastReportEvent.setAddress(strAddress);
            lastReportEvent.setDate(strDate);
            lastReportEvent.setDateUTC(strDateTimeUTC);
            lastReportEvent.setLat(strLat);
            lastReportEvent.setLon(strLon);
            lastReportEvent.setEcm(strEcm);
            lastReportEvent.setHead(strHead);

            lastReportEvent.setSpeed(strSpeed);
            lastReportEvent.setDateFormat(strDateTimeFormated);

            int i = 0;
            HashMap<String, Object> statusItems;

            // Status entries are read as StatusData0, StatusData1 and so on; copying stops at the
            // first missing index.
            statusItems = (HashMap<String, Object>) items.get("StatusData" + i);

            while (statusItems != null) {
                lastReportEvent.setStatusData("StatusData" + i, statusItems);
                i++;
                statusItems = (HashMap<String, Object>) items.get("StatusData" + i);
            }
        } else {

            // A different point starts a fresh object. The same point is updated in place, so the
            // caller gets back the very instance it passed in.
            if (!lastReportEvent.equals(strLat, strLon, strEcm, strDate)) {
                lastReportEvent = new Report_extended();
            }

            lastReportEvent.setAddress(strAddress);
            lastReportEvent.setDate(strDate);
            lastReportEvent.setDateUTC(strDateTimeUTC);
            lastReportEvent.setLat(strLat);
            lastReportEvent.setLon(strLon);
            lastReportEvent.setEcm(strEcm);
            lastReportEvent.setHead(strHead);

            lastReportEvent.setSpeed(strSpeed);
            lastReportEvent.setDateFormat(strDateTimeFormated);

            int i = 0;
            HashMap<String, Object> statusItems;

            statusItems = (HashMap<String, Object>) items.get("StatusData" + i);
            int currentCount = 0;

            // append after the status entries already stored on the same event
            if (lastReportEvent.getStatusData() != null) {

                // Counts the status entries already stored on the event, stopping at the first
                // gap.
                statusItems = lastReportEvent.getStatusData("StatusData" + i);
                while (statusItems != null) {
                    currentCount++;
                    statusItems = lastReportEvent.getStatusData("StatusData" + currentCount);
                }
            }

            statusItems = (HashMap<String, Object>) items.get("StatusData" + i);

            while (statusItems != null) {
                // New entries are shifted by that count. With StatusData0 and StatusData1 already
                // stored, the record's StatusData0 becomes StatusData2.
                lastReportEvent.setStatusData("StatusData" + (i + currentCount), statusItems);
                i++;
                statusItems = (HashMap<String, Object>) items.get("StatusData" + i);
            }

        }

        return lastReportEvent;
    }

    /**
     * Pattern for server dates once the T separator has been replaced by a space.
     */
    final String dateFormat = "yyyy-MM-dd HH:mm:ss";

    /**
     * Returns epoch milliseconds in the device's default time zone. When the text cannot be parsed
     * the exception is swallowed and 0 is returned.
     */
    private long parseDateToTime(String date) {

        if (date.contains("T")) {
            // 2017-01-25T16:00:00
            date = date.replace("T", " ");
        }

        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        Date dt = null;
        long ms = 0;
        try {
            dt = sdf.parse(date);

        } catch (ParseException e) {

        }
        if (dt != null) {
            ms = dt.getTime();
        }

        return ms;

    }

    /**
     * Folds one record into the trip being built and returns it. A full-history record always
     * becomes its own single-point event. Ecm 40 opens an event, or sets its end when it comes
     * more than a minute after the start; 41 sets the end of an open event. Any other record
     * returns calenderEvent unchanged, and 41 with nothing open returns null.
     */
    private VehicleCalendarTripsReport parseVehicleCalendarTripsReport(VehicleCalendarTripsReport calenderEvent,
            HashMap<String, Object> items, int requestType) {

        int iecm = 0;
        String tempecm = (String) items.get("Ecm");

        if (tempecm != null) {
            // A non-numeric Ecm throws NumberFormatException here.
            iecm = Integer.parseInt(tempecm);
        }

        String strSpeed = "0";

        Utils.writeLog("CalendarTripsReport", "parseVehicleCalendarTripsReport iecm = " + iecm);

        // Start and end are the same point, so every full-history event has an end date and the
        // caller always keeps it.
        if (requestType == Constants.WHAT_GET_HISTORY) {
            calenderEvent = new VehicleCalendarTripsReport();
            calenderEvent.setRequestType(requestType);
            if (items.containsKey("Speed")) {
                strSpeed = (String) items.get("Speed");
            }

            calenderEvent.setStartAdress((String) items.get("Address"));
            calenderEvent.setStartDate((String) items.get("Date"));
            calenderEvent.setStartLat((String) items.get("Lat"));
            calenderEvent.setStartLon((String) items.get("Lon"));

            calenderEvent.setEndAdress((String) items.get("Address"));
            calenderEvent.setEndDate((String) items.get("Date"));
            calenderEvent.setEndLat((String) items.get("Lat"));
            calenderEvent.setEndLon((String) items.get("Lon"));

            // Ecm defaults to an empty string when the record has no Ecm key.
            calenderEvent.setEcm("");
            if (items.containsKey("Ecm")) {
                calenderEvent.setEcm((String) items.get("Ecm"));
            }

            calenderEvent.setSpeed(strSpeed);

        } else if (iecm == 40) {
            // Nothing is open yet: this record's place and time become the start, and the end
            // stays unset until a later record supplies it.
            if (calenderEvent == null) {
                calenderEvent = new VehicleCalendarTripsReport();
                calenderEvent.setRequestType(requestType);
                if (items.containsKey("Speed")) {
                    strSpeed = (String) items.get("Speed");
                }

                calenderEvent.setStartAdress((String) items.get("Address"));
                calenderEvent.setStartDate((String) items.get("Date"));
                calenderEvent.setStartLat((String) items.get("Lat"));
                calenderEvent.setStartLon((String) items.get("Lon"));
                calenderEvent.setEcm("");
                if (items.containsKey("Ecm")) {
                    calenderEvent.setEcm((String) items.get("Ecm"));
                }
                calenderEvent.setSpeed(strSpeed);

                Utils.writeLog("CalendarTripsReport", "start date = " + ((String) items.get("Date")));

            } else {
                String currentStr = (String) items.get("Date");
                Utils.writeLog("CalendarTripsReport", "current date = " + ((String) items.get("Date")));
                Utils.writeLog("CalendarTripsReport", "old date = " + calenderEvent.getStartDate());

                // Both times come from parseDateToTime, so an unparsable date counts as 0. With a
                // start at 09:00:00, a record at 09:00:30 gives 30000 ms and is ignored, while one
                // at 09:10:00 gives 600000 ms and becomes the end.
                long lastTime = parseDateToTime(calenderEvent.getStartDate());

                long currentTime = (currentStr != null ? parseDateToTime((String) items.get("Date")) : 0);

                long diff = currentTime - lastTime;

                Utils.writeLog("CalendarTripsReport", "diff = " + diff);

                // Records within a minute of the start leave the event open.
                if (diff > (60 * 1000)) {

                    calenderEvent.setRequestType(requestType);
                    calenderEvent.setEndAdress((String) items.get("Address"));
                    calenderEvent.setEndDate((String) items.get("Date"));
                    calenderEvent.setEndLat((String) items.get("Lat"));
                    calenderEvent.setEndLon((String) items.get("Lon"));
                }

            }
        } else if (iecm == 41) {
            // Without an open event, a 41 record is dropped and null is returned.
            if (calenderEvent != null) {
                calenderEvent.setRequestType(requestType);
                calenderEvent.setEndAdress((String) items.get("Address"));
                calenderEvent.setEndDate((String) items.get("Date"));
                calenderEvent.setEndLat((String) items.get("Lat"));
                calenderEvent.setEndLon((String) items.get("Lon"));

                calenderEvent.setEcm("");
                if (items.containsKey("Ecm")) {
                    calenderEvent.setEcm((String) items.get("Ecm"));
                }

                if (items.containsKey("Speed")) {
                    strSpeed = (String) items.get("Speed");
                }
                calenderEvent.setSpeed(strSpeed);

            }
        }

        return calenderEvent;
    }

    /**
     * Trips or points of the shown day in response order; FillDay draws from this list.
     */
    ArrayList<VehicleCalendarTripsReport> calendarItems = null;

    /**
     * Receives popup answers on the main thread. super.dispatchMessage runs first, and then the
     * switch reacts to the message code.
     */
    Handler popupResponse = new Handler(Looper.getMainLooper()) {

        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            switch (msg.what) {

                // Leaves the screen the same way the exit button does.
                case NOTIFY_BEFORE_EXIT:
                    getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

                    break;

                case NOTIFY_SWITCH_FULL:
                    // POSITIVE switches to full history and reloads the day; NEGATIVE leaves the
                    // screen; NEUTRAL only hides imgBusy, which handleServerResponse left visible
                    // when driver mode found nothing.
                    if (msg.arg1 == GraphicHelper.POSITIVE) {
                        fullHistoryMode = true;
                        txtSwitchDisplayMode.setText(getString(R.string.history_btn_mode_full_mode));
                        askHistoryData(false);
                    } else if (msg.arg1 == GraphicHelper.NEGATIVE) {
                        Activity activity = getActivity();
                        if (activity != null) {

                            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                        }
                    } else if (msg.arg1 == GraphicHelper.NEUTRAL) {
                        imgBusy.setVisibility(View.GONE);
                    }

                    break;
            }
        }
    };

    // Trip still open at the end of the day, completed by the follow-up request
    VehicleCalendarTripsReport lastCalenderEvent = null;

    /**
     * Entry point for every task started here. The message code says which request finished and
     * arg1 gives its result. Responses that arrive while the fragment is not resumed are dropped.
     */
    @Override
    public void handleServerResponse(Message msg) {

        if (!isResumed()) {
            return;
        }

        if (msg == null) {
            return;
        }

        if (!isResumed()) {
            return;
        }

        if (msg.what == Constants.WHAT_GET_HISTORY || msg.what == Constants.WHAT_GET_VEHICLE_CALENDAR_TRIPS_REPORT) {

            // A changed password or removed user sends the app back to the login screen, and
            // nothing else is done.
            if (msg.arg1 == Constants.ARG_RESULT_CHANGE_PASS || msg.arg1 == Constants.ARG_RESULT_REMOVE_USER) {
                PasswordChangedHelper.revertFragmentBackToLogin(getActivity(), msg.arg1);
                return;
            }

            if (msg.arg1 == Constants.ARG_RESULT_OK) {

                boolean searchOnlyForFirstEvent = false;
                HashMap<String, Object> items = (HashMap<String, Object>) msg.obj;

                // When the result carries searchOnlyForFirstEvent, the current list is kept and
                // the trip stored in lastCalenderEvent is continued using only the first record.
                if (items.containsKey("searchOnlyForFirstEvent")) {
                    searchOnlyForFirstEvent = (boolean) items.get("searchOnlyForFirstEvent");
                }

                VehicleCalendarTripsReport calenderEvent = null;
                Report_extended lastReportEvent = null;

                // An ordinary response replaces the day, so the old items and the children of
                // every hour row are removed before parsing.
                if (!searchOnlyForFirstEvent) {
                    if (calendarItems != null) {
                        calendarItems.clear();
                        for (int i = 0; i < rows.length; i++) {

                            if (i >= 25) {
                                break;
                            }

                            if (rows[i] != null && rows[i].getChildCount() > 0) {
                                rows[i].removeAllViews();
                            }
                        }
                    }

                }

                int i = 0;
                HashMap<String, Object> items2;

                items2 = (HashMap<String, Object>) items.get("Record" + i);

                if (calendarItems == null) {
                    calendarItems = new ArrayList<VehicleCalendarTripsReport>();
                } else if (!searchOnlyForFirstEvent) {
                    calendarItems.clear();
                }

                if (searchOnlyForFirstEvent) {
                    // keep last calendar object
                    calenderEvent = lastCalenderEvent;
                }

                // Rebuilt for every history response, including the next-day one.
                reportItems = new ArrayList<Report_extended>();

                while (items2 != null) {

                    // Each record feeds two results: the trip being built, and a separate point
                    // for the map.
                    calenderEvent = parseVehicleCalendarTripsReport(calenderEvent, items2, msg.what);

                    // Reset for every record, so in this path each record gets its own
                    // Report_extended and nothing merges.
                    lastReportEvent = null;
                    lastReportEvent = parseReport_extended(lastReportEvent, items2);
                    lastReportEvent.setRequestType(msg.what);

                    if (!reportItems.contains(lastReportEvent)) {
                        reportItems.add(lastReportEvent);
                    }

                    String str_ecm = (String) items2.get("Ecm");
                    if (str_ecm == null) str_ecm = "";

                    // The trip is kept when it has a non-empty end date and this record is a 40 or
                    // a 41, or when the response is a full-history one.
                    if ((str_ecm.equals("40") || str_ecm.equals("41") || msg.what == Constants.WHAT_GET_HISTORY) &&
                            calenderEvent != null &&
                            calenderEvent.getEndDate() != null && calenderEvent.getEndDate().length() > 0) {

                        calendarItems.add(calenderEvent);

                        // A 40 that ended one trip also starts the next trip from the same record.
                        // After a 41 or a full-history record, nothing stays open.
                        if (str_ecm.equals("40")) {
                            // reset start event
                            calenderEvent = parseVehicleCalendarTripsReport(null, items2, msg.what);
                        } else {
                            calenderEvent = null;
                        }

                    }

                    // The next-day response looks only at its first record.
                    if (searchOnlyForFirstEvent) {
                        break;
                    }

                    i++;
                    items2 = (HashMap<String, Object>) items.get("Record" + i);
                }

                // set start date and end date
                if (calenderEvent != null &&
                        !searchOnlyForFirstEvent && calenderEvent.getEndDate() == null) {
                    // A trip still open at the end of the day is kept and the next day is
                    // requested. Returning here leaves prgWaiting visible and the cleared list
                    // undrawn until that response arrives.
                    lastCalenderEvent = calenderEvent;

                    askHistoryEndData();
                    return;
                } else {
                    // Reached for a complete day or after the next-day response. Clearing
                    // lastCalenderEvent stops a later response from continuing it.
                    prgWaiting.setVisibility(View.GONE);
                    lastCalenderEvent = null;
                }

                Calendar todayCal = Calendar.getInstance();
                // A leftover event on today's date gets the current time as its end, with the
                // vehicle's present address and position as its end point. MONTH is zero-based and
                // written + 1, so 14:05:09 on the 3rd of March becomes …-03-03T14:05:09.
                if (calenderEvent != null && calenderEvent.isCurrentDay(todayCal)) {

                    int end_year = todayCal.get(Calendar.YEAR);
                    int end_month = todayCal.get(Calendar.MONTH);
                    int end_day = todayCal.get(Calendar.DAY_OF_MONTH);
                    int end_hour = todayCal.get(Calendar.HOUR_OF_DAY);
                    int end_min = todayCal.get(Calendar.MINUTE);
                    int end_sec = todayCal.get(Calendar.SECOND);

                    String newDateStr = Utils.formatString("%04d-%02d-%02dT%02d:%02d:%02d", end_year, end_month + 1, end_day,
                            end_hour, end_min, end_sec);
                    calenderEvent.setEndDate(newDateStr);

                    calenderEvent.setEndAdress(((MainActivity) getActivity()).getSelectedItem().get_Address());
                    calenderEvent.setEndLat(((MainActivity) getActivity()).getSelectedItem().get_Lat());
                    calenderEvent.setEndLon(((MainActivity) getActivity()).getSelectedItem().get_Lon());
                    calendarItems.add(calenderEvent);

                }

                // The list is drawn when anything was found; otherwise the no-history dialog is
                // offered.
                if (calendarItems != null && calendarItems.size() > 0) {
                    if (getActivity() != null) {
                        FillDay(getActivity().getLayoutInflater());
                    }
                } else {

                    boolean driverHistoryMode = msg.what == Constants.WHAT_GET_VEHICLE_CALENDAR_TRIPS_REPORT;
                    showNoDriveHistoryDialog(driverHistoryMode);
                    // In driver mode imgBusy stays visible until the dialog is answered;
                    // popupResponse hides it for the NEUTRAL answer.
                    if (driverHistoryMode) {
                        return;
                    }
                }

                imgBusy.setVisibility(View.GONE);
            } else {
                // Failed request: driver mode shows the same no-history dialog, and full mode
                // shows a connection error popup.
                prgWaiting.setVisibility(View.GONE);

                boolean driverHistoryMode = msg.what == Constants.WHAT_GET_VEHICLE_CALENDAR_TRIPS_REPORT;

                if (driverHistoryMode) {
                    showNoDriveHistoryDialog(driverHistoryMode);
                } else {
                    String ttl = getString(R.string.Internet_Error_Title);
                    String msgtxt = getString(R.string.Internet_Error);

                    GraphicHelper.ShowPopup_alert(
                            getActivity(),
                            ttl,
                            msgtxt,
                            0,
                            popupResponse, false);
                }
            }

        } else if (msg.what == Constants.WHAT_GET_REPORT_EXTENDED) {

            // Extended report for a single trip, requested from the list click handler.
            if (msg.arg1 == Constants.ARG_RESULT_CHANGE_PASS || msg.arg1 == Constants.ARG_RESULT_REMOVE_USER) {
                PasswordChangedHelper.revertFragmentBackToLogin(getActivity(), msg.arg1);
                return;
            } else if (msg.arg1 == Constants.ARG_RESULT_OK) {

                HashMap<String, Object> items = (HashMap<String, Object>) msg.obj;
                int cnt = 0;
                HashMap<String, Object> hm = (HashMap<String, Object>) items.get("Record" + cnt);
                // Carried from record to record, so consecutive records at the same point merge
                // into one Report_extended.
                Report_extended lastReportEvent = null;

                reportItems = new ArrayList<Report_extended>();

                while (hm != null) {

                    lastReportEvent = parseReport_extended(lastReportEvent, hm);

                    // Points whose Lat or Lon is "0", including values missing from the record,
                    // are not listed, and the loop moves on to the next record.
                    if (lastReportEvent.getLat().equals("0") || lastReportEvent.getLon().equals("0")) {
                        cnt++;
                        hm = (HashMap<String, Object>) items.get("Record" + cnt);
                        continue;
                    }

                    for (final String arrayKey : hm.keySet()) {
                        Utils.writeLog("GET_REPORT_EXTENDED_2", arrayKey + ":" + (hm.get(arrayKey)));
                    }

                    // A merged point is the same instance as the one already added, so this check
                    // keeps it from appearing twice.
                    if (!reportItems.contains(lastReportEvent)) {
                        reportItems.add(lastReportEvent);
                    }

                    cnt = cnt + 1;
                    hm = (HashMap<String, Object>) items.get("Record" + cnt);

                }

                // loadDataForList decides whether the points replace the day list or are shown on
                // the map for activeTrip.
                if (loadDataForList) {
                    if (reportItems != null && reportItems.size() > 0) {
                        convertReportItemsToCalenderItems();
                        if (getActivity() != null) {
                            FillDay(getActivity().getLayoutInflater());
                        }
                    } else {
                        showNoDriveHistoryDialog(false);
                    }
                } else {
                    // Opens the map with the fetched points and the tapped trip. With no usable
                    // points, a missing-data popup is shown instead.
                    if (reportItems != null && reportItems.size() > 0) {
                        for (Report_extended re : reportItems) {

                            Utils.writeLog("GET_REPORT_EXTENDED_3", re.print());
                        }

                        ((MainActivity) getActivity()).openHistoryMap(reportItems, activeTrip);
                    } else {
                        String ttl = getString(R.string.History_title);
                        String msgtxt = getString(R.string.History_missing_data);

                        GraphicHelper.ShowPopup_alert(
                                getActivity(),
                                ttl,
                                msgtxt,
                                0,
                                popupResponse, false);
                    }
                }

            }

            // Reached for every extended-report result except a password change or removed user,
            // which returned earlier.
            prgWaiting.setVisibility(View.GONE);
        }

    }

    /**
     * Shows the no-history dialog with a full-report button (driver mode only), an another-date
     * button (unless canOpenHistory returns 2) and a close button. When both optional buttons are
     * dropped, the message becomes the no-permission text. The answer comes back to popupResponse
     * as NOTIFY_SWITCH_FULL.
     */
    private void showNoDriveHistoryDialog(boolean driverHistoryMode) {

        String ttl, msgtxt, button1, button2, button3;

        ttl = getString(R.string.history_error_title);
        msgtxt = getString(R.string.platform_map_no_history_for_date_driver_log);
        button1 = getString(R.string.pick_full_report_btn);
        button2 = getString(R.string.pick_another_date_btn);
        button3 = getString(R.string.close);

        if (!driverHistoryMode) {
            msgtxt = getString(R.string.platform_map_no_history_for_date_full_report);
            button1 = null;
        }

        MainActivity activity = ((MainActivity) getActivity());
        int n = activity.canOpenHistory();
        if (n == 2) {
            button2 = null;
        }

        if (button1 == null && button2 == null) {
            msgtxt = getString(R.string.platform_map_no_history_permission_no_history_full_report);
        }

        // Buttons are passed in the order full report, close, another date.
        GraphicHelper.ShowPopupThreeQuestions(
                getActivity(),
                ttl,
                msgtxt,
                button1, button3, button2,
                NOTIFY_SWITCH_FULL, popupResponse, false);
    }

    /**
     * Turns each point in reportItems into a single-point list item typed as full history. FillDay
     * then shows it with the point layout, and a tap opens the map directly. The rows are cleared
     * here because FillDay only appends.
     */
    private void convertReportItemsToCalenderItems() {
        if (reportItems == null || reportItems.size() == 0) {
            return;
        }

        if (calendarItems == null) {
            calendarItems = new ArrayList<VehicleCalendarTripsReport>();
        } else {
            calendarItems.clear();
        }

        for (int i = 0; i < rows.length; i++) {
            if (rows[i] != null && rows[i].getChildCount() > 0) {
                rows[i].removeAllViews();
            }
        }

        for (int i = 0; i < reportItems.size(); i++) {
            Report_extended e = reportItems.get(i);
            VehicleCalendarTripsReport calenderEvent = new VehicleCalendarTripsReport();
            calenderEvent.setRequestType(Constants.WHAT_GET_HISTORY);
            calenderEvent.setSpeed(e.getSpeed());
            calenderEvent.setStartAdress(e.getAddress());
            calenderEvent.setStartDate(e.getDate());
            calenderEvent.setStartLat(e.getLat());
            calenderEvent.setStartLon(e.getLon());
            calenderEvent.setEndAdress(e.getAddress());
            calenderEvent.setEndDate(e.getDate());
            calenderEvent.setEndLat(e.getLat());
            calenderEvent.setEndLon(e.getLon());
            calenderEvent.setEcm("");

            // set iconID
            if (e.getStatusData() != null) {

                // The first status entry with an IconID, in the key set's iteration order, sets
                // the icon. Entries checked before it set "-1", which is then overwritten. An
                // empty status map leaves Ecm as the empty string.
                Set<String> arrayKeys = e.getStatusData().keySet();

                // Checks that the result has any icon id
                for (final String arrayKey : arrayKeys) {

                    HashMap<String, Object> map = e.getStatusData(arrayKey);
                    if (map != null && map.containsKey("IconID")) {
                        calenderEvent.setEcm((String) map.get("IconID"));
                        break;
                    } else {
                        calenderEvent.setEcm("-1");
                    }
                }

            } else {
                // No status data means "-1", so FillDay hides the icon.
                calenderEvent.setEcm("-1");
            }

            calendarItems.add(calenderEvent);
        }

        // This path hides prgWaiting itself, and handleServerResponse hides it once more
        // afterwards.
        prgWaiting.setVisibility(View.GONE);
    }

    /**
     * Searches the hour rows from rowIndex up to 23 for the row whose hour equals startHour, and
     * returns its index or -1. Row i stands for hour minHour + i, wrapped past midnight, so with
     * minHour 20 row 5 is hour 1. FillDay passes minHour 0, where row i is hour i.
     */
    private int findRowIndex(int minHour, int rowIndex, int startHour) {

        for (int i = rowIndex; i < 24; i++) {
            int rowHour = minHour + i;

            if (rowHour >= 24) {
                // wrap past midnight
                rowHour = rowHour - 24;

                if (rowHour == startHour) {
                    return i;
                }
            } else {
                if (rowHour == startHour) {
                    return i;
                }
            }
        }

        return -1;
    }

}
