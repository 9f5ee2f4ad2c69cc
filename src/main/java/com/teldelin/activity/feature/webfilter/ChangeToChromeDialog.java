/*
 * Shows a two-button confirmation dialog built from an inflated layout and reports the choice
 * through an optional Listener: true for OK and false for Cancel. The dialog dismisses itself
 * after either button. onCreateDialog inflates the view, then binds the buttons, then attaches
 * click handling. That order is required because each step reads the fields set by the step before
 * it.
 */
package com.teldelin.activity.feature.webfilter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;

import com.teldelin.tabletsecurity.R;

public class ChangeToChromeDialog extends DialogFragment implements View.OnClickListener {
    private Button okButton;
    private Button cancelButton;
    private View rootView;
    /**
     * Held only in this plain field and not in the fragment arguments, so each instance needs
     * setListener before a click can be reported; while null, a click only dismisses.
     */
    private Listener listener;

    public interface Listener {
        void onResult(boolean ok);
    }

    public static ChangeToChromeDialog newInstance(){
    	ChangeToChromeDialog dialog = new ChangeToChromeDialog();
        return dialog;
    }

    public void setListener(Listener l){
        listener = l;
    }

    public void setClickListeners(){
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    public void bindViews(){
        okButton = (Button) rootView.findViewById(R.id.btnOK);
        cancelButton = (Button) rootView.findViewById(R.id.btnCancel);
    }

    @Override
    public void onClick(View v){
        if(v == okButton){
            if(listener != null){
                listener.onResult(true);
            }
            dismiss();
        }
        if(v == cancelButton){
            if(listener != null){
                listener.onResult(false);
            }
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_change_to_chrome, null);
        builder.setView(rootView);
        bindViews();
        setClickListeners();
        return builder.create();
    }
}
