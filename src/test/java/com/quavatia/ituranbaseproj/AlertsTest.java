/*
 * Checks the alert rules screen end to end: each test logs in as demo, opens a vehicle's alerts
 * and inspects either the list or the rule detail, both found in the fragment tagged ExtraData.
 * Assertions read the server's JSON data after each action, so they see what the app actually
 * sent, and they read switch pictures back as resource ids.
 */
package com.quavatia.ituranbaseproj;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.quavatia.ituranbaseproj.dataHolder.AlertData;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AlertsTest extends AppTestBase {

    private ListView openAlerts(int vehicle) {
        login("demo", "demo1234");
        tapVehicle(vehicle);
        ((LinearLayout) view(R.id.imgAlertsHolder)).getChildAt(0).performClick();
        settle();
        return fragment("ExtraData").getView().findViewById(R.id.lstAlerts);
    }

    private int image(View view) {
        // The resource id the drawable was made from, read through Robolectric's shadow, so a
        // picture can be compared with R.drawable ids.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    private JsonObject rule(int index) {
        return server.data().getAsJsonArray("alerts").get(index).getAsJsonObject();
    }

    private JsonObject ruleContact(int index) {
        return rule(index).getAsJsonArray("contacts").get(0).getAsJsonObject();
    }

    private View openRule(int row) {
        ListView list = openAlerts(0);
        // A rule opens through the same item click a user makes, and its detail is then looked up
        // under the same ExtraData tag.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        settle();
        return fragment("ExtraData").getView();
    }

    @Test
    public void alertsListShowsTheVehiclesRules() {
        ListView list = openAlerts(0);
        // Vehicle 0 has two rules in the server data: the first is active with icon s_3, and the
        // second is off.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Ignition on", ((TextView) row.findViewById(R.id.txtAlertName)).getText().toString());
        assertEquals(R.drawable.switch_on, image(row.findViewById(R.id.imgAlertActive)));
        assertEquals(R.drawable.s_3, image(row.findViewById(R.id.imgAlert)));
        assertFalse(((AlertData) list.getAdapter().getItem(1)).isActive());
    }

    @Test
    public void noRulesOrAFailureSaySo() {
        // An empty rule list for vehicle 1 and a request made after the server's stored password
        // has changed must both end in the same search_alerts_fail popup.
        openAlerts(1);
        assertEquals(activity.getString(R.string.search_alerts_fail), popupMessage());
        popup().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        server.data().getAsJsonArray("users").get(0).getAsJsonObject().addProperty("password", "changed1");
        ((LinearLayout) view(R.id.imgAlertsHolder)).getChildAt(0).performClick();
        settle();
        assertEquals(activity.getString(R.string.search_alerts_fail), popupMessage());
    }

    @Test
    public void switchingARuleOnChangesItOnTheServerAndScreen() {
        View detail = openRule(1);
        // Turning rule 1 on must also set push on its first contact, both on the server and on
        // screen; a second click turns the rule off again.
        detail.findViewById(R.id.imgGeneralActive).performClick();
        settle();
        assertEquals("true", rule(1).get("IsActive").getAsString());
        assertEquals(R.drawable.switch_on, image(detail.findViewById(R.id.imgGeneralActive)));
        assertEquals("true", ruleContact(1).get("IsPush").getAsString());
        assertEquals(R.drawable.switch_on, image(detail.findViewById(R.id.imgPushActive)));

        detail.findViewById(R.id.imgGeneralActive).performClick();
        settle();
        assertEquals("false", rule(1).get("IsActive").getAsString());
        assertEquals(R.drawable.switch_off, image(detail.findViewById(R.id.imgGeneralActive)));
    }

    @Test
    public void aRefusedSwitchKeepsTheRuleAsItWas() {
        View detail = openRule(0);
        // The test expects the server to refuse the switch once the rule points at another
        // platform; the switch must stay on, even after the screen pauses and resumes.
        rule(0).addProperty("platformId", "9999");
        detail.findViewById(R.id.imgGeneralActive).performClick();
        settle();
        assertEquals(R.drawable.switch_on, image(detail.findViewById(R.id.imgGeneralActive)));
        controller.pause().resume();
        assertEquals(R.drawable.switch_on, image(detail.findViewById(R.id.imgGeneralActive)));
    }

    @Test
    public void sendTypeSwitchesChangeTheContactsSendTypes() {
        View detail = openRule(0);
        detail.findViewById(R.id.imgEmailActive).performClick();
        settle();
        assertEquals("true", ruleContact(0).get("IsEmail").getAsString());
        assertEquals(R.drawable.switch_on, image(detail.findViewById(R.id.imgEmailActive)));
        detail.findViewById(R.id.imgSMSActive).performClick();
        settle();
        // The SMS click ends with IsSms false, and the send-type changes reach the server through
        // a request whose text contains AppAlertContacts.
        assertEquals("false", ruleContact(0).get("IsSms").getAsString());
        assertTrue(server.requests.get(server.requests.size() - 1).contains("AppAlertContacts"));
    }
}
