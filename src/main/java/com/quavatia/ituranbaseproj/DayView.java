/*
 * Builds one day's screen inside a fragment: twenty-four hourly rows filled with the day's trip
 * intervals, a title line with the weekday and date, and a seven-cell week strip. The caller sets
 * the day's TripData, the list of days and the strip's starting indexes before onCreateView runs.
 * onCreateView reads the TripData and the list directly, so both must be set first; only a missing
 * date is replaced by now. Tapping an interval opens its trip, tapping a strip day asks
 * MainActivity for a new day view, and both exit controls send a back key press.
 */
package com.quavatia.ituranbaseproj;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quavatia.ituranbaseproj.dataHolder.FifteenMinuteIntervals_Data;
import com.quavatia.ituranbaseproj.dataHolder.TripData;
import com.quavatia.ituranbaseproj.utils.Converter;
import com.quavatia.ituranbaseproj.utils.GraphicHelper;
import com.quavatia.ituranbaseproj.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class DayView extends Fragment {
    View myView = null;
    /**
     * Replaced by FillDay with one event holder per hour, indexed 0 to 23 by hour of day.
     */
    LinearLayout[] rows = new LinearLayout[18];
    TripData _events = null;
    /**
     * Day entries the week strip reads from; strip cell i uses entry i + _evnetIndexStart.
     */
    ArrayList<TripData> _Allevents = null;
    Calendar _date = null;

    /**
     * Only stored here, to be handed back to MainActivity.changeDayView when another strip day is
     * tapped.
     */
    int _dayStart;
    int _evnetIndexStart;
    ImageView btnExit, imgCalender;
    LinearLayout scrollHolder;
    ViewGroup tblWeekDaysNumbers;
    TextView txtDayTitle, txtCurrentDay;
    /**
     * True when the R.string.LTR resource is "YES"; it decides at which end of the strip cell 0
     * sits.
     */
    boolean LTR;

    public void setDate(Calendar date) {
        _date = date;
    }

    public void setEvents(TripData events) {
        this._events = events;
    }

    public void setAllEvents(ArrayList<TripData> AllEvents) {
        this._Allevents = AllEvents;
    }

    public void setCurrentMonth(Calendar date) {
        this._date = date;
    }

    public void setStartingIndexs(int evnetIndexStart, int dayStart) {
        _dayStart = dayStart;
        _evnetIndexStart = evnetIndexStart;
    }

    /**
     * Converts a dp count to pixels for the current display, e.g. 5 at density 2.0 gives 10.0.
     */
    private float RealSize(int pixels) {
        int unit = TypedValue.COMPLEX_UNIT_DIP;
        float real = TypedValue.applyDimension(unit, pixels, getActivity().getResources().getDisplayMetrics());
        return real;
    }

    View.OnClickListener Exit = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // simulate a back key press to leave the day view
            getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            // Sending the key-up after the key-down gives a complete press, as a physical back
            // button would.
            getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
    };
    /**
     * Inflates one day_row per hour, labelled "00:00" to "23:00", into scrollHolder and keeps each
     * row's EventHolder in rows. It then adds a coloured, tappable block to the row of the hour of
     * each interval flagged as having a trip.
     */
    private void FillDay(LayoutInflater inflater) {
        rows = new LinearLayout[24];
        for (int i = 0; i < 24; i++) {
            View row = inflater.inflate(R.layout.day_row, scrollHolder, false);
            TextView txtTime = (TextView) row.findViewById(R.id.txtTime);
            txtTime.setText(Utils.formatString("%02d:00", i));
            rows[i - (0)] = (LinearLayout)row.findViewById(R.id.EventHolder);
            scrollHolder.addView(row);
        }

        if (_events != null && _events.get_AllEvents() != null) {
            for (int i = 0; i < _events.get_AllEvents().size(); i++) {
                FifteenMinuteIntervals_Data curItem = (FifteenMinuteIntervals_Data) _events.get_AllEvents().get(i);
                if (curItem.isHas_trip()) {
                    // The hour is the text before the first colon of the interval time, so "09:45"
                    // lands in rows[9].
                    int row = Integer.parseInt(curItem.getTime().split(":")[0]);
                    LinearLayout innerHolder = new LinearLayout(getActivity());
                    innerHolder.setOrientation(LinearLayout.HORIZONTAL);
                    TextView txtEvent = new TextView(getActivity());
                    // Padding of 5 dp on every side, converted to pixels.
                    int mergin = (int) RealSize(5);
                    txtEvent.setPadding(mergin, mergin, mergin, mergin);
                    txtEvent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    txtEvent.setText(curItem.getDetails());
                    // Without a colour string the block keeps the default background and text
                    // colour.
                    if (curItem.getColor() != null) {
                        int color = Converter.getColorFromString(curItem.getColor());
                        innerHolder.setBackgroundColor(color);
                        if (curItem.isCopy()) {
                            txtEvent.setTextColor(color);
                        } else {
                            txtEvent.setTextColor(Color.BLACK);
                        }
                    }
                    innerHolder.addView(txtEvent);
                    // The interval is kept as the tag so eventPress can recover it on tap.
                    innerHolder.setTag(curItem);
                    innerHolder.setOnClickListener(eventPress);

                    // A negative hour is placed in the first row instead.
                    if (row - (0) >= 0) {
                        rows[row - (0)].addView(innerHolder);
                    }else{
                        rows[0].addView(innerHolder);
                    }

                }
            }
        }
    }
    /**
     * Opens the tapped interval's trip through MainActivity; a view with no tag is ignored.
     */
    View.OnClickListener eventPress = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FifteenMinuteIntervals_Data trip = (FifteenMinuteIntervals_Data) v.getTag();
            final MainActivity activity = (MainActivity) getActivity();

            if (trip != null) {
                activity.openTrip(trip);
            }
        }
    };
    /**
     * Switches to the day view of the tapped strip day, passing the same list, date and indexes so
     * the new view rebuilds the same week strip.
     */
    View.OnClickListener changeWeekDay = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TripData events = (TripData) v.getTag();

            MainActivity mActivity = (MainActivity) getActivity();
            mActivity.changeDayView(events, _Allevents, _date, _evnetIndexStart, _dayStart);
        }
    };

    /**
     * Fills strip cell index for zero-based day date: with LTR, cell 0 is the last child,
     * otherwise the first. A date inside the month that has an event shows two digits, keeps the
     * event as tag and switches day on tap. Any other cell shows the adjacent month's day number
     * in grey and shows an alert on tap.
     */
    private void PaintAndSetText(ViewGroup tblParent, TripData event, int date, int index, int daysInThisMonth, int daysInBeforeMonth, boolean future, boolean thisDay) {
        TextView txtParent;
        if (LTR){
            txtParent = (TextView) tblParent.getChildAt(tblParent.getChildCount()-1-index);
        }else{
            txtParent = (TextView) tblParent.getChildAt(index);
        }
        if (date >= 0 && date < daysInThisMonth && event != null) {
            txtParent.setText(Utils.formatString("%02d", date + 1));
            txtParent.setTag(event);
            txtParent.setOnClickListener(changeWeekDay);
            // The selected day is bold in the bright colour; other days up to today take the
            // event's colour.
            if (!future) {
                if (thisDay) {
                    txtParent.setTypeface(null, Typeface.BOLD);
                    txtParent.setTextColor(ContextCompat.getColor(getActivity(), R.color.brightcolor));
                }else {
                    txtParent.setTextColor(Converter.getColorFromString(event.getColor().toLowerCase(Locale.ROOT)));
                }
            } else {
                txtParent.setTextColor(0xff767676);
            }
        } else {
            txtParent.setOnClickListener(pressNotThisMonth);
            // For example, date -1 with a 30-day previous month shows 30, and date 31 in a 31-day
            // month shows 1.
            if (date < 0) {
                int temp = date + 1 + daysInBeforeMonth;
                txtParent.setText(String.valueOf(temp));
            } else {
                int temp = date + 1 - daysInThisMonth;
                txtParent.setText(String.valueOf(temp));
            }
            txtParent.setTag(event);
            txtParent.setTextColor(0xff767676);
        }
    }
    /**
     * Works out the lengths of the previous and current months and the Sunday-based start of the
     * selected week, then paints the seven strip cells; month is zero-based, as Calendar gives it.
     */
    private void PopluteUpperBar2(int dateOfMonth, int month) {
        Calendar theMonth = Calendar.getInstance();
        theMonth.set(Calendar.YEAR, _date.get(Calendar.YEAR));
        theMonth.set(Calendar.MONTH, month - 1);
        theMonth.set(Calendar.DAY_OF_MONTH, 1);
        // roll changes only the day field, so rolling day 1 back by one gives the last day of the
        // same month, which is its length (31 for May).
        theMonth.roll(Calendar.DAY_OF_MONTH, -1);
        int daysInBeforeMonth = theMonth.get(Calendar.DAY_OF_MONTH);

        Calendar nowDate = Calendar.getInstance();
        theMonth = Calendar.getInstance();
        theMonth.set(Calendar.YEAR, _date.get(Calendar.YEAR));
        theMonth.set(Calendar.MONTH, month);
        theMonth.set(Calendar.DAY_OF_MONTH, 1);
        theMonth.roll(Calendar.DAY_OF_MONTH, -1);
        int daysInThisMonth = theMonth.get(Calendar.DAY_OF_MONTH);

        theMonth.set(Calendar.DAY_OF_MONTH, dateOfMonth);
        int selectedYear = theMonth.get(Calendar.YEAR);
        int thisYear = nowDate.get(Calendar.YEAR);
        int thisMonth = nowDate.get(Calendar.MONTH);
        int dayNow = nowDate.get(Calendar.DAY_OF_MONTH);

        int dayInWeek = theMonth.get(Calendar.DAY_OF_WEEK);
        // Zero-based day of the week's first cell: selected day 10 on a Wednesday (DAY_OF_WEEK 4)
        // gives 6, so the cells show days 7 to 13 and the selected cell is i = 3.
        int TableStartDay = dateOfMonth - dayInWeek;

        for (int i = 0; i < 7; i++) {
            boolean future = false;
            // A cell is future in a later year, a later month of this year, or this month when its
            // zero-based day is at least today's one-based day, that is, strictly after today.
            if (selectedYear > thisYear || (selectedYear == thisYear && month >= thisMonth && (month != thisMonth || (TableStartDay + i) >= dayNow)))
                future = true;
            TripData event = null;
            // Outside the list the cell has no event and is painted as a day outside the month.
            if (i + _evnetIndexStart >= 0 && i + _evnetIndexStart < _Allevents.size())
                event = _Allevents.get(i + _evnetIndexStart);
            PaintAndSetText(tblWeekDaysNumbers, event, TableStartDay + i, i, daysInThisMonth, daysInBeforeMonth, future, i==dayInWeek-1);
        }
    }
    /**
     * Cells outside the shown month only show an alert instead of changing day.
     */
    View.OnClickListener pressNotThisMonth = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            GraphicHelper.ShowPopup_alert(getActivity(), getString(R.string.Safety), getString(R.string.change_month), 0, null, false);
        }
    };

    /**
     * Binds the views, builds the hour rows, then moves _date to the event's day to write the
     * title and fill the week strip.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        myView = inflater.inflate(R.layout.platform_dayview, container, false);
        scrollHolder = (LinearLayout) myView.findViewById(R.id.scrollHolder);
        btnExit = (ImageView) myView.findViewById(R.id.btnExit);
        imgCalender = (ImageView) myView.findViewById(R.id.imgCalender);
        tblWeekDaysNumbers = (ViewGroup) myView.findViewById(R.id.tblWeekDaysNumbers);
        txtDayTitle = (TextView) myView.findViewById(R.id.txtDayTitle);
        txtCurrentDay = (TextView) myView.findViewById(R.id.txtCurrentDay);
        btnExit.setOnClickListener(Exit);
        imgCalender.setOnClickListener(Exit);

        TableRow daysTitleRow = (TableRow) myView.findViewById(R.id.tblWeekDaysTitle);
        GraphicHelper.initDaysTtlFromResource(daysTitleRow, false);

        FillDay(inflater);
        // FillDay does not read the date, so a missing one is only defaulted here, to now.
        if(_date == null) _date = Calendar.getInstance();
        String LTRString = getString(R.string.LTR);
        LTR = LTRString.equals("YES");
        // TripData months are one-based while Calendar months are zero-based.
        _date.set(Calendar.MONTH, _events.getMonth() - 1);
        _date.set(Calendar.DAY_OF_MONTH, _events.getDay());
        int selectedDay = _events.getDay();
        int month = _date.get(Calendar.MONTH);
        int year = _date.get(Calendar.YEAR);
        int dayInWeek = _date.get(Calendar.DAY_OF_WEEK);

        String[] weekDaysFull = getResources().getStringArray(R.array.day_of_week);
        String monthName = ((MainActivity) getActivity()).MonthConvertor(month);
        // weekDaysFull starts at Sunday, so DAY_OF_WEEK 1 maps to entry 0.
        if (LTR)
            txtCurrentDay.setText(getString(R.string.day) + ' ' + weekDaysFull[(dayInWeek - 1)] + ' ' + selectedDay + ' ' + getString(R.string.of) + monthName + ' ' + year);
        else
            txtCurrentDay.setText(weekDaysFull[(dayInWeek - 1)] + ' ' + selectedDay + ' ' + getString(R.string.of) + ' ' + monthName + ' ' + year);

        PopluteUpperBar2(selectedDay, month);

        return myView;
    }
}
