/*
 * Builds and runs a settings screen as a list of rows, each identified by a numeric setting id.
 * onResume appends the rows to the shared items list, and onPause empties it again. The rows come
 * from the "monitor" and "setting" shared preferences, the subscription state reported by
 * MonitorHelper and the channelName string resource. A single item-click listener sends each row
 * id to a dialog, an activity or a device-admin request. Callbacks from the adapter and the
 * superlock dialog rebuild the last row. onStop pushes pending phone-setting changes to the server
 * when resource flags allow it.
 */
package com.teldelin.activity;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.teldelin.activity.billing.PurchaseFragment;
import com.teldelin.activity.feature.HelpFeatureActivity;
import com.teldelin.broadcaster.DeviceAdminSample;
import com.teldelin.command.PhoneSettingCommand;
import com.teldelin.service.MonitorState;
import com.teldelin.tabletsecurity.R;
import com.teldelin.util.FontUtils;
import com.teldelin.util.GetEmailActivity;
import com.teldelin.util.Logger;
import com.teldelin.util.MonitorHelper;
import com.teldelin.util.VersionUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import logging.debug.DebugLog;

/**
 * Implements the adapter and superlock-dialog listener interfaces, so row actions and dialog
 * results come back here and can refresh the list.
 */
public class SettingFragment extends Fragment
							 implements SettingAdapter.OnSuperlockListener
							, SettingAdapter.OnAdminRemovedListener
		                     , SuperLockSettingsDialog.SuperLockListener
	                         , SettingAdapter.OnToggleListener {

	private ListView listView;
	/**
	 * Static, so it is shared by every instance of this fragment. onResume resets it to false, and
	 * the Mobily branches set it to true. The license-row click reads it to decide whether a
	 * Mobily user may open the purchase dialog.
	 */
	private static boolean subscriptionLapsed;
	private   SettingAdapter adapter;
	/**
	 * Holds the same list object the adapter was built with, so adding or removing rows followed
	 * by notifyDataSetChanged updates the screen.
	 */
	private List<SettingItem> items;
	private Handler handler;

	/**
	 * Request code for the device-admin activation activity, matched again in onActivityResult.
	 */
	static final int RESULT_ENABLE = 1;

	/**
	 * Appends the superlock row (id 12) to the end of items. Its summary text reflects the stored
	 * lock mode.
	 */
	private void addSuperlockItem(){
		SharedPreferences s = getActivity().getSharedPreferences(
				"setting", 0);
		final String superlockMessage;
		// When superlock is on, the mode is checked in a fixed order: no password first, then PIN,
		// then password. If none of these matches, the row falls back to the literal error text.
		if(s.getBoolean("setting.superlock", false)){
			if (SuperLockSettingsDialog.isNoPassword(getActivity())){
				superlockMessage = getString(R.string.superlock_enabled_none);
			}
			else if (SuperLockSettingsDialog.isPinSet(getActivity())){
				superlockMessage = getString(R.string.superlock_enabled_PIN);
			}
			else if (SuperLockSettingsDialog.isPasswordSet(getActivity())){
				superlockMessage = getString(R.string.superlock_enabled_password);
			}else {
				superlockMessage = "Enabled but password not set (Error)";
			}

		} else {
			superlockMessage = getString(R.string.superlock_disabled);
		}
		items.add(new SettingItem(12,
				getString(R.string.superlock_settings_title),
				superlockMessage,
				true, false));
	}

	@Override
	public void onSuperlockOpen() {
		// Any dialog already shown under the "DIALOG" tag is removed in the same transaction.
		// Adding the transaction to the back stack lets the back key pop it.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag("DIALOG");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		SuperLockSettingsDialog newFragment = new SuperLockSettingsDialog();
		newFragment.setListener(this);
		newFragment.show(ft, "DIALOG");
	}

	@Override
	public void onAdminRemoved() {
		// Clears the stored superlock flag, then replaces the last row so its summary shows the
		// disabled state.
		if (!VersionUtils.isNougatOrLater()) {
			SharedPreferences s = getActivity().getSharedPreferences(
					"setting", 0);
			SharedPreferences.Editor editor = s.edit();
			editor.putBoolean("setting.superlock", false);
			editor.apply();
			// Assumes the row to replace is the last one. Before N, that is the superlock row,
			// because onResume appends it last.
			items.remove(items.size() -1);
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
				addSuperlockItem();
			}
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onSettingsChanged() {
		// Rebuilds the last row after the superlock dialog reports a change, the same way
		// onAdminRemoved does.
		items.remove(items.size() -1);
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			addSuperlockItem();
		}
		adapter.notifyDataSetChanged();

	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("SettingFragment"," START :: onActivityResult()");
		// Only the device-admin request is handled. A successful activation records
		// setting.uninstall as true, and a refusal is only logged.
		switch (requestCode) {
		case RESULT_ENABLE:
			if (resultCode == Activity.RESULT_OK) {
				Logger.log("SettingFragment","Admin enabled!");
				SharedPreferences settings = getActivity().getApplicationContext()
						.getSharedPreferences("setting", 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("setting.uninstall", true);
				editor.apply();
			} else {
				Logger.log("SettingFragment","Admin enable FAILED!");
			}
			// This return skips the END log, so that log appears only for other request codes.
			return;
		}
		Log.i("SettingFragment"," END :: onActivityResult()");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rv = inflater.inflate(R.layout.setting, container, false);

		TextView title = (TextView) rv.findViewById(R.id.title);
		FontUtils.applyPartnerFont(getActivity(), title);

		TextView panelTitle = (TextView) rv.findViewById(R.id.appVersion);	
		// Stays empty if the package lookup fails, so the version label is then blank.
		String version = "";
	    PackageInfo pInfo;
		try {
			pInfo = getActivity().getPackageManager().getPackageInfo(
					getActivity().getPackageName(), 0);
			version = "Version: " + pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		panelTitle.setText(version);
		
		return rv;

	}

	@Override
	public void onPause() {
		super.onPause();
		// Emptying the list here is what keeps onResume from appending a second copy of every row
		// when the fragment comes back.
		items.clear();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onResume() {

		super.onResume();

		
		// Recomputed on every resume; only the Mobily branches below can set it to true.
		subscriptionLapsed = false;
		
		// The ListView is looked up in the activity's view hierarchy, not in the view returned by
		// onCreateView.
		listView = (ListView) getActivity().findViewById(R.id.ListView01);
		listView.setClickable(true);

		if (items == null) {
			items = new ArrayList<SettingItem>();
		}

		SharedPreferences settings = getActivity().getSharedPreferences(
				"monitor", 0);
		
		//add  user account  to the list
		String email = settings.getString("email", "");
		// An empty stored email shows the "add account" prompt as the summary. Otherwise the email
		// itself is shown, and clicking the row then does nothing.
		if (email.length() < 1) {
			items.add(new SettingItem(13, 
					getString(R.string.userAccountName),
					getString(R.string.userAccountAdd),
					false, false));
		} else {
			items.add(new SettingItem(13,
					getString(R.string.userAccountName),
					email,
					false, false));	
		}
		// add admin password
		items.add(new SettingItem(1, 
							getString(R.string.adminPassword),
								getString(R.string.changeAdminPassword),
								false, false));
		

		// add uninstall protection
		items.add(new SettingItem(4,
				getString(R.string.uninstallProtection),
				getString(R.string.enableOrDisableUP_DA),
				true, false));

		Calendar currentPeriodBegin = Calendar.getInstance();
		Calendar currentPeriodEnd = Calendar.getInstance();
		// Fills the two calendars in place. They are read only in the Mobily branch without an
		// active subscription.
		MonitorHelper.computeSubscriptionPeriod(getActivity()
				.getApplicationContext(), currentPeriodBegin,
				currentPeriodEnd);
		
		// for Mobily add subscription status
		if (MonitorHelper.hasActiveSubscription(getActivity())) {
			
			// With an active subscription, the Mobily and Google channels each add their own
			// status row. Samsung and any other channel add no row with id 9.
			if (getResources().getString(R.string.channelName).equalsIgnoreCase("Mobily")==true) {
				items.add(new SettingItem(9,
						getString(R.string.subscriptionStatusSub),
						getString(R.string.subscriptionStatusSubTextUnsubMobily),
						false, false));
		
			} else if (getResources().getString(R.string.channelName).equalsIgnoreCase("Google")==true) {
				
				items.add(new SettingItem(9,
						getString(R.string.licenceStatus),
						getString(R.string.appIsLicensed),
						false, false));
				
			}  else if (getResources().getString(R.string.channelName).equalsIgnoreCase("Samsung")==true) {
				
				
			}
			
		} else {

			// Without an active subscription, only Mobily looks at the period dates. Every other
			// channel gets the "not licensed, purchase" row.
			if (getResources().getString(R.string.channelName).equalsIgnoreCase("Mobily")==true) {
				
				// if it is within Grace period 
				if (System.currentTimeMillis() < currentPeriodBegin.getTimeInMillis()) {
					
					// Reached only when the current time is before the period start. If the
					// current time is also at or after the period end, the subscription counts as
					// lapsed. If it is before both, the row shows the start date instead. When the
					// current time is already at or after the start, the else branch also marks it
					// lapsed.
					if (System.currentTimeMillis() >= currentPeriodEnd.getTimeInMillis()) {
						 // if it is after Grace period AND in the following period.
						 
						subscriptionLapsed = true;
						items.add(new SettingItem(9,
								getString(R.string.subscriptionStatusSub),
								getString(R.string.subscriptionStatusSubTextMobily3),
								false, false));
					
					} else {	
						// it is before the next Grace period AND in the following period.
					
						SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
						
						// Renders the period start as day, abbreviated month and four-digit year,
						// and appends it after a space to the status text.
						String dateStr = sdf.format(currentPeriodBegin.getTime());
						
						String substus = getString(R.string.subscriptionStatusSubTextSubMobily).concat(" ").concat(dateStr);
						
						items.add(new SettingItem(9,
								getString(R.string.subscriptionStatusSub),
								substus,
								false, false));
						
					}		
				} else {
					// it is for the " Grace period"
					subscriptionLapsed = true;
					items.add(new SettingItem(9,
							getString(R.string.subscriptionStatusSub),
							getString(R.string.subscriptionStatusSubTextSub),
							false, false));
				}	
		} else {
				items.add(new SettingItem(9,
						getString(R.string.licenceStatus),
						getString(R.string.notLicensedPurchase),
						false, false));

			}	
		}

		// The language and terms-of-service rows (ids 10 and 11) exist only for the Mobily
		// channel.
		if (getResources().getString(R.string.channelName)
				.equalsIgnoreCase("Mobily") == true) {

			// add language
			items.add(new SettingItem(10,
					getString(R.string.languageSelectTitleNew),
					getString(R.string.languageSelectTextShortNew), false, false));

			//adding link for Terms of service
			items.add(new SettingItem(11,
					getString(R.string.termsOfService),
					getString(R.string.termsOfServiceSummary), false, false));

		}
		// add camera
		items.add(new SettingItem(199,
				"Camera", "Enable or disable device camera(s)", true, true));

		// The superlock row is added only below Android N. When it is added, it is always the last
		// row, which the last-row replacement in the callbacks relies on.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			addSuperlockItem();
		}
		handler = new Handler();
		
	    // The adapter is created once, with the items list and the listeners. On later resumes the
	    // refilled list only needs a notify, because the adapter already holds that list.
	    if(adapter == null) {
	        adapter = (SettingAdapter) MonitorState.getInstance().getListAdapter();
	        adapter = new SettingAdapter(getActivity(), items, handler);
			adapter.setSuperlockListener(this);
			adapter.setAdminRemovedListener(this);
		    adapter.setToggleListener(this);
	        MonitorState.getInstance().setListener(adapter);
	    } 
		else{
	    	adapter.notifyDataSetChanged();
	    }


		// Dispatches on the clicked row's setting id. Ids 0 and 199 only log or do nothing here;
		// the camera toggle arrives through onToggle instead.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				SettingItem item =  (SettingItem) parent.getItemAtPosition(position);
			    if (item.getSettingId() == 13 ) {
			    	
			    	SharedPreferences settings = getActivity().getSharedPreferences("monitor", 0);        	
			    	
					String email = settings.getString("email", "");
					
					// The email activity opens only while no email is stored, so an existing
					// account cannot be changed from this row.
					if (email.length() < 1)
					{
						Intent intent = new Intent(getActivity().getApplicationContext(), GetEmailActivity.class);
						startActivity(intent);
					}
			    	
			    } else if (item.getSettingId() == 0){
			    	
			    }
			    else if (item.getSettingId() == 1){
			    	DebugLog.log("Admin Password Row clicked");

			        // Same remove-then-show pattern under the "DIALOG" tag as the superlock
			        // dialog, so only one such dialog is on screen.
			        FragmentTransaction ft = getFragmentManager().beginTransaction();
	                Fragment prev = getFragmentManager().findFragmentByTag("DIALOG");                
	                if (prev != null) { 
	                	ft.remove(prev);
	                }
	                ft.addToBackStack(null);
				    PasswordDialog newFragment = new PasswordDialog();

					newFragment.show(ft, "DIALOG");

			    }
			    else if (item.getSettingId() == 4){
		        	Logger.log("settings", " SETTINGS:  Uninstall Protection is clicked");
			    	DevicePolicyManager mDPM;
			    	ComponentName mDeviceAdmin; 			    	
					
			    	mDeviceAdmin = new ComponentName(getActivity(),	DeviceAdminSample.class);
			    	// if it is not active then ask for activation 
					mDPM  = (DevicePolicyManager) getActivity().getSystemService(Context.DEVICE_POLICY_SERVICE);
					// If the receiver is not yet an active admin, the system activation screen is
					// started, and its result arrives in onActivityResult under RESULT_ENABLE.
					// Otherwise the admin is removed.
					if (mDPM.isAdminActive(mDeviceAdmin) == false) {
						// Launch the activity to have the user enable our admin.     
					    Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
					    intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mDeviceAdmin);
					    intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.uninstall_protection_desp));
					    startActivityForResult(intent, RESULT_ENABLE);                        
					 } else {
					     // deactivate the admin  
						MonitorState.setRemovingAdmin(true);
						// MonitorState.setRemovingAdmin(true) is called just before this removal,
						// so other code reading that state can tell it was started from this row.
						mDPM.removeActiveAdmin(mDeviceAdmin);
						Logger.log("settings", " Settings: before notifyDataSetChanged()");
						adapter.notifyDataSetChanged();
						Logger.log("settings", " Settings: after notifyDataSetChanged()");
					 }
			    }
			    else if (item.getSettingId() == 9){
			    	
			    	DebugLog.log("License Status Row clicked");
			    	
			    	// An active subscription makes the row inert on every channel. Without one,
			    	// Mobily users get the purchase dialog only when onResume marked the
			    	// subscription lapsed. Other channels always get it.
			    	if (MonitorHelper.hasActiveSubscription(getActivity()) == true) {
			    		if (getResources().getString(R.string.channelName).equalsIgnoreCase("Mobily")==true) {
			    			// do nothing since the subscription is already active.
			    		} else if (getResources().getString(R.string.channelName).equalsIgnoreCase("Samsung")==true) {
			    			
			    		}

			    	}
	                else {
			    		if (getResources().getString(R.string.channelName).equalsIgnoreCase("Mobily")==true) {
			    			if (subscriptionLapsed) {
			    				new PurchaseFragment().show(getFragmentManager(), "PURCHASEDIALOG");
			    			} else  {
			    				Logger.log("billing", "SettingActivity: no active subs and re-sub is not allowed");					    				
			    			}
			    		} else  {
			    			
			    			// Removes any existing purchase dialog under the same tag before
			    			// showing a new one, so repeated clicks do not stack dialogs.
			    			FragmentTransaction ft = getFragmentManager().beginTransaction();
			    	        Fragment prev = getFragmentManager().findFragmentByTag("PURCHASEDIALOG");                
			    	        if (prev != null) { 
			    	        	ft.remove(prev);
			    	        }
			    	        ft.addToBackStack(null);

			    			PurchaseFragment newFragment = new PurchaseFragment();

							newFragment.show(ft, "PURCHASEDIALOG");
			    			
			    		}
			    	}				    	 

			    }
			    else if (item.getSettingId() == 10){			    	
			    	Intent intent = new Intent(getActivity().getApplicationContext(), LanguageSelect.class);
			    	startActivity(intent);	
					
			    }
			    else if (item.getSettingId() == 11){

					Bundle extras = new Bundle();

					if(Locale.getDefault().getLanguage().equals("ar")){
						// Both language branches pass entry index 11 of the featurehelpItem array
						// as the feature name.
						extras.putString("featureName", getResources().getStringArray(R.array.featurehelpItem)[11]);
					}else {
						extras.putString("featureName", getResources().getStringArray(R.array.featurehelpItem)[11]);
					}

					Intent intent = new Intent().setClass(getActivity(), HelpFeatureActivity.class);
					// The help activity is started with FLAG_ACTIVITY_NEW_TASK, and the feature
					// name travels as an extra.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtras(extras);
					startActivity(intent);
				}

					else if (item.getSettingId() == 12){
					ComponentName devAdminReceiver = new ComponentName(getActivity(), DeviceAdminSample.class);
					DevicePolicyManager dpm = (DevicePolicyManager) getActivity().getSystemService(
							Context.DEVICE_POLICY_SERVICE);
					// The superlock dialog opens only while the device admin is active. Otherwise
					// a message tells the user to enable uninstall protection first.
					if (dpm.isAdminActive(devAdminReceiver)) {
						FragmentTransaction ft = getFragmentManager().beginTransaction();
						Fragment prev = getFragmentManager().findFragmentByTag("DIALOG");
						if (prev != null) {
							ft.remove(prev);
						}
						ft.addToBackStack(null);
						SuperLockSettingsDialog newFragment = new SuperLockSettingsDialog();
						newFragment.setListener(SettingFragment.this);
						newFragment.show(ft, "DIALOG");
					} else{
						ActivityHelper.showMessageDialog(getActivity(), getResources().getString(R.string.superlock_settings_title),
								getResources().getString(R.string.superlock_must_enable_Uninstall_Protection));
					}
				}
					else if (item.getSettingId() == 199) {
					DebugLog.log("Camera Row clicked");
				}

			}
			
		});
		
		listView.setAdapter(adapter);
	
	}

	@Override
	public void onStop() {

		Logger.log("SettingFragment", "SettingActivity.onStop(): START");
		
		// The server upload runs only when either resource flag equals "1", compared
		// case-insensitively.
		if (getResources().getString(R.string.uploadDeviceAttributesToServer).equalsIgnoreCase("1") 
			|| getResources().getString(R.string.uploadSettingChangesToServer).equalsIgnoreCase("1")) {		
			
			SharedPreferences monitor = getActivity().getSharedPreferences("monitor", 0);
			SharedPreferences.Editor monitorEditor = monitor.edit();

			// Falls back to an empty phone id when none is stored.
			String phoneId = monitor.getString("phoneId", "");
			boolean sendSettingChanges = monitor.getBoolean("phoneSettingChanged", false);			
		
			if (sendSettingChanges) { 
				//TODO: Is this a good place to send the device attributes to the server?
				//Will it be delayed by user e.g. phone is switched off for a few days 
				Logger.log("SettingFragment", "onDestroy(): sending phone setting change command update to server: "); 				
				
				try {
					PhoneSettingCommand phoneSettingCommand = new PhoneSettingCommand();

				    phoneSettingCommand.updateServer(getActivity(),
							phoneId,
							ActivityHelper.isAdminLocked(getActivity()));
				
				    // The changed flag is cleared only after updateServer returns. If it throws,
				    // the flag stays set and the next onStop tries again.
				    ActivityHelper.setPhoneSettingChanged(getActivity(), false);
				
					monitorEditor.putBoolean("phoneSettingChanged", false);
					monitorEditor.apply();
					Logger.log("SettingFragment", "Sent phone setting to server.");
				
				} catch (Exception e) {
					// Any exception from the update is caught and logged, so stopping the fragment
					// never fails because of the upload.
					Logger.log("SettingFragment", "Error while sending phone setting setting setting to server: " + e.getMessage());
				}	
				
			} else {
				Logger.log("SettingFragment", "onStop(): no change on phone setting was detected.");
			}
			
		}		

		Logger.log("SettingFragment", "SettingActivity.onStop is done");
		// The parent onStop runs only after the upload attempt.
		super.onStop();
	}

	@Override
	public void onToggle(boolean isHint) {
		// Receives the toggle state from the adapter's camera row and only logs it.
		DebugLog.log("onCameraStateChange:: %s", isHint);
	}
}
