/*
 * Builds one of four call or alert screens chosen by the "alert_type" argument, wires its buttons
 * to a call-confirmation dialog, and for the centers tab (3) drives location lookup and a one-time
 * centers download. onCreateView inflates the layout through InitDataNezerFlavor, fills texts and
 * callNumber, and starts location work. The GoogleApiClient built there is connected in onStart
 * and disconnected in onStop, and its onConnected and onLocationChanged callbacks both feed
 * UpdateLoc. UpdateLoc stores the fix in the static mLocation, zooms the shared map once, launches
 * DownloadCentersDataTask at most once while the class stays loaded, and enables the centers
 * buttons. Those buttons still refuse to navigate until a location exists and
 * MainActivity.DOWNLOAD_CENTERS_COMPLETED is true.
 */
package com.quavatia.ituranbaseproj;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.quavatia.ituranbaseproj.asynctasks.DownloadCentersDataTask;
import com.quavatia.ituranbaseproj.utils.Constants;
import com.quavatia.ituranbaseproj.utils.GraphicHelper;
import com.quavatia.ituranbaseproj.utils.GraphicInterface;
import com.quavatia.ituranbaseproj.utils.Utils;

/**
 * The instance is passed to GraphicHelper.showCallDialog as its GraphicInterface, whose call and
 * dicline methods are implemented at the end of the class; the Google API and location interfaces
 * let it receive fused location fixes directly.
 */
public class CallFragment extends Fragment implements com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks, com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener, LocationListener, FinishDownloadingListener, GraphicInterface {
    ImageView alert_img;
    TextView alert_title;
    TextView alert_body;
    Button alert_call;
    Button alert_call2;
    Button alert_call3;
    /**
     * Number offered when a pressed button has no tag; set per tab in onCreateView, and replaced
     * by one of two fixed numbers when createSanpauloDialog is used.
     */
    String callNumber;
    private Button centers_local;
    private Button centers_alphabet;
    private Button centers_by_city;
    private Button centers_map;
    View callView;

    ProgressBar progress;
    /**
     * Holds -1 when the argument is missing, and selects the layout, the texts and the branches in
     * the click listeners, onConnected and UpdateLoc.
     */
    int tab_number;

    // google map system services
    protected GoogleApiClient mGoogleApiClient = null;
    private LocationRequest mLocationRequest;
   /**
    * Static so that recreating the fragment does not start a second centers download; nothing in
    * this class resets it.
    */
   static private boolean started_download = false;
    /**
     * Set by enableSearchButtons, and only once the centers buttons have been looked up.
     */
    boolean dataLodaed = false;


    public static double mLatitude;
    public static double mLongitude;
    /**
     * Static last fix written by UpdateLoc; while it is null, the centers buttons show a "can't
     * locate" popup instead of navigating.
     */
    static public Location mLocation = null;

