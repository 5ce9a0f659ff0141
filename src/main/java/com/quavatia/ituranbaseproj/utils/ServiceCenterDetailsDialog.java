/*
 * Dialog that shows one customer service center, whose details arrive as JSON under the
 * "center_details" extra. onCreate parses that text with Gson into a CustomerServiceCenter, then
 * fills the name, distance, hours, phone and address views. The phone and address text are built
 * from a geo-link format string. Tapping the phone text or the call icon dismisses the dialog and
 * opens the dialer. phone_num is the state shared between onCreate and that click listener.
 */
package com.quavatia.ituranbaseproj.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.quavatia.ituranbaseproj.R;
import com.quavatia.ituranbaseproj.models.CustomerServiceCenter;

import java.text.DecimalFormat;

public class ServiceCenterDetailsDialog extends Dialog {

    private final Context context;
    private final Bundle extras;
    /**
     * Set only after a successful parse. When parsing yields null, onCreate returns before
     * attaching the listeners, so this empty value is never dialed.
     */
    private String phone_num = "";

    public ServiceCenterDetailsDialog(Context context, Bundle extras) {
        super(context);
        this.context = context;
        this.extras = extras;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must precede setContentView; Android rejects window-feature requests after content is
        // set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_center_details);

        TextView centerName = findViewById(R.id.details_center_name);
        TextView centerAddress = findViewById(R.id.details_center_address);
        TextView centerDistance = findViewById(R.id.details_center_distance);
        TextView centerPhone = findViewById(R.id.details_center_phone);
        TextView centerOpenHours = findViewById(R.id.details_center_hours);
        ImageView callImg = findViewById(R.id.details_center_call);

        // Clickability follows the compile-time IS_ARGENTINA flag.
        centerAddress.setClickable(Constants.IS_ARGENTINA);
        centerPhone.setClickable(Constants.IS_ARGENTINA);

        setCancelable(true);

        // Without extras, an empty string is parsed; Gson then returns null and the dialog stays
        // empty.
        String detailsString = "";
        // A missing key gives null here, and Gson also returns null for null input, so that case
        // also leaves the dialog empty.
        if (extras != null) {
            detailsString = extras.getString("center_details");
        }
        Gson gson = new Gson();
        CustomerServiceCenter serviceCenter = gson.fromJson(detailsString, CustomerServiceCenter.class);
        if (serviceCenter == null)
            return;

        phone_num = serviceCenter.getCenterPhone().trim();
        centerName.setText(serviceCenter.getCenterName().trim());

        double distance = serviceCenter.getCenterDistance();
        // Uses at most two decimals and drops trailing zeros: 3.456 becomes "3.46", 5.0 becomes
        // "5"; the separator follows the device locale.
        String distanceString = new DecimalFormat("#.##").format(distance);
        centerDistance.setText(distanceString + " km");

        centerOpenHours.setText(serviceCenter.getCenterOpenHours());

        String link = context.getString(R.string.geo_link_coordinates_format);
        // Coordinates as "lat,lng", filled into the link format for the address.
        String coordinates = serviceCenter.getCenterLatitude() + "," + serviceCenter.getCenterLongitude();
        String address = serviceCenter.getCenterAdress() + '\n' + serviceCenter.getCenterCity();

        // The phone uses the same link format with empty coordinates. Links are disabled, so a tap
        // reaches callListener instead of opening the link.
        centerPhone.setText(Utils.fromHtml(Utils.formatString(link, phone_num, "")));
        centerPhone.setLinksClickable(false);

        // The address holds street and city on two lines. LinkMovementMethod makes its embedded
        // link respond to taps.
        centerAddress.setText(Utils.fromHtml(Utils.formatString(link, address, coordinates)));
        centerAddress.setMovementMethod(LinkMovementMethod.getInstance());

        centerPhone.setOnClickListener(callListener);
        callImg.setOnClickListener(callListener);
    }


    private View.OnClickListener callListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Closes the dialog before leaving for the dialer.
            dismiss();
            // ACTION_DIAL opens the dialer with the number prefilled, without placing the call, so
            // no call permission is needed.
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:" + phone_num));
            context.startActivity(callIntent);
        }
    };
}
