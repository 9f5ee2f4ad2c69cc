/*
 * Asks whether the user wants to set the device up. No finishes the host activity, which ends
 * setup at this screen. Yes pushes ExistingAccountCheckFragment onto the back stack. On the first
 * Yes tap of the install, Yes also logs the "new_setup_set_parental_controls" Firebase event,
 * guarded by a flag in the "monitor" preferences.
 */
package com.teldelin.activity.setup_admin;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.teldelin.MyApplication;
import com.teldelin.activity.feature.app.group.ContentSwapFragment;
import com.teldelin.tabletsecurity.R;
import com.teldelin.util.Logger;

public class RegisterAskFragment extends ContentSwapFragment {

    private static final String TAG = RegisterAskFragment.class.getSimpleName();
    Button yesButton;
    Button noButton;
    /**
     * Set in onViewCreated and used only by the Yes listener, so the Yes button must not be tapped
     * before the view is created.
     */
    private FirebaseAnalytics analytics;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.do_you_want_to_register_frag, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(getContext());
        MyApplication.getTracker();

        TextView title = view.findViewById(R.id.existingAccountCheckTitle);

        noButton = view.findViewById(R.id.buttonAccountNo);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Finishing the host activity ends setup from this screen, with no registration.
                getActivity().finish();

            }
        });
        yesButton = view.findViewById(R.id.buttonAccountYes);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ExistingAccountCheckFragment fragment = new ExistingAccountCheckFragment();
                // Navigation happens before the analytics check, so it proceeds whether or not the
                // event is logged.
                addWithBackStack(fragment);
                SharedPreferences monitorPrefs = getActivity().getSharedPreferences("monitor", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = monitorPrefs.edit();
                // Logged only once per install: the first Yes tap logs and sets the flag, and
                // later taps, for example after coming Back, skip logging.
                if (!monitorPrefs.getBoolean("FIRE_BASE_INITIAL_SETUP_PARENTAL_CONTROL_DEFAULT_EVENT_REPORT_KEY", false)) {
                    Bundle bundle = new Bundle();
                    analytics.logEvent("new_setup_set_parental_controls", bundle);
                    editor.putBoolean("FIRE_BASE_INITIAL_SETUP_PARENTAL_CONTROL_DEFAULT_EVENT_REPORT_KEY", true);
					editor.apply();
                    Logger.log(TAG, "FIRE_BASE_INITIAL_SETUP_PARENTAL_CONTROL_DEFAULT_EVENT_REPORT_KEUY is set to true");
                }
            }
        });
    }
}