    /**
     * Inflates the layout for the tab and looks up its views: the small alert layout for tab 0,
     * the full alert layout for tabs 1 and 2 (plus button tags taken from string resources), and
     * the centers layout with its progress bar for tab 3; any other tab leaves callView unchanged.
     */
    private void initData(int tab_number, LayoutInflater inflater, ViewGroup container)
    {
        switch (tab_number)
        {
            case 0:
                callView = inflater.inflate(R.layout.alert_layout_small, container, false);
                alert_img = (ImageView) callView.findViewById(R.id.alert_flag_img_cent);
                alert_title = (TextView) callView.findViewById(R.id.alert_title);
                alert_body = (TextView) callView.findViewById(R.id.alert_body);
                alert_call = (Button) callView.findViewById(R.id.alert_call);
                alert_call2 = (Button) callView.findViewById(R.id.alert_call2);
                alert_call3 = (Button) callView.findViewById(R.id.alert_call3);
                break;
            case 1:
                callView = inflater.inflate(R.layout.alert_layout, container, false);
                alert_img = (ImageView) callView.findViewById(R.id.alert_flag_img_cent);
                alert_title = (TextView) callView.findViewById(R.id.alert_title);
                alert_body = (TextView) callView.findViewById(R.id.alert_body);
                alert_call = (Button) callView.findViewById(R.id.alert_call);
                alert_call2 = (Button) callView.findViewById(R.id.alert_call2);
                alert_call3 = (Button) callView.findViewById(R.id.alert_call3);

                // Tags set here are the strings that tag-aware listeners read as call or email
                // targets.
                if (alert_call != null) {
                    alert_call3.setTag(getString(R.string.theft_center_btn1));
                }
                if (alert_call2 != null) {
                    alert_call2.setTag(getString(R.string.theft_center_btn2));
                }
                if (alert_call3 != null) {
                    alert_call.setTag(getString(R.string.theft_center_btn3));
                }

                break;

            case 2:
                callView = inflater.inflate(R.layout.alert_layout, container, false);
                alert_img = (ImageView) callView.findViewById(R.id.alert_flag_img_cent);
                alert_title = (TextView) callView.findViewById(R.id.alert_title);
                alert_body = (TextView) callView.findViewById(R.id.alert_body);
                alert_call = (Button) callView.findViewById(R.id.alert_call);
                alert_call2 = (Button) callView.findViewById(R.id.alert_call2);
                alert_call3 = (Button) callView.findViewById(R.id.alert_call3);

                if (alert_call != null) {
                    alert_call3.setTag(getString(R.string.customer_service_btn1));
                }
                if (alert_call2 != null) {
                    alert_call2.setTag(getString(R.string.customer_service_btn2));
                }
                if (alert_call3 != null) {
                    alert_call.setTag(getString(R.string.customer_service_btn3));
                }
                break;

            case 3:
                callView = inflater.inflate(R.layout.alert_layout_centers, container, false);
                progress = (ProgressBar) callView.findViewById(R.id.alert_progress_bar);
                centers_local = (Button) callView.findViewById(R.id.centers_local);
                alert_call = (Button) callView.findViewById(R.id.alert_call);
                alert_call2 = (Button) callView.findViewById(R.id.alert_call2);
                alert_call3 = (Button) callView.findViewById(R.id.alert_call3);
                break;
        }


    }

    /**
     * Same inflation and lookups as initData, but no tags are set, so every button on tabs 1 and 2
     * reaches a listener with a null tag and falls back to callNumber.
     */
    private void InitDataNezerFlavor(int tab_number, LayoutInflater inflater, ViewGroup container)
        {
        switch (tab_number)
        {
            case 0:
                callView = inflater.inflate(R.layout.alert_layout_small, container, false);
                alert_img = (ImageView) callView.findViewById(R.id.alert_flag_img_cent);
                alert_title = (TextView) callView.findViewById(R.id.alert_title);
                alert_body = (TextView) callView.findViewById(R.id.alert_body);
                alert_call = (Button) callView.findViewById(R.id.alert_call);
                alert_call2 = (Button) callView.findViewById(R.id.alert_call2);
                alert_call3 = (Button) callView.findViewById(R.id.alert_call3);
                break;
            case 1:
                callView = inflater.inflate(R.layout.alert_layout, container, false);
                alert_img = (ImageView) callView.findViewById(R.id.alert_flag_img_cent);
                alert_title = (TextView) callView.findViewById(R.id.alert_title);
                alert_body = (TextView) callView.findViewById(R.id.alert_body);
                alert_call = (Button) callView.findViewById(R.id.alert_call);
                alert_call2 = (Button) callView.findViewById(R.id.alert_call2);
                alert_call3 = (Button) callView.findViewById(R.id.alert_call3);
                break;

            case 2:
                callView = inflater.inflate(R.layout.alert_layout, container, false);
                alert_img = (ImageView) callView.findViewById(R.id.alert_flag_img_cent);
                alert_title = (TextView) callView.findViewById(R.id.alert_title);
                alert_body = (TextView) callView.findViewById(R.id.alert_body);
                alert_call = (Button) callView.findViewById(R.id.alert_call);
                alert_call2 = (Button) callView.findViewById(R.id.alert_call2);
                alert_call3 = (Button) callView.findViewById(R.id.alert_call3);
                break;

            case 3:
                callView = inflater.inflate(R.layout.alert_layout_centers, container, false);
                progress = (ProgressBar) callView.findViewById(R.id.alert_progress_bar);
                centers_local = (Button) callView.findViewById(R.id.centers_local);
                alert_call = (Button) callView.findViewById(R.id.alert_call);
                alert_call2 = (Button) callView.findViewById(R.id.alert_call2);
                alert_call3 = (Button) callView.findViewById(R.id.alert_call3);
                break;
        }


    }


