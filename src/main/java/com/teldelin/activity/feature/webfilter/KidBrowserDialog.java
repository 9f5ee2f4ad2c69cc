/*
 * Asks which browser a child should use, offering the app's own browser or Chrome/default as two
 * radio buttons, and reports the choice through an optional Listener when OK is pressed. The
 * initial choice comes from the fragment arguments written by newInstance. onCreateDialog inflates
 * the layout, binds the views, and then wires clicks and the initial check, in that order, because
 * setClickListeners touches the bound views.
 */
package com.teldelin.activity.feature.webfilter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import com.teldelin.tabletsecurity.R;

public class KidBrowserDialog extends DialogFragment implements View.OnClickListener {
    private Button okButton;
    private View rootView;
    private RadioButton useOwnBrowserRadio;
    private RadioButton useChromeRadio;
    private Listener listener;
    /**
     * Starts true and is replaced by the argument when one is present; it only sets the initial
     * check, and the result is read back from the radio button instead.
     */
    boolean useOwnBrowser = true;

    public interface Listener {
        void onResult(boolean useOwnBrowser);
    }

    public static KidBrowserDialog newInstance(boolean useOwnBrowser){
        KidBrowserDialog dialog = new KidBrowserDialog();
        Bundle b = new Bundle();
        b.putBoolean("useMMGBrowser", useOwnBrowser);
        dialog.setArguments(b);
        return dialog;
    }

    /**
     * Sets both buttons every time so exactly one stays checked.
     */
    private void checkRadio(boolean useOwn){
        useOwnBrowserRadio.setChecked(useOwn);
        useChromeRadio.setChecked(!useOwn);
    }

    public void setListener(Listener l){
        listener = l;
    }

    public void setClickListeners(){
        okButton.setOnClickListener(this);
        useOwnBrowserRadio.setOnClickListener(this);
        useChromeRadio.setOnClickListener(this);

        if(getArguments() != null && getArguments().containsKey("useMMGBrowser")){
            // The key must match the one written in newInstance.
            useOwnBrowser = getArguments().getBoolean("useMMGBrowser", false);
        }
        checkRadio(useOwnBrowser);
    }

    public void bindViews(){
        useOwnBrowserRadio = (RadioButton) rootView.findViewById(R.id.rbtnUseMmgBrowser);
        useChromeRadio = (RadioButton) rootView.findViewById(R.id.rbtnUseChromeOrDefault);
        okButton = (Button) rootView.findViewById(R.id.btnOK);
    }

    @Override
    public void onClick(View v){
        if(v == useOwnBrowserRadio){
            checkRadio(true);
        }else if(v == useChromeRadio){
            checkRadio(false);
        }else if(v == okButton){
            if(listener != null) {
                listener.onResult(useOwnBrowserRadio.isChecked());
            }
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_select_kid_browser, null);
        builder.setView(rootView);
        bindViews();
        setClickListeners();
        return builder.create();
    }
}
