/*
 * Asks whether the user already has an account and routes each answer into the matching
 * registration path. Both buttons share one analytics flag in the "monitor" preferences, so only
 * the first answer ever tapped on this install is reported. After that, an EU or GDPR region check
 * decides the next screen. In that region, TermsConditionsFragment is swapped in with launchMode
 * "register" (No) or "login" (Yes). Elsewhere, UserRegisterationActivity starts with register_mode
 * true (No) or false (Yes) and the host activity finishes.
 */
package com.teldelin.activity.setup_admin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.teldelin.MyApplication;
import com.teldelin.activity.UserRegisterationActivity;
import com.teldelin.activity.feature.app.group.ContentSwapFragment;
import com.teldelin.tabletsecurity.R;
import com.teldelin.util.SetUpHelper;

public class ExistingAccountCheckFragment extends ContentSwapFragment {

    /**
     * Assigned in onViewCreated; null until the view exists.
     */
    Button yesButton;
    Button noButton;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.check_existing_account_frag, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Captured as final so both click listeners can send through the same tracker.
        final Tracker analyticsTracker = MyApplication.getTracker();

        TextView title = view.findViewById(R.id.existingAccountCheckTitle);

        noButton = view.findViewById(R.id.buttonAccountNo);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                SharedPreferences prefs = getActivity().getSharedPreferences("monitor", Context.MODE_PRIVATE);
                // Both buttons read and set this key. If No is tapped first, AccountNone_New is
                // sent and the flag set; a later tap on Yes sends no AccountExist_New event.
                boolean analyticsSentAlready = prefs.getBoolean("ANALYTICS_SENT_ACCOUNT_CHECK_PREFS_KEY", false);
                if (!analyticsSentAlready) {
                    // Analytics
                    analyticsTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("AccountCheck")
                            .setAction("AccountNone_New")
                            .setLabel("Child_App")
                            .setValue(1L)
                            .build());
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("ANALYTICS_SENT_ACCOUNT_CHECK_PREFS_KEY", true);
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background, so a quick second tap already sees true.
                    editor.apply();
                }

                if (SetUpHelper.isInEuOrGdprRegion()) {

                    // goto T&C
                    Fragment fragment = new TermsConditionsFragment();
                    Bundle args = new Bundle();
                    args.putCharSequence("launchMode", "register");
                    fragment.setArguments(args);
                    // The host activity stays open; the terms screen replaces this content
                    // instead.
                    replaceContent(fragment);

                } else {
                    // Start New User Registration UI
                    Intent intent = new Intent(getActivity(), UserRegisterationActivity.class);
                    intent.putExtra("register_mode", true);
                    getActivity().startActivity(intent);
                    // The host activity finishes right after the registration activity is started,
                    // so Back from registration does not return to this question.
                    getActivity().finish();
                }

            }
        });
        yesButton = view.findViewById(R.id.buttonAccountYes);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SharedPreferences prefs = getActivity().getSharedPreferences("monitor", Context.MODE_PRIVATE);
                boolean analyticsSentAlready = prefs.getBoolean("ANALYTICS_SENT_ACCOUNT_CHECK_PREFS_KEY", false);
                if (!analyticsSentAlready) {
                    // Analytics
                    analyticsTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("AccountCheck")
                            .setAction("AccountExist_New")
                            .setLabel("Child_App")
                            .setValue(1L)
                            .build());
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("ANALYTICS_SENT_ACCOUNT_CHECK_PREFS_KEY", true);
                    editor.apply();
                }
                if (SetUpHelper.isInEuOrGdprRegion()) {
                    // goto T&C
                    Fragment fragment = new TermsConditionsFragment();
                    Bundle args = new Bundle();
                    // "login" tells the terms screen that this user chose the existing-account
                    // path rather than "register".
                    args.putCharSequence("launchMode", "login");
                    fragment.setArguments(args);
                    replaceContent(fragment);
                } else {
                    // Start Existing User Registration UI
                    Intent intent = new Intent(getActivity(), UserRegisterationActivity.class);
                    // false selects the existing-account (sign-in) flow, the opposite of the No
                    // button's true.
                    intent.putExtra("register_mode", false);
                    getActivity().startActivity(intent);
                    getActivity().finish();
                }
            }
        });
    }
}
