/*
 * Dialog that lets an administrator replace the stored admin password after proving the current
 * one. onCreateView wires the reset button to changePassword. That method compares the SHA-1 hex
 * of the entered current password with adminPasswordHash in the monitor preferences and checks the
 * two new entries. On success it writes the new values, sets the ActivityHelper flags and
 * dismisses the dialog. onStart sizes the dialog window from the tag on the inflated layout root,
 * so the chosen layout resource decides the size.
 */
package com.teldelin.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.teldelin.tabletsecurity.R;
import com.teldelin.util.HashHelper;

import logging.debug.DebugLog;

public class PasswordDialog extends DialogFragment {

    private EditText adminLogCurrentText;
    private EditText adminLogPassText;
    private EditText adminLogPass2Text;
    private Button reset;
    private TextView adminPasswMsg;
    private String layoutType;

	/**
	 * Outcomes, tested in order: a wrong current password (current field cleared, then return),
	 * matching new entries of 8 or more characters (save and close), matching but shorter entries,
	 * entries that differ, or both new entries empty.
	 */
	public void changePassword(View v) {
		    	
    	adminPasswMsg.setText("");
	   	String firstPass = adminLogPassText.getText().toString();
        String secondPass = adminLogPass2Text.getText().toString();
        String currentPassword = adminLogCurrentText.getText().toString();
        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE) ;
        imm.hideSoftInputFromWindow(adminLogPassText.getWindowToken(), 0);
        Context appContext = getActivity().getApplicationContext();
        SharedPreferences prefs = appContext.getSharedPreferences("monitor",0);
        prefs.getString("adminPassword", "");
        // With the empty default, a device that has no stored hash never matches, because a SHA-1
        // hex string is never empty.
        String passwordHash = prefs.getString("adminPasswordHash", "");
        String currentPasswordHash = null;
        try {
            // If hashing throws, currentPasswordHash stays null and the check below treats the
            // entry as a wrong password.
            currentPasswordHash = HashHelper.sha1Hex(currentPassword);
        }
        catch (Exception e) {

        }

        /* First verify if existing password is correct */
        if ((currentPasswordHash != null) && currentPasswordHash.equals(passwordHash)) {
            if ((firstPass.length() > 0) && firstPass.equals(secondPass)) {
                // Example: "abcd1234" in both fields has 8 characters and is accepted; "abc1234"
                // has 7 and shows regErrorPassword.
                if (firstPass.length() >= 8) {
                    String adminSuccess = getResources().getString(R.string.adminSuccess);
                    Toast.makeText(getActivity(), adminSuccess, Toast.LENGTH_LONG).show();
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("adminPassword", firstPass);
                    try {
                        editor.putString("adminPasswordHash", HashHelper.sha1Hex(firstPass));
                    }
                    catch (Exception e) {

                    }
                    editor.apply();
                    // After saving, both the phone-setting-changed flag and the admin lock are set
                    // true before the dialog closes.
                    ActivityHelper.setPhoneSettingChanged(getActivity(), true);
                    ActivityHelper.setAdminLocked(getActivity(),true);
                    dismiss();
                }
                else {
                    String adminFailure = getResources().getString(R.string.regErrorPassword);
                    adminPasswMsg.setTextColor(getResources().getColor(R.color.red));
                    adminPasswMsg.setText(adminFailure);
                }
            }
            else if (!firstPass.equals(secondPass)) {
                String adminMisMatch = getResources().getString(R.string.adminMisMatch);
                adminPasswMsg.setTextColor(getResources().getColor(R.color.red));
                adminPasswMsg.setText(adminMisMatch);
            }
            else {
                String adminFailure = getResources().getString(R.string.adminFailure);
                adminPasswMsg.setTextColor(getResources().getColor(R.color.red));
                adminPasswMsg.setText(adminFailure);
            }
        }
        else {
            String adminFailure = getResources().getString(R.string.existing_password_incorrect);
            adminPasswMsg.setTextColor(getResources().getColor(R.color.red));
            adminPasswMsg.setText(adminFailure);
            adminLogCurrentText.setText("");
            return;
        }
		// Runs for every branch except the wrong-current-password one, which returns early, so a
		// failed attempt leaves both new-password fields empty for another try.
		adminLogPassText.setText("");
		adminLogPass2Text.setText("");
	}
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
      setStyle(STYLE_NO_TITLE, R.style.MyDialogBackground);
  }
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	  View view = inflater.inflate(R.layout.password, container, false); 
	  // The root view's tag names the resource variant that was inflated, such as layout-land, and
	  // onStart picks the dialog size from it.
	  layoutType = (String) view.getTag();
	  adminLogCurrentText = (EditText) view.findViewById(R.id.adminLogCurrent);
      adminLogPassText = (EditText) view.findViewById(R.id.adminLogPassword);
      adminLogPass2Text = (EditText) view.findViewById(R.id.adminLogPassword2);
      adminPasswMsg = (TextView)view.findViewById(R.id.adminPasswMsg); 
     
      reset = (Button) view.findViewById(R.id.reset);
      reset.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				changePassword(v);
			}
		});
    return view;
  }
  @Override
  public void onStart() {
    super.onStart();
    
    // safety check
    if (getDialog() == null)
        return;

    // Sizes are fractions of the full display. A 1280x800 display gives 1152x720 for layout-land,
    // 1024x640 for layout-sw600dp-land and 896x560 for layout-sw800dp-land; any other tag keeps
    // the dialog's default size.
    DisplayMetrics metrics = new DisplayMetrics();
    getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

	
    if(layoutType.equalsIgnoreCase("layout-land")){
    	DebugLog.log("layout-land");
	    int dialogWidth = (int) (metrics.widthPixels*0.9F);
	    int dialogHeight = (int) (metrics.heightPixels*0.9F);
	    
	    getDialog().getWindow().setLayout(dialogWidth, dialogHeight);
    }
    else if(layoutType.equalsIgnoreCase("layout-sw600dp-land")){
    	DebugLog.log("layout-sw600dp-land");
	    int dialogWidth = (int) (metrics.widthPixels*0.8F);
	    int dialogHeight = (int) (metrics.heightPixels*0.8F);
	    
	    getDialog().getWindow().setLayout(dialogWidth, dialogHeight);
    }
    else if(layoutType.equalsIgnoreCase("layout-sw800dp-land")){
    	DebugLog.log("layout-sw800dp-land");
	    int dialogWidth = (int) (metrics.widthPixels*0.7F);
	    int dialogHeight = (int) (metrics.heightPixels*0.7F);
	    
	    getDialog().getWindow().setLayout(dialogWidth, dialogHeight);
    }
    
    
  }    
  @Override
  public void onStop() {
    super.onStop();
  }
}
