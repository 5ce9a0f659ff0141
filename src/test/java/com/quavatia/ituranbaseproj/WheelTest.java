package com.quavatia.ituranbaseproj;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.quavatia.ituranbaseproj.models.CustomerServiceCenter;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WheelTest extends AppTestBase {

    private ImageView ring() {
        return view(R.id.imageView_ring);
    }

    private void touch(View view, float fromX, float fromY, float toX, float toY) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, toY, 0));
        settle();
    }

    /** A point of the wheel band at the given angle (degrees, 0 to the right, 90 up) around its centre. */
    private float[] onWheel(double degrees) {
        float centreX = ring().getWidth() * 0.8f / 2, centreY = ring().getHeight() * 0.8f / 2;
        double radius = Math.min(centreX, centreY) / 2;
        return new float[]{(float) (centreX + radius * Math.cos(Math.toRadians(degrees))), (float) (centreY - radius * Math.sin(Math.toRadians(degrees)))};
    }

    private void openWheel() {
        view(R.id.open_rouleta).performClick();
        assertEquals(View.VISIBLE, ring().getVisibility());
        assertEquals(View.VISIBLE, ((View) view(R.id.imageView_center)).getVisibility());
    }

    private void tapSector(double degrees) {
        float[] at = onWheel(degrees);
        touch(ring(), at[0], at[1], at[0], at[1]);
    }

    @Test
    public void tappingASectorOpensItsTabAndClosesTheWheel() {
        openWheel();
        tapSector(90);
        assertEquals(1, fragment("fragment_type").getArguments().getInt("alert_type"));
        assertEquals(View.INVISIBLE, ring().getVisibility());
    }

    @Test
    public void turningTheWheelChangesTheTabs() {
        openWheel();
        float[] from = onWheel(135), to = onWheel(90);
        touch(ring(), from[0], from[1], to[0], to[1]);
        assertEquals(View.VISIBLE, ring().getVisibility());
        tapSector(90);
        assertEquals(0, fragment("fragment_type").getArguments().getInt("alert_type"));
    }

    @Test
    public void callTabsAskBeforeTheyDial() {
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

    private View openCentres() throws Exception {
        placeMe();
        activity.changeToCallAlert(3);
        settle();
        return fragment("fragment_type").getView();
    }

    @Test
    public void centresAreListedByDistanceNameAndCity() throws Exception {
        View tab = openCentres();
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
        activity.onBackPressed();
        settle();

        activity.onBackPressed();
        settle();
        fragment("fragment_type").getView().findViewById(R.id.centers_by_city).performClick();
        settle();
        list = activity.getFragmentManager().findFragmentById(R.id.top_fragment).getView().findViewById(R.id.fragment_centers_list);
        View row = list.getAdapter().getView(0, null, list);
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
    public void centreMarkerShowsItsDetails() throws Exception {
        View tab = openCentres();
        tab.findViewById(R.id.centers_map).performClick();
        settle();
        Marker central = null;
        for (Marker marker : MainActivity.goolemap.getMarkers()) {
            if (marker.getPosition().equals(new com.google.android.gms.maps.model.LatLng(32.064, 34.774))) central = marker;
        }
        MainActivity.goolemap.clickMarker(central);
        TextView name = ShadowDialog.getLatestDialog().findViewById(R.id.details_center_name);
        assertEquals("Central Center", name.getText().toString());
    }

    @Test
    public void centresWithoutALocationOrDataSaySo() throws Exception {
        Field started = CallFragment.class.getDeclaredField("started_download");
        started.setAccessible(true);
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
        started.set(null, true);
        activity.changeToCallAlert(3);
        settle();
        fragment("fragment_type").getView().findViewById(R.id.centers_local).performClick();
        assertEquals(activity.getString(R.string.Data_not_ready), popupMessage());
        assertFalse(MainActivity.DOWNLOAD_CENTERS_COMPLETED);
    }
}
