/*
 * Binds a list of SettingItem rows to on/off toggle buttons whose state lives mostly in the
 * "setting" SharedPreferences file, with special handling for rows backed by device admin. getView
 * inflates a new row on every call and reads the preference key or device-admin state for the
 * row's setting id. It paints the button with the on, off or grey drawable and attaches a click
 * listener that flips the stored flag and runs the side effects for that id. Buttons for the white
 * list, black list, uninstall, superlock, messenger and camera rows are kept in fields, so a click
 * on one row can repaint another. The three listener interfaces let the hosting screen react to
 * superlock opening, admin removal and camera toggles. The Handler is used to post the follow-up
 * check after device admin is removed.
 */
package com.teldelin.activity;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.teldelin.broadcaster.DeviceAdminSample;
import com.teldelin.service.MonitorState;
import com.teldelin.tabletsecurity.R;
import com.teldelin.util.FontUtils;
import com.teldelin.util.Logger;
import com.teldelin.util.MonitorHelper;

import logging.debug.DebugLog;

import java.util.List;

public class SettingAdapter extends BaseAdapter {

    private Context context;
    private List<SettingItem> items;
    private Handler handler;
    private OnSuperlockListener superlockListener;
    private OnAdminRemovedListener adminRemovedListener;
    private OnToggleListener toggleListener;

    /**
     * Holds only the row built by the most recent getView call; each call overwrites it.
     */
    private View currentRow;




    private Button primaryButton = null;
    /**
     * These references are refreshed whenever the matching row is bound, so the click handlers
     * repaint the most recently bound button for each setting.
     */
    private Button whiteListButton = null;
    private Button blackListButton = null;
    private Button uninstallButton = null;
    private Button superlockButton = null;
    private Button messengerButton = null;
    private Button cameraButton = null;

