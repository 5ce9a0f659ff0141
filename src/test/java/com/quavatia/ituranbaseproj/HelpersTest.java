/*
 * Exercises helpers behind the app's screens on the test activity: the command dialog's answer
 * code, an alert whose confirm action opens another alert, parsing of server dates, matching of an
 * extended report, reading of streams that fail, and the service-centre dialog with no details.
 * Dialog tests click a button, then idle the main looper so posted work and handler messages are
 * delivered before the asserts read them.
 */
package com.quavatia.ituranbaseproj;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import com.quavatia.ituranbaseproj.dataHolder.Report_extended;
import com.quavatia.ituranbaseproj.models.CustomerServiceCenter;
import com.quavatia.ituranbaseproj.utils.Converter;
import com.quavatia.ituranbaseproj.utils.GraphicHelper;
import com.quavatia.ituranbaseproj.utils.ServiceCenterDetailsDialog;
import com.quavatia.ituranbaseproj.utils.Utils;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules under the jobs' screens: the dialogs, server dates, report matching and stream reading. */
public class HelpersTest extends AppTestBase {

    /**
     * Opens the command dialog, types the parameter and password, presses OK and returns arg2 of
     * the first message the receiver got, which the test compares with GraphicHelper.INPUT_OK or
     * MISSING_INPUT.
     */
    private int commandDialogCheck(boolean hasPassword, String parameter, String password) {
        final List<Message> answers = new ArrayList<>();
        Handler receiver = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain(msg) stores a copy, because the looper recycles the dispatched
                // message once handleMessage returns and its fields would then read as cleared.
                answers.add(Message.obtain(msg));
            }
        };
        // hasPassword is passed as the last argument, so the same dialog is checked both with and
        // without a required password.
        GraphicHelper.ShowPopup_CommandWithParams(activity, "Speed limit", "Value", "km/h", null,
                InputType.TYPE_CLASS_TEXT, 7, receiver, true, hasPassword);
        AlertDialog dialog = popup();
        ((EditText) dialog.findViewById(R.id.edtQuestion)).setText(parameter);
        ((EditText) dialog.findViewById(R.id.edtQuestion_verify)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Without idling, the reply would not yet be in answers and get(0) would throw.
        shadowOf(Looper.getMainLooper()).idle();
        return answers.get(0).arg2;
    }

    @Test
    public void commandDialogTakesAParameterWithOrWithoutAPassword() {
        assertEquals(GraphicHelper.INPUT_OK, commandDialogCheck(false, "90", ""));
        assertEquals(GraphicHelper.INPUT_OK, commandDialogCheck(true, "90", "secret1"));
        // A required password left empty gives MISSING_INPUT even though the parameter is filled
        // in.
        assertEquals(GraphicHelper.MISSING_INPUT, commandDialogCheck(true, "90", ""));
    }

    @Test
    public void confirmStepMayOpenTheNextDialog() {
        // The confirm action opens a second alert, so pressing Yes must leave that new dialog
        // showing rather than closing everything.
        GraphicHelper.ShowPopup_alert(activity, "First", "Go on?", "Yes", null,
                () -> GraphicHelper.ShowPopup_alert(activity, "Next", "Second step", "OK", false), null, false);
        popup().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Second step", popupMessage());
        assertTrue(popup().isShowing());
    }

    @Test
    public void unreadableServerDateGivesNoDate() {
        // Text that does not parse as a date gives an empty string instead of an exception, while
        // a full timestamp gives non-empty device text.
        assertEquals("", Utils.serverDateToDeviceDate("yesterday", activity, true, true));
        assertFalse(Utils.serverDateToDeviceDate("2026-12-12T08:30:00", activity, true, true).isEmpty());
    }

    @Test
    public void reportWithoutDataMatchesNothing() {
        Report_extended report = new Report_extended();
        // A fresh report has no status data, so looking up a key gives null.
        assertNull(report.getStatusData("StatusData0"));
        report.setLat("32.0853");
        report.setLon("34.7818");
        report.setEcm("40");
        // Lat, lon and ecm match but no date is set, so equals is false; after setDate with the
        // same value it is true, which shows the date takes part in the match.
        assertFalse(report.equals("32.0853", "34.7818", "40", "2026-12-12T08:00:00"));
        report.setDate("2026-12-12T08:00:00");
        assertTrue(report.equals("32.0853", "34.7818", "40", "2026-12-12T08:00:00"));
    }

    @Test
    public void failedReadClosesTheStream() {
        // One flag per helper: index 0 for inputToString, index 1 for inputToClass.
        final boolean[] closed = new boolean[2];
        for (int i = 0; i < 2; i++) {
            final int which = i;
            InputStream broken = new InputStream() {
                @Override
                public int read() throws IOException {
                    throw new IOException("connection reset");
                }

                @Override
                public void close() {
                    closed[which] = true;
                }
            };
            // Each helper returns null when read() throws, and the assert after the loop requires
            // both to have closed their stream on that path.
            if (i == 0) assertNull(Converter.inputToString(broken));
            else assertNull(Converter.inputToClass(broken, CustomerServiceCenter.class));
        }
        assertTrue(closed[0] && closed[1]);
        // A stream that reads without error comes back as its full text.
        assertEquals("{}", Converter.inputToString(new ByteArrayInputStream("{}".getBytes())));
    }

    @Test
    public void centreDialogWithoutDetailsStaysEmpty() {
        // Null details must not break show(); the name field is left empty.
        ServiceCenterDetailsDialog dialog = new ServiceCenterDetailsDialog(activity, null);
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", ((TextView) dialog.findViewById(R.id.details_center_name)).getText().toString());
    }
}
