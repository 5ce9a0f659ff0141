/*
 * Runs the app's network tasks directly against the test server: the one-time-password login, push
 * registration with the contact form, a new token from the messaging service, the vehicle group
 * tree, moving SMS alerts to push, and the bad-login mail. Tasks report either to the activity as
 * their callback or to a Handler; the handler tests copy each Message and read arg1, which here is
 * 1000 after a successful call and 1001 after a failed one.
 */
package com.quavatia.ituranbaseproj;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quavatia.ituranbaseproj.asynctasks.AskOtp;
import com.quavatia.ituranbaseproj.asynctasks.GetUserPlatformGroups;
import com.quavatia.ituranbaseproj.asynctasks.RegisterToPush;
import com.quavatia.ituranbaseproj.asynctasks.UpdateAlertsFromSmsToPush;
import com.quavatia.ituranbaseproj.utils.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PublicCallsTest extends AppTestBase {

    private void askOtp(String user, String password) {
        askOtp(user, password, "0501234567");
    }

    /**
     * init(activity) is called before execute so the task's screens and popups open in this
     * activity.
     */
    private void askOtp(String user, String password, String phone) {
        AskOtp ask = new AskOtp();
        ask.init(activity);
        ask.execute(user, password, phone);
        settle();
    }

    /**
     * Types the code into ASK_OTP, presses enter, and returns the screen's view for further taps.
     */
    private View enterOtp(String code) {
        View otp = fragment("ASK_OTP").getView();
        ((EditText) otp.findViewById(R.id.edtOtpCode)).setText(code);
        otp.findViewById(R.id.btn_enter).performClick();
        settle();
        return otp;
    }

    @Test
    public void oneTimePasswordLogsInWithTheToken() {
        askOtp("demo", "demo1234");
        assertNotNull(fragment("ASK_OTP"));
        enterOtp("246810");
        // The code check sends the app's UUID as mobileId, and the returned token replaces the
        // password both in activity.mpassword and in the remembered-user string.
        assertTrue(server.requests.toString().contains("mobileId=" + IturanApp.getInstance().getUuid()));
        assertNotNull(fragment("PLATFORMS"));
        assertEquals("tok-demo-7f3a", activity.mpassword);
        assertTrue(activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString(Constants.storedNamesPrefName, "").contains("demo!!!tok-demo-7f3a"));
    }

    @Test
    public void oneTimePasswordRefusals() {
        askOtp("demo", "wrong");
        assertEquals(activity.getString(R.string.Wrong_login), popupMessage());
        askOtp("demo", "demo1234");
        View otp = fragment("ASK_OTP").getView();
        // Pressing enter after btn_owner with no code shows otp_dialog_msg; after btn_owner is
        // pressed again, the wrong code 000000 gets Bad_OTP_try_again.
        otp.findViewById(R.id.btn_owner).performClick();
        otp.findViewById(R.id.btn_enter).performClick();
        assertEquals(activity.getString(R.string.otp_dialog_msg), popupMessage());
        otp.findViewById(R.id.btn_owner).performClick();
        enterOtp("000000");
        assertEquals(activity.getString(R.string.Bad_OTP_try_again), popupMessage());
        assertNull(fragment("PLATFORMS"));
    }

    private void registerForPush() {
        RegisterToPush push = new RegisterToPush();
        push.init(activity);
        // The server stores the token under the user's device.
        push.registerToPush("push-token-1", "demo");
        settle();
    }

    @Test
    public void pushContactIsAddedWhenThereIsNone() {
        // With this phone instead of the default one, push registration opens ASK_CONTACT, while
        // the default phone in the next test does not.
        askOtp("demo", "demo1234", "0521112222");
        enterOtp("246810");
        registerForPush();
        assertEquals("push-token-1", server.data().getAsJsonArray("users").get(0).getAsJsonObject().getAsJsonObject("device").get("token").getAsString());
        View contact = fragment("ASK_CONTACT").getView();
        ((EditText) contact.findViewById(R.id.edtFirstName)).setText("Noa");
        // With only the first name filled, enter shows contact_dialog_msg; after the last name and
        // mail are added the contact is sent.
        contact.findViewById(R.id.btn_enter).performClick();
        assertEquals(activity.getString(R.string.contact_dialog_msg), popupMessage());
        ((EditText) contact.findViewById(R.id.edtLastName)).setText("Bar");
        ((EditText) contact.findViewById(R.id.edtMail)).setText("noa@mail.example");
        contact.findViewById(R.id.btn_enter).performClick();
        settle();
        // The new contact is appended at index 1 with the app UUID as pushId; the form closes and
        // the vehicle list shows.
        JsonObject added = server.data().getAsJsonArray("contacts").get(1).getAsJsonObject();
        assertEquals("Noa", added.get("firstName").getAsString());
        assertEquals(IturanApp.getInstance().getUuid(), added.get("pushId").getAsString());
        assertNull(fragment("ASK_CONTACT"));
        assertNotNull(fragment("PLATFORMS"));
    }

    @Test
    public void knownPushContactIsUpdated() {
        askOtp("demo", "demo1234");
        enterOtp("246810");
        registerForPush();
        assertNull(fragment("ASK_CONTACT"));
        // The existing contact at index 0 gets the UUID as its pushId, and no form opens.
        assertEquals(IturanApp.getInstance().getUuid(), server.data().getAsJsonArray("contacts").get(0).getAsJsonObject().get("pushId").getAsString());
        assertNotNull(fragment("PLATFORMS"));
    }

    @Test
    public void systemsNewTokenReachesTheApp() {
        // onNewToken on the messaging service stores the token where IturanApp.getToken reads it.
        Robolectric.setupService(FirebaseService.class).onNewToken("fcm-token-9");
        assertEquals("fcm-token-9", IturanApp.getInstance().getToken());
    }

    private void askGroups(String user, String password) {
        GetUserPlatformGroups groups = new GetUserPlatformGroups();
        groups.setCallBack(activity);
        groups.startProcess(user, password, "no", "");
        settle();
    }

    @Test
    public void groupTreeShowsGroupsAndOpensTheChosenVehicles() {
        login("demo", "demo1234");
        settle();
        // The login's requests are cleared so the checks below see only those of the group tree.
        server.requests.clear();
        askGroups("demo", "demo1234");
        assertTrue(fragment("PLATFORMS") instanceof UserGroupFragment);
        // Statuses are requested per vehicle with the user's password, the first being
        // Platformid=1001.
        assertTrue(server.requests.toString().contains("GetActiveStatusesbyUserPlatform?{Password=demo1234, Platformid=1001"));
        RecyclerView tree = fragment("PLATFORMS").getView().findViewById(R.id.userGroupsTree);
        assertTrue(tree.getAdapter().getItemCount() > 0);
        // Ticking the first tree row and pressing btnShowCars opens the map with two selected
        // cars.
        tree.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imgCheckBox).performClick();
        settle();
        fragment("PLATFORMS").getView().findViewById(R.id.btnShowCars).performClick();
        settle();
        assertNotNull(fragment("PLATFORM_MAP"));
        assertEquals(2, activity.getSelectedCars().size());
    }

    @Test
    public void groupTreeRefusals() {
        askGroups("demo", "wrong");
        assertEquals(activity.getString(R.string.Wrong_login), popupMessage());
        // viewer gets error_no_permission, and expired gets the password-change dialog, recognised
        // by its verify field.
        askGroups("viewer", "view1234");
        assertEquals(activity.getString(R.string.error_no_permission), popupMessage());
        askGroups("expired", "oldpass1");
        assertNotNull(popup().findViewById(R.id.edtQuestion_verify));
    }

    @Test
    public void smsAlertsMoveToPush() {
        final List<Message> replies = new ArrayList<>();
        Handler collect = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                replies.add(Message.obtain(msg));
            }
        };
        UpdateAlertsFromSmsToPush move = new UpdateAlertsFromSmsToPush();
        move.init(collect);
        // Contact 17's alerts move to push: on alert 0 that contact ends with both IsPush and
        // IsSms true, and alert 1 is left with one contact.
        move.startProcess("demo", "demo1234", "17");
        settle();
        // The reply has what 131 and arg1 1000.
        assertEquals(131, replies.get(0).what);
        JsonObject contact = null;
        for (JsonElement c : server.data().getAsJsonArray("alerts").get(0).getAsJsonObject().getAsJsonArray("contacts")) {
            if (c.getAsJsonObject().get("ContactID").getAsString().equals("17")) contact = c.getAsJsonObject();
        }
        assertEquals("true", contact.get("IsPush").getAsString());
        assertEquals("true", contact.get("IsSms").getAsString());
        assertEquals(1, server.data().getAsJsonArray("alerts").get(1).getAsJsonObject().getAsJsonArray("contacts").size());
        assertEquals(1000, replies.get(0).arg1);

        // Without basicRules in the server data, the same call replies 1001.
        server.data().remove("basicRules");
        UpdateAlertsFromSmsToPush failing = new UpdateAlertsFromSmsToPush();
        failing.init(collect);
        failing.startProcess("demo", "demo1234", "17");
        settle();
        assertEquals(1001, replies.get(1).arg1);
    }

    @Test
    public void groupTreeAnswersAHandlerToo() {
        final List<Message> replies = new ArrayList<>();
        // One task per password; replies arrive in order, so index 0 belongs to the right password
        // and index 1 to the wrong one.
        for (String password : new String[]{"demo1234", "wrong"}) {
            GetUserPlatformGroups groups = new GetUserPlatformGroups();
            groups.setCallBack(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    replies.add(Message.obtain(msg));
                }
            });
            groups.startProcess("demo", password, "no", "");
            settle();
        }
        assertEquals(1000, replies.get(0).arg1);
        assertEquals(1001, replies.get(1).arg1);
    }

    @Test
    public void badLoginReportIsMailedWithTheAddressTheCheckGives() {
        // The badLogin handler shows a popup; accepting it asks /myip.asp for the address and then
        // opens a mail chooser.
        activity.badLogin.sendEmptyMessage(0);
        settle();
        popup().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(server.requests.contains("/myip.asp"));
        // The chooser wraps the ACTION_SEND mail in EXTRA_INTENT; its text carries the address the
        // check returned, and its recipient is the bad-login mail address.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("IP : 127.0.0.1"));
        assertEquals("bad-login@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }
}
