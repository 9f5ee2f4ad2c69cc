/*
 * Settings screen for a child-device password, which may be a PIN, a text password or none, plus a
 * "superlock" switch. The password is kept as "childDeviceAdminPassword" in the "monitor"
 * preferences together with a pending flag. It is pushed to the device through
 * DevicePolicyManager.resetPassword, which happens only while the DeviceAdminSample admin is
 * active; the switch is kept as "setting.superlock" in the "setting" preferences. onCreate wires
 * the listeners, onStart shows an intro dialog chosen by the stored password type, and onResume's
 * loadSettings fills the widgets. The toggle, spinner, checkbox and save listeners then read and
 * write both preference files. superlockActive is false until loadSettings finishes and again
 * after onPause, so that widget changes made while settings load are not handled as user actions.
 */
package com.teldelin.activity;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.teldelin.broadcaster.DeviceAdminSample;
import com.teldelin.tabletsecurity.R;
import com.teldelin.util.FontUtils;

public class SuperLockSetting extends FontActivity{

    private EditText passwordEntry;
    /**
     * Last stored password. loadSettings reads it with "NONE" when the key is missing; it is shown
     * in clear text when "show password" is checked.
     */
    private String savedPassword;
    private CheckBox showPasswordCheckBox;
    private boolean superlockActive;
    private ToggleButton superlockToggle;
    /**
     * Mirrors "setting.superlock"; updatePasswordStatus uses it to pick the status text.
     */
    private boolean superlockEnabled;
    /**
     * True from a successful save until resetDevicePassword succeeds, and mirrored by
     * "childDeviceAdminPasswordPending" in the preferences.
     */
    private boolean devicePasswordPending;
    private Button saveButton;
    private TextView superlockUrlView;
    private Spinner passwordTypeSpinner;
    private Context appContext;

    private SharedPreferences settingPrefs;
    /**
     * Both editors live as long as the activity, and every write goes through commit.
     */
    private SharedPreferences.Editor settingEditor;

    private SharedPreferences monitorPrefs;
    private SharedPreferences.Editor monitorEditor;
    private TextView passwordSaveInfoView;
    /**
     * Called when the activity is first created.
     * @param savedInstanceState If the activity is being re-initialized after
     * previously being shut down then this Bundle contains the data it most
     * recently supplied in onSaveInstanceState(Bundle). <b>Note: Otherwise it is null.</b>
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentViewWithFont(R.layout.superlock_settings);

        appContext = this;

        TextView titleTV = (TextView) findViewById(R.id.title);
        FontUtils.applyPartnerFont(this, titleTV);

        passwordSaveInfoView = (TextView) findViewById(R.id.password_save_info);

        passwordEntry = (EditText) findViewById(R.id.superlockChildPasswordEntry);

        // select the content in the edit text so we can simply delete to type
        passwordEntry.setSelectAllOnFocus(true);

        // Save is enabled only while the entry has focus. Type changes, loadSettings and toggling
        // "show password" disable it again.
        passwordEntry.setOnFocusChangeListener(new EditText.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    saveButton.setEnabled(true);
                } else {
                    saveButton.setEnabled(false);
                }
            }
        });


        saveButton = (Button) findViewById(R.id.saveSuperLockButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                onSaveClicked();
            }
        });



        superlockToggle = (ToggleButton) findViewById(R.id.superlockButton);
        superlockToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onSuperlockToggled(isChecked);
            }
        });

        showPasswordCheckBox = (CheckBox) findViewById(R.id.checkbox_showPassword);
        showPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onShowPasswordChanged(isChecked);
            }
        });


        // listener for the More info link
        superlockUrlView = (TextView) findViewById(R.id.superlock_url);
        superlockUrlView.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://"+getResources().getString(R.string.superlock_settings_password_more_info_url)));
                startActivity(intent);
            }
        });


        passwordTypeSpinner = (Spinner) findViewById(R.id.spinnerKidsPasswordType);

        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.superlockKidsPasswordType, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        passwordTypeSpinner.setAdapter(adapter);

        // Spinner positions 0, 1 and 2 stand for PIN, password and none, the same numbers
        // getKidsPasswordType returns.
        passwordTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                onPasswordTypeChanged(pos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        settingPrefs = getSharedPreferences("setting", Context.MODE_PRIVATE);
        settingEditor = settingPrefs.edit();

        monitorPrefs = getSharedPreferences("monitor", Context.MODE_PRIVATE);
        monitorEditor = monitorPrefs.edit();
        devicePasswordPending = monitorPrefs.getBoolean("childDeviceAdminPasswordPending", false);

    }

    /**
     * Called before the activity is destroyed
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * Called when the activity starts interacting with the user.
     * At this point the activity has become visible
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadSettings();

    }


    /**
     * Called when the activity has become visible.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // A dialog appears on every start. With superlock on, it appears only when no password was
        // ever saved. With superlock off, it is either the setup explanation or a note that a
        // saved password still exists.
        superlockEnabled = settingPrefs.getBoolean("setting.superlock", false);
        if(superlockEnabled){
            if(getKidsPasswordType() == 999)
                showMessageDialog(getResources().getString(R.string.superlock_no_kids_password),
                        getResources().getString(R.string.superlock_enter_kids_password));
        }
        else{
            if(getKidsPasswordType() == 999)
                showMessageDialog(getResources().getString(R.string.superlock_settings_title),
                        getResources().getString(R.string.superlock_settings_info) + "\n\n" +
                        getResources().getString(R.string.superlock_settings_password_info));
            else
                showMessageDialog(getResources().getString(R.string.superlock_settings_title),
                        getResources().getString(R.string.superlock_disabled_on_startup_has_password));
        }

    }

    /**
     * Called when the activity is no longer visible.
     */
    @Override
    protected void onStop() {
        super.onStop();

    }

