package com.teldelin.dialog;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.teldelin.tabletsecurity.R;
import com.teldelin.util.PermissionUtil;

/**
 * Shows why the declined permissions are needed. The button asks for them again, or, where the
 * user chose "don't ask again" (includesDoNotAskAgain), opens the app's settings page.
 */
public class PermissionDeclinedSheet extends BottomSheetDialogFragment {

    public static PermissionDeclinedSheet newInstance(String title, String message, String[] permissions, boolean showSettings) {
        PermissionDeclinedSheet sheet = new PermissionDeclinedSheet();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putStringArray("permissions", permissions);
        args.putBoolean("includesDoNotAskAgain", showSettings);
        sheet.setArguments(args);
        return sheet;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.permission_declined_sheet, container, false);
        final String[] permissions = getArguments().getStringArray("permissions");
        final boolean showSettings = getArguments().getBoolean("includesDoNotAskAgain");
        ((TextView) view.findViewById(R.id.sheetMessage)).setText(PermissionUtil.getPermissionsInfo(getActivity(), permissions));
        Button button = (Button) view.findViewById(R.id.sheetButton);
        button.setText(showSettings ? R.string.core_open_settings : R.string.allow);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (showSettings) {
                    startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", getActivity().getPackageName(), null)));
                } else {
                    PermissionUtil.requestPermissions(getActivity(), permissions, 122);
                }
            }
        });
        return view;
    }
}