    /**
     * The casts to MainActivity in this class assume that activity hosts the fragment; any other
     * host fails with ClassCastException.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // A message with what 111 is posted to the activity's background handler on every view
        // creation, before any tab setup.
        Message msg=new Message();
        msg.what = 111;
        MainActivity act = (MainActivity) getActivity();
        act.getBackgroundHandler().sendMessage(msg);

        // On the Brazil flavor the location is looked up for every tab, not only the centers tab.
        if (Constants.IS_BRAZIL)
        {
            getLocation(act);
        }
        Bundle args = getArguments();


        // Recreated on each onCreateView, replacing any earlier client; onStart then connects
        // whichever client is current.
        buildGoogleApiClient();
        try {
            // Missing arguments make args null, and the resulting NullPointerException is caught
            // below, so the screen still returns a partly set-up view.
            tab_number = args.getInt("alert_type", -1);
            InitDataNezerFlavor(tab_number, inflater, container);

            switch (tab_number) {
                case 0:
                    callNumber = getResources().getString(R.string.phone_big);
                    alert_img.setImageResource(R.drawable.flag_sc);
                    alert_title.setText(R.string.big_title);
                    alert_body.setText(R.string.big_body);
                    alert_call.setBackgroundResource(R.drawable.bg_ribbon2_bottom_blue);
                    alert_call.setText(R.string.big_btn);
                    if (alert_call2 != null) {
                        alert_call2.setVisibility(View.GONE);
                    }

                    if (alert_call3 != null) {
                        alert_call3.setVisibility(View.GONE);
                    }
                    break;

                // The report tab keeps the title and body from the layout itself; only the number
                // and the button background change.
                case 1:
                    callNumber = getResources().getString(R.string.phone_report);

                    alert_call.setBackgroundResource(R.drawable.bg_ribbon2_bottom_blue);
                    if (alert_call2 != null) {
                        alert_call2.setVisibility(View.GONE);
                    }
                    if (alert_call3 != null) {
                        alert_call3.setVisibility(View.GONE);
                    }
                    break;
                case 2:
                    callNumber = getResources().getString(R.string.phone_service);
                    // Makes the first press on the service button open the inside/outside choice
                    // dialog when callButtonClick is the handler.
                    if (Constants.IS_BRAZIL)
                        ShowDialog = true;

                    alert_img.setImageResource(R.drawable.flag_cs);
                    alert_title.setText(R.string.service_title);
                    alert_body.setText(R.string.service_body);
                    alert_call.setBackgroundResource(R.drawable.bg_ribbon2_bottom_blue);
                    alert_call.setText(R.string.service_btn);
                    if (alert_call2 != null) {
                        alert_call2.setVisibility(View.GONE);
                    }
                    if (alert_call3 != null) {
                        alert_call3.setVisibility(View.GONE);
                    }
                    break;
                case 3:
                    alert_call.setBackgroundResource(R.drawable.bg_ribbon2_bottom_blue);
                    centers_local.setOnClickListener(onClickListener);
                    centers_alphabet = (Button) callView.findViewById(R.id.centers_alphabet);
                    centers_alphabet.setOnClickListener(onClickListener);
                    centers_by_city = (Button) callView.findViewById(R.id.centers_by_city);
                    centers_by_city.setOnClickListener(onClickListener);
                    centers_map = (Button) callView.findViewById(R.id.centers_map);
                    centers_map.setOnClickListener(onClickListener);

                    if (alert_call3 != null) {
                        alert_call3.setVisibility(View.GONE);
                    }
                    if (alert_call2 != null) {
                        alert_call2.setVisibility(View.GONE);
                    }
                    // The four centers buttons start disabled until the download has completed;
                    // UpdateLoc enables them once a fix arrives.
                    if(!MainActivity.DOWNLOAD_CENTERS_COMPLETED)
                    {
                        centers_local.setEnabled(false);
                        centers_alphabet.setEnabled(false);
                        centers_by_city.setEnabled(false);
                        centers_map.setEnabled(false);

                    }

                    // Triggers checkLocation and UpdateLoc, which starts the centers download on
                    // the first fix.
                    getLocation(act);
                    break;
            }
        }
        catch(NullPointerException e)
        {
            e.printStackTrace();
        }



        // All three call buttons share callButtonClickSejatiMode, which ignores tags and always
        // offers callNumber.
        View.OnClickListener l = callButtonClickSejatiMode;

        if(alert_call!=null)alert_call.setOnClickListener(l);
        if(alert_call2!=null)alert_call2.setOnClickListener(l);
        if(alert_call3!=null)alert_call3.setOnClickListener(l);

        // The close icon leaves the screen through the activity's normal back handling.
        ImageView exit = (ImageView) callView.findViewById(R.id.alert_exit);
        exit.setOnClickListener((new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                getActivity().onBackPressed();
            }
        }));
        return callView;
    }

    // Sejati Version call button
    View.OnClickListener callButtonClickSejatiMode  = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent call_intent = new Intent(Intent.ACTION_DIAL);
            call_intent.setData(Uri.parse("tel:" + callNumber));
            String title = getString(R.string.about_to_call_title);
            String body = getString(R.string.about_to_call_body1);
            body = Utils.formatString(body, callNumber);
            com.quavatia.ituranbaseproj.utils.GraphicHelper.showCallDialog(getActivity(), title,body, callNumber, CallFragment.this, false);
        }
    };



    // Most modes call button
    View.OnClickListener callButtonClickUsaMode  = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String tag = (String) view.getTag();
            Intent call_intent = new Intent(Intent.ACTION_DIAL);
            if(tag == null){
                call_intent.setData(Uri.parse("tel:" + callNumber));
                String title = getString(R.string.about_to_call_title);
                String body = getString(R.string.about_to_call_body1);
                body = Utils.formatString(body, callNumber);
                com.quavatia.ituranbaseproj.utils.GraphicHelper.showCallDialog(getActivity(), title,body, callNumber, CallFragment.this, false);
            } else if(tag.contains("Email:")){
                // With a tag of the form Email:<address>, splitMail[1] is the text between the
                // first and second colon, used as the mailto recipient.
                String[] splitMail = tag.split(":");
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto",splitMail[1], null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback from IturanUsa App");
                startActivity(Intent.createChooser(emailIntent, "Send email..."));
            } else {
                String calltag = (String) view.getTag();
                String title = getString(R.string.about_to_call_title);
                // A tag like "a,b" fills body2 with both parts, while the whole tag goes to the
                // dialog; call() later dials only "a".
                if(calltag.contains(",")){
                    String body = getString(R.string.about_to_call_body2);
                    String[] splitStrings = calltag.split(",");
                    body = Utils.formatString(body, splitStrings[0],splitStrings[1]);
                    com.quavatia.ituranbaseproj.utils.GraphicHelper.showCallDialog(getActivity(), title,body, calltag, CallFragment.this, false);
                } else {
                    String body = getString(R.string.about_to_call_body1);
                    body = Utils.formatString(body, calltag);
                    com.quavatia.ituranbaseproj.utils.GraphicHelper.showCallDialog(getActivity(), title,body, calltag, CallFragment.this, false);
                }
            }
        }
    };
    /**
     * True means the next service-tab press on Brazil opens the choice dialog;
     * createSanpauloDialog clears it while its dialog is open, and each of the dialog's buttons
     * sets it back.
     */
    boolean ShowDialog = false;
    // Most modes call button
    View.OnClickListener callButtonClick  = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(tab_number == 2) {
                if (Constants.IS_BRAZIL && ShowDialog)
                {
                    ShowDialog = true;
                    createSanpauloDialog();
                    return;
                }
            }

