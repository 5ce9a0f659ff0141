/*
 * Listener that receives an android.location.Location each time it is notified of a change.
 */
package com.quavatia.ituranbaseproj.utils;

import android.location.Location;

public interface LocationWathcer {
    public void locationChanged(Location loc);
}
