/*
 * Tests the alerts wheel, the bottom bar and the call tabs under a fixed 360 by 640 dp screen at
 * xhdpi, so window pixel positions are the same on each run. Touches go to the window's decor view
 * as raw events, after assertShown draws the window into a bitmap and checks the colour under the
 * touch point. Sectors of the wheel open the fragment tagged fragment_type, whose alert_type
 * argument tells which tab opened. The service-centre tests reset static download and location
 * state of CallFragment and MainActivity, by reflection where the field is private, and then feed
 * a simulated location.
 */
package com.quavatia.ituranbaseproj;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.quavatia.ituranbaseproj.models.CustomerServiceCenter;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WheelTest extends AppTestBase {
    /**
     * Expected ARGB pixel colours under the open button and on the wheel band.
     */
    private static final int OPEN_BUTTON = 0xff1e88e5, RING = 0xff455a64;

    private ImageView ring() {
        return view(R.id.imageView_ring);
    }

    /** The window's point at the middle of the view. */
    private float[] middleOf(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Uses float halves so an odd width or height puts the point on a half pixel, which the
        // int casts in assertShown and MotionEvent handling then resolve.
        return new float[]{at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f};
    }

    /** A window point of the wheel band at the given angle (degrees, 0 to the right, 90 up) around its centre. */
    private float[] onWheel(double degrees) {
        int[] at = new int[2];
        ring().getLocationInWindow(at);
        // The centre sits at 0.4 of the ring view's size from its window position, and the radius
        // is 0.78 of the half of 0.8 of the smaller side. For a 500 by 500 ring at 0,0 the centre
        // is 200,200 and the radius 156, so 90 degrees gives 200,44; the sine is subtracted
        // because window y grows downward.
        float centreX = at[0] + ring().getWidth() * 0.8f / 2, centreY = at[1] + ring().getHeight() * 0.8f / 2;
        double radius = Math.min(ring().getWidth(), ring().getHeight()) * 0.8 / 2 * 0.78;
        return new float[]{(float) (centreX + radius * Math.cos(Math.toRadians(degrees))), (float) (centreY - radius * Math.sin(Math.toRadians(degrees)))};
    }

    /** Checks that the window shows the colour at the point, so that it is on the window and nothing covers it there. */
    private void assertShown(float[] point, int colour) {
        View window = activity.getWindow().getDecorView();
        // The bounds are checked first, since getPixel throws for a point outside the bitmap.
        assertTrue(point[0] >= 0 && point[1] >= 0 && point[0] < window.getWidth() && point[1] < window.getHeight());
        Bitmap drawn = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(drawn));
        // Colours are compared as hex strings so a mismatch is shown in readable hex.
        assertEquals(Integer.toHexString(colour), Integer.toHexString(drawn.getPixel((int) point[0], (int) point[1])));
    }

    /** Presses the window at one point and lets go at another, as a finger does. */
    private void touch(float[] from, float[] to) {
        View window = activity.getWindow().getDecorView();
        // Both events share one down time, and the up follows 100 ms later with no meta state;
        // when from and to differ the gesture is a drag.
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from[0], from[1], 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, to[0], to[1], 0));
        settle();
    }

    private void openWheel() {
        // The open button's colour must be visible at its middle before it is touched, and the
        // ring must be shown afterwards.
        float[] button = middleOf(view(R.id.open_rouleta));
        assertShown(button, OPEN_BUTTON);
        touch(button, button);
        assertEquals(View.VISIBLE, ring().getVisibility());
    }

    /**
     * A tap on the band at the given angle must hide the ring and open the fragment tagged
     * fragment_type, whose view is returned.
     */
    private View tapSector(double degrees) {
        float[] sector = onWheel(degrees);
        assertShown(sector, RING);
        touch(sector, sector);
        assertEquals(View.INVISIBLE, ring().getVisibility());
        return fragment("fragment_type").getView();
    }

    /**
     * The tab index is read from the alert_type argument of the fragment tagged fragment_type.
     */
    private int tab() {
        return fragment("fragment_type").getArguments().getInt("alert_type");
    }

    @Test
    public void theWheelOpensOnTheBarAndItsSectorsOpenTheTabs() {
        openWheel();
        // The angles 135, 90 and 45 open tabs 0, 1 and 2; the theft tab must show its title and
        // body text.
        tapSector(135);
        assertEquals(0, tab());
        activity.onBackPressed();
        settle();

        openWheel();
        View theft = tapSector(90);
        assertEquals(1, tab());
        assertEquals(activity.getString(R.string.theft_title), ((TextView) theft.findViewById(R.id.alert_title)).getText().toString());
        assertEquals(activity.getString(R.string.theft_body), ((TextView) theft.findViewById(R.id.alert_body)).getText().toString());
        assertTrue(theft.findViewById(R.id.alert_body).isShown());
        activity.onBackPressed();
        settle();

        openWheel();
        tapSector(45);
        assertEquals(2, tab());
        activity.onBackPressed();
        settle();

        openWheel();
        // A drag from 135 to 90 degrees must leave the ring open, and afterwards the sector at 135
        // opens tab 3, whose call button is hidden.
        touch(onWheel(135), onWheel(90));
        assertEquals(View.VISIBLE, ring().getVisibility());
        View centres = tapSector(135);
        assertEquals(3, tab());
        assertFalse(centres.findViewById(R.id.alert_call).isShown());
    }

    @Test
    public void theBarButtonsStayBelowTheScreens() {
        login("demo", "demo1234");
        tapVehicle(0);
        ((LinearLayout) view(R.id.imgInfoHolder)).getChildAt(0).performClick();
        settle();
        int[] bar = new int[2];
        view(R.id.bottom_row).getLocationInWindow(bar);
        Rect calendar = new Rect();
        fragment("ExtraData").getView().findViewById(R.id.tblCalender).getGlobalVisibleRect(calendar);
        assertFalse(calendar.isEmpty());
        for (int holder : new int[]{R.id.imgInfoHolder, R.id.imgControlsHolder, R.id.imgAlertsHolder, R.id.imgHistoryHolder}) {
            Rect button = new Rect();
            View shown = ((LinearLayout) view(holder)).getChildAt(0);
            // Each holder's first button must be visible, stay clear of the calendar and start at
            // or below the top of the bottom row.
            assertTrue(shown.getGlobalVisibleRect(button));
            assertFalse(Rect.intersects(calendar, button));
            assertTrue(button.top >= bar[1]);
        }
    }

    @Test
    public void callTabsAskBeforeTheyDial() {
        // Call tabs 0 and 2 ask for confirmation through btnYes and then dial their own phone
        // resource with the "tel:" scheme.
        activity.changeToCallAlert(0);
        settle();
        View tab = fragment("fragment_type").getView();
        assertEquals(activity.getString(R.string.big_title), ((TextView) tab.findViewById(R.id.alert_title)).getText().toString());
        tab.findViewById(R.id.alert_call).performClick();
        popup().findViewById(R.id.btnYes).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + activity.getString(R.string.phone_big), dial.getData().toString());

        activity.onBackPressed();
        settle();
        activity.changeToCallAlert(2);
        settle();
        fragment("fragment_type").getView().findViewById(R.id.alert_call).performClick();
        popup().findViewById(R.id.btnYes).performClick();
        assertEquals("tel:" + activity.getString(R.string.phone_service), shadowOf(activity).getNextStartedActivity().getData().toString());
    }

    /**
     * Puts the centres download in a known state: the private static started_download is cleared
     * by reflection, with null as the owner because the field is static, completion is cleared,
     * the stored location is dropped and a network fix at 32.08, 34.78 is simulated.
     */
    private void placeMe() throws Exception {
        Field started = CallFragment.class.getDeclaredField("started_download");
        started.setAccessible(true);
        started.set(null, false);
        MainActivity.DOWNLOAD_CENTERS_COMPLETED = false;
        CallFragment.mLocation = null;
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(32.08);
        here.setLongitude(34.78);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(here);
    }

    /**
     * Prepares the location and opens call tab 3, the service centres, returning its view.
     */
    private View openCentres() throws Exception {
        placeMe();
        activity.changeToCallAlert(3);
        settle();
        return fragment("fragment_type").getView();
    }

    @Test
    public void centresAreListedByDistanceNameAndCity() throws Exception {
        View tab = openCentres();
        // Opening the tab with a location is expected to finish the centres download.
        assertTrue(MainActivity.DOWNLOAD_CENTERS_COMPLETED);
        tab.findViewById(R.id.centers_local).performClick();
        settle();
        ListView list = activity.getFragmentManager().findFragmentById(R.id.top_fragment).getView().findViewById(R.id.fragment_centers_list);
        assertEquals("Central Center", ((CustomerServiceCenter) list.getAdapter().getItem(0)).getCenterName());
        ((EditText) activity.getFragmentManager().findFragmentById(R.id.top_fragment).getView().findViewById(R.id.search_text)).setText("haifa");
        settle();
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        settle();
        View found = activity.getFragmentManager().findFragmentById(R.id.top_fragment).getView();
        assertEquals("North Center", ((TextView) found.findViewById(R.id.details_center_name)).getText().toString());
        // Two back presses return from the details to the list and then to the centres tab.
        activity.onBackPressed();
        settle();

        activity.onBackPressed();
        settle();
        fragment("fragment_type").getView().findViewById(R.id.centers_by_city).performClick();
        settle();
        list = activity.getFragmentManager().findFragmentById(R.id.top_fragment).getView().findViewById(R.id.fragment_centers_list);
        View row = list.getAdapter().getView(0, null, list);
        // The by-city list first shows a city row, and choosing it lists that city's centres,
        // whose first item opens its own details.
        assertEquals("Beersheba", ((TextView) row.findViewById(R.id.txtCenterName)).getText().toString());
        list.performItemClick(row, 0, 0);
        settle();
        list = activity.getFragmentManager().findFragmentById(R.id.top_fragment).getView().findViewById(R.id.fragment_centers_list);
        assertEquals("South Center", ((CustomerServiceCenter) list.getAdapter().getItem(0)).getCenterName());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        settle();
        View details = activity.getFragmentManager().findFragmentById(R.id.top_fragment).getView();
        assertEquals("South Center", ((TextView) details.findViewById(R.id.details_center_name)).getText().toString());
    }

    @Test
    public void centreWithoutACityIsListedByCity() throws Exception {
        // With the first centre's city removed from the fixture, the by-city list must still have
        // three rows.
        server.data().getAsJsonArray("centers").get(0).getAsJsonObject().remove("cityCenterService");
        openCentres().findViewById(R.id.centers_by_city).performClick();
        settle();
        ListView list = activity.getFragmentManager().findFragmentById(R.id.top_fragment).getView().findViewById(R.id.fragment_centers_list);
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void centreMarkerShowsItsDetails() throws Exception {
        View tab = openCentres();
        tab.findViewById(R.id.centers_map).performClick();
        settle();
        Marker central = null;
        // Finds the centre marker by its fixture position; if none matches, central stays null and
        // the click fails.
        for (Marker marker : MainActivity.googleMap.getMarkers()) {
            if (marker.getPosition().equals(new com.google.android.gms.maps.model.LatLng(32.064, 34.774))) central = marker;
        }
        MainActivity.googleMap.clickMarker(central);
        TextView name = ShadowDialog.getLatestDialog().findViewById(R.id.details_center_name);
        assertEquals("Central Center", name.getText().toString());
    }

    @Test
    public void centresWithoutALocationOrDataSaySo() throws Exception {
        Field started = CallFragment.class.getDeclaredField("started_download");
        started.setAccessible(true);
        // With the download already marked as started, no location and no completed data, the tab
        // warns that location is off and the local list cannot locate the user.
        started.set(null, true);
        MainActivity.DOWNLOAD_CENTERS_COMPLETED = false;
        CallFragment.mLocation = null;
        activity.changeToCallAlert(3);
        settle();
        assertEquals(activity.getString(R.string.Location_not_enabled), popupMessage());
        fragment("fragment_type").getView().findViewById(R.id.centers_local).performClick();
        assertEquals(activity.getString(R.string.Cant_loac_Location), popupMessage());
        activity.onBackPressed();
        settle();

        placeMe();
        // After placeMe, started_download is set back to true, so the local button is enabled but
        // the data is expected not to be ready and the download not completed.
        started.set(null, true);
        activity.changeToCallAlert(3);
        settle();
        assertTrue(fragment("fragment_type").getView().findViewById(R.id.centers_local).isEnabled());
        fragment("fragment_type").getView().findViewById(R.id.centers_local).performClick();
        assertEquals(activity.getString(R.string.Data_not_ready), popupMessage());
        assertFalse(MainActivity.DOWNLOAD_CENTERS_COMPLETED);
    }
}
