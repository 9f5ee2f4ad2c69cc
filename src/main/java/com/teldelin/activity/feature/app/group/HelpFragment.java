/*
 * Shows a bundled help page in a WebView, chosen by the integer helpItemID argument, with a title
 * and an OK button that acts like Back. The id is read in onViewCreated and the page is loaded in
 * onStart, so the page loads again each time the fragment starts.
 */
package com.teldelin.activity.feature.app.group;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.teldelin.tabletsecurity.R;

import timber.log.Timber;

public class HelpFragment extends Fragment {

    private WebView helpWebView;
    private TextView titleText;
    private Button okButton;

    /**
     * Stays null without arguments. With arguments but no helpItemID key, getInt returns 0, and
     * onStart treats 0 like no page.
     */
    private Integer helpItemId;

    public  HelpFragment(){

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.help_html_frag, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        helpWebView = (WebView)view.findViewById(R.id.web_view);
        helpWebView.getSettings().setBuiltInZoomControls(false);
        helpWebView.setVerticalScrollbarOverlay(true);
        titleText = (TextView)view.findViewById(R.id.help_title_text);
        titleText.setText(getString(R.string.teldelin_help));

        okButton = (Button)view.findViewById(R.id.button_help_ok);

        okButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                FragmentActivity activity = getActivity();
                // Closing follows whatever the activity does on Back.
                activity.onBackPressed();
            }
        });

        Bundle arguments = getArguments();
        if (arguments != null) {
            helpItemId = arguments.getInt("helpItemID");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        Timber.d("Help ID %s", helpItemId);
        // Ids 10, 20 and 30 map to pages in the app's assets. A null or non-positive id, or any
        // other positive id, loads nothing here.
        if (helpItemId != null && helpItemId > 0) {
            switch (helpItemId) {
                case 10 :
                    helpWebView.loadUrl("file:///android_asset/help/app_control_help.html");
                    break;
                case 20 :
                    helpWebView.loadUrl("file:///android_asset/help/web_filter_help.html");
                    break;
                case 30 :
                    helpWebView.loadUrl("file:///android_asset/help/time_limits_help.html");
                    break;

            }
        }
    }
}