            // the centers tab goes back instead of calling
            if(tab_number == 3)
            {
                getActivity().onBackPressed();
                return;
            }

            if(view.getTag() == null)
            {
                String title = getString(R.string.about_to_call_title);
                String body = getString(R.string.about_to_call_body1);

                body = Utils.formatString(body, callNumber);
                com.quavatia.ituranbaseproj.utils.GraphicHelper.showCallDialog(getActivity(), title,body, callNumber, CallFragment.this, false);
            }
            else {
                // Tags reaching this branch must have the form first,second; both parts fill body2
                // and the full string goes to the dialog.
                String callStr = (String) view.getTag();
                String s[] = callStr.split(",");
                String title = getString(R.string.about_to_call_title);
                String body = getString(R.string.about_to_call_body2);
                body = Utils.formatString(body, s[0],s[1]);
                com.quavatia.ituranbaseproj.utils.GraphicHelper.showCallDialog(getActivity(), title,body, callStr, CallFragment.this, false);
            }
        }
    };
    /**
     * Handles the four centers buttons: location is checked first, then download completion, and
     * only then is the button id mapped to the activity's centers-details code (local 10, alphabet
     * 11, city 12, map 13).
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            if(mLocation == null)
            {
                String title = getString(R.string.Cany_loac_Location_title);
                String msg = getString(R.string.Cant_loac_Location);

                com.quavatia.ituranbaseproj.utils.GraphicHelper.ShowPopup_alert(getActivity(),title,msg,0,null,false);
                return;
            }
            if(!MainActivity.DOWNLOAD_CENTERS_COMPLETED)
            {
                String title = getString(R.string.Data_not_ready_title);
                String msg = getString(R.string.Data_not_ready);

                com.quavatia.ituranbaseproj.utils.GraphicHelper.ShowPopup_alert(getActivity(),title,msg,0,null,false);
                return;
            }

            // create and open centers alert
                if (view.getId() == R.id.centers_local) {
                    ((MainActivity) getActivity()).changeToCentersDetails(10);
                } else  if (view.getId() == R.id.centers_alphabet) {
                    ((MainActivity) getActivity()).changeToCentersDetails(11);

                } else if (view.getId() == R.id.centers_by_city) {
                    ((MainActivity) getActivity()).changeToCentersDetails(12);

                } else if (view.getId() == R.id.centers_map) {
                    ((MainActivity) getActivity()).changeToCentersDetails(13);
                }

        }


    };


    /**
     * Passed to ShowPopup_alert when GPS is off; any message it dispatches is handled normally and
     * then closes this screen through a back press.
     */
    Handler popupReceiver = new Handler(Looper.getMainLooper()){

        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            getActivity().onBackPressed();
        }
    };

    /**
     * Shows a choice between two fixed numbers and then reuses callButtonClick to confirm the
     * call.
     */
    private void createSanpauloDialog(){
        final Dialog myDialog = new Dialog(getActivity(), R.style.free_floating_dialog);
        myDialog.setContentView(R.layout.alert_layout_call_small);
        Button call_inside = (Button) myDialog.findViewById(R.id.call_inside_san_paulo);
        Button call_outside = (Button) myDialog.findViewById(R.id.call_outside_san_paulo);
        // Cleared before any button can be pressed, so the call through callButtonClick below
        // skips the dialog branch instead of reopening this dialog.
        ShowDialog = false;
        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Picks the number by the id of the pressed button; if that button has no tag,
                // callButtonClick then offers this callNumber.
                if(view.getId()==R.id.call_inside_san_paulo) callNumber = "1136169000";
                if(view.getId()==R.id.call_outside_san_paulo) callNumber = "08007742000";
                callButtonClick.onClick(view);
                myDialog.dismiss();
                ShowDialog = true;
            }
        };
        call_inside.setOnClickListener(l);
        call_outside.setOnClickListener(l);
        Button cancel = (Button) myDialog.findViewById(R.id.close);
        ImageView exit_alert = (ImageView) myDialog.findViewById(R.id.alert_exit);
        exit_alert.setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myDialog.dismiss();
                ShowDialog = true;
            }
        }));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myDialog.dismiss();
                ShowDialog = true;
            }
        });
        // Back key and outside touches cannot dismiss the dialog, so closing always goes through
        // one of the three handlers that restore ShowDialog.
        myDialog.setCancelable(false);
        myDialog.setCanceledOnTouchOutside(false);
        myDialog.show();
    }

    /**
     * Starts location updates through checkLocation, then takes the activity's last known location
     * if access is allowed; a null result prompts the user to enable location.
     */
    private void getLocation(MainActivity act)
    {
        checkLocation();
        Location myLoc = null;


        if(((MainActivity) getActivity()).canAcssesLocation()){

            myLoc = act.getLastKnownLoc();
        }

        if (myLoc != null) {
            // get your current latitude,longitude and show it to our user.
            UpdateLoc(myLoc);
        } else {
            // user has no current location data available.

            // show a message to our user and prompt him to go to settings and turn on the location.
            act.showNoLocationEnabledDialog();
        }
    }

    // set and run google api client
    protected void buildGoogleApiClient() {
        // Registers this fragment for connection success and failure callbacks; connecting is left
        // to onStart and checkLocation.
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }


    @Override
    public void onStart() {
        super.onStart();
    if (mGoogleApiClient != null) {
        mGoogleApiClient.connect();
    }
    }
    @Override
    public void onStop() {
        super.onStop();
        // Disconnects only a connected client, so stopping before a connection finishes is
        // harmless.
        if (mGoogleApiClient!= null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();

        }

    }


    /**
     * Latches once location updates have been requested, or when there is no client; it stays
     * false after the GPS-off popup or a not-yet-connected client, so a later call tries again.
     */
    boolean checkLocationCalled = false;
    private void checkLocation() {
        if(checkLocationCalled) return;

        // Without location access nothing is requested and the latch stays open.
        if(!((MainActivity) getActivity()).canAcssesLocation()){return;}

        LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);


        if (!gps_enabled) {
            String title = getString(R.string.Cany_loac_Location_title);
            String msg = getString(R.string.Cant_loac_Location);

            com.quavatia.ituranbaseproj.utils.GraphicHelper.ShowPopup_alert(getActivity(),title,msg,0,popupReceiver,false);

            return;
        }

        // Kept in a field so onConnected can request updates with the same settings once the
        // client connects.
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // High-accuracy updates every 500 ms, each of which reaches UpdateLoc through
        // onLocationChanged.
        mLocationRequest.setInterval(500);

        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected())
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
            else
            {
                // Returns without latching; onConnected requests the updates once the connection
                // completes.
                mGoogleApiClient.connect();
                return;
            }
        }
        checkLocationCalled = true;
    }


    // on connected
    @SuppressWarnings("ResourceType")
    @Override
    public void onConnected(Bundle bundle) {

        // Ignores the callback when the fragment is detached, when location access is denied, or
        // when this is not the centers tab.
        if(getActivity()==null) return;
        if( ((MainActivity) getActivity()).canAcssesLocation()){}
        else return;

        if(tab_number!=3)
            return;

        // Requests updates only if checkLocation already built mLocationRequest; otherwise only
        // the last known location below is used.
        if (mGoogleApiClient != null && mLocationRequest != null)LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);

        Location lastKnownLoc = ((MainActivity) getActivity()).getLastKnownLoc();
        if (lastKnownLoc != null) {
            // get your current latitude,longitude and show it to our user.
            UpdateLoc(lastKnownLoc);
        }


    }

    // connection suspended
    @Override
    public void onConnectionSuspended(int cause) {
        Log.i("CallFragment", "GoogleApiClient connection has been suspend");

    }
    // failed to connect
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.i("CallFragment", "GoogleApiClient connection has failed");
        // toast_shown lives on MainActivity, so the failure toast appears once across all screens,
        // not once per fragment.
        if(!MainActivity.toast_shown) {
            MainActivity.toast_shown = true;
            Toast.makeText(getActivity(), "Can't load location \nGoogle Market version update requered", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called from getLocation, onConnected and every location update; the zoom and the download
     * are each guarded by a flag, so repeated fixes only refresh mLocation and re-enable the
     * buttons.
     */
    private void UpdateLoc(Location mLocation_local)
    {
        mLocation = mLocation_local;

        // The first fix animates the shared map to zoom level 12 on its coordinates and passes the
        // fix to the activity; later fixes leave the camera alone.
        if(!MainActivity.camera_zoomed) {
            MainActivity.camera_zoomed = true;
            if(MainActivity.googleMap != null) {
                MainActivity.googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLocation_local.getLatitude(), mLocation_local.getLongitude()), 12));
                ((MainActivity) getActivity()).UpdateMyLoc(mLocation_local);
            }
        }

        // Runs on the first fix seen on the centers tab: it shows a progress popup and starts
        // DownloadCentersDataTask with this screen's progress bar and the activity's message
        // handler.
        if(tab_number == 3 && started_download == false)
        {
            started_download = true;
            String title = getString(R.string.Data_not_ready_title);
            String msg = getString(R.string.Data_not_ready);

            GraphicHelper.showProgress(getActivity(), title, msg);


            // download the centers data
            DownloadCentersDataTask task = new DownloadCentersDataTask();
            task.setProgressBar(progress,MainActivity.messageHandler);
            task.setContext(getActivity());
            task.execute();
        }

        // The buttons are enabled once the download has been started, here or on an earlier
        // visit, but onClickListener still refuses until DOWNLOAD_CENTERS_COMPLETED is set.
        if(tab_number == 3)
        {
            // The four buttons are looked up together on the centers tab, so checking one stands
            // for all four.
            if(centers_alphabet!=null)
            {
                centers_alphabet.setEnabled(true);
                centers_map.setEnabled(true);
                centers_local.setEnabled(true);
                centers_by_city.setEnabled(true);
            }
        }
    }

    @Override
    public void onLocationChanged(Location loc) {
        // Every fused update replaces mLocation through UpdateLoc.
        UpdateLoc(loc);
    }

    @Override
    public void enableSearchButtons() {
        if(centers_alphabet != null)
        {
            dataLodaed = true;
        }
    }

    @Override
    public void dicline()
    {

    }

    @Override
    public void call(String callNumber){
        Intent call_intent = new Intent(Intent.ACTION_DIAL);
        if(callNumber.contains(",")){
            String[] numbers = callNumber.split(",");
            call_intent.setData(Uri.parse("tel:" + numbers[0]));
        } else {
            call_intent.setData(Uri.parse("tel:" + callNumber));
        }
        try {
            startActivity(call_intent);
        } catch (Exception e) {
            Toast.makeText(getActivity(),getString(R.string.call_cation_failed), Toast.LENGTH_SHORT).show();
        }
    }
}
