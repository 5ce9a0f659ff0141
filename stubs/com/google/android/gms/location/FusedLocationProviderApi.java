// Stand-in for Google Play services location: hands fused-location calls on to the platform
// LocationManager, so that the fixes are real ones.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FusedLocationProviderApi {
    /** The platform listener behind each client's listener. */
    private final Map<List<Object>, android.location.LocationListener> registered = new HashMap<>();

    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Location getLastLocation(GoogleApiClient client) {
        if (!client.isConnected()) return null;
        Location best = null;
        try {
            for (String provider : manager(client).getProviders(true)) {
                Location l = manager(client).getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            }
        } catch (SecurityException noPermission) {
            return null;
        }
        return best;
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        String provider = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        try {
            // A listener asking again on the same client replaces its earlier request.
            removeLocationUpdates(client, listener);
            android.location.LocationListener platform = listener::onLocationChanged;
            // Fastest interval is ignored here; Play services may deliver fixes that often.
            manager(client).requestLocationUpdates(provider, request.getInterval(), 0, platform, Looper.getMainLooper());
            registered.put(List.of(client, listener), platform);
        } catch (SecurityException | IllegalArgumentException unavailable) {
            // No such provider here, or no permission: no fixes, as on a phone without them.
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener platform = registered.remove(List.of(client, listener));
        if (platform != null) manager(client).removeUpdates(platform);
    }
}