    /**
     * Called when the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Stops listeners from acting on widget changes until the next loadSettings.
        superlockActive = false;

    }



    /**
     * Called when the back button is pressed
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    /**
     * True only for a non-empty, all-digit stored value; "1234" counts, "12a4" does not, and a
     * missing key reads as "", which gives false.
     */
    public static boolean hasKidsPin(Context context){
        String password;
        SharedPreferences monitorPrefs = context.getSharedPreferences("monitor", Context.MODE_PRIVATE);
        password = monitorPrefs.getString("childDeviceAdminPassword","");
        if(password.length() > 0)
            return isNumericPin(password);
        return false;
    }

    /**
     * True only for a non-empty stored value that is not all digits.
     */
    public static boolean hasKidsPassword(Context context){
        String password;
        SharedPreferences monitorPrefs = context.getSharedPreferences("monitor", Context.MODE_PRIVATE);
        password = monitorPrefs.getString("childDeviceAdminPassword","");
        if(password.length() > 0)
            return !isNumericPin(password);
        return false;
    }

    /**
     * The "ERROR" default separates a missing key, which gives false, from an explicitly stored
     * empty password, which gives true.
     */
    public static boolean hasNoKidsPassword(Context context){
        String password;
        SharedPreferences monitorPrefs = context.getSharedPreferences("monitor", Context.MODE_PRIVATE);
        password = monitorPrefs.getString("childDeviceAdminPassword","ERROR");
        return password.equals("");
    }

    /**
     * Requires at least one character, every one an ASCII digit.
     */
    private static boolean isNumericPin(String pass){
        if(pass != null && pass.length() > 0 && pass.matches("^[0-9]+$"))
            return true;
        return false;
    }

    private static boolean isEmptyString(String pass){
        // A null value gives false.
        if(pass != null && pass.equals(""))
            return true;
        return false;
    }

    /**
     * Writes the password and the pending flag in one commit, and contacts the device only if that
     * commit succeeds. The toggle is checked only when the device accepted the password; because
     * setChecked fires onSuperlockToggled, an active screen then also stores "setting.superlock"
     * as true. If the device admin is inactive, the password stays stored with the pending flag
     * still set, and false is returned.
     */
    private boolean savePassword(String newPassword){
        boolean saveOkay = false;

        monitorEditor.putString("childDeviceAdminPassword", newPassword);
        monitorEditor.putBoolean("childDeviceAdminPasswordPending", true);

        if(monitorEditor.commit()) {
            savedPassword = newPassword;
            saveOkay = true;
            devicePasswordPending = true;
        }

        if(saveOkay)
            saveOkay = resetDevicePassword();

        if(saveOkay){
            superlockToggle.setChecked(true);
        }

        return saveOkay;
    }

