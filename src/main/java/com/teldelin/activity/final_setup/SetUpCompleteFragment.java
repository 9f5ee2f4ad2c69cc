/*
 * Shows the set-up-complete message with two choices and reports the choice to the host activity.
 * onAttach stores the activity as the listener, and onClick calls onSetUpComplete with false for
 * the all-done button or true for the parent-app-info button. The host decides what each value
 * does.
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

import com.teldelin.tabletsecurity.R;

public class SetUpCompleteFragment extends Fragment implements View.OnClickListener {

    /**
     * The host activity must implement this; true asks for the parent app info screen, false means
     * the user is done.
     */
    interface OnSetUpCompleteListener {
        void onSetUpComplete(boolean showHowToFragment);

    }

    private OnSetUpCompleteListener listener;
    private TextView infoText;
    private Button allDoneButton;
    private Button showParentAppInfoButton;


    /**
     * The listener is set only for an Activity context; a host without the interface fails here
     * with a ClassCastException.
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
                listener = (OnSetUpCompleteListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + "must implement OnSetUpCompleteListener");
            }
        }
    }

    /**
     * Identity checks against the fields from onViewCreated map each button to one boolean.
     */
    @Override
    public void onClick(View view) {

        if (view == allDoneButton) {
            this.listener.onSetUpComplete(false);
        }

        if (view == showParentAppInfoButton){
            this.listener.onSetUpComplete(true);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.set_up_compelte_frag, container, false);
    }

    /**
     * The texts and visibility set here override whatever set_up_compelte_frag defines, so the
     * info-button is always visible.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        infoText = (TextView) view.findViewById(R.id.set_up_complete_info_text);
        allDoneButton = (Button) view.findViewById(R.id.buttonAllDone);
        allDoneButton.setOnClickListener(this);
        showParentAppInfoButton = (Button) view.findViewById(R.id.buttonShowParentAppInfo);
        showParentAppInfoButton.setOnClickListener(this);

        allDoneButton.setText(getContext().getResources().getString(R.string.configure_locally));
        showParentAppInfoButton.setVisibility(View.VISIBLE);
        infoText.setText(getContext().getResources().getString(R.string.use_parent_app_info));

    }
}
