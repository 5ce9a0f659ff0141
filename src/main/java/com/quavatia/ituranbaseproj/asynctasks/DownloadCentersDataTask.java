/*
 * Downloads the list of customer service centers and delivers it, with a status, to a response
 * interface or a handler. doInBackground posts to a URL built from string resources, parses the
 * XML reply into a nested map and turns each center entry into a CustomerServiceCenter with its
 * distance from CallFragment.mLocation. The result string is the server ReturnCode, unless
 * PasswordChangedHelper flags a password change or a user removal, which replace it with a marker.
 * onPostExecute hides the optional progress bar, maps that string to a status and attaches the
 * centers only for OK or fail. setContext and one of the setProgressBar overloads must be called
 * before execute.
 */
package com.quavatia.ituranbaseproj.asynctasks;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;

import com.quavatia.ituranbaseproj.CallFragment;
import com.quavatia.ituranbaseproj.R;
import com.quavatia.ituranbaseproj.models.CustomerServiceCenter;
import com.quavatia.ituranbaseproj.network.NetworkWorker;
import com.quavatia.ituranbaseproj.utils.Constants;
import com.quavatia.ituranbaseproj.utils.PasswordChangedHelper;
import com.quavatia.ituranbaseproj.utils.Utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DownloadCentersDataTask extends AsyncTask<String, Integer, String> {
    private ProgressBar progress;
    private AsyncResponseInterface responseInterface;
    private Handler handler;

    private Context mContext;
    /**
     * Written on the background thread and read in onPostExecute; it stays null if the request
     * fails before parsing.
     */
    private List<CustomerServiceCenter> centers;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (progress != null)
            progress.setVisibility(View.VISIBLE);
    }

    /**
     * Selects the response-interface path; if both overloads are called, both receivers are stored
     * and onPostExecute still prefers the interface.
     */
    public void setProgressBar(ProgressBar drawableProgress, AsyncResponseInterface asr) {
        this.progress = drawableProgress;
        this.responseInterface = asr;
    }

    public void setProgressBar(ProgressBar drawableProgress, Handler handler) {
        this.progress = drawableProgress;
        this.handler = handler;
    }

    public void setContext(Context context) {
        this.mContext = context;
    }

    /**
     * Builds a one-element list holding a fixed center and its distance from the current location;
     * the coordinates are parsed from the same strings that are passed to the constructor.
     */
    private List<CustomerServiceCenter> getSoltrackCentersList() {
        List<CustomerServiceCenter> centers = new ArrayList<>();

        double lat = Double.parseDouble("-26.23587");
        double lon = Double.parseDouble("28.13263");

        CustomerServiceCenter mCustomerService = new CustomerServiceCenter("Demo center",
                "1 Sample Street, Sample Industrial Park, Sampleton",
                "Sampleton",
                "+15550100000", "-26.23587", "28.13263",
                "9:00 - 17:00");

        Location mCurrentLocation = CallFragment.mLocation;
        Location endPoint = new Location("");
        endPoint.setLatitude(lat);
        endPoint.setLongitude(lon);
        // Location.distanceTo returns meters, so dividing by 1000 stores kilometers; for example
        // 2500 m becomes 2.5.
        mCustomerService.setCenterDistance(mCurrentLocation.distanceTo(endPoint) / 1000);

        centers.add(mCustomerService);

        return centers;
    }

    @Override
    protected String doInBackground(String... arg0) {
        String returnval = "";

        // Get the centers list data

        HttpURLConnection conn = null;
        InputStream is = null;
        try {
            conn = NetworkWorker.sendPost(mContext.getString(R.string.baseUrl) + mContext.getString(R.string.getCentersUrl));

            // A non-200 response returns a descriptive string that matches none of the keywords in
            // onPostExecute, so it ends as a failure with centers still null.
            if (conn.getResponseCode() != 200) {
                NetworkWorker.closeConn(conn, is);
                return "Server returned HTTP " + conn.getResponseCode()
                        + " " + conn.getResponseMessage();
            }

            is = conn.getInputStream();

            HashMap<String, Object> hash = Utils.parseCentersXml(is);

            centers = getCentersList(hash);

            // ReturnCode is the plain status, and the two lines below may replace it with a
            // marker. answerStatus holds one value, so at most one of them applies.
            returnval = (String) hash.get("ReturnCode");

            int answerStatus = PasswordChangedHelper.checkIfAnswerContinansPassChange(hash);

            returnval = (answerStatus == PasswordChangedHelper.CHANGE_PASSWORD) ? "CHANGE_PASS" : returnval;
            returnval = (answerStatus == PasswordChangedHelper.REMOVE_USER) ? "REMOVE_USER" : returnval;

            // Reached only on success. If an exception occurs, the catch closes the connection.
            NetworkWorker.closeConn(conn, is);

        } catch (Exception e) {
            e.printStackTrace();
            NetworkWorker.closeConn(conn, is);
        }

        return returnval;
    }

    private List<CustomerServiceCenter> getCentersList(HashMap<String, Object> hash) {
        List<CustomerServiceCenter> centers = new ArrayList<>();

        // fill centers list
        for (String normalKey : hash.keySet()) {
            // Center entries are the keys that start with "CustomerServiceCenter"; the plural
            // container key shares that prefix and is left out. Each matching value is itself a
            // map of one center's fields. The loop follows HashMap key order, so the list order is
            // not tied to the order in the reply.
            if (normalKey.startsWith("CustomerServiceCenter") && !normalKey.equals("CustomerServiceCenters")) {
                HashMap<String, Object> currHash = (HashMap<String, Object>) hash.get(normalKey);
                String name = (String) currHash.get("CenterServicename");
                String address = (String) currHash.get("AddressCenterService");
                String city = (String) currHash.get("cityCenterService");
                String phone = (String) currHash.get("phoneCenterService");
                String latitude = (String) currHash.get("Latitude");
                // The coordinates are parsed to doubles only to compute the distance, while the
                // constructor keeps the original strings. A missing or non-numeric value throws
                // here, before returnval is set, so the task ends with an empty result that is
                // reported as a failure.
                double lat = Double.parseDouble(latitude);
                String longitude = (String) currHash.get("Longitude");
                double lon = Double.parseDouble(longitude);
                String openingHours = (String) currHash.get("OpeningHours");

                CustomerServiceCenter mCustomerService = new CustomerServiceCenter(name, address,
                        city, phone, latitude, longitude, openingHours);

                Location mCurrentLocation = CallFragment.mLocation;
                Location endPoint = new Location("");
                endPoint.setLatitude(lat);
                endPoint.setLongitude(lon);
                mCustomerService.setCenterDistance(mCurrentLocation.distanceTo(endPoint) / 1000);

                centers.add(mCustomerService);
            }
        }

        return centers;
    }

    @Override
    protected void onPostExecute(String with_error) {
        if (progress != null)
            progress.setVisibility(View.GONE);

        if (responseInterface != null) {
            ResponseHolder responce = new ResponseHolder();
            responce.setResponceID(getWhatCommand());

            // The password markers are checked first, and those responses carry no centers list;
            // any other value counts as OK only when it equals "OK", ignoring case.
            if (with_error.equalsIgnoreCase("REMOVE_USER"))
                responce.setResponceStatus(Constants.ARG_RESULT_REMOVE_USER);
            else if (with_error.equalsIgnoreCase("CHANGE_PASS"))
                responce.setResponceStatus(Constants.ARG_RESULT_CHANGE_PASS);
            else {
                if (with_error.equalsIgnoreCase("OK"))
                    responce.setResponceStatus(Constants.ARG_RESULT_OK);
                else
                    responce.setResponceStatus(Constants.ARG_RESULT_FAIL);

                responce.setResponseList((List) centers);
            }

            responseInterface.handleAsyncResponse(responce);
        } else {
            Message msg = new Message();
            msg.what = getWhatCommand();

            if (with_error.equalsIgnoreCase("REMOVE_USER"))
                msg.arg1 = Constants.ARG_RESULT_REMOVE_USER;
            else if (with_error.equalsIgnoreCase("CHANGE_PASS"))
                msg.arg1 = Constants.ARG_RESULT_CHANGE_PASS;
            else {
                if (with_error.equalsIgnoreCase("OK"))
                    msg.arg1 = Constants.ARG_RESULT_OK;
                else
                    msg.arg1 = Constants.ARG_RESULT_FAIL;

                msg.obj = centers;
            }

            handler.sendMessage(msg);
        }

    }

    /**
     * Both delivery paths take their response id from this method.
     */
    public int getWhatCommand() {
        return Constants.WHAT_GET_CENTERS_TASK;
    }
}
