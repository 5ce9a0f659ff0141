/*
 * Exercises the vehicle list and the vehicle map through the app's views under Robolectric,
 * against a test server whose fixture some tests edit first. Logging in fills the list, and
 * tapping a row opens the fragment tagged PLATFORM_MAP, whose GoogleMap is read through
 * vehicleMap. Timed work such as status polling, auto updates and locate-now answers is driven by
 * waitSeconds, which moves the main looper clock forward. Several tests read or reset static
 * fields of MainActivity, such as inAvaterMode and googleMap, so they do not rely on the state
 * earlier tests left there.
 */
package com.quavatia.ituranbaseproj;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.quavatia.ituranbaseproj.dataHolder.Platform;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VehicleTest extends AppTestBase {

    /**
     * The list of vehicles on the main screen; row(i) reads its adapter item as a Platform.
     */
    private ListView list() {
        return view(R.id.fragment_platform_list);
    }

    private Platform row(int i) {
        return (Platform) list().getAdapter().getItem(i);
    }

    /**
     * Gets the map of the open vehicle map screen by storing the getMapAsync callback's argument
     * in a one-element array and idling the main looper. If the callback has not run by then, null
     * is returned.
     */
    private GoogleMap vehicleMap() {
        final GoogleMap[] map = new GoogleMap[1];
        ((MapView) fragment("PLATFORM_MAP").getView().findViewById(R.id.Platformmap)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    private List<String> markerPlates(GoogleMap map) {
        List<String> plates = new ArrayList<>();
        // Markers without a title are skipped, so only titled vehicle markers count; this keeps
        // other markers, such as the user's own position, out of the plate list.
        for (Marker marker : map.getMarkers()) if (marker.getTitle() != null) plates.add(marker.getTitle());
        return plates;
    }

    /**
     * Advances the main looper one second at a time with settle() after each step. Work scheduled
     * by each timer then runs before the clock moves on, rather than the whole span passing in one
     * jump.
     */
    private void waitSeconds(int seconds) {
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            settle();
        }
    }

    @Test
    public void searchNarrowsTheRows() {
        login("demo", "demo1234");
        ((EditText) view(R.id.search_text)).setText("van");
        settle();
        assertEquals(1, list().getAdapter().getCount());
        assertEquals("76-543-21", row(0).get_Plate());
        ((EditText) view(R.id.search_text)).setText("");
        settle();
        assertEquals(2, list().getAdapter().getCount());
    }

    @Test
    public void tappingAVehicleOpensItsMap() {
        login("demo", "demo1234");
        // Tapping the second row opens its map with one titled marker at the fixture position of
        // that vehicle.
        tapVehicle(1);
        assertNotNull(fragment("PLATFORM_MAP"));
        assertEquals("76-543-21", activity.getSelectedItem().get_Plate());
        GoogleMap map = vehicleMap();
        assertEquals(List.of("76-543-21"), markerPlates(map));
        assertEquals(new LatLng(32.794, 34.9896), map.getMarkers().get(0).getPosition());
        assertTrue(((TextView) view(R.id.txtPlate)).getText().toString().startsWith("76-543-21"));
        assertEquals("2 Side St", ((TextView) view(R.id.txtStreet)).getText().toString());
        assertEquals("45 km/h", ((TextView) view(R.id.txtSpeed)).getText().toString());
    }

    @Test
    public void chosenVehiclesAreShownTogether() {
        login("demo", "demo1234");
        // Showing vehicles before any are chosen must raise the no-cars dialog.
        view(R.id.btnShowCars).performClick();
        assertEquals(activity.getString(R.string.No_Cars_Selected_Body), popupMessage());

        view(R.id.btnChooseCars).performClick();
        // In choose mode, select-all marks both fixture rows, and showing them then places both
        // plates on the map in list order.
        view(R.id.imgSelectAll).performClick();
        assertTrue(row(0).is_Selected() && row(1).is_Selected());
        view(R.id.btnShowCars).performClick();
        settle();
        assertEquals(List.of("12-345-67", "76-543-21"), markerPlates(vehicleMap()));
    }

    @Test
    public void singleVehicleUserGoesStraightToTheMap() {
        // The solo account has one vehicle, so login opens its map at once without a tap.
        login("solo", "solo1234");
        assertNotNull(fragment("PLATFORM_MAP"));
        assertEquals("55-100-20", activity.getSelectedItem().get_Plate());
    }

    @Test
    public void avatarModeShowsTheDriverName() {
        login("demo", "demo1234");
        // The expected name depends on the mode before the click, so the test holds whether the
        // static flag starts on or off.
        boolean before = MainActivity.inAvaterMode;
        String first = row(0).getName();
        view(R.id.imgSwitchAvatrMode).performClick();
        assertEquals(!before, MainActivity.inAvaterMode);
        assertEquals(before ? "Truck 1" : "Dana Levi", row(0).getName());
        assertFalse(first.equals(row(0).getName()));
    }

    @Test
    public void statusesShowTheEngineState() {
        login("demo", "demo1234");
        // Waiting 11 seconds lets the status polling run before the engine states are read.
        waitSeconds(11);
        assertFalse(row(1).is_engineOn());
        assertTrue(row(0).is_engineOn());
        tapVehicle(1);
        waitSeconds(11);
        assertEquals("Engine off", activity.getSelectedItem().get_status());
        assertTrue(view(R.id.imgStatus0).isShown());
    }

    @Test
    public void everyRowsStatusIsAskedForAsTheListOpens() {
        login("demo", "demo1234");
        for (int i = 0; i < 2; i++) {
            // Each row's request must carry the demo password and that row's platform id, and the
            // row must hold status data afterwards.
            String asked = "GetActiveStatusesbyUserPlatform?{Password=demo1234, Platformid=" + row(i).get_PlatformId();
            assertTrue(server.requests.toString().contains(asked));
            assertNotNull(row(i).get_statusData());
        }
    }

    @Test
    public void failedStatusReplyCarriesNoOtherCarsStatuses() {
        login("demo", "demo1234");
        // Removing the second vehicle's statuses after login makes its next status reply fail,
        // while the first vehicle's reply still succeeds.
        server.data().getAsJsonArray("vehicles").get(1).getAsJsonObject().remove("statuses");
        waitSeconds(11);
        assertNotNull(row(0).get_statusData().get("ActiveStatuse0"));
        // The failing row must not pick up the first vehicle's ActiveStatuse0 entry.
        assertNull(row(1).get_statusData().get("ActiveStatuse0"));
    }

    @Test
    public void detailScreenShowsTheCar() {
        // A heading of 285 is expected to be shown as WNW on the detail screen.
        server.data().getAsJsonArray("vehicles").get(0).getAsJsonObject().addProperty("Head", "285");
        login("demo", "demo1234");
        tapVehicle(0);
        view(R.id.btnDetails).performClick();
        // Robolectric only records a started activity, so the detail screen is built and run here
        // from the recorded intent.
        Intent intent = started(PlatformDetail.class);
        PlatformDetail detail = Robolectric.buildActivity(PlatformDetail.class, intent).setup().get();
        assertEquals("12-345-67", ((TextView) detail.findViewById(R.id.txtPlate)).getText().toString());
        assertEquals("0 km/h", ((TextView) detail.findViewById(R.id.txSpeed)).getText().toString());
        assertEquals("WNW", ((TextView) detail.findViewById(R.id.txtDirection)).getText().toString());
    }

    @Test
    public void autoUpdateMovesTheCarAndStopsOnFailure() {
        login("demo", "demo1234");
        tapVehicle(0);
        // Moving the first vehicle's latitude in the fixture must move its marker after the next
        // update.
        server.data().getAsJsonArray("vehicles").get(0).getAsJsonObject().addProperty("Lat", "32.5");
        waitSeconds(11);
        assertEquals(32.5, vehicleMap().getMarkers().get(0).getPosition().latitude, 1e-9);

        // Changing the demo password makes the next update fail; the test then counts the
        // requests, waits 21 more seconds and expects no new ones, which shows that updates
        // stopped.
        server.data().getAsJsonArray("users").get(0).getAsJsonObject().addProperty("password", "changed1");
        waitSeconds(11);
        int asked = server.requests.size();
        waitSeconds(21);
        assertEquals(asked, server.requests.size());
    }

    @Test
    public void locateNowPlaysTheSonarAndMovesTheCar() {
        login("demo", "demo1234");
        tapVehicle(0);
        // Locate now must send the location request, play the sonar sound, and after further
        // waiting move the marker to the fixture's latitude 32.09.
        view(R.id.btnLocate).performClick();
        waitSeconds(4);
        assertTrue(server.requests.toString().contains("PlatformSendLocationRequest"));
        ShadowSoundPool sounds = shadowOf(activity.soundPool);
        assertTrue(sounds.wasResourcePlayed(R.raw.sonar));
        waitSeconds(10);
        assertEquals(32.09, vehicleMap().getMarkers().get(0).getPosition().latitude, 1e-9);
    }

    @Test
    public void locateNowRefusalsSaySo() {
        // The solo account lands on its map directly, and its locate request is refused with the
        // no-permission message.
        login("solo", "solo1234");
        view(R.id.btnLocate).performClick();
        waitSeconds(2);
        assertEquals(activity.getString(R.string.platform_map_blue_car_action_fail_no_perm), popupMessage());
    }

    @Test
    public void locateNowFailedResultSaysSo() {
        login("demo", "demo1234");
        // The second vehicle's locate answer fails, which is reported as a toast rather than a
        // dialog.
        tapVehicle(1);
        view(R.id.btnLocate).performClick();
        waitSeconds(4);
        assertEquals(activity.getString(R.string.sonar_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void locateNowWithoutAnswerTimesOut() {
        login("demo", "demo1234");
        tapVehicle(0);
        // Sets the first vehicle's locate result in the fixture, and after 62 seconds without a
        // final answer the did-not-reach-server dialog is expected.
        server.data().getAsJsonArray("vehicles").get(0).getAsJsonObject().getAsJsonObject("locate").addProperty("result", "1");
        view(R.id.btnLocate).performClick();
        waitSeconds(62);
        assertEquals(activity.getString(R.string.platform_map_blue_car_action_didnt_reach_server), popupMessage());
    }

    @Test
    public void navigateSendsTheCarsPosition() {
        login("demo", "demo1234");
        tapVehicle(0);
        // A latitude written with a decimal comma must reach the navigation intent with a dot, so
        // "32,0853" becomes 32.0853 in the geo query.
        activity.getSelectedItem().set_Lat("32,0853");
        view(R.id.btnNavigate).performClick();
        Intent navigation = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navigation.getAction());
        assertEquals(Uri.parse("geo:0,0?q=32.0853,34.7818"), navigation.getData());
    }

    @Test
    public void mapButtonsChangeTheVehicleMap() {
        login("demo", "demo1234");
        tapVehicle(0);
        GoogleMap map = vehicleMap();
        android.view.View mapScreen = fragment("PLATFORM_MAP").getView();
        float zoom = map.getCameraPosition().zoom;
        // Zoom in raises the camera zoom by exactly 1 and zoom out brings it back, and the two
        // buttons switch between satellite and normal map types.
        mapScreen.findViewById(R.id.btnZoomIn).performClick();
        assertEquals(zoom + 1, map.getCameraPosition().zoom, 0.001);
        mapScreen.findViewById(R.id.btnZoomOut).performClick();
        assertEquals(zoom, map.getCameraPosition().zoom, 0.001);
        mapScreen.findViewById(R.id.btnShowSet).performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        mapScreen.findViewById(R.id.btnShowMap).performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
    }

    @Test
    public void mainMapButtonsChangeTheMainMap() {
        // No login is needed; the main screen's own map is the static MainActivity.googleMap.
        settle();
        GoogleMap map = MainActivity.googleMap;
        activity.findViewById(R.id.btnShowSet).performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        activity.findViewById(R.id.btnShowMap).performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        float zoom = map.getCameraPosition().zoom;
        activity.findViewById(R.id.btnZoomIn).performClick();
        assertEquals(zoom + 1, map.getCameraPosition().zoom, 0.001);
        // The traffic button toggles traffic on and then off again.
        activity.findViewById(R.id.traffic_btn).performClick();
        assertTrue(map.isTrafficEnabled());
        activity.findViewById(R.id.traffic_btn).performClick();
        assertFalse(map.isTrafficEnabled());
    }

    @Test
    public void returningFromTheLocationSettingsKeepsOneRegistration() {
        settle();
        LocationManager manager = (LocationManager) activity.getSystemService(android.content.Context.LOCATION_SERVICE);
        int registered = shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).size();
        assertTrue(registered > 0);
        // Sends a result with request code 34572 and result 0, and expects the count of GPS
        // location requests to stay the same, so no second registration is added.
        activity.onActivityResult(34572, 0, null);
        settle();
        assertEquals(registered, shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).size());
    }

    @Test
    public void grantingLocationAtThePromptRegistersForIt() throws Exception {
        // The app is restarted with the static map cleared, so the later assertNotNull can only
        // pass if the grant sets the map again.
        stopApp();
        MainActivity.googleMap = null;
        startApp(false);
        assertFalse(activity.canAcssesLocation());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Grants the permission in the shadow application before sending the result, because
        // canAcssesLocation is expected to be true afterwards.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        settle();
        assertTrue(activity.canAcssesLocation());
        assertNotNull(MainActivity.googleMap);

        login("demo", "demo1234");
        tapVehicle(0);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(32.07);
        here.setLongitude(34.78);
        here.setTime(System.currentTimeMillis());
        // A simulated GPS fix at 32.07, 34.78 must show as a marker on the vehicle map and as the
        // map's own location.
        shadowOf((LocationManager) activity.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(here);
        settle();
        boolean meShown = false;
        for (Marker marker : vehicleMap().getMarkers()) meShown |= marker.getPosition().equals(new LatLng(32.07, 34.78));
        assertTrue(meShown);
        assertEquals(32.07, vehicleMap().getMyLocation().getLatitude(), 1e-9);
    }
}
