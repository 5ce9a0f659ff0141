package com.quavatia.ituranbaseproj;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the backend stand-in once, resets its data before each test, and starts MainActivity as
 * the app does. Every test draws as the platform does, so that all share one sandbox and its server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FrameworkBackShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
    /**
     * Static, so one server serves every test class in the JVM and the check below starts it only
     * once.
     */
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
        // Permissions are set before the activity is built, so it starts with them.
        if (locationAllowed) app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        else app.denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Data is reset before the activity starts, so its first requests see fresh data.
        server.reset();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stopApp() {
        // Closes the app's dialog so it doesn't outlive the activity into the next test.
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
        // There are at most 500 rounds, each 20 ms of looper time plus 20 ms of real sleep, so
        // about 20 s. The loop stops after 5 quiet rounds in a row.
        for (int i = 0; i < 500 && quiet < 5; i++) {
            // Moves the main looper's clock 20 ms on and runs what falls due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                // The real sleep gives background threads and the server time to work.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
            Duration next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
            // A main-thread task due within 500 ms counts as busy. A time of 0 means nothing is
            // scheduled.
            boolean soon = next.toMillis() > 0 && next.toMillis() - SystemClock.uptimeMillis() < 500;
            // A round is quiet only when no AsyncTask is running or queued and no new request has
            // reached the server since the last round.
            boolean idle = !soon && tasks.getActiveCount() == 0
                    && tasks.getQueue().isEmpty() && requests == server.requests.size();
            quiet = idle ? quiet + 1 : 0;
            requests = server.requests.size();
        }
        // Runs whatever is due now before the test goes on.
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
        // Returns null when no popup has been shown. String.valueOf lets any CharSequence message
        // compare as text.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Taps the vehicle list's row, as a person would. */
    void tapVehicle(int row) {
        ListView list = view(R.id.fragment_platform_list);
        // A fresh row is passed because performItemClick needs a view.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        settle();
    }

    /** Every view under root whose tag (or keyed tag, when key is not 0) is of the given type. */
    static List<View> tagged(View root, int key, Class<?> tagType) {
        List<View> found = new ArrayList<>();
        // A key of 0 reads the plain tag.
        Object tag = key == 0 ? root.getTag() : root.getTag(key);
        if (tagType.isInstance(tag)) found.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(tagged(((ViewGroup) root).getChildAt(i), key, tagType));
        }
        return found;
    }

    /** The text of the newest popup, whether a plain message or the three-answer layout. */
    String popupText() {
        AlertDialog dialog = popup();
        TextView custom = dialog.findViewById(R.id.popupmsg);
        // Only the three-answer layout has popupmsg; other dialogs fall back to their message.
        return custom != null ? custom.getText().toString() : popupMessage();
    }

    AlertDialog popup() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The newest activity started for a result, of the given class, or null. */
    Intent started(Class<?> activityClass) {
        Intent found = null;
        // Drains the queue of started intents, so a later call sees only newer ones. The last
        // match wins.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(activityClass.getName())) found = intent;
        }
        return found;
    }

    Fragment fragment(String tag) {
        return activity.getFragmentManager().findFragmentByTag(tag);
    }
}