    /**
     * Returns 999 exactly when the password key was never saved. A stored non-empty value is
     * either a PIN or a password, and a stored empty value means none, so one of the first three
     * checks always holds once a value exists.
     */
    private int getKidsPasswordType(){

        if(hasKidsPin(this))
            return 0;
        if(hasKidsPassword(this))
            return 1;
        if(hasNoKidsPassword(this))
            return 2;
        return 999;
    }

    /**
     * The entry always shows the "********" mask and "show password" starts unchecked. The spinner
     * follows the stored type and falls back to PIN when nothing is stored.
     */
    private void loadSettings(){

        // don't auto-pop the keyboard when this activity starts
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        saveButton.setEnabled(false);

        superlockEnabled = settingPrefs.getBoolean("setting.superlock",false);
        superlockToggle.setChecked(superlockEnabled);

        if(hasKidsPin(this) || hasKidsPassword(this))
            showPasswordCheckBox.setVisibility(View.VISIBLE);
        else
            showPasswordCheckBox.setVisibility(View.GONE);

        savedPassword = monitorPrefs.getString("childDeviceAdminPassword","NONE");

        updatePasswordStatus();

        showPasswordCheckBox.setChecked(false);
        passwordEntry.setText("********");
        if(hasKidsPin(this))
            passwordTypeSpinner.setSelection(0);
        else if(hasKidsPassword(this))
            passwordTypeSpinner.setSelection(1);
        else if(hasNoKidsPassword(this))
            passwordTypeSpinner.setSelection(2);
        else
            passwordTypeSpinner.setSelection(0);

        // Set last, so that the setChecked and setSelection calls above do not run the user-action
        // paths during the first load or after a pause.
        superlockActive = true;
    }


    /**
     * Pushes the value read back from the preferences rather than a parameter, so it always sends
     * whatever was last committed. An inactive admin returns false without any dialog; an
     * exception is shown in an error dialog. Only success clears the pending flag, in the field
     * and in the preferences.
     */
    private boolean resetDevicePassword(){

        DevicePolicyManager mDPM = (DevicePolicyManager) appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName mAdminName = new ComponentName(appContext, DeviceAdminSample.class);
        boolean active = false;
        boolean passwordSet = false;

        SharedPreferences monitorPrefs = appContext.getSharedPreferences("monitor",Context.MODE_PRIVATE);
        String password = monitorPrefs.getString("childDeviceAdminPassword","");


        active = mDPM.isAdminActive(mAdminName);

        if (active) {
            try {
                passwordSet = mDPM.resetPassword(password, DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY);
            } catch (Exception e) {
                passwordSet = false;
                showMessageDialog(getString(R.string.superlock_password_error), e.toString());
            }

        }

        if(passwordSet){
            devicePasswordPending = false;
            monitorEditor.putBoolean("childDeviceAdminPasswordPending", false);
            monitorEditor.commit();
            passwordSaveInfoView.setText(getString(R.string.superlock_settings_password_saved_and_active));
        }

        return passwordSet;


    }

    /**
     * Three cases: a password was never saved, one is saved and superlock is on, or one is saved
     * but superlock is off.
     */
    private void updatePasswordStatus(){

        if(getKidsPasswordType() == 999) {
            passwordSaveInfoView.setText(getString(R.string.superlock_settings_password_save_info_saved));
        } else {
            if (superlockEnabled) {
                passwordSaveInfoView.setText(getString(R.string.superlock_settings_password_saved_and_active));
            } else {
                passwordSaveInfoView.setText(getString(R.string.superlock_settings_password_save_info_still_active));
            }
        }

    }


