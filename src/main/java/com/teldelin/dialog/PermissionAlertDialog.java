package com.teldelin.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.teldelin.activity.UserRegisterationActivity;
import com.teldelin.tabletsecurity.R;

/** Explains why permissions are needed; OK asks for them again from the registration screen. */
public class PermissionAlertDialog extends DialogFragment {

    public static DialogFragment newInstance(String title, String message, String[] permissions) {
        PermissionAlertDialog dialog = new PermissionAlertDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putStringArray("permissions", permissions);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String[] permissions = getArguments().getStringArray("permissions");
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("title"))
                .setMessage(getArguments().getString("message"))
                .setPositiveButton(R.string.ok, (dialog, which) ->
                        ((UserRegisterationActivity) getActivity()).requestRegistrationPermissions(permissions))
                .create();
    }
}
