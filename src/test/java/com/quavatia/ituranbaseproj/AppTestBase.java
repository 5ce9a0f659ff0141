package com.quavatia.ituranbaseproj;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.quavatia.ituranbaseproj.utils.GraphicHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the backend stand-in once, resets its data before each test, and starts MainActivity as
 * the app does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FrameworkBackShadow.class)
public abstract class AppTestBase {
    static BackendServer server;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = new BackendServer();
            server.start();
        }
    }

    @Before
    public void startApp() throws Exception {
        server.reset();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stopApp() {
        GraphicHelper.hideDialog();
        controller.pause().stop().destroy();
    }

    /** Lets the app's background work and the server answer, then runs what they posted. */
    void settle() {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    /** Types the user and password on the login screen and presses the enter button. */
    void login(String user, String password) {
        ((EditText) view(R.id.login_username)).setText(user);
        ((EditText) view(R.id.login_password)).setText(password);
        view(R.id.login_btn_enter).performClick();
        settle();
    }

    /** The message of the newest popup. */
    String popupMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    AlertDialog popup() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The newest activity started for a result, of the given class, or null. */
    Intent started(Class<?> activityClass) {
        Intent found = null;
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(activityClass.getName())) found = intent;
        }
        return found;
    }

    Fragment fragment(String tag) {
        return activity.getFragmentManager().findFragmentByTag(tag);
    }
}
