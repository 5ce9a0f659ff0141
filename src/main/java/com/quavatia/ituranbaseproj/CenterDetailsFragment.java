/*
 * Shows one customer service center, passed as JSON under the "center_details" argument and parsed
 * with Gson into a CustomerServiceCenter. onCreateView fills the name, distance, phone, hours and
 * address views. Tapping the address opens a map search for it, and the call view or the phone
 * text opens the dialer with the stored number through the shared callListener.
 */
package com.quavatia.ituranbaseproj;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.quavatia.ituranbaseproj.models.CustomerServiceCenter;
import com.quavatia.ituranbaseproj.utils.Constants;
import com.quavatia.ituranbaseproj.utils.Utils;

import java.text.DecimalFormat;

public class CenterDetailsFragment extends Fragment {

    /**
     * Set in onCreateView and read by callListener at click time. It stays empty when the center
     * has no phone, which gives a bare "tel:" URI.
     */
    private String phone_num = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_center_details, container, false);

        TextView nameTv = (TextView) view.findViewById(R.id.details_center_name);

        TextView addrTv = (TextView) view.findViewById(R.id.details_center_address);
        addrTv.setClickable(Constants.IS_ARGENTINA);
        TextView distanceTv = (TextView) view.findViewById(R.id.details_center_distance);
        TextView phoneTv = (TextView) view.findViewById(R.id.details_center_phone);
        TextView hoursTv = (TextView) view.findViewById(R.id.details_center_hours);
        View callV = view.findViewById(R.id.details_center_call);

        String centerDetails = "";
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Get value by key
            centerDetails = bundle.getString("center_details");
        }

        Gson gson = new Gson();
        CustomerServiceCenter center = gson.fromJson(centerDetails, CustomerServiceCenter.class);
        if (center.getCenterPhone() != null) phone_num = center.getCenterPhone().trim();
        if (center.getCenterName() != null) nameTv.setText(center.getCenterName().trim());
        double dist = center.getCenterDistance();

        // Format Distance
        DecimalFormat df = new DecimalFormat("#.##");
        // "#.##" keeps at most two decimals and drops trailing zeros: 3.456 becomes "3.46" and 5.0
        // becomes "5".
        distanceTv.setText(df.format(dist) + " " + getString(R.string.km));

        phoneTv.setText(phone_num);

        hoursTv.setText(center.getCenterOpenHours());

        String format = getString(R.string.geo_link_coordinates_format);
        String coordinates = center.getCenterLatitude() + "," + center.getCenterLongitude();
        // Address and city go on two lines, or on one line separated by a comma when IS_ARGENTINA
        // is set.
        String addr = center.getCenterAdress() + "\n" + center.getCenterCity();
        if (Constants.IS_ARGENTINA)
            addr = center.getCenterAdress() + ", " + center.getCenterCity();

        // Replaces the plain number set above with HTML built from the geo link format, with an
        // empty second argument.
        phoneTv.setText(Utils.fromHtml(Utils.formatString(format, phone_num, "")));

        // Keeps link handling off so that a tap on the phone text reaches callListener.
        phoneTv.setLinksClickable(false);

        addrTv.setText(Utils.fromHtml(Utils.formatString(format, addr, coordinates)));
        final String addressToSearchBy = addr;
        addrTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The map query uses the address text, not the coordinates: for address "Main 10"
                // and city "Centro" under IS_ARGENTINA it becomes "geo:0,0?q=Main 10, Centro".
                String uri = "geo:0,0?q=" + addressToSearchBy;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                startActivity(intent);
            }
        });

        callV.setOnClickListener(callListener);

        phoneTv.setOnClickListener(callListener);

        return view;
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in; it places no call.
     */
    View.OnClickListener callListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:" + phone_num));
            startActivity(callIntent);
        }
    };
}
