package com.quavatia.ituranbaseproj;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.quavatia.ituranbaseproj.utils.Constants;

/**
 * The information screen. Once it has been shown it no longer opens by itself at start; the
 * login screen's info icon still opens it.
 */
public class InfoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_screen);

        // The flag is cleared as soon as the screen opens, so it stays off even if the user leaves
        // by BACK instead of Close. commit writes the flag before it returns.
        SharedPreferences.Editor editor = getSharedPreferences(Constants.SHARED_PREFS_NAME, MODE_PRIVATE).edit();
        editor.putBoolean(Constants.PREFS_SHOW_INFO, false);
        editor.commit();
    }

    public void Close(View view) {
        // Only Close gives RESULT_OK. Leaving by BACK returns the default RESULT_CANCELED.
        setResult(RESULT_OK);
        finish();
    }
}
