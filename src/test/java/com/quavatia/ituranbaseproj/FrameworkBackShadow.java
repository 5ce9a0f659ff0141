package com.quavatia.ituranbaseproj;

import android.app.Activity;
import android.app.FragmentManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Robolectric's Activity shadow finishes on BACK; the platform first pops the fragment back
 * stack, which the app's own BACK handling relies on. This does what the platform does.
 */
@Implements(Activity.class)
public class FrameworkBackShadow extends ShadowActivity {
    @RealObject
    private Activity activity;

    @Implementation
    protected void onBackPressed() {
        FragmentManager fragments = activity.getFragmentManager();
        // BACK first pops the fragment back stack, and only when nothing was popped does the
        // activity finish. Popping is skipped once state is saved, because the platform forbids it
        // then.
        if (!fragments.isStateSaved() && fragments.popBackStackImmediate()) return;
        activity.finish();
    }
}
