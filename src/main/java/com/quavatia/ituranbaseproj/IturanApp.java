package com.quavatia.ituranbaseproj;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.TypedValue;

import com.quavatia.ituranbaseproj.utils.Constants;

import java.util.UUID;

/**
 * The application: a static instance for the background tasks, a device id kept for this install,
 * the push token and whether the user is in the app.
 */
public class IturanApp extends Application {

    /**
     * This is set in onCreate, which runs before any activity of the app is created. Until then
     * getInstance returns null.
     */
    private static IturanApp instance;

    private String uuid;
    private String token;
    private boolean userInApp;

    public static IturanApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * Made on first use and kept in the "prefs" file, so it stays the same across starts.
     */
    public String getUuid() {
        // The id is kept in the field after the first call, so the prefs file is read at most once
        // per process.
        if (uuid == null) {
            SharedPreferences prefs = getSharedPreferences(Constants.SHARED_PREFS_NAME, MODE_PRIVATE);
            uuid = prefs.getString("uuid", null);
            if (uuid == null) {
                uuid = UUID.randomUUID().toString();
                // apply writes in the background. The field already holds the id, so later calls
                // in this process return the same value.
                prefs.edit().putString("uuid", uuid).apply();
            }
        }
        return uuid;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public void setUserInApp(boolean userInApp) {
        this.userInApp = userInApp;
    }

    /**
     * For example, at a density of 1.5, 3 dp gives 4.5, which the cast cuts to 4 px.
     */
    public int dipToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
