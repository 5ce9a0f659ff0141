/*
 * Shows the agreement screen, and the Back and Accept methods each close it with RESULT_OK. The
 * choice travels only in the boolean "accept" extra, false or true, so the caller must read that
 * extra rather than the result code.
 */
package com.quavatia.ituranbaseproj;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class EualaScreen extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.euala_screen);
    }

    public void Back(View view) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("accept", false);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    public void Accept(View view) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("accept", true);
        setResult(RESULT_OK, returnIntent);
        finish();
    }
}
