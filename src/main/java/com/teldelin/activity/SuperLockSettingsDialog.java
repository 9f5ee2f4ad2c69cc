/*
 * Lets a parent switch SuperLock on or off and choose the child's PIN, text password or no
 * password. The SuperLock flag lives in the "setting" preferences, and the password and its
 * pending flag live in the "monitor" preferences. onCreateView wires the widgets and opens both
 * preference files. onResume then calls loadSettings, which copies the stored state into the
 * widgets and sets resumed last; the toggle handler and the spinner's prompt do nothing while
 * resumed is false. A save commits the value first, then tries to make it the device password, and
 * SuperLockListener is called after each save and switch change.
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
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

/**
 * Settings dialog for SuperLock.
 *
 * SuperLock is switched on and off here, and the child's PIN or password
 * (or no password) is chosen and saved. The value is kept in the "monitor"
 * preferences under "childDeviceAdminPassword" and, when this app is an
 * active device admin, also set as the device password.
 */

public class SuperLockSettingsDialog extends DialogFragment {

   /*
    * Notified whenever SuperLock is switched or a password is saved.
    */
   private SuperLockListener listener;
   // True when SuperLock is switched on in the preferences.
   private boolean superlockEnabled;
   // True when a saved password has not yet been set as the device password.
   private boolean needsAdminReset;
   
   // True while the dialog is resumed; the change handlers only act then.
   private boolean resumed;
   
   // The main switch
   private ToggleButton superlockToggle;

   // show password
   private CheckBox showPasswordBox;
   
   // Hyperlink to full information on Superlock.
   private TextView superlockUrlView;
   
   // Status text about the saved password.
   private TextView passwordInfoView;
   // The password can be edited now.
   private EditText passwordEntry;
   // the password saved or the empty string ""
   private String savedPassword;
   // Press to save any new password.
   private Button saveButton;
   // Which kind of password to enter: PIN, password or none
   private Spinner passwordTypeSpinner;
   // application preferences
   private SharedPreferences settingsPrefs;
   /**
    * Editor for settingsPrefs, kept for the dialog's life; only "setting.superlock" is written
    * through it.
    */
   private SharedPreferences.Editor settingsEditor;
   /**
    * Holds "childDeviceAdminPassword" and "childDeviceAdminPasswordPending"; the static checks
    * below open the same file again by name.
    */
   private SharedPreferences monitorPrefs;
   /**
    * Editor for monitorPrefs; savePassword and resetDevicePassword both commit through it.
    */
   private SharedPreferences.Editor monitorEditor;
   /**
    * The hosting activity, set in onCreateView; used for system services and the static password
    * checks.
    */
   private Context context;
   // the layout variant, taken from the tag of the inflated view
   private String layoutQualifier;

   /**
    * A PIN is a non-empty value made only of digits: "1234" gives true, "abcd" gives false, and an
    * empty or missing value (read as "") gives false.
    */
   public static boolean isPinSet(Context context) {
      SharedPreferences monitorPrefs = context.getSharedPreferences("monitor", Context.MODE_PRIVATE);
      String pwd =  monitorPrefs.getString("childDeviceAdminPassword", "");
      // A non-empty value with any non-digit is a text password, not a PIN.
      if (pwd.length() > 0 && !isNumeric(pwd))
         return false;
      return (pwd.length() > 0);   
   }
   
   // Save the password and then update the device password
   private boolean savePassword(String password) {
      boolean ok = true;
      // The pending flag is written in the same commit as the password, so it stays true if the
      // device password cannot be set now and can be retried later.
      monitorEditor.putString("childDeviceAdminPassword", password);      
      monitorEditor.putBoolean("childDeviceAdminPasswordPending", true);
      // commit() is synchronous; if it fails, savedPassword, the toggle and the listener are left
      // alone and false is returned.
      if (!monitorEditor.commit()) {
         ok = false;
      } else { 
         savedPassword = password;
         needsAdminReset = true;
      }
      if (ok) {
         // The result is ignored: the save still counts as done when this app is not an active
         // device admin, and the pending flag then stays true.
         resetDevicePassword();
      }
      // User has saved the password via a button on the dialog.
      // Superlock is definitely on.
      if (ok) {
         // If the toggle was off, this fires onSuperlockToggled(true) while resumed, which checks
         // the stored kind against the spinner and writes "setting.superlock" as true.
         superlockToggle.setChecked(true);
         listener.onSettingsChanged();
      }
      return ok;
   }
   
