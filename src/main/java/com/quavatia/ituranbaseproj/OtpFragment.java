/*
 * Runs the one-time-code step: initData stores the username, password, phone and an app-wide uuid,
 * the enter button sends them with the typed code in a CheckOtp task, and the underlined link
 * requests a new code in an AskOtp task. Both requests show the progress bar and hide the button
 * and link, and dataRecived brings them back half a second later. The enter button only proceeds
 * while the owner-confirmation toggle is on, and it starts on. initData has to be called before
 * either request, because the tasks take its fields as they are.
 */
package com.quavatia.ituranbaseproj;

import android.app.Fragment;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.quavatia.ituranbaseproj.asynctasks.AskOtp;
import com.quavatia.ituranbaseproj.asynctasks.CheckOtp;
import com.quavatia.ituranbaseproj.utils.GraphicHelper;

public class OtpFragment extends Fragment{

    View otpView;
    TextView txtAskOtp;
    Button btnOwner,btnEnter;
    ImageView imgOwner;
    EditText edtOtpCode;
    ProgressBar progressBar;
    /**
     * Flipped by updateOwnerConfirm; while false, btnEnter shows an alert instead of checking the
     * code.
     */
    boolean ownerConfirm = true;

    String userName;
    String password;
    String phone;
    String uuid;


    View.OnClickListener updateOwnerClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            updateOwnerConfirm();
        }
    };
    public void dataRecived(){
            // View.postDelayed runs the restore on the UI thread 500 ms later, so the loading
            // state stays up for at least that long after the call.
            imgOwner.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showLoading(false);
                }
            },500);
    }

    private void showLoading(boolean show){
        if (show) {
            progressBar.setVisibility(View.VISIBLE);
            btnEnter.setVisibility(View.INVISIBLE);
            txtAskOtp.setVisibility(View.INVISIBLE);
        } else {
            progressBar.setVisibility(View.INVISIBLE);
            btnEnter.setVisibility(View.VISIBLE);
            txtAskOtp.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The uuid is read once here from the app instance.
     */
    public void initData(String userName,String password, String phone){
        this.userName = userName;
        this.password = password;
        this.phone = phone;
        this.uuid = IturanApp.getInstance().getUuid();
    }

    private void askOtp(){
        showLoading(true);
        MainActivity act = (MainActivity) getActivity();
        AskOtp otp = new AskOtp();
        otp.init(act);
        otp.execute(userName, password, phone);
    }

    /**
     * Takes the uuid from the app again rather than the stored field, and sends the code as typed,
     * even if it is empty.
     */
    private void checkOtp(String otpCode){
        showLoading(true);
        MainActivity act = (MainActivity) getActivity();
        CheckOtp otp = new CheckOtp();
        otp.init(act);
        otp.execute(userName, password, otpCode, phone, IturanApp.getInstance().getUuid());
    }

    /**
     * The image and the flag change together, so the image is visible exactly while ownerConfirm
     * is true, as long as it starts out visible.
     */
    private void updateOwnerConfirm(){
        if (ownerConfirm) {
            imgOwner.setVisibility(View.INVISIBLE);

        } else {
            imgOwner.setVisibility(View.VISIBLE);
        }
        ownerConfirm = !ownerConfirm;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view and its listeners are kept, so returning to this fragment reuses the
        // same widgets and typed code instead of inflating again.
        if (otpView == null) {
            otpView = inflater.inflate(R.layout.fragment_otp, container, false);
            txtAskOtp = (TextView) otpView.findViewById(R.id.txtAskOtpAgain);
            btnOwner = (Button) otpView.findViewById(R.id.btn_owner);
            imgOwner = (ImageView) otpView.findViewById(R.id.img_owner);
            btnEnter = (Button) otpView.findViewById(R.id.btn_enter);
            edtOtpCode = (EditText) otpView.findViewById(R.id.edtOtpCode);
            progressBar = (ProgressBar) otpView.findViewById(R.id.login_progress_bar);
            txtAskOtp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    askOtp();
                }
            });
            // ORs in the underline flag so the link keeps its other paint flags.
            txtAskOtp.setPaintFlags(txtAskOtp.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

            btnEnter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!ownerConfirm) {
                        GraphicHelper.ShowPopup_alert(getActivity(), getString(R.string.otp_dialog_title),
                                getString(R.string.otp_dialog_msg), getString(R.string.dialog_confirm_button), true);
                        return;
                    }
                    String otpCode = edtOtpCode.getText().toString();
                    checkOtp(otpCode);

                }
            });

            btnOwner.setOnClickListener(updateOwnerClick);
            // The button and its surrounding row both toggle the confirmation.
            otpView.findViewById(R.id.login_remember_me_holder).setOnClickListener(updateOwnerClick);

            // Pin the title's height to its first measured height
            final View topLayout = otpView.findViewById(R.id.txtOtpTitle);
            topLayout.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {

                        @Override
                        public boolean onPreDraw() {
                            // Removes itself first so the height is pinned once; returning false
                            // skips this frame so the next one uses the fixed height.
                            topLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) topLayout.getLayoutParams();
                            lp.height = topLayout.getHeight();
                            topLayout.setLayoutParams(lp);
                            return false;
                        }
                    });
        }
        return otpView;
    }
}
