/*
 * Checks the vehicle controls screen: openControls logs in and opens the vehicle's command list in
 * the ExtraData fragment, and the tests pick rows from it and read the commands the server
 * recorded for vehicle 0.
 */
package com.quavatia.ituranbaseproj;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ControlsTest extends AppTestBase {

    private ListView openControls(String user, String password, int vehicle) {
        login(user, password);
        // The vehicle row is tapped only when no PLATFORM_MAP fragment is shown after login.
        if (fragment("PLATFORM_MAP") == null) tapVehicle(vehicle);
        ((LinearLayout) view(R.id.imgControlsHolder)).getChildAt(0).performClick();
        settle();
        return fragment("ExtraData").getView().findViewById(R.id.lstCommands);
    }

    private void choose(ListView list, int row) {
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        settle();
    }

    private JsonArray sent() {
        JsonObject truck = server.data().getAsJsonArray("vehicles").get(0).getAsJsonObject();
        // A vehicle that has received nothing has no sent array, so an empty one is returned and
        // size checks give 0.
        return truck.has("sent") ? truck.getAsJsonArray("sent") : new JsonArray();
    }

    @Test
    public void commandIsListedSentAndAccepted() {
        ListView list = openControls("demo", "demo1234", 0);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Block engine", list.getAdapter().getItem(0));
        choose(list, 0);
        assertEquals(activity.getString(R.string.command_sent), popupMessage());
        assertEquals("1", sent().get(0).getAsJsonObject().get("MethodId").getAsString());

        // The second command needs a parameter: its dialog takes "90", and after OK that text is
        // what the server records as parameters.
        choose(list, 1);
        ((EditText) popup().findViewById(R.id.edtQuestion)).setText("90");
        popup().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(activity.getString(R.string.command_sent), popupMessage());
        assertEquals("90", sent().get(1).getAsJsonObject().get("parameters").getAsString());
    }

    @Test
    public void refusedCommandsSaySo() {
        ListView list = openControls("demo", "demo1234", 0);
        // A changed password must give the Wrong_login popup; then, with the password restored and
        // the first command's MethodId changed to 9 on the server, the click must give
        // command_failed and nothing is recorded as sent.
        server.data().getAsJsonArray("users").get(0).getAsJsonObject().addProperty("password", "changed1");
        choose(list, 0);
        assertEquals(activity.getString(R.string.Wrong_login), popupMessage());

        server.data().getAsJsonArray("users").get(0).getAsJsonObject().addProperty("password", "demo1234");
        server.data().getAsJsonArray("vehicles").get(0).getAsJsonObject().getAsJsonArray("commands").get(0).getAsJsonObject().addProperty("MethodId", "9");
        choose(list, 0);
        assertEquals(activity.getString(R.string.command_failed), popupMessage());
        assertEquals(0, sent().size());
    }

    @Test
    public void vehicleWithoutCommandsSaysSo() {
        // Vehicle 1 has no commands, which must show the no_commands popup.
        openControls("demo", "demo1234", 1);
        assertEquals(activity.getString(R.string.no_commands), popupMessage());
    }
}