   /**
    * Uses the entry's window token, so the entry must already be attached to a window.
    */
   private void hideKeyboard() {      
      InputMethodManager imm = (InputMethodManager)context.getSystemService(
            Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(passwordEntry.getWindowToken(), 0);     
   }
   
   /**
    * Reads the password again from the stored preferences instead of taking an argument. It
    * returns false without changes when the admin component is not active or resetPassword fails;
    * only a success clears needsAdminReset and the pending flag.
    */
   private boolean resetDevicePassword() {
      boolean ok = false;
      DevicePolicyManager dpm =
            (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
      ComponentName adminComponent = new ComponentName(context, DeviceAdminSample.class);
      SharedPreferences monitorPrefs = context.getSharedPreferences("monitor", Context.MODE_PRIVATE);
      String password = monitorPrefs.getString("childDeviceAdminPassword", "");
      if (dpm.isAdminActive(adminComponent)) {
         ok = dpm.resetPassword(password, DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY);
      }
      if (ok) {
         needsAdminReset = false;
         monitorEditor.putBoolean("childDeviceAdminPasswordPending", false);
         monitorEditor.commit();
         passwordInfoView.setText(
               getString(R.string.superlock_settings_password_saved_and_active));
      }
 
      return ok;
   }

   /**
    * Codes match the spinner positions: 0 PIN, 1 password, 2 none, 999 when no value was ever
    * saved. For example, stored "abc1" fails isPinSet, passes isPasswordSet and gives 1. A missing
    * key gives 999 because isNoPassword's default is not empty.
    */
   private int getPasswordMode() {
      int result = 999;
      if (isPinSet(getActivity())) {
         result = 0;
      } else if (isPasswordSet(getActivity())) {
         result = 1;
      } else if (isNoPassword(getActivity())) {
         result = 2;
      } else {
         // status remains password not saved
      }
      return result;
   }
   
   /**
    * Saving "" makes isNoPassword true; the dialog and the disabled save button only follow a
    * successful commit.
    */
   private void clearPassword() {
      if (savePassword("")) {
         showInfoDialog(getResources().getString(R.string.superlock_kids_password_none),
               getResources().getString(R.string.superlock_kids_password_none_saved));
         saveButton.setEnabled(false);
      }
   }
   
   /**
    * Positions 0 and 1 both go to savePasswordInput, which reads the position again to pick PIN or
    * password rules.
    */
   private void onSaveClicked() {
      int pos = passwordTypeSpinner.getSelectedItemPosition();
      switch (pos) {
         case 2:
            clearPassword();
            break;

         case 1:
            savePasswordInput(passwordEntry.getText().toString());
            break;
            
         // Numeric PIN
         case 0:         
            savePasswordInput(passwordEntry.getText().toString());
            break;
      }
   }

   /**
    * The saved text depends on the superlockEnabled field, not on preferences, so callers set that
    * field before calling.
    */
   private void updateStatusText() {
      int mode = getPasswordMode();
      
      switch (mode) {
         
      case 999:
         passwordInfoView.setText(getString(R.string.superlock_settings_password_save_info_saved));
         break;
      default:
         if (superlockEnabled) {
            passwordInfoView.setText(getString(R.string.superlock_settings_password_saved_and_active));
         } else {
            passwordInfoView.setText(getString(R.string.superlock_settings_password_save_info_still_active));
         }         
         break;
      }
   }
   
   // Sync all information to the saved state.
   private void loadSettings() {
      int pos = 0;
      
      // Keeps the soft keyboard closed when the dialog comes back.
      getActivity().getWindow().setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);      
      // Save stays disabled until the entry gains focus.
      saveButton.setEnabled(false);
     
      boolean val = settingsPrefs.getBoolean("setting.superlock", false);
      superlockEnabled = val;
      // If this changes the toggle, onSuperlockToggled ignores it because resumed is still false
      // at this point.
      superlockToggle.setChecked(val);
      
      // The show-password box only makes sense when a PIN or password is stored.
      if (!(isPinSet(getActivity())  || isPasswordSet(getActivity()))) {   
         showPasswordBox.setVisibility(View.GONE);
      } else {
         showPasswordBox.setVisibility(View.VISIBLE);
      }

      // A missing key yields "NONE", so savedPassword is never null after loading.
      savedPassword = monitorPrefs.getString("childDeviceAdminPassword", "NONE");
      
      updateStatusText();
      
      showPasswordBox.setChecked(false);
      // The entry shows a mask, not the value, until the show-password box is checked.
      passwordEntry.setText("********");
      
      // Same order as getPasswordMode; a missing value selects position 0, the PIN entry.
      if (isPinSet(getActivity())) {
         pos = 0;
      } else if (isPasswordSet(getActivity())) {
         pos = 1;
      } else if (isNoPassword(getActivity())) {
         pos = 2;
      } else {
         pos = 0;
      }  
      passwordTypeSpinner.setSelection(pos);
      // Set last so that handlers fired by the setters above do not act on them.
      resumed = true;
   }

   @Override
   public void onCreate(Bundle state) {
      super.onCreate(state);
      // Removes the dialog title and applies the app's dialog background style.
      setStyle(DialogFragment.STYLE_NO_TITLE, R.style.MyDialogBackground);     
   }
   
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.superlock_settings_dialog, container, false);
      // The layout's root tag names the layout variant; onStart sizes the window from it.
      layoutQualifier = (String)view.getTag();
      context = getActivity();
      
