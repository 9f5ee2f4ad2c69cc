/*
 * Lets the user send a parent app store link or go on to the tablet UI. onAttach stores the
 * hosting activity as the listener, and onClick relies on it. The how-to button calls openTabletUi
 * on that listener. The two link buttons build a JSONObject with subject, message1, message2 and
 * sendEmail keys from string resources plus a store link, pass it to sendEmail, and then log a
 * tracker event whose action is "Android" or "iPhone".
 */
package com.teldelin.activity.final_setup;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.teldelin.MyApplication;
import com.teldelin.tabletsecurity.R;

import org.json.JSONObject;

public class HowToConfigureFragment extends Fragment implements View.OnClickListener {

    /**
     * The host activity must implement this; onAttach casts to it.
     */
    interface OnInitialSetUpFinishedListener {
        void openTabletUi();
    }

    private OnInitialSetUpFinishedListener listener;
    private Button androidLinkButton;
    private Button appleLinkButton;
    private Button howToButton;
    private TextView contentText;

    private void sendEmail(JSONObject params) {
        Toast.makeText(getContext(),"TODO: SEND AN EMAIL VIA SERVER",Toast.LENGTH_LONG).show();
    }

    /**
     * The message is the Play Store text resource, a newline, then the link; message2 is left
     * empty and sendEmail is the string "true", not a boolean.
     */
    private void sendAndroidLinkEmail() {
        String appstoreSMS = getResources().getString(R.string.play_store_sms_message_parent_app);
        String subject = getString(R.string.play_store_sms_message_parent_app);
        String finalMessage = appstoreSMS + "\nhttps://goo.gl/kaxTde";

        final JSONObject params = new JSONObject();
        try {
            params.put("subject", subject);
            params.put("message1", finalMessage);
            params.put("message2", "");
            params.put("sendEmail", "true");

            // The tracker event is sent only if sendEmail returns without throwing, and is skipped
            // when MyApplication has no tracker.
            sendEmail(params);
            Tracker mTracker = MyApplication.getTracker();
            if (mTracker != null) {
                HitBuilders.EventBuilder hitBuilders = new HitBuilders.EventBuilder();
                hitBuilders.setCategory("ParentAppLinkTablet");
                hitBuilders.setAction("Android");
                hitBuilders.setLabel("Post_Reg");
                hitBuilders.setValue(1L);
                mTracker.send(hitBuilders.build());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same steps as sendAndroidLinkEmail, with the App Store text, its link and an "iPhone"
     * tracker action.
     */
    private void sendAppleLinkEmail() {
        String appstoreSMS = getResources().getString(R.string.app_store_sms_message_parent_app);
        String subject = getString(R.string.play_store_sms_message_parent_app);
        String finalMessage = appstoreSMS + "\nhttps://itunes.apple.com/app/apple-store/idAPP_ID?pt=PROVIDER_TOKEN&ct=TabletInAppAndroid&mt=8";

        final JSONObject params = new JSONObject();
        try {
            params.put("subject", subject);
            params.put("message1", finalMessage);
            params.put("message2", "");
            params.put("sendEmail", "true");

            sendEmail(params);
            Tracker mTracker = MyApplication.getTracker();
            if (mTracker != null) {
                HitBuilders.EventBuilder hitBuilders = new HitBuilders.EventBuilder();
                hitBuilders.setCategory("ParentAppLinkTablet");
                hitBuilders.setAction("iPhone");
                hitBuilders.setLabel("Post_Reg");
                hitBuilders.setValue(1L);
                mTracker.send(hitBuilders.build());
            }

        } catch (Exception e) {
        }
    }

    /**
     * The listener is set only when the context is an Activity; otherwise it stays null.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Activity activity = null;
        if (context instanceof Activity){
            activity = (Activity) context;
        }

        if (activity != null) {
            try {
                // A host that does not implement the interface fails here, at attach time, rather
                // than later on a click.
                listener = (OnInitialSetUpFinishedListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + "must implement OnInitialSetUpFinishedListener");
            }
        }
    }

    /**
     * Buttons are matched by identity against the fields set in onViewCreated, so one click
     * triggers at most one action.
     */
    @Override
    public void onClick(View view) {
        if (view == howToButton) {
            this.listener.openTabletUi();
        }
        if (view == androidLinkButton) {
            sendAndroidLinkEmail();
        }
        if (view == appleLinkButton) {
            sendAppleLinkEmail();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.how_to_configure_new, container, false);
    }

    /**
     * The layout must contain all three button ids and content1; a missing one fails on the
     * following setOnClickListener or setText call.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.howToButton = (Button) view.findViewById(R.id.buttonHowTo);
        this.howToButton.setOnClickListener(this);
        this.androidLinkButton = (Button) view.findViewById(R.id.smsLinkAndroid);
        this.androidLinkButton.setOnClickListener(this);
        this.appleLinkButton = (Button) view.findViewById(R.id.smsLinkApple);
        this.appleLinkButton.setOnClickListener(this);

        contentText = (TextView) view.findViewById(R.id.content1);
        contentText.setText(R.string.get_parent_app_info_tablet);
    }
}