    /**
     * Called when the superlock row is tapped while device admin is active.
     */
    public interface OnSuperlockListener {
        public void onSuperlockOpen();
    }
    /**
     * Called right after the device-admin component is removed through the uninstall row.
     */
    public interface OnAdminRemovedListener {
        public void onAdminRemoved();
    }
    /**
     * Receives the new camera state; true means the camera was just enabled.
     */
    public interface OnToggleListener {
        public void onToggle(boolean isOn);
    }
    /**
     * The handler later runs the Runnable that repaints the uninstall button and shows the removal
     * toast.
     */
    public SettingAdapter(Context context, List<SettingItem> items, Handler handlerArg) {
        this.context = context;
        this.items = items;
        handler = handlerArg;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }


    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final SettingItem item;
        if (position < items.size()) {
            item = items.get(position);
        }
        else {
            item = null;
        }
        // Only enabled items get setting_row_1 with a toggle button; other items get setting_row_2
        // with only a title and description. convertView is never reused.
        if ((item != null) && item.isEnabled()) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            currentRow = inflater.inflate(R.layout.setting_row_1, null);
            // Ids 2, 3, 5, 6, 7, 12 and 188 take their drawable from a boolean in the setting
            // preferences; ids 4 and 199 take it from device-admin state instead.
            if(item.getSettingId() == 2){
                primaryButton = getButtonForSetting("setting","setting.drive_safety",currentRow);
            }
            else if(item.getSettingId() == 3){
                primaryButton = getButtonForSetting("setting","setting.daily_report",currentRow);
            }
            else if(item.getSettingId() == 4){
                primaryButton = (Button) currentRow.findViewById(R.id.btnRemove);
                ComponentName mDeviceAdmin = new ComponentName(context, DeviceAdminSample.class);

                DevicePolicyManager mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                // The uninstall row shows on exactly when DeviceAdminSample is an active device
                // admin.
                if(!mDPM.isAdminActive(mDeviceAdmin)) {

                    primaryButton.setBackgroundResource(R.drawable.off);
                }
                else {
                    primaryButton.setBackgroundResource(R.drawable.on);
                }
                uninstallButton = primaryButton;
            }
            else if(item.getSettingId() == 5) {
                primaryButton = getButtonForSetting("setting","setting.web_browsing",currentRow);
                // Binding the web-browsing row also pushes its stored flag to mobile data, not
                // just a click.
                updateWebFilter();

            }
            else if(item.getSettingId() == 6){
                primaryButton = getButtonForSetting("setting","setting.white_list_flag",currentRow);
                whiteListButton = primaryButton;
            }
            else if(item.getSettingId() == 7){
                primaryButton = getButtonForSetting("setting","setting.black_list_flag",currentRow);
                blackListButton = primaryButton;
            }
            else if(item.getSettingId() == 12){
                primaryButton = getButtonForSetting("setting","setting.superlock",currentRow);
                superlockButton = primaryButton;
            }
            else if(item.getSettingId() == 188) {
                primaryButton = getButtonForSetting("setting","setting.messenger_app",currentRow);
                messengerButton = primaryButton;
            }
            else if(item.getSettingId() == 199) {
                primaryButton = (Button) currentRow.findViewById(R.id.btnRemove);
                ComponentName mDeviceAdmin = new ComponentName(context, DeviceAdminSample.class);

                DevicePolicyManager mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                // The camera row is grey while device admin is inactive, which matches the error
                // shown on click. With admin active it shows off when the camera is disabled and
                // on when it is not.
                if(mDPM.isAdminActive(mDeviceAdmin)) {
                    if(DeviceAdminSample.isCameraDisabled(context))
                        primaryButton.setBackgroundResource(R.drawable.off);
                    else
                        primaryButton.setBackgroundResource(R.drawable.on);
                }
                else {
                    primaryButton.setBackgroundResource(R.drawable.on_grey);
                }
                cameraButton = primaryButton;
            }
            if (primaryButton != null) {
                primaryButton.setFocusableInTouchMode(false);
                primaryButton.setFocusable(false);
                // The item travels in the button's tag so the click handler can recover the row's
                // item from the clicked view.
                primaryButton.setTag(item);
                primaryButton.setText("");
                primaryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The clicked view is the btnRemove button itself, so findViewById returns
                        // that button and its tag is this row's item. The tests for ids 12, 188
                        // and 199 below use the captured item, which is the same object.
                        Button button = (Button) view.findViewById(R.id.btnRemove);
                        final SettingItem clickedItem = (SettingItem) button.getTag();
                        if (clickedItem != null) {
                            String buttonEntity=null;
                            if (clickedItem.getSettingId() == 2) {
                                 buttonEntity = "setting.drive_safety";
                            }
                            else if (clickedItem.getSettingId() == 3) {
                                ActivityHelper.setPhoneSettingChanged(context, true);
                                 buttonEntity = "setting.daily_report";
                            }
                            else if(clickedItem.getSettingId() == 4) {
                                buttonEntity = "setting.uninstall";
                            }
                            else if(clickedItem.getSettingId() == 5) {
                                buttonEntity = "setting.web_browsing";
                            }
                            else if(clickedItem.getSettingId() == 6){
                                buttonEntity = "setting.white_list_flag";
                            }
                            else if(clickedItem.getSettingId() == 7){
                                buttonEntity = "setting.black_list_flag";
                            }
                            else if(item.getSettingId() == 12){
                                buttonEntity = "setting.superlock";
                            }
                            else if(item.getSettingId() == 188) {
                                buttonEntity = "setting.messenger_app";
                            }
                            else if(item.getSettingId() == 199) {
                                buttonEntity = "setting.camera";
                            }
                            // Read before any change, so it holds the state from before this
                            // click; the camera branch uses it to decide which way to switch.
                            Boolean currentlyOn = getSettingBoolean("setting", buttonEntity);
                            // Plain toggles: every id except 4, 12 and 199 flips its boolean and
                            // drawable here. For example, a white list stored as true becomes
                            // false and shows the off drawable.
                            if (clickedItem.getSettingId() != 4 && clickedItem.getSettingId() != 12 && clickedItem.getSettingId() != 199) {
                                if (currentlyOn) {
                                    button.setBackgroundResource(R.drawable.off);
                                    putSettingBoolean("setting", buttonEntity, false);
                                    if (clickedItem.getSettingId() != 2) {
                                        if (clickedItem.getSettingId() != 3) {

                                        }
                                    }
                                } else {
                                    button.setBackgroundResource(R.drawable.on);
                                    putSettingBoolean("setting", buttonEntity, true);
                                    if (clickedItem.getSettingId() != 2) {
                                        if (clickedItem.getSettingId() != 3) {

                                        }
                                    }
                                }

                            }
                            // Uninstall row: when the admin is inactive, opens the system screen
                            // to add DeviceAdminSample with an explanation; when it is active,
                            // removes it right away.
                            if (clickedItem.getSettingId() == 4) {
                                final ComponentName mDeviceAdmin = new ComponentName(context, DeviceAdminSample.class);

                                final DevicePolicyManager mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                                if (!mDPM.isAdminActive(mDeviceAdmin)) {

                                    Intent intent = new Intent(android.app.admin.DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                                    intent.putExtra(android.app.admin.DevicePolicyManager.EXTRA_DEVICE_ADMIN,
                                            mDeviceAdmin);
                                    intent.putExtra(android.app.admin.DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                                            context.getString(R.string.uninstall_protection_desp));
                                    context.startActivity(intent);
                                } else {
                                    // The removing-admin state is raised before the removal
                                    // request and is not reset in this handler.
                                    MonitorState.setRemovingAdmin(true);

                                    mDPM.removeActiveAdmin(mDeviceAdmin);
                                    Logger.log("UP","The MDPM is removed");
                                    if (adminRemovedListener!=null) {
                                        adminRemovedListener.onAdminRemoved();
                                    }

                                    /* Show confirmation */

                                    if (uninstallButton != null) {
                                        // The repaint and toast run later on the handler, and only
                                        // if isAdminActive reports false by then.
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {

                                                if (!mDPM.isAdminActive(mDeviceAdmin)) {
                                                    uninstallButton.setBackgroundResource(R.drawable.off);
                                                    Toast.makeText(context, context.getResources().getString(R.string.uninstallProtectionDisabled), 1).show();
                                                }
                                            }
                                        });
                                    }



                                }
                            }

                            else if (clickedItem.getSettingId() == 6) {
                                // Re-read after the generic toggle wrote it. White list and black
                                // list are exclusive, so turning one on forces the other off in
                                // preferences and on screen. Example: with the black list on,
                                // tapping the white list turns white on and black off.
                                currentlyOn = getSettingBoolean("setting", "setting.white_list_flag");
                                if (currentlyOn) {
                                    putSettingBoolean("setting", "setting.black_list_flag", false);
                                    if (blackListButton != null) {
                                        blackListButton.setBackgroundResource(R.drawable.off);
                                    }
                                }
                            }

                            else if (clickedItem.getSettingId() == 7) {
                                currentlyOn = getSettingBoolean("setting", "setting.black_list_flag");
                                if (currentlyOn) {
                                    putSettingBoolean("setting", "setting.white_list_flag", false);
                                    if (whiteListButton != null) {
                                        whiteListButton.setBackgroundResource(R.drawable.off);
                                    }
                                }
                            }

                            else if (clickedItem.getSettingId() == 5) {
                                // Runs after the generic toggle stored the new web_browsing value,
                                // so mobile data follows the new state.
                                updateWebFilter();
                            } else if (clickedItem.getSettingId() == 12) {

                                final ComponentName mDeviceAdmin = new ComponentName(context, DeviceAdminSample.class);

                                DevicePolicyManager mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                                // Superlock stores no flag here. It opens through the listener
                                // only when device admin is active; otherwise a dialog says
                                // uninstall protection must be enabled first.
                                if (mDPM.isAdminActive(mDeviceAdmin)) {
                                    if (superlockListener != null) {
                                        superlockListener.onSuperlockOpen();
                                    }
                                }
                                else {
                                    ActivityHelper.showMessageDialog(context,context.getResources().getString(R.string.superlock_settings_title),
                                            context.getResources().getString(R.string.superlock_must_enable_Uninstall_Protection));
                                }
                            }  else if(clickedItem.getSettingId() == 199) {
                                DebugLog.log("onClick: Camera Button");

                                // On stands for the camera being enabled, so a tap while on writes
                                // false through both flag helpers, calls disableCamera and paints
                                // the button off; a tap while off does the reverse.
                                if(DeviceAdminSample.isAdminActive(context)) {
                                    if (currentlyOn) {
                                        ActivityHelper.setFlag(context, "setting.camera", false);
                                        MonitorHelper.setMonitorFlag(context, "setting.camera", false);
                                        DeviceAdminSample.disableCamera(context);
                                        if(cameraButton != null)
                                            cameraButton.setBackgroundResource(R.drawable.off);

                                    } else {
                                        ActivityHelper.setFlag(context, "setting.camera", true);
                                        MonitorHelper.setMonitorFlag(context, "setting.camera", true);
                                        DeviceAdminSample.enableCamera(context);
                                        if(cameraButton != null)
                                            cameraButton.setBackgroundResource(R.drawable.on);
                                    }
                                    if(toggleListener != null)
                                        toggleListener.onToggle(!currentlyOn);

                                    // Both camera directions mark the phone settings as changed;
                                    // the no-admin path changes nothing and shows an error dialog
                                    // instead.
                                    ActivityHelper.setPhoneSettingChanged(context, true);
                                }
                                else {
                                    if(cameraButton != null)
                                        cameraButton.setBackgroundResource(R.drawable.on_grey);
                                    ActivityHelper.showErrorDialog(context, context.getString(R.string.error_camera_setting), context.getString(R.string.cameraCommandError_DeviceAdminDisabled));
                                }
                            }

                        }
                    }
                });

            }
        } else {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            currentRow = inflater.inflate(R.layout.setting_row_2, null);
        }

        // The title and description are filled in for both row layouts.
        TextView title = (TextView) currentRow.findViewById(R.id.settingTitle);
        title.setText(item.getTitle());
        FontUtils.applyArabicBoldForPartner(context,title);

        TextView description = (TextView) currentRow.findViewById(R.id.settingDescp);
        description.setText(item.getDescription());
        FontUtils.applyArabicLightForPartner(context, description);
        return currentRow;
    }

    public void setSuperlockListener(OnSuperlockListener superlockListener) {
        this.superlockListener = superlockListener;
    }

    public void setAdminRemovedListener(OnAdminRemovedListener l) {
        adminRemovedListener = l;
    }

    public void setToggleListener(OnToggleListener l) {
        this.toggleListener = l;
    }

    /**
     * apply updates the in-memory value at once and writes to disk later, so the getSettingBoolean
     * reads later in the click handler already see the new value.
     */
    private  void putSettingBoolean(String itemName,String property, Boolean value){
        SharedPreferences prefs = context.getSharedPreferences(itemName,0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(property,value);
        editor.apply();
    }

    /**
     * Passes the stored web_browsing flag, false when unset, to
     * MonitorHelper.setMobileDataEnabled.
     */
    private  void  updateWebFilter(){
        Boolean cangoOnline = getSettingBoolean("setting", "setting.web_browsing");
        MonitorHelper helper = new MonitorHelper();
        helper.setMobileDataEnabled(cangoOnline, context);
    }

    /**
     * Finds the row's btnRemove and paints it on or off from the named boolean in the setting
     * file; a missing key counts as off.
     */
    private Button getButtonForSetting(String prefId, String buttonEntity,View row){
        Button button = (Button) row.findViewById(R.id.btnRemove);
        SharedPreferences prefs = context.getSharedPreferences("setting", 0);
        boolean isOn = prefs.getBoolean(buttonEntity, false);
        DebugLog.log("getButtonForSetting %s : %s", buttonEntity,isOn);

        if (isOn) {
            button.setBackgroundResource(R.drawable.on);

        } else {
            button.setBackgroundResource(R.drawable.off);

        }
        return button;
    }
    /**
     * A missing key reads as false.
     */
    private Boolean getSettingBoolean(String id, String item){
        SharedPreferences prefs = context.getSharedPreferences(id, 0);
        Boolean status = prefs.getBoolean(item, false);
        return status;
    }
}