    /**
     * A stored password is shown in clear text only when "show password" is checked and the stored
     * type matches the selected one. Otherwise the entry shows the mask, or is emptied with a hint
     * when no password of that type exists.
     */
    private void onPasswordTypeChanged(int posn) {

        switch(posn){
            case 0: // PIN
                passwordEntry.setVisibility(View.VISIBLE);
                showPasswordCheckBox.setVisibility(View.VISIBLE);
                saveButton.setEnabled(false);

                passwordEntry.setHint(R.string.superlock_password_hint_pin);
                passwordEntry.setInputType(InputType.TYPE_CLASS_NUMBER);
                if(hasKidsPin(appContext)){
                    if(showPasswordCheckBox.isChecked() && savedPassword != null)
                        passwordEntry.setText(savedPassword);
                    else
                        passwordEntry.setText("********");
                } else {
                    passwordEntry.setText("");
                    passwordEntry.setHint(R.string.superlock_password_hint_pin);
                }
                break;

            case 1: // Password
                passwordEntry.setVisibility(View.VISIBLE);
                showPasswordCheckBox.setVisibility(View.VISIBLE);
                saveButton.setEnabled(false);

                passwordEntry.setHint(R.string.superlock_password_hint);
                passwordEntry.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                if(hasKidsPassword(appContext)){
                    if(showPasswordCheckBox.isChecked() && savedPassword != null)
                        passwordEntry.setText(savedPassword);
                    else
                        passwordEntry.setText("********");
                } else {
                    passwordEntry.setText("");
                    passwordEntry.setHint(R.string.superlock_password_hint);
                }
                break;

            case 2: // No password
                passwordEntry.setVisibility(View.INVISIBLE);
                showPasswordCheckBox.setVisibility(View.GONE);
                // Choosing "none" enables save only when the stored value is not already empty and
                // the screen is active; the dialog tells the user to press save.
                if(hasNoKidsPassword(appContext))
                    saveButton.setEnabled(false);
                else if(superlockActive){
                    showMessageDialog(getResources().getString(R.string.superlock_no_kids_password),
                            getResources().getString(R.string.superlock_press_save));
                    saveButton.setEnabled(true);
                }
        }
    }


