package com.quavatia.ituranbaseproj;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.quavatia.ituranbaseproj.utils.GraphicHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.util.concurrent.ThreadPoolExecutor;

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
        startApp(true);
    }

    void startApp(boolean locationAllowed) throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        if (locationAllowed) app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        else app.denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        server.reset();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stopApp() {
        GraphicHelper.hideDialog();
        controller.pause().stop().destroy();
    }

    /**
     * Lets the app's background work and the server answer, and runs what they post, until all
     * has been quiet for a moment.
     */
    void settle() {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int quiet = 0;
        int requests = server.requests.size();
        for (int i = 0; i < 500 && quiet < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
            boolean idle = shadowOf(Looper.getMainLooper()).isIdle() && tasks.getActiveCount() == 0
                    && tasks.getQueue().isEmpty() && requests == server.requests.size();
            quiet = idle ? quiet + 1 : 0;
            requests = server.requests.size();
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

    /** Taps the vehicle list's row, as a person would. */
    void tapVehicle(int row) {
        ListView list = view(R.id.fragment_platform_list);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        settle();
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
