/*
 * Covers the login screen beyond a plain login: the remembered-user list kept in the prefs shared
 * preferences, the terms screen, the forced password change dialog, hidden logins that switch
 * servers, the first-start information screen, the app language, logout on BACK and the background
 * timeout. Static Constants fields a test changes are put back in finally blocks, so later tests
 * start from the defaults.
 */
package com.quavatia.ituranbaseproj;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.quavatia.ituranbaseproj.utils.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginScreenTest extends AppTestBase {

    /**
     * Remembered users are one string, user and password joined by !!! and entries joined by ,;,
     * as the test data shows; empty when nothing is stored.
     */
    private String storedNames() {
        return activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString(Constants.storedNamesPrefName, "");
    }

    private void backToLogin() {
        activity.onBackPressed();
        settle();
    }

    @Test
    public void rememberedUserIsListedAndLogsInAgain() {
        view(R.id.login_remember_me).performClick();
        login("demo", "demo1234");
        // Remember-me stores this login as demo!!!demo1234.
        assertEquals("demo!!!demo1234", storedNames());
        backToLogin();
        assertNull(fragment("PLATFORMS"));

        view(R.id.login_down_arrow).performClick();
        // Item 0 of the stored-user list logs in with the saved password and reaches the vehicle
        // list again.
        shadowOf(popup()).clickOnItem(0);
        settle();
        assertNotNull(fragment("PLATFORMS"));
    }

    @Test
    public void noStoredUsersSaysSo() {
        view(R.id.login_down_arrow).performClick();
        // With nothing stored, the arrow shows a message instead of a list.
        assertEquals(activity.getString(R.string.login_pick_user_message), popupMessage());
    }

    @Test
    public void refusedStoredUserIsRemovedOrKept() {
        activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                .putString(Constants.storedNamesPrefName, "demo!!!stale,;,viewer!!!view1234").commit();
        view(R.id.login_down_arrow).performClick();
        shadowOf(popup()).clickOnItem(0);
        settle();
        // Declining the popup that follows the refusal keeps the stored string unchanged.
        popup().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals("demo!!!stale,;,viewer!!!view1234", storedNames());

        view(R.id.login_down_arrow).performClick();
        shadowOf(popup()).clickOnItem(0);
        settle();
        // Accepting it removes the refused entry and leaves only viewer's.
        popup().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("viewer!!!view1234", storedNames());
    }

    private void answerTerms(boolean accept) {
        // The newuser login starts EualaScreen; the test builds it from that intent, answers, and
        // passes its result intent back to the login activity with receiveResult.
        Intent eulaIntent = started(EualaScreen.class);
        assertNotNull(eulaIntent);
        ActivityController<EualaScreen> eula = Robolectric.buildActivity(EualaScreen.class, eulaIntent).setup();
        if (accept) eula.get().Accept(null);
        else eula.get().Back(null);
        // The code is RESULT_OK either way; only the result intent left by Accept or Back differs.
        shadowOf(activity).receiveResult(eulaIntent, Activity.RESULT_OK, shadowOf(eula.get()).getResultIntent());
        settle();
    }

    @Test
    public void acceptedTermsLogIn() {
        login("newuser", "terms123");
        answerTerms(true);
        // Accepting sends TermsWereAccepted and goes on to the vehicle list.
        assertTrue(server.requests.toString().contains("TermsWereAccepted"));
        assertNotNull(fragment("PLATFORMS"));
    }

    @Test
    public void declinedTermsStayOnTheLoginScreen() {
        login("newuser", "terms123");
        answerTerms(false);
        assertNull(fragment("PLATFORMS"));
        assertTrue(view(R.id.login_btn_enter).isShown());
    }

    private AlertDialog typeNewPassword(String first, String second) {
        AlertDialog dialog = popup();
        ((EditText) dialog.findViewById(R.id.edtQuestion)).setText(first);
        ((EditText) dialog.findViewById(R.id.edtQuestion_verify)).setText(second);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        return dialog;
    }

    @Test
    public void forcedPasswordChangeLogsInWithTheNewPassword() {
        login("expired", "oldpass1");
        // Mismatched entries give the password_not_match toast and turn the verify field red;
        // correcting its text clears the red without another click.
        AlertDialog dialog = typeNewPassword("newpass12", "newpass99");
        assertEquals(activity.getString(R.string.password_not_match), ShadowToast.getTextOfLatestToast());
        EditText verify = dialog.findViewById(R.id.edtQuestion_verify);
        assertEquals(Color.RED, verify.getCurrentTextColor());
        verify.setText("newpass12");
        assertFalse(verify.getCurrentTextColor() == Color.RED);

        // The same dialog then sends ChangePasswordExtended and logs in with the new password,
        // which becomes activity.mpassword.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(server.requests.toString().contains("ChangePasswordExtended"));
        assertNotNull(fragment("PLATFORMS"));
        assertEquals("newpass12", activity.mpassword);
    }

    @Test
    public void newPasswordWithFormCharactersIsSentAsTyped() {
        login("expired", "oldpass1");
        typeNewPassword("new&pass+12", "new&pass+12");
        // Users index 2 is the expired user; its stored password must equal the typed one, so &
        // and + arrive unchanged rather than splitting the form or turning into a space.
        assertEquals("new&pass+12", server.data().getAsJsonArray("users").get(2).getAsJsonObject().get("password").getAsString());
        assertNotNull(fragment("PLATFORMS"));
    }

    @Test
    public void refusedPasswordChangeShowsTheServersReason() {
        login("expired", "oldpass1");
        // The server refuses short and the dialog shows its reason, err_pass_not_secure.
        typeNewPassword("short", "short");
        assertEquals(activity.getString(R.string.err_pass_not_secure), popupMessage());
    }

    @Test
    public void hiddenUsersSwitchToTheTestAndPreProductionServers() {
        try {
            // The ServerTest login switches to the test server: a popup says so, the version label
            // gains QA, and the next real login's first request goes under /test/main/.
            login("ServerTest", "ServerTest");
            assertEquals(activity.getString(R.string.use_test_popup_body), popupMessage());
            assertEquals("Version 1.0.27 QA", ((TextView) view(R.id.txtVer)).getText().toString());
            login("demo", "demo1234");
            assertTrue(server.requests.get(0).startsWith("/test/main/GetUserPlatforms"));
            backToLogin();

            // The second hidden login switches to pre-production, and the version label says
            // PreProd.
            login("035550123", "5550123");
            assertEquals(activity.getString(R.string.use_preprod_popup_body), popupMessage());
            assertEquals("Version 1.0.27 PreProd", ((TextView) view(R.id.txtVer)).getText().toString());
        } finally {
            // Both flags are static, and leaving them set would send later tests' requests to the
            // other servers.
            Constants.USE_TEST_SERVER = false;
            Constants.USE_PREPROD_SERVER = false;
        }
    }

    @Test
    public void informationScreenOpensAtTheFirstStartOnly() throws Exception {
        // At the first start the information screen is launched; after it has been shown and the
        // app restarted it is not launched again, but login_info still opens it.
        Intent info = started(InfoActivity.class);
        assertNotNull(info);
        Robolectric.buildActivity(InfoActivity.class, info).setup();
        stopApp();
        startApp();
        assertNull(started(InfoActivity.class));

        view(R.id.login_info).performClick();
        assertNotNull(started(InfoActivity.class));
    }

    @Test
    public void contextIsInTheAppsLanguage() throws Exception {
        stopApp();
        // The language is set between stop and start, so the new activity's resources carry the
        // French locale.
        Constants.CURRENT_LANGUAGE = "fr";
        try {
            startApp();
            assertEquals(new Locale("fr"), activity.getResources().getConfiguration().getLocales().get(0));
        } finally {
            Constants.CURRENT_LANGUAGE = "en";
        }
    }

    @Test
    public void backFromTheVehicleListLogsOut() {
        login("demo", "demo1234");
        backToLogin();
        assertNull(fragment("PLATFORMS"));
        // BACK from the vehicle list clears the user name and empties the password field.
        assertEquals("", activity.muserName);
        assertEquals("", ((EditText) view(R.id.login_password)).getText().toString());
    }

    @Test
    public void fiveMinutesInTheBackgroundCloseTheApp() {
        controller.pause();
        // 299 seconds in the background keep the activity; two more seconds, past five minutes,
        // finish it.
        shadowOf(Looper.getMainLooper()).idleFor(299, TimeUnit.SECONDS);
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertTrue(activity.isFinishing());
        controller.resume();
    }
}