    private void showMessageDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton(getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                });
        builder.create();
        builder.show();
    }

    /**
     * Clearing focus first also disables save through the focus listener, so a revealed or masked
     * value cannot be saved by accident. Position 2 changes nothing here.
     */
    private void onShowPasswordChanged(Boolean checked) {

        if(passwordEntry.isFocused()) {
            passwordEntry.clearFocus();
            hideKeyboard();
        }
        if(passwordTypeSpinner.getSelectedItemPosition() == 0) {
            if(hasKidsPin(appContext)){
                if(checked)
                    passwordEntry.setText(savedPassword);
                else
                    passwordEntry.setText("********");
            } else {
                passwordEntry.setText("");
                passwordEntry.setHint(R.string.superlock_password_hint_pin);
            }
        } else if(passwordTypeSpinner.getSelectedItemPosition() == 1){
            if(hasKidsPassword(appContext)){
                if(checked)
                    passwordEntry.setText(savedPassword);
                else
                    passwordEntry.setText("********");
            } else {
                passwordEntry.setText("");
                passwordEntry.setHint(R.string.superlock_password_hint);
            }
        }

    }

    /**
     * Checks, in order: at least 4 characters, all digits for a PIN and not all digits for a
     * password, no "**" and no space. For example, in PIN mode "1234" passes and "123" fails. In
     * password mode "abcd" passes, "1234" fails, and "********" fails only because of the "**"
     * check, which keeps the mask from being saved as a password.
     */
    private static boolean isValidPassword(boolean checkPin, String newPassword) {

        if (newPassword.length() < 4)
            return false;

        boolean isNumeric = isNumericPin(newPassword);

        if(checkPin) {
            if(!isNumeric)
                return false;
        } else {
            if(isNumeric)
                return false;
        }

        if (newPassword.contains("**"))
            return false;

        if (newPassword.contains(" "))
            return false;

        return true;

    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)appContext.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(passwordEntry.getWindowToken(),
                0);
    }

    private void onSaveClicked() {

        // Marked before validation, so even a rejected save counts as a change.
        ActivityHelper.setPhoneSettingChanged(this, true);

        int type = passwordTypeSpinner.getSelectedItemPosition();

        switch(type){
            case 0: // PIN
                validateAndSave(passwordEntry.getText().toString());
                break;
            case 1: // Password
                validateAndSave(passwordEntry.getText().toString());
                break;
            case 2: // No Password
                setNoPassword();
        }

    }

    private void setNoPassword() {

        // The confirmation and the disabled save button follow only when the device accepted the
        // empty password.
        if(savePassword("")) {
            showMessageDialog(getResources().getString(R.string.superlock_kids_password_none),
                    getResources().getString(R.string.superlock_kids_password_none_saved));
            saveButton.setEnabled(false);
        }

    }

    private void validateAndSave(String newPassword){
        boolean typeIsPin = passwordTypeSpinner.getSelectedItemPosition() == 0;

        if(isValidPassword(typeIsPin, newPassword)){

            if(savePassword(newPassword)){
                hideKeyboard();
                passwordEntry.clearFocus();
                showPasswordCheckBox.setVisibility(View.VISIBLE);
                showPasswordCheckBox.setChecked(true);
                if(typeIsPin)
                    showMessageDialog(getResources().getString(R.string.superlock_PIN_saved),
                            getResources().getString(R.string.superlock_kids_PIN_saved));
                else
                    showMessageDialog(getResources().getString(R.string.superlock_password_saved),
                            getResources().getString(R.string.superlock_kids_password_saved));
            }
        } else {
            // This single message covers every rule isValidPassword checks, not just the length.
            showMessageDialog(getResources().getString(R.string.superlock_password_error),
                    getResources().getString(R.string.superlock_password_at_least_4));
        }

    }

    /**
     * Does nothing unless the screen is active. Turning on requires a stored password of the type
     * selected in the spinner. Turning off stores false, reloads the widgets and shows the stored
     * password or PIN in clear text, or the "none" text when an empty password is stored.
     */
    private void onSuperlockToggled(Boolean checked){

        int validPassword;


        if (superlockActive) {
            if(checked) {
                switch (passwordTypeSpinner.getSelectedItemPosition()) {
                    case 0: // PIN
                        if (hasKidsPin(this))
                            validPassword = 1;
                        else {
                            validPassword = 0;
                            showMessageDialog(getString(R.string.superlock_pin_error),
                                    getString(R.string.superlock_enter_kids_pin));
                        }
                        break;
                    case 1: // Password
                        if (hasKidsPassword(this))
                            validPassword = 1;
                        else {
                            validPassword = 0;
                            showMessageDialog(getString(R.string.superlock_password_error),
                                    getString(R.string.superlock_enter_kids_password));
                        }
                        break;
                    case 2: // No Password
                        if (hasNoKidsPassword(this))
                            validPassword = 1;
                        else {
                            validPassword = 0;
                            showMessageDialog(getString(R.string.superlock_password_error),
                                    getString(R.string.superlock_press_save));
                        }
                        break;
                    default:
                        validPassword = 0;
                        break;
                }

                if (validPassword == 1) {
                    settingEditor.putBoolean("setting.superlock", true);
                    settingEditor.commit();
                    superlockEnabled = true;
                    updatePasswordStatus();
                    // A password saved while the admin was inactive is pushed again here.
                    if(devicePasswordPending)
                        resetDevicePassword();
                } else {
                    // This setChecked call fires this listener again with false, so the off branch
                    // below also runs before this return.
                    superlockToggle.setChecked(false);
                    return;
                }
            }
            else{
                settingEditor.putBoolean("setting.superlock", false);
                settingEditor.commit();
                loadSettings();
                String msg = savedPassword;
                if(isEmptyString(msg))
                    msg = getString(R.string.none);
                String sPass = getString(R.string.password_first_caps);
                if(isNumericPin(savedPassword))
                    sPass = getString(R.string.pin);

                // When no password key exists, savedPassword is "NONE" and that text is shown as
                // is, since isEmptyString is false for it.
                showMessageDialog(getResources().getString(R.string.superlock_disabled),
                        getResources().getString(R.string.superlock_disabled_does_not_remove_password) + "\n\n" + sPass + " " + msg);
            }

            // Reached after a successful enable or after any disable; a refused enable has already
            // returned.
            ActivityHelper.setPhoneSettingChanged(this, true);

        }

    }



}