      TextView tv = (TextView) view.findViewById(R.id.titleSuperLock);
      FontUtils.applyPartnerFont(context, tv);
      
      // password information.
      passwordInfoView = (TextView) view.findViewById(R.id.password_save_info);
      
      passwordEntry = (EditText) view.findViewById(R.id.superlockChildPasswordEntry);
      passwordEntry.setSelectAllOnFocus(true);
      // Focus enables save and losing focus disables it, so clearing focus after a save also
      // disables the button.
      passwordEntry.setOnFocusChangeListener(new View.OnFocusChangeListener() {

         @Override
         public void onFocusChange(View v, boolean clicked) {
            if (clicked) {
               saveButton.setEnabled(true);
            } else {
               saveButton.setEnabled(false);
            }
         }
      });
      
      saveButton = (Button) view.findViewById(R.id.saveSuperLockButton);
      saveButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            onSaveClicked();
         }
      });
 
      superlockToggle = (ToggleButton) view.findViewById(R.id.superlockButton);
      // Fires for user taps and for setChecked calls from code alike; onSuperlockToggled filters
      // with resumed.
      superlockToggle.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {

         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            onSuperlockToggled(isChecked);
         }      
      });
      
      showPasswordBox = (CheckBox) view.findViewById(R.id.checkbox_showPassword);
      showPasswordBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            onShowPasswordToggled(isChecked);
         }
         
      });

      superlockUrlView = (TextView) view.findViewById(R.id.superlock_url); 
      superlockUrlView.setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                  Uri.parse("http://" + getResources().getString(R.string.superlock_settings_password_more_info_url))                  
                  );
            startActivity(browserIntent);
         }      
      });
      
      passwordTypeSpinner = (Spinner) view.findViewById(R.id.spinnerKidsPasswordType);
      // The rest of the class takes array positions 0, 1 and 2 to mean PIN, password and none.
      ArrayAdapter<CharSequence> dataAdapter = ArrayAdapter.createFromResource(
              getActivity(), R.array.superlockKidsPasswordType, android.R.layout.simple_spinner_item);
      dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      passwordTypeSpinner.setAdapter(dataAdapter);
      passwordTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

         @Override
         public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            onPasswordTypeSelected(pos);
         }

         @Override
         public void onNothingSelected(AdapterView<?> parent) {
            // do nothing
         }
      });
      
      
      // Opened here, before onResume, so loadSettings can read them; handlers cannot act earlier
      // because resumed is still false.
      settingsPrefs = getActivity().getSharedPreferences("setting", Context.MODE_PRIVATE);
      settingsEditor = settingsPrefs.edit();
     
      monitorPrefs = getActivity().getSharedPreferences("monitor", Context.MODE_PRIVATE);
      monitorEditor = monitorPrefs.edit();
      // Restores the pending state, so a save whose device password was not applied is retried
      // when SuperLock is next switched on.
      needsAdminReset = monitorPrefs.getBoolean("childDeviceAdminPasswordPending", false);
      
      return view;
   }
   
   @Override
   public void onDestroy() {
      super.onDestroy();
   }
   
   @Override
   public void onPause() {
      super.onPause();
      // Cleared so that state changes while paused or restoring are ignored by the toggle handler.
      resumed = false;
   }

   @Override
   public void onResume() {
      // Reloads on each resume, so changes made elsewhere show up.
      super.onResume();
      // Synchronize all display information with preferences.
      loadSettings();
   }

   @Override
   public void onStart() {
      super.onStart();
      
      // With no dialog (fragment shown inline) neither sizing nor the start-up info dialogs
      // happen.
      if (getDialog() == null)
         return;

      // The window is a fraction of the screen: a 1280x800 screen with "layout-land" gives
      // 1024x720. Unknown qualifiers keep the default size.
      DisplayMetrics metrics = new DisplayMetrics();
      getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
       
      if (layoutQualifier == null) {
         // No layout qualifier, assume landscape
         layoutQualifier = "layout-land";
      }
    
      if (layoutQualifier.equalsIgnoreCase("layout-land")) { 

         getDialog().getWindow().setLayout((int)(.80f*metrics.widthPixels), (int)(.90f* metrics.heightPixels));
      } else if (layoutQualifier.equalsIgnoreCase("layout-sw600dp-land")) {

         getDialog().getWindow().setLayout((int)(.70f*metrics.widthPixels), (int)(.80f* metrics.heightPixels));
      } else if (layoutQualifier.equalsIgnoreCase("layout-sw800dp-land")) {

         getDialog().getWindow().setLayout((int)(.60f*metrics.widthPixels), (int)(.70f* metrics.heightPixels));
      }

      
      // Read from preferences directly because onStart runs before onResume's loadSettings.
      superlockEnabled = settingsPrefs.getBoolean("setting.superlock", false);
      if (superlockEnabled) {
         if (getPasswordMode() == 999) {
            showInfoDialog(getResources().getString(R.string.superlock_no_kids_password),
                  getResources().getString(R.string.superlock_enter_kids_password));
         }
      } else {
         // Superlock is not enabled.
         
         if (getPasswordMode() == 999) {
            showInfoDialog(getResources().getString(R.string.superlock_settings_title),
                  getResources().getString(R.string.superlock_settings_info) + "\n\n" +
                        getResources().getString(R.string.superlock_settings_password_info));
         } else {
            showInfoDialog(getResources().getString(R.string.superlock_settings_title),
                  getResources().getString(R.string.superlock_disabled_on_startup_has_password));
         }

      }      

   }
   
   @Override
   public void onStop() {
      super.onStop();
   }
   
   /**
    * True only when the key exists and holds the empty string; a missing key reads as "ERROR" and
    * gives false. The regex "" matches only an empty string.
    */
   public static boolean isNoPassword(Context context) {
      boolean result = false;
      SharedPreferences monitorPrefs = context.getSharedPreferences("monitor", Context.MODE_PRIVATE);
      String pwd =  monitorPrefs.getString("childDeviceAdminPassword", "ERROR");
      
      if (pwd.matches("")) {
         result = true;
      } else { /* do nothing. */ }
      return result;
   }
  
   
   
   /*************************************************************************
    * Checks the entered PIN or password and saves it if it is valid:
    *
    * No spaces.
    * All numbers if PIN, not all numbers if password.
    * Can't contain **
    * Must be at least four characters long.
    *
    ************************************************************************/   
   private void savePasswordInput(String pwd) {
      String title = "";
      String message = "";

      boolean isPin = true;
      // Position 0 applies PIN rules; any other position applies password rules.
      int pos = passwordTypeSpinner.getSelectedItemPosition();
      if (pos == 0) {
         isPin = true;
      } else {
         isPin = false;
      }
      
      // Invalid input shows the rule message. A failed commit shows nothing.
      if (isValidPassword(isPin, pwd)) {
         if (savePassword(pwd)) {
            hideKeyboard();
            passwordEntry.clearFocus();
            showPasswordBox.setVisibility(View.VISIBLE);
            // Checking the box fires onShowPasswordToggled, which puts the newly saved value into
            // the entry.
            showPasswordBox.setChecked(true);
                        
            if (isPin) {
               title = getResources().getString(R.string.superlock_PIN_saved);               
               message = getResources().getString(R.string.superlock_kids_PIN_saved);
               
            } else {
               title = getResources().getString(R.string.superlock_password_saved);
               message = getResources().getString(R.string.superlock_kids_password_saved);
            }
            showInfoDialog(title, message);
         }
      } else { // syntax error of the password
         showInfoDialog(getResources().getString(R.string.superlock_password_error), 
            getResources().getString(R.string.superlock_password_at_least_4));
      }
   }

   
   /**
    * Must be set before the user can save or switch, since the listener is called without a check.
    */
   public void setListener(SuperLockListener listener) {
      this.listener = listener;
   }

   /**
    * "ab12" gives true, "1234" gives false, and "" or a missing key gives false.
    */
   public static boolean isPasswordSet(Context context) {
      boolean result = false;
      SharedPreferences monitorPrefs = context.getSharedPreferences("monitor", Context.MODE_PRIVATE);
      String pwd = monitorPrefs.getString("childDeviceAdminPassword", "");
      if (pwd.length() > 0) {
         result = !isNumeric(pwd);
      }
      return result;
   }
   
   private void onSuperlockToggled(Boolean isChecked) {
      boolean found = true;
      
      // Ignores changes made by loadSettings and during restore.
      if (!resumed) {
         return;
      }
      
      // Switching on is allowed only when the stored value matches the kind selected in the
      // spinner. For example, with PIN selected and "abcd" stored, an error is shown and the
      // toggle is turned back off.
      if (isChecked) {
         int pos = passwordTypeSpinner.getSelectedItemPosition();
         found = true;
         switch (pos) {
            
         case 1:
            if (isPasswordSet(getActivity())) {
               // NOTE:  THis is the only place where we are ALLOWED to
               // re-enable SuperLock.
            } else {
               showInfoDialog(getString(R.string.superlock_password_error), 
                     getString(R.string.superlock_enter_kids_password));
               found = false;
            }
            break;
            
         case 0:
            if (isPinSet(getActivity())) {
               // NOTE:  THis is the only place where we are ALLOWED to
               // re-enable SuperLock.
            } else {
               showInfoDialog(getString(R.string.superlock_pin_error), 
                     getString(R.string.superlock_enter_kids_pin));
               found = false;
            }
            break;   
         
         case 2:
            if (isNoPassword(getActivity())) {
               // NOTE:  THis is the only place where we are ALLOWED to
               // re-enable SuperLock.
            } else {
               // There is probably a password that the user never re-entered.
               showInfoDialog(getString(R.string.superlock_password_error), 
                     getString(R.string.superlock_press_save));
               found = false;
            }
            break;

         default:
            found = false;
            break;
         }
      }
      
      if (!found) {
         // Unchecking here fires this method again with false, which runs the switch-off path
         // below and writes the flag as false.
         superlockToggle.setChecked(false);
      } else {
         if (isChecked) {
            settingsEditor.putBoolean("setting.superlock", true);
            settingsEditor.commit();
            listener.onSettingsChanged();
            superlockEnabled = true;
            // Only after preferences are safely saved we update status text.
            updateStatusText();
            // Retries setting the device password that an earlier save could not apply.
            if (needsAdminReset) {
               resetDevicePassword();
            }
         } else {
            settingsEditor.putBoolean("setting.superlock", false);
            settingsEditor.commit();
            listener.onSettingsChanged();
            
            // Re-syncs the widgets, including superlockEnabled, after the flag is written as
            // false.
            loadSettings();

            String password = "";
            String pwdMessage = savedPassword;
            if (isEmpty(savedPassword)) {
               pwdMessage = getString(R.string.none);
            } 
            
            String passwordLabel = getString(R.string.password_first_caps);
            // The label follows the stored value: "1234" gives the PIN label with "1234", and ""
            // gives the password label with the text for none.
            if (isNumeric(savedPassword)) {
               passwordLabel = getString(R.string.pin);
            } 
            
            password = passwordLabel + " " + pwdMessage;
    
            showInfoDialog(getResources().getString(R.string.superlock_disabled),
                  getResources().getString(R.string.superlock_disabled_does_not_remove_password)
                  + "\n\n" + password);
         }
      }
   }
   
   /**
    * Positions 0 and 1 set the keyboard type and show the stored value only when its kind matches
    * and the box is checked, else a mask or a blank entry with a hint. Position 2 hides the entry
    * and enables save only when the stored value is not already empty.
    */
   private void onPasswordTypeSelected(int pos) {
      
      switch (pos) {
      case 0:
         passwordEntry.setVisibility(View.VISIBLE);
         showPasswordBox.setVisibility(View.VISIBLE);
         saveButton.setEnabled(false);
         passwordEntry.setHint(R.string.superlock_password_hint_pin);
         passwordEntry.setInputType(InputType.TYPE_CLASS_NUMBER);
                  
         if (isPinSet(context)) {
            if (showPasswordBox.isChecked() && savedPassword != null) {
               passwordEntry.setText(savedPassword);
            } else {
               passwordEntry.setText("********");
            }
         } else {
            passwordEntry.setText("");
            passwordEntry.setHint(R.string.superlock_password_hint_pin);
         }
         
         break;
         
      case 1:
         passwordEntry.setVisibility(View.VISIBLE);
         showPasswordBox.setVisibility(View.VISIBLE);
         saveButton.setEnabled(false);
         passwordEntry.setHint(R.string.superlock_password_hint);
         passwordEntry.setInputType(InputType.TYPE_CLASS_TEXT
               | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                  
         if (isPasswordSet(context)) {
            if (showPasswordBox.isChecked() && savedPassword != null) {
               passwordEntry.setText(savedPassword);
            } else {
               passwordEntry.setText("********");
            }
         } else {
            passwordEntry.setText("");
            passwordEntry.setHint(R.string.superlock_password_hint);
         }
         break;

      case 2:
         passwordEntry.setVisibility(View.INVISIBLE);
         showPasswordBox.setVisibility(View.GONE);
         
         if (!isNoPassword(context)) {    
            // The prompt is shown only when the user picks the item, not while settings load.
            if (resumed) {
               showInfoDialog(getResources().getString(R.string.superlock_no_kids_password),
                     getResources().getString(R.string.superlock_press_save));
               saveButton.setEnabled(true);
            }
         } else {
            saveButton.setEnabled(false);
         }        
         break;
      }
   }

   /**
    * identify a string that contains only 0 though 9
    * @param str
    * @return true if string contains only numbers.
    */
   private static boolean isNumeric(String str) {

      // Null or empty gives false; only ASCII digits 0 to 9 match.
      if (str != null && str.length() > 0) {
         return  str.matches("^[0-9]+$");
      }

      return false;
   }

   private void onShowPasswordToggled(Boolean isChecked) {
      
      
      // Clearing focus also disables the save button through the focus listener.
      if (passwordEntry.isFocused()) {
         passwordEntry.clearFocus();
         hideKeyboard();
      }
      
      // Position 2 has no entry to fill, so nothing changes for it.
      int pos = passwordTypeSpinner.getSelectedItemPosition();
      if (pos == 0) {
         if (isPinSet(context)) {
            if (isChecked) {
               passwordEntry.setText(savedPassword);
            } else {
               passwordEntry.setText("********");
            }
         } else {
            passwordEntry.setText("");
            passwordEntry.setHint(R.string.superlock_password_hint_pin);
         }
      } else if (pos == 1) {
         if (isPasswordSet(context)) {
            if (isChecked) {
               passwordEntry.setText(savedPassword);
            } else {
               passwordEntry.setText("********");
            }
         } else {
            passwordEntry.setText("");
            passwordEntry.setHint(R.string.superlock_password_hint);
         }
      }
   }

   /**
    * Shows a one-button alert and returns at once; the caller does not wait for it to be
    * dismissed.
    */
   private void showInfoDialog(String title, String message) {      
      AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
      alertBuilder.setTitle(title);
      alertBuilder.setMessage(message);
      alertBuilder.setPositiveButton(this.getResources().getString(R.string.ok),
            new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
               }
            });
      alertBuilder.create();
      alertBuilder.show();
   }
   
   /**
    * Worked cases: "123" fails on length; PIN "12a4" fails; password "1234" fails; "ab**" and "ab
    * cd" fail; password "ab12" passes.
    */
   private static boolean isValidPassword(boolean isPin, String pwd) {
      boolean isValid = true;
      
      // Rules:
      //    at least 4 characters, a PIN all digits, a password not all digits
      //    no spaces and no "**"
      if (pwd.length() < 4)              isValid = false;
      else if (isPin && !isNumeric(pwd))     isValid = false;
      else if (!isPin && isNumeric(pwd))     isValid = false;
      else if (pwd.contains("**"))       isValid = false;
      else if (pwd.contains(" "))        isValid = false;
      else { /* isValid depends on previous entries */  }
      return isValid;
   }

   /**
    * True only for a non-null empty string; null gives false.
    */
   private static boolean isEmpty(String pwd) {
      boolean result = false;
      if (pwd != null && pwd.equals("")) {
         result = true;
      }
      return result;
   }

   /**
    * Called after each saved password and each change of the SuperLock flag.
    */
   public interface SuperLockListener {
      void onSettingsChanged();
   }
}
