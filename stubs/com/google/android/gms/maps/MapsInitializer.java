// Stand-in for Google Play services maps: nothing needs starting here.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static int initialize(Context context) {
        // Always success here, unlike Play services.
        return 0;
    }
}
