/*
 * Drives the driver-safety screens through the app's own views under Robolectric, and checks both
 * what they show and which requests reach the test server. openSafety logs in with the demo
 * account, taps a vehicle and presses the first button of the info bar, then hands back the view
 * of the fragment tagged ExtraData. The grades, the trips calendar, a day's slots, a trip's events
 * and the trip map are all reached from that view by further clicks, each followed by settle()
 * before anything is read. Expected values come from the server fixture, and some tests edit
 * server.data() first so the screens load the changed values.
 */
package com.quavatia.ituranbaseproj;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.quavatia.ituranbaseproj.dataHolder.FifteenMinuteIntervals_Data;
import com.quavatia.ituranbaseproj.dataHolder.TripData;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SafetyTest extends AppTestBase {

    /**
     * Opens the safety screen for the vehicle at the given list index and returns the view of the
     * fragment tagged ExtraData. If no such fragment exists after the click, getView() is called
     * on null and the test fails there. Index 0 leads to the graded safety screen; index 1 leads
     * to PlatformNoSafety instead.
     */
    private View openSafety(int vehicle) {
        login("demo", "demo1234");
        tapVehicle(vehicle);
        ((LinearLayout) view(R.id.imgInfoHolder)).getChildAt(0).performClick();
        settle();
        return fragment("ExtraData").getView();
    }

    /**
     * Reads a TextView's text by id within the given screen; the cast fails if the id names
     * another kind of view.
     */
    private String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Each grade is checked together with its colour, using the fixture's values: 82 is shown
     * green, 40 yellow and 20 red.
     */
    @Test
    public void safetyScoreShowsTheMonthsGrades() {
        View screen = openSafety(0);
        assertTrue(server.requests.toString().contains("GetDriverEvaluationReport"));
        assertEquals("82", text(screen, R.id.txtCurrentGrade));
        assertEquals(activity.getColor(R.color.calender_green), ((TextView) screen.findViewById(R.id.txtCurrentGrade)).getCurrentTextColor());
        assertEquals("75", text(screen, R.id.txtLastGrade));
        // The four distance fields are joined and compared as one string, so "1234" means the
        // fields hold 1, 2, 3 and 4 in that order.
        assertEquals("1234", text(screen, R.id.txtDist0) + text(screen, R.id.txtDist1) + text(screen, R.id.txtDist2) + text(screen, R.id.txtDist3));
        assertEquals(2, ((LinearLayout) screen.findViewById(R.id.GaudgeHolder)).getChildCount());

        // Picking the second month in the date popup reloads the grades for that month.
        screen.findViewById(R.id.btnPickDate).performClick();
        shadowOf(popup()).clickOnItem(1);
        settle();
        assertEquals("20", text(screen, R.id.txtCurrentGrade));
        assertEquals(activity.getColor(R.color.calender_red), ((TextView) screen.findViewById(R.id.txtCurrentGrade)).getCurrentTextColor());

        // Picking the second driver must send a request carrying driverId=78, and only the last
        // request is checked for it.
        screen.findViewById(R.id.btnPickDriver).performClick();
        shadowOf(popup()).clickOnItem(1);
        settle();
        assertTrue(server.requests.get(server.requests.size() - 1).contains("driverId=78"));
        assertEquals("40", text(screen, R.id.txtCurrentGrade));
        assertEquals(activity.getColor(R.color.calender_yellow), ((TextView) screen.findViewById(R.id.txtCurrentGrade)).getCurrentTextColor());
    }

    /**
     * The fourth month in the popup has no data in the fixture, so a message dialog is expected
     * instead of grades.
     */
    @Test
    public void monthWithoutDataSaysSoAndLeaves() {
        View screen = openSafety(0);
        screen.findViewById(R.id.btnPickDate).performClick();
        shadowOf(popup()).clickOnItem(3);
        settle();
        assertEquals(activity.getString(R.string.no_safety_data_body), popupMessage());
        // Confirming the dialog is expected to close the safety screen entirely, so no fragment
        // tagged ExtraData remains.
        popup().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(null, fragment("ExtraData"));
    }

    /**
     * The second vehicle has no safety service, so the screen is a PlatformNoSafety that opens a
     * web page and a dialler.
     */
    @Test
    public void vehicleWithoutSafetyOffersItsPageAndCall() {
        View screen = openSafety(1);
        assertTrue(fragment("ExtraData") instanceof PlatformNoSafety);
        screen.findViewById(R.id.btnOpenLink).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse(activity.getString(R.string.nosafetyUrl)), page.getData());
        screen.findViewById(R.id.btnCall).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // The dial intent's data is the "tel:" scheme joined directly to the phone string
        // resource.
        assertEquals("tel:" + activity.getString(R.string.phone_noSafety), call.getData().toString());
    }

    /** The trips calendar of the truck, at the month of yesterday. */
    private View openTripsCalendar() {
        View safety = openSafety(0);
        safety.findViewById(R.id.tblCalender).performClick();
        settle();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // On the first day of a month, yesterday lies in the previous month, so the calendar is
        // stepped back once with imgLeft; for example, on March 1 yesterday is in February.
        // Without this step, tripDay would not find yesterday's cell.
        if (yesterday.get(Calendar.MONTH) != Calendar.getInstance().get(Calendar.MONTH)) {
            fragment("ExtraData").getView().findViewById(R.id.imgLeft).performClick();
            settle();
        }
        return fragment("ExtraData").getView();
    }

    /**
     * Returns the first cell tagged with TripData whose day matches, or null when none does.
     * Callers click the result directly, so a missing day fails the test with a
     * NullPointerException.
     */
    private View tripDay(View calendar, int day) {
        for (View cell : tagged(calendar, 0, TripData.class)) if (((TripData) cell.getTag()).getDay() == day) return cell;
        return null;
    }

    /**
     * Walks from the trips calendar to yesterday's day and then into its first fifteen-minute
     * slot, leaving ExtraData on the screen whose lstTripEvents the trip tests read. Both clicks
     * need yesterday to have trips in the fixture.
     */
    private void openYesterdaysTrip() {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        tripDay(openTripsCalendar(), yesterday.get(Calendar.DAY_OF_MONTH)).performClick();
        settle();
        tagged(fragment("ExtraData_calender").getView(), 0, FifteenMinuteIntervals_Data.class).get(0).performClick();
        settle();
    }

    @Test
    public void tripsCalendarColoursTheDaysWithTrips() {
        View calendar = openTripsCalendar();
        assertTrue(server.requests.toString().contains("GetDriverCalendarTrips"));
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // Yesterday's cell must carry a TripData marked as having a trip and coloured "green".
        TripData day = (TripData) tripDay(calendar, yesterday.get(Calendar.DAY_OF_MONTH)).getTag();
        assertTrue(day.isHas_trip());
        assertEquals("green", day.getColor());
    }

    @Test
    public void calendarRefusesFutureDaysAndDaysWithoutData() {
        View safety = openSafety(0);
        safety.findViewById(R.id.tblCalender).performClick();
        // Only the main looper is idled here, not settle(), and day 1 is then expected to answer
        // that its data is not ready.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View calendar = fragment("ExtraData").getView();
        View notLoaded = null, future = null;
        for (View cell : tagged(calendar, 0, Object.class)) {
            // Cells tagged with an Integer are skipped; every other tagged cell is read as a
            // TextView holding a day number.
            if (cell.getTag() instanceof Integer) continue;
            int day = Integer.parseInt(((TextView) cell).getText().toString());
            if (day == 1) notLoaded = cell;
            // The loop overwrites future, so it ends as the last cell whose day comes after today.
            if (day > Calendar.getInstance().get(Calendar.DAY_OF_MONTH)) future = cell;
        }
        notLoaded.performClick();
        assertEquals(activity.getString(R.string.dataNotReady), popupMessage());
        // On the last day of a month no later day exists, so future stays null and the future-day
        // check is skipped.
        if (future != null) {
            future.performClick();
            assertEquals(activity.getString(R.string.Futre_day), popupMessage());
        }
    }

    @Test
    public void dayOfTripsShowsItsSlots() {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        tripDay(openTripsCalendar(), yesterday.get(Calendar.DAY_OF_MONTH)).performClick();
        settle();
        List<View> slots = tagged(fragment("ExtraData_calender").getView(), 0, FifteenMinuteIntervals_Data.class);
        // Yesterday's fixture trips fill exactly two slots, identified by trip ids 9001 and 9002.
        assertEquals(2, slots.size());
        List<String> trips = new ArrayList<>();
        for (View slot : slots) trips.add(((FifteenMinuteIntervals_Data) slot.getTag()).getId());
        assertTrue(trips.contains("9001") && trips.contains("9002"));
    }

    @Test
    public void oneTripListsItsEventsAndShowsThemOnTheMap() {
        openYesterdaysTrip();
        assertTrue(server.requests.toString().contains("GetTripEvents"));
        ListView events = fragment("ExtraData").getView().findViewById(R.id.lstTripEvents);
        // The fixture trip has two events, and the first is a braking event.
        assertEquals(2, events.getAdapter().getCount());
        View first = events.getAdapter().getView(0, null, events);
        assertEquals("Braking", ((TextView) first.findViewById(R.id.txtTripDesc)).getText().toString());
        // Clicking an event row replaces ExtraData with a FragmentTripMap.
        first.performClick();
        settle();

        FragmentTripMap tripMap = (FragmentTripMap) fragment("ExtraData");
        // A one-element array lets the lambda store the map, since a lambda cannot assign a local
        // variable; settle() must run before map[0] is read.
        final GoogleMap[] map = new GoogleMap[1];
        ((MapView) tripMap.getView().findViewById(R.id.Platformmap)).getMapAsync(m -> map[0] = m);
        settle();
        List<LatLng> positions = new ArrayList<>();
        for (Marker marker : map[0].getMarkers()) positions.add(marker.getPosition());
        // The markers must include the positions given in the fixture for the trip and its event.
        assertTrue(positions.contains(new LatLng(32.0853, 34.7818)));
        assertTrue(positions.contains(new LatLng(32.1, 34.8)));
        assertTrue(positions.contains(new LatLng(32.088, 34.784)));
    }

    @Test
    public void tripMapHighlightsTheChosenEventAndKeepsItsFocus() {
        openYesterdaysTrip();
        ListView events = fragment("ExtraData").getView().findViewById(R.id.lstTripEvents);
        events.getAdapter().getView(0, null, events).performClick();
        settle();
        View tripMap = fragment("ExtraData").getView();
        LinearLayout thumbnails = tripMap.findViewById(R.id.imgHolder);
        int highlighted = 0;
        // Exactly one thumbnail in imgHolder must be at full opacity after the event is chosen;
        // this relies on the others being drawn with a lower alpha.
        for (int i = 0; i < thumbnails.getChildCount(); i++) if (thumbnails.getChildAt(i).getAlpha() == 1f) highlighted++;
        assertEquals(1, highlighted);
        final GoogleMap[] map = new GoogleMap[1];
        ((MapView) tripMap.findViewById(R.id.Platformmap)).getMapAsync(m -> map[0] = m);
        settle();
        assertTrue(map[0].clickMyLocationButton());
    }

    @Test
    public void greenEventRowDropsTheColourOfTheRowItReuses() {
        // Recolours the trip's second event in the fixture to green before the trip is opened.
        server.data().getAsJsonArray("trips").get(0).getAsJsonObject().getAsJsonArray("events").get(1).getAsJsonObject().addProperty("color", "green");
        openYesterdaysTrip();
        ListView events = fragment("ExtraData").getView().findViewById(R.id.lstTripEvents);
        View row = events.getAdapter().getView(0, null, events);
        assertEquals(Color.YELLOW, ((ColorDrawable) row.findViewById(R.id.tblimgEventType).getBackground()).getColor());
        // The first row's view is passed back as the reused view for the second event. The first
        // event's yellow must then be replaced by a transparent background for the green event.
        row = events.getAdapter().getView(1, row, events);
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) row.findViewById(R.id.tblimgEventType).getBackground()).getColor());
    }

    /**
     * Goes back one month and forward again, so the calendar ends on the current month.
     */
    @Test
    public void tripsCalendarKeepsOnlyTheShownMonthsDays() {
        openSafety(0).findViewById(R.id.tblCalender).performClick();
        settle();
        CalenderFragment calendar = (CalenderFragment) fragment("ExtraData");
        calendar.getView().findViewById(R.id.imgLeft).performClick();
        settle();
        calendar.getView().findViewById(R.id.imgRight).performClick();
        settle();
        assertFalse(calendar.tripsData.isEmpty());
        // Calendar.MONTH counts from 0 while TripData months count from 1; in March, for example,
        // MONTH is 2 and every kept day must report 3.
        for (TripData day : calendar.tripsData) assertEquals(Calendar.getInstance().get(Calendar.MONTH) + 1, day.getMonth());
    }

    /**
     * The fixture's second event has no usable position, so clicking it shows the badPoint message
     * instead of the map.
     */
    @Test
    public void eventWithoutPositionSaysSo() {
        openYesterdaysTrip();
        ListView events = fragment("ExtraData").getView().findViewById(R.id.lstTripEvents);
        events.getAdapter().getView(1, null, events).performClick();
        assertEquals(activity.getString(R.string.badPoint), popupMessage());
    }
}
