/*
 * Collects location from two sources at once: Play services fused updates, requested once the
 * client connects, and LocationManager network and passive updates, started when a map activates
 * it. A single onLocationChanged serves both listener interfaces and forwards each fix to the
 * map's listener and to every Handler registered through setReciver. getLastKnownLoc answers at
 * once from the fused cache, falling back to the network and then the passive provider.
 */
package com.quavatia.ituranbaseproj;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.LocationSource;
import com.quavatia.ituranbaseproj.utils.Utils;

import java.util.ArrayList;

public class CurrentLocationProvider implements LocationSource, LocationListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        android.location.LocationListener {

    private LocationManager locationManager;
    private GoogleApiClient mGoogleApiClient;
    private Location mLastLocation;

    /**
     * Created by the first setReciver call and null until then.
     */
    private ArrayList<ReturnTo> _returnTo = null;
    private OnLocationChangedListener mapListener = null;

    /**
     * connect is asynchronous; fused updates only begin when onConnected is called later.
     */
    CurrentLocationProvider(Context context){
//        Initiate the location manager
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mGoogleApiClient = new GoogleApiClient.Builder( context )
                .addConnectionCallbacks( this )
                .addOnConnectionFailedListener( this )
                .addApi( LocationServices.API )
                .build();
        mGoogleApiClient.connect();
    }

    Location getLastKnownLoc(){

        Location tmpLoc = null;
        if (mGoogleApiClient!=null) {
            // Only returns a value once the client, connected in the constructor, is connected.
            tmpLoc = LocationServices.FusedLocationApi.getLastLocation( mGoogleApiClient );
            mLastLocation = tmpLoc;
        }

        if (locationManager!=null && tmpLoc==null){
            // "network" and "passive" are the provider names also used by the NETWORK_PROVIDER and
            // PASSIVE_PROVIDER constants.
            tmpLoc = locationManager.getLastKnownLocation("network");
            if (tmpLoc==null) {
                tmpLoc = locationManager.getLastKnownLocation("passive");
            }
        }
        return tmpLoc;
    }

    /**
     * Matches by identity and removes only the first entry, so a handler registered twice keeps
     * one registration.
     */
    void removeReciver(Handler rec) {
        for (int i = 0; i < _returnTo.size(); i++) {
            if(_returnTo.get(i).returnTo == rec){
                _returnTo.remove(i);
                break;
            }
        }
    }

    /**
     * Duplicates are allowed and each entry gets code 0, so every message sent to these handlers
     * has what set to 0.
     */
    void setReciver(Handler rec){

        if (_returnTo==null)
            _returnTo = new ArrayList<>();

        ReturnTo rt = new ReturnTo();
        rt.returnCode=0;
        rt.returnTo=rec;
        _returnTo.add(rt);
    }

    @Override
    public void onLocationChanged(Location location) {

        if (mapListener != null) mapListener.onLocationChanged(location);
        if (_returnTo!=null) {

            for (int i = 0; i < _returnTo.size(); i++) {
                ReturnTo rt = _returnTo.get(i);
                // Each handler receives a Message whose what is the entry's code and whose obj is
                // the Location.
                rt.returnTo.obtainMessage( rt.returnCode, location ).sendToTarget();
            }
        }
    }

    @Override
    public void onConnectionFailed( ConnectionResult connectionResult ) {
        Utils.writeLog("onConnectionFailed", "onConnectionFailed");
    }

    @Override
    public void onConnected( Bundle bundle ) {

        mLastLocation = LocationServices.FusedLocationApi.getLastLocation( mGoogleApiClient );
        LocationRequest mLocationRequest = new LocationRequest();
        // Asks for a fix every 10000 ms (10 s) and accepts them as often as every 5000 ms when
        // other requests produce them sooner.
        mLocationRequest.setInterval(10000); // Update location every 10 second
        mLocationRequest.setFastestInterval(5000);
        mLocationRequest.setPriority( LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY );

        LocationServices.FusedLocationApi.requestLocationUpdates(
                mGoogleApiClient, mLocationRequest, this);
    }

    @Override
    public void onConnectionSuspended( int i ) {
        Utils.writeLog("onConnectionSuspended", "onConnectionSuspended");
    }

    @Override
    public void activate( OnLocationChangedListener onLocationChangedListener ) {

        mapListener = onLocationChangedListener;
        // 300000 ms is 5 minutes between updates, with a minimum distance of 0 metres, so time
        // alone limits them.
        if(locationManager.getProvider("network")!=null)
            locationManager.requestLocationUpdates( locationManager.NETWORK_PROVIDER, 300000, 0, this);
        if(locationManager.getProvider("passive")!=null)
            locationManager.requestLocationUpdates( locationManager.PASSIVE_PROVIDER, 300000, 0, this );
    }

    @Override
    public void deactivate() {
        Utils.writeLog("deactivate", "deactivate");
        // Stops only the LocationManager updates; fused updates from onConnected keep arriving and
        // still reach registered handlers.
        locationManager.removeUpdates(this);
        mapListener = null;
    }

    @Override
    public void onProviderDisabled( String s ) {
        Utils.writeLog("onProviderDisabled", "onProviderDisabled");
    }

    @Override
    public void onProviderEnabled( String s ) {
        Utils.writeLog("onProviderEnabled", "onProviderEnabled");
    }

    @Override
    public void onStatusChanged( String s, int i, Bundle bundle ) {
        Utils.writeLog("onStatusChanged", "onStatusChanged");
    }

    private class ReturnTo {
        int returnCode;
        Handler returnTo;
    }
}
