/*
 * Shows one vehicle report that arrives as Intent extras: plate, asset name, address, timestamp,
 * speed, status and compass heading. onCreate binds the views and fills them from the launching
 * intent. onNewIntent fills them again from a later intent, so a running instance shows the newest
 * report. Constants.IS_ARGENTINA chooses the date format and whether the address is shown as a
 * clickable geo link.
 */
package com.quavatia.ituranbaseproj;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavatia.ituranbaseproj.utils.Constants;
import com.quavatia.ituranbaseproj.utils.Utils;

public class PlatformDetail extends Activity {

    TextView txtPlate, txtTopText, txtBottomText, txtAddress, txtDate, txSpeed, txtStatus, txtDirection;
    ImageView  imgCompass;


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        FillValues(intent);
    }

    /**
     * Expects the date as YYYY-MM-DDThh:mm:ss. In Argentina mode it becomes DD/MM/YYYY hh:mm:ss,
     * otherwise DD/MM hh:mm.
     */
    private void FillValues(Intent intent){

        String plate = intent.getStringExtra("Plate");
        String adress = intent.getStringExtra("Adress");
        String date = intent.getStringExtra("Date");
        String Status = intent.getStringExtra("Status");
        String assetName = intent.getStringExtra("Name");
        String latLng = intent.getStringExtra("coordinates");

        // A missing speed or heading extra defaults to 0.
        int speed = intent.getIntExtra("Speed", 0);
        int heading = intent.getIntExtra("Heading", 0);

        txtPlate.setText(plate);

        // The date and address extras are used without null checks, and the date must contain a
        // "T".
        String[] splitDate_time = date.split("T");
        String[] splitTime = splitDate_time[1].split(":");
        String[] splitDate = splitDate_time[0].split("-");

        if (Constants.IS_ARGENTINA)
            txtDate.setText(splitDate[2]+"/"+splitDate[1]+"/"+splitDate[0]+" "+splitTime[0]+":"+splitTime[1]+":"+splitTime[2]);
        else
            txtDate.setText(splitDate[2]+"/"+splitDate[1]+" "+splitTime[0]+":"+splitTime[1]);

        String addressWithComa = adress;
        // Only the first two comma-separated parts of the address are kept, one per line: "A, B,
        // C" becomes "A" and " B", keeping B's leading space.
        String[] addressSplit = addressWithComa.split(",");

        txtTopText.setText(assetName);

        final String geoLinkFormat = getString(R.string.geo_link_coordinates_format);
        StringBuilder addressStrBuilder = new StringBuilder(addressSplit[0]);
        if(addressSplit.length > 1) {
            addressStrBuilder.append("\n");
            addressStrBuilder.append(addressSplit[1]);
        }

        if (Constants.IS_ARGENTINA) {
            // The geo link format is filled with the address text and the coordinates, then parsed
            // as HTML. LinkMovementMethod makes the resulting link respond to taps.
            txtAddress.setText(Utils.fromHtml(Utils.formatString(geoLinkFormat, addressStrBuilder.toString(), latLng)));
            txtAddress.setMovementMethod(LinkMovementMethod.getInstance());
        }
        else {
            txtAddress.setText(addressStrBuilder.toString());
        }

        String speedUnits = getString(R.string.speed_units);
        txSpeed.setText(speed + " " + speedUnits);

        // Adds a space after each comma, so "a,b" shows as "a, b" and can wrap; a null status is
        // passed through unchanged.
        if (Status != null)
            Status = Status.replace(",", ", ");
        txtStatus.setText(Status);
        imgCompass.setRotation(heading);

        // findViewById gives null when the layout has no txtDirection, so the direction text is
        // set only when the view exists.
        if (txtDirection != null)
            txtDirection.setText(Utils.getDirectionStr(heading));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.detail_screen);

        txtPlate = (TextView) findViewById(R.id.txtPlate);
        txtTopText = (TextView) findViewById(R.id.txtTopText);
        txtBottomText = (TextView) findViewById(R.id.txtBottomText);
        txtAddress = (TextView) findViewById(R.id.txtAdress);
        // The address is clickable only in Argentina mode, matching the link set in FillValues.
        txtAddress.setClickable(Constants.IS_ARGENTINA);
        txtDate = (TextView) findViewById(R.id.txtDate);
        txSpeed = (TextView) findViewById(R.id.txSpeed);
        txtStatus = (TextView) findViewById(R.id.txtStatus);
        txtDirection = (TextView) findViewById(R.id.txtDirection);

        imgCompass = (ImageView) findViewById(R.id.imgCompess);

        Intent intent = getIntent();
        FillValues(intent);
    }

}
