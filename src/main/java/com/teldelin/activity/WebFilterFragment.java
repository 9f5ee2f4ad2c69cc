/*
 * Shows the landing_page layout and hides its web-filter icon whenever the configIncludeWebFilter
 * string is anything but TRUE in any letter case; it keeps no other state.
 */
package com.teldelin.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teldelin.tabletsecurity.R;

public class WebFilterFragment extends Fragment {
    private TextView webFilterIcon;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.landing_page, container, false);
        webFilterIcon = (TextView)view.findViewById(R.id.landingPageWebFilterTextIcon);
        // Uses the same test as HelpIconAdapter and TrialLandingFragment, so all three follow one
        // resource string.
        if (!getResources().getString(R.string.configIncludeWebFilter).equalsIgnoreCase("TRUE")) {
            webFilterIcon.setVisibility(View.GONE);
        }
        return view;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }
}
