/*
 * Checks the basic login against the test server: the right password opens the vehicle list with
 * both of the demo user's vehicles, a wrong one shows Wrong_login, and an empty field is refused
 * before any request is sent.
 */
package com.quavatia.ituranbaseproj;

import android.widget.ListView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LoginTest extends AppTestBase {

    @Test
    public void rightPasswordReachesTheVehicleList() {
        login("demo", "demo1234");

        assertNotNull(fragment("PLATFORMS"));
        ListView list = view(R.id.fragment_platform_list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("12-345-67", ((com.quavatia.ituranbaseproj.dataHolder.Platform) list.getAdapter().getItem(0)).get_Plate());
        // After the login request, permissions are asked second and drivers third.
        assertTrue(server.requests.get(1).contains("GetUserpermissions"));
        assertTrue(server.requests.get(2).contains("GetUserDrivers"));
    }

    @Test
    public void wrongPasswordShowsTheWrongLoginPopup() {
        login("demo", "wrong");

        assertEquals(activity.getString(R.string.Wrong_login), popupMessage());
        assertNull(fragment("PLATFORMS"));
    }

    @Test
    public void emptyFieldsAreRefusedWithoutARequest() {
        login("", "demo1234");
        assertEquals(activity.getString(R.string.missing_username_alert), popupMessage());
        login("demo", "");
        assertEquals(activity.getString(R.string.missing_password_alert), popupMessage());
        // requests is still empty after both refusals, so neither attempt reached the server.
        assertTrue(server.requests.isEmpty());
    }
}
