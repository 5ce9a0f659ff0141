/*
 * Inflates every layout in R.layout into a detached FrameLayout of the test activity, naming the
 * layout in the assert message when inflation gives null; main and star_rating_layout are skipped
 * by name.
 */
package com.quavatia.ituranbaseproj;

import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;

import java.lang.reflect.Field;

import static org.junit.Assert.assertNotNull;

public class LayoutsTest extends AppTestBase {

    @Test
    public void everyLayoutInflates() throws Exception {
        LayoutInflater inflater = LayoutInflater.from(activity);
        for (Field layout : R.layout.class.getFields()) {
            if (layout.getName().equals("main") || layout.getName().equals("star_rating_layout")) continue;
            assertNotNull(layout.getName(), inflater.inflate(layout.getInt(null), new FrameLayout(activity), false));
        }
    }
}
