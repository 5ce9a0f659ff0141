/*
 * Drives the vehicle history screens through the app: the history button, the month calendar, the
 * day view with its trip list and full-report mode, the day strip, and the map that plays a trip
 * back. Each test logs in as a user whose permissions decide what the history button opens, edits
 * server.data() to shape trips, points or users before the request for them is made, then checks
 * the requests sent, the popups and the views. Fragments tagged ExtraData_History1, 2 and 3 are
 * the day view, the calendar and the trip map.
 */
package com.quavatia.ituranbaseproj;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quavatia.ituranbaseproj.dataHolder.VehicleCalendarTripsReport;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HistoryTest extends AppTestBase {

    /**
     * fullHistoryMode is a static flag shared by all tests, so it is put back to driver mode after
     * each one.
     */
    @After
    public void driverMode() {
        HistoryDayView.fullHistoryMode = false;
    }

    /**
     * The click goes to the holder's first child, which is the history button itself.
     */
    private void pressHistory() {
        ((LinearLayout) view(R.id.imgHistoryHolder)).getChildAt(0).performClick();
        settle();
    }

    private View screen(String tag) {
        return fragment(tag).getView();
    }

    /**
     * The trip entries of the day view, found as views under R.id.history_item tagged with a
     * VehicleCalendarTripsReport; in full-report mode they are the report's points.
     */
    private List<View> dayTrips() {
        return tagged(screen("ExtraData_History1"), R.id.history_item, VehicleCalendarTripsReport.class);
    }

    /** The day cell of the history calendar showing the given day of the shown month. */
    private View calendarDay(int day) {
        // A cell with the right number but the text colour 0xff767676 is skipped, so of two cells
        // showing the same number only the other one is returned; null when none matches.
        for (View cell : tagged(screen("ExtraData_History2"), 0, Object.class)) {
            if (((TextView) cell).getText().toString().equals(String.valueOf(day)) && ((TextView) cell).getCurrentTextColor() != 0xff767676) return cell;
        }
        return null;
    }

    /** Opens the history calendar of the demo user's truck, at this month. */
    private void openCalendar() {
        login("demo", "demo1234");
        tapVehicle(0);
        pressHistory();
    }

    /** Opens the history day view of yesterday from the calendar. */
    private void openYesterday() {
        openCalendar();
        tapYesterday();
    }

    /**
     * Yesterday can fall in the previous month, as on the 1st of a month, so the calendar is first
     * moved back with imgLeft before the day is clicked; the date is returned for checking the
     * request.
     */
    private Calendar tapYesterday() {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        if (yesterday.get(Calendar.MONTH) != Calendar.getInstance().get(Calendar.MONTH)) {
            screen("ExtraData_History2").findViewById(R.id.imgLeft).performClick();
        }
        calendarDay(yesterday.get(Calendar.DAY_OF_MONTH)).performClick();
        settle();
        return yesterday;
    }

    @Test
    public void historyNeedsAVehicleMap() {
        login("demo", "demo1234");
        pressHistory();
        // Without tapping a vehicle first, the history button refuses with History_not_reachble.
        assertEquals(activity.getString(R.string.History_not_reachble), popupMessage());
    }

    @Test
    public void historyNeedsAReportPermission() {
        // The viewer user has a vehicle but lacks the report permission the history button asks
        // for.
        login("viewer", "view1234");
        tapVehicle(0);
        pressHistory();
        assertEquals(activity.getString(R.string.error_no_permission), popupMessage());
    }

    @Test
    public void todayOnlyPermissionOpensTodaysTrips() {
        // The solo user goes straight from the history button to the day view, with no vehicle tap
        // and no calendar, and that view asks for the calendar trips report and lists one trip.
        login("solo", "solo1234");
        pressHistory();
        assertNotNull(fragment("ExtraData_History1"));
        assertTrue(server.requests.toString().contains("GetVehicleCalendarTripsReport"));
        assertEquals(1, dayTrips().size());
    }

    @Test
    public void calendarOpensAPastDaysHistoryAndRefusesTheFuture() {
        openCalendar();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // Tomorrow is only in the shown month when today is not the month's last day; otherwise
        // the future check on the grid is skipped.
        if (tomorrow.get(Calendar.MONTH) == Calendar.getInstance().get(Calendar.MONTH)) {
            calendarDay(tomorrow.get(Calendar.DAY_OF_MONTH)).performClick();
            assertEquals(activity.getString(R.string.Futre_day), popupMessage());
        }
        // Moving the calendar forward to the next month is refused with timeTravel.
        screen("ExtraData_History2").findViewById(R.id.imgRight).performClick();
        assertEquals(activity.getString(R.string.timeTravel), popupMessage());

        // Trips 0 and 1 are given platformId 1002 before the day is tapped, after which the day
        // shows the no-history popup instead of a list.
        for (int trip = 0; trip < 2; trip++) server.data().getAsJsonArray("trips").get(trip).getAsJsonObject().addProperty("platformId", "1002");
        Calendar yesterday = tapYesterday();
        String asked = server.requests.get(server.requests.size() - 1);
        // The request must carry the day's start at midnight; MONTH is zero-based, so for day 5 of
        // the third month (MONTH 2) it reads ...-03-05T00:00:00.
        assertTrue(asked, asked.contains(String.format("Start=%04d-%02d-%02dT00:00:00", yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH) + 1, yesterday.get(Calendar.DAY_OF_MONTH))));
        assertEquals(activity.getString(R.string.platform_map_no_history_for_date_driver_log), popupText());
        // The no-history popup shows all three of its buttons.
        for (int button : new int[]{R.id.popupButtonPositive, R.id.popupButtonNegative, R.id.popupButtonNatural}) {
            assertEquals(View.VISIBLE, popup().findViewById(button).getVisibility());
        }
    }

    @Test
    public void dayViewListsTheDaysTrips() {
        openYesterday();
        assertNotNull(fragment("ExtraData_History1"));
        assertEquals(2, dayTrips().size());
    }

    @Test
    public void dayViewShowsAnAddressWithAPercentSign() {
        // The first point's address holds a percent sign, and a listed trip must still begin with
        // that text exactly as given.
        server.data().getAsJsonArray("trips").get(0).getAsJsonObject().getAsJsonArray("points").get(0).getAsJsonObject().addProperty("Address", "50% Rd");
        openYesterday();
        boolean shown = false;
        for (View trip : dayTrips()) shown |= ((TextView) trip).getText().toString().startsWith("50% Rd");
        assertTrue(shown);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void fullReportShowsEachPointOfAnHourAtItsOwnWidth() {
        openYesterday();
        // btnSwitchDisplayMode turns the day view into the full report, where the listed items are
        // report points grouped in rows by hour.
        screen("ExtraData_History1").findViewById(R.id.btnSwitchDisplayMode).performClick();
        settle();
        List<View> points = dayTrips();
        // A point's grandparent is taken as its hour row; the first point belongs to the eight
        // o'clock row.
        View eightOClock = (View) points.get(0).getParent().getParent();
        int sameHour = 0;
        for (View point : points) {
            if (point.getParent().getParent() == eightOClock) sameHour++;
            // An UNSPECIFIED spec lets each point measure at its natural size; its laid-out width
            // must be at least that and its height equal to it, so no point is squeezed by its
            // neighbours.
            int natural = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int width = point.getWidth(), height = point.getHeight();
            point.measure(natural, natural);
            assertTrue(width + " < " + point.getMeasuredWidth(), width >= point.getMeasuredWidth());
            assertEquals(point.getMeasuredHeight(), height);
        }
        // Four points share the first point's hour row.
        assertEquals(4, sameHour);
    }

    @Test
    public void dayStripMovesToOtherDaysAndRefusesTheFuture() {
        openYesterday();
        LinearLayout strip = (LinearLayout) screen("ExtraData_History1").findViewById(R.id.tblWeekDaysNumbers);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        View otherDay = null, future = null;
        // Strip cells without a Calendar tag count as future days, and the first such cell is
        // kept; the last tagged cell that is not yesterday is kept as the other day.
        for (int i = 0; i < strip.getChildCount(); i++) {
            Calendar tag = (Calendar) strip.getChildAt(i).getTag();
            if (tag == null && future == null) future = strip.getChildAt(i);
            if (tag != null && tag.get(Calendar.DAY_OF_YEAR) != yesterday.get(Calendar.DAY_OF_YEAR)) otherDay = strip.getChildAt(i);
        }
        Calendar other = (Calendar) otherDay.getTag();
        otherDay.performClick();
        settle();
        String asked = server.requests.get(server.requests.size() - 1);
        // Clicking the other day asks for that day from midnight, in the same Start format as the
        // calendar.
        assertTrue(asked, asked.contains(String.format("Start=%04d-%02d-%02dT00:00:00", other.get(Calendar.YEAR), other.get(Calendar.MONTH) + 1, other.get(Calendar.DAY_OF_MONTH))));
        // The future check runs only when an untagged cell was found.
        if (future != null) {
            future.performClick();
            assertEquals(activity.getString(R.string.Futre_day), popupMessage());
        }
    }

    @Test
    public void dayWithoutTripsOffersTheFullReport() {
        // Trips 0 to 2 are given platformId 1002 before login and trip 3 after it; once all four
        // are changed, the history button shows the no-history popup.
        server.data().getAsJsonArray("trips").get(0).getAsJsonObject().addProperty("platformId", "1002");
        server.data().getAsJsonArray("trips").get(1).getAsJsonObject().addProperty("platformId", "1002");
        server.data().getAsJsonArray("trips").get(2).getAsJsonObject().addProperty("platformId", "1002");
        login("solo", "solo1234");
        server.data().getAsJsonArray("trips").get(3).getAsJsonObject().addProperty("platformId", "1002");
        pressHistory();
        String text = popupText();
        assertTrue(text.equals(activity.getString(R.string.platform_map_no_history_for_date_driver_log)));
        // Accepting that popup asks for the full report through /GetReport?, and the popup that
        // follows gives the full-report no-history text.
        popup().findViewById(R.id.popupButtonPositive).performClick();
        settle();
        assertTrue(server.requests.toString().contains("/GetReport?"));
        assertEquals(activity.getString(R.string.platform_map_no_history_permission_no_history_full_report), popupText());
    }

    @Test
    public void fullReportFailureIsAnInternetError() {
        login("solo", "solo1234");
        pressHistory();
        // Changing the solo user's password after the day view opened makes the full-report
        // request fail, and that failure is shown as Internet_Error.
        server.data().getAsJsonArray("users").get(3).getAsJsonObject().addProperty("password", "changed1");
        screen("ExtraData_History1").findViewById(R.id.btnSwitchDisplayMode).performClick();
        settle();
        assertEquals(activity.getString(R.string.Internet_Error), popupMessage());
    }

    @Test
    public void tripPlaysOnTheMap() {
        openYesterday();
        dayTrips().get(0).performClick();
        settle();
        View mapScreen = screen("ExtraData_History3");
        final GoogleMap[] map = new GoogleMap[1];
        ((MapView) mapScreen.findViewById(R.id.Platformmap)).getMapAsync(m -> map[0] = m);
        settle();
        assertTrue(server.requests.toString().contains("GetReportExtended"));
        // Four markers are expected; the my-location marker is subtracted when the map has a
        // location.
        assertEquals(4, map[0].getMarkers().size() - (map[0].getMyLocation() == null ? 0 : 1));
        assertFalse(map[0].getPolylines().isEmpty());

        TextView speed = mapScreen.findViewById(R.id.txtSpeed);
        String before = speed.getText().toString();
        // One forward step moves to another point, so the speed text changes.
        mapScreen.findViewById(R.id.historyPlayerForwardImg).performClick();
        settle();
        assertFalse(before.equals(speed.getText().toString()));

        Button tail = mapScreen.findViewById(R.id.btnTail);
        String tailText = tail.getText().toString();
        // Tapping btnTail changes its own label.
        tail.performClick();
        assertFalse(tailText.equals(tail.getText().toString()));

        mapScreen.findViewById(R.id.historyPlayerForwardImg).performClick();
        mapScreen.findViewById(R.id.historyPlayerForwardImg).performClick();
        settle();
        // After two more steps the point reached shows the imgStatus0 icon.
        assertEquals(View.VISIBLE, mapScreen.findViewById(R.id.imgStatus0).getVisibility());
    }

    @Test
    public void tripMapStartsOnItsFirstPointAndPlaysOneStepASecond() {
        JsonObject trip = server.data().getAsJsonArray("trips").get(0).getAsJsonObject();
        JsonArray points = trip.getAsJsonArray("points"), longer = new JsonArray();
        for (int i = 0; i < points.size(); i++) {
            longer.add(points.get(i));
            // After the second point (i == 1), copies of it timed 08:12, 08:14 and 08:16 are
            // inserted, giving the trip three extra points to step through.
            for (int minute = 12; i == 1 && minute <= 16; minute += 2) {
                JsonObject extra = points.get(1).getAsJsonObject().deepCopy();
                extra.addProperty("time", "08:" + minute + ":00");
                longer.add(extra);
            }
        }
        trip.add("points", longer);
        openYesterday();
        dayTrips().get(0).performClick();
        settle();
        HistoryPlatformMapFragment mapScreen = (HistoryPlatformMapFragment) fragment("ExtraData_History3");
        final GoogleMap[] map = new GoogleMap[1];
        ((MapView) mapScreen.getView().findViewById(R.id.Platformmap)).getMapAsync(m -> map[0] = m);
        settle();
        // The first marker has the event_start_red icon, which the test takes as the map opening
        // on the trip's first point.
        assertEquals(R.drawable.event_start_red, map[0].getMarkers().get(0).getIcon().resourceId);
        assertTrue(map[0].clickMyLocationButton());
        assertTrue(map[0].clickMyLocationButton());

        View play = mapScreen.getView().findViewById(R.id.historyPlayerPlayImg);
        // After three taps on play the index is still 0; one second of looper time later it has
        // moved one step to 1.
        play.performClick();
        play.performClick();
        play.performClick();
        assertEquals(0, mapScreen.selectedIndex);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
        assertEquals(1, mapScreen.selectedIndex);
    }

    @Test
    public void tripWithoutPointsSaysDataIsMissing() {
        openYesterday();
        for (com.google.gson.JsonElement point : server.data().getAsJsonArray("trips").get(0).getAsJsonObject().getAsJsonArray("points")) {
            // Every point's Lat is set to 0 after the day view loaded but before the trip is
            // opened, so the map's request gets those points and reports missing data.
            point.getAsJsonObject().addProperty("Lat", "0");
        }
        dayTrips().get(0).performClick();
        settle();
        assertEquals(activity.getString(R.string.History_missing_data), popupMessage());
    }
}
