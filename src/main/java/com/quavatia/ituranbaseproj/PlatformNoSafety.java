/*
 * Shows a fixed screen with three actions: open a web page, dial a phone number, and leave. The
 * link and the number come from string resources and are handed to other apps through ACTION_VIEW
 * and ACTION_DIAL intents. The exit button sends a back key press to the activity, and the view is
 * inflated and wired once, then reused on later calls.
 */
package com.quavatia.ituranbaseproj;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

public class PlatformNoSafety  extends Fragment{

    View platformView;
    Button btnOpenLink;
    Button btnCall;
    ImageView btnExit;

    View.OnClickListener OpenLinkAction = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // Any exception from parsing the link or starting a viewer is caught, and the tap then
            // does nothing more.
            String url= getActivity().getString(R.string.nosafetyUrl);
            try
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            } catch (Exception e){}
        }
    };

    View.OnClickListener CallAction = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            String phone=getActivity().getString(R.string.phone_noSafety);
            try {
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call; if starting it throws, a short toast is shown instead.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + phone));
                startActivity(intent);

            } catch (Exception e)
            {
                Toast.makeText(getActivity(), getString(R.string.call_cation_failed), Toast.LENGTH_SHORT).show();
            }
        }
    };

    View.OnClickListener btnExitAction = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // A down and up pair makes the activity handle this as a full back key press.
            getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_BACK));
            getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,KeyEvent.KEYCODE_BACK));
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if(platformView == null)
        {
            platformView=inflater.inflate(R.layout.fragment_nosafety, container, false);
            btnOpenLink = (Button)platformView.findViewById(R.id.btnOpenLink);
            btnCall = (Button)platformView.findViewById(R.id.btnCall);
            btnExit = (ImageView)platformView.findViewById(R.id.btnExit);

            btnOpenLink.setOnClickListener(OpenLinkAction);
            btnCall.setOnClickListener(CallAction);
            btnExit.setOnClickListener(btnExitAction);

        }
        return platformView;
    }
}
