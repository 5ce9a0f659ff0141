/*
 * Checks that the app opens on the login screen, with both fields present, the enter button shown
 * and the version label filled.
 */
package com.quavatia.ituranbaseproj;

import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestBase {

    @Test
    public void appStartsOnTheLoginScreen() {
        EditText user = view(R.id.login_username);
        EditText password = view(R.id.login_password);
        Button enter = view(R.id.login_btn_enter);
        assertNotNull(user);
        assertNotNull(password);
        assertTrue(enter.isShown());
        // The version label is compared with an exact literal, so this test changes whenever the
        // shown version does.
        assertEquals("Version 1.0.27", ((TextView) view(R.id.txtVer)).getText().toString());
    }
}
