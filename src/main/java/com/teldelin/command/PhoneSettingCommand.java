package com.teldelin.command;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.teldelin.activity.ActivityHelper;
import com.teldelin.bo.PendingCommandToServerBO;
import com.teldelin.broadcaster.DeviceAdminSample;
import com.teldelin.exception.CommandException;
import com.teldelin.service.MonitorState;
import com.teldelin.tabletsecurity.R;
import com.teldelin.util.HashHelper;
import com.teldelin.util.Logger;
import com.teldelin.util.MonitorHelper;
import com.teldelin.util.ServerConnector;
import com.teldelin.util.SetUpHelper;

import timber.log.Timber;

import org.json.JSONObject;

/**
 * Applies the phone settings sent by the server and uploads the device's phone settings to the server.
 */

public class PhoneSettingCommand implements Command {
	

	
	@Override
	public void execute(JSONObject json, Context context) throws CommandException {
		
		try {
			
			String phoneId =	json.getString("phoneId");
			
			long commandId = 0;
			if (json.has("commandId"))	
				commandId = json.getLong("commandId");

			//store setting
			JSONObject	data = (JSONObject) json.get("data");

			SharedPreferences monitor = context.getSharedPreferences("monitor", 0);
			SharedPreferences.Editor monitorEditor = monitor.edit();

			MonitorHelper helper = new MonitorHelper(context);
			
			//update language setting

			if (data.has("commandLanguage")) {
				String commandLanugague = data.getString("commandLanguage");
				monitorEditor.putString("COMMAND_LANGUAGE", commandLanugague);
				monitorEditor.apply();
				Logger.log("setting", "The command lanuage is set to" +commandLanugague);
			}
			
			//update dailyreport settings
			if (data.has("dailyReport")) {
				Boolean dailyReport = data.getBoolean("dailyReport");
				SharedPreferences.Editor editor = context.getSharedPreferences("setting", 0).edit();
				editor.putBoolean("setting.daily_report", dailyReport);
				editor.commit();
			}
			
			ComponentName mDeviceAdmin = new ComponentName(context, DeviceAdminSample.class);
			DevicePolicyManager mDPM = (DevicePolicyManager) context.getSystemService( Context.DEVICE_POLICY_SERVICE );

			boolean currentAdminPermissions = mDPM.isAdminActive(mDeviceAdmin);
			Timber.d("isAdminActive: %s", currentAdminPermissions);

			if (data.has("uninstallProtection")) {
				Boolean reqDeviceAdminPermission = data.getBoolean("uninstallProtection");
				if (data.has("uninstallProtection") && reqDeviceAdminPermission!=currentAdminPermissions) {

					if (!currentAdminPermissions) {
						Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); //Since being started from outside of an activity
						intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mDeviceAdmin);
						intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, context.getString(R.string.uninstall_protection_desp));
						context.startActivity(intent);
					}
					else {
						MonitorState.setAccessibilityEnabled(true);
						MonitorState.setAppSuspendActive(true);
						mDPM.removeActiveAdmin(mDeviceAdmin);
						Logger.log("UP", "The MDPM is removed");
					}
				}
			}

			if (data.has("lockOnTamper")) {
				Boolean lockOnTamper = data.getBoolean("lockOnTamper");
				monitorEditor.putBoolean("DEVICE_ADMIN_LOCK_ON_DEACTIVATION", lockOnTamper);
				monitorEditor.apply();
				Logger.log("UpdatePhoneSetting", "UpdatePhoneSetting command:set lockOnTamper " + lockOnTamper);
			}

            SharedPreferences settingPref = context.getSharedPreferences("setting", 0);

			if (data.has("superLockEnabled")) {
                Boolean superLockEnabled = data.getBoolean("superLockEnabled");
                SharedPreferences.Editor editor = settingPref.edit();
                editor.putBoolean("setting.superlock", superLockEnabled);
                editor.apply();

				Logger.log("UpdatePhoneSetting", "UpdatePhoneSetting command:set superLockEnabled " + superLockEnabled);
                if(superLockEnabled && data.has("childDeviceAdminPassword")){
                    String childDeviceAdminPassword = data.getString("childDeviceAdminPassword");
                    if (childDeviceAdminPassword == null || childDeviceAdminPassword.length() <1)
                        childDeviceAdminPassword = "";
                    monitorEditor.putString("childDeviceAdminPassword", childDeviceAdminPassword);
                    monitorEditor.apply();

                    if ( currentAdminPermissions ){
                        mDPM.resetPassword(childDeviceAdminPassword,1);
                    }
                }
            }

            if (data.has("password")) {
				String password = data.getString("password");
				monitorEditor.putString("adminPasswordHash", password);
				monitorEditor.apply();
				Logger.log("UpdatePhoneSetting", "UpdatePhoneSetting command:set password");
			}

			if (data.has("passwordPlain")) {
				String password = data.getString("passwordPlain");
				monitorEditor.putString("adminPassword", password);
				monitorEditor.apply();
				if ( currentAdminPermissions && DeviceAdminSample.getDeactivationFlag(context) ){
					mDPM.resetPassword(password,1);
				}

				Logger.log("UpdatePhoneSetting", "UpdatePhoneSetting command:set password");
			}

			if (data.has("sendTimeChangeAlertByText")) {
				boolean sendTimeChangeAlertByText = data.getBoolean("sendTimeChangeAlertByText");
				monitorEditor.putBoolean("sendTimeChangeAlertByText", sendTimeChangeAlertByText);
				monitorEditor.apply();
				Logger.log("UpdatePhoneSetting", "UpdatePhoneSetting command:set password " + sendTimeChangeAlertByText);
			}

			if (data.has("adminPhoneNumber")) {
				String adminPhoneNumber = data.getString("adminPhoneNumber");
				SharedPreferences adminphonespref = context.getSharedPreferences("adminphones", 0);
				SharedPreferences.Editor editor = adminphonespref.edit();
				editor.putString("adminPhones", adminPhoneNumber);
				editor.apply();
				Logger.log("UpdatePhoneSetting", "UpdatePhoneSetting command:set admin " + adminPhoneNumber);
			}
			if (data.has("alias")) {
				String alias = data.getString("alias");
				SharedPreferences monitorInfo = context.getApplicationContext().getSharedPreferences("user.info", 0);
				SharedPreferences.Editor monitorInfoEditor = monitorInfo.edit();

				monitorInfoEditor.putString("user.info.alias", alias);

				monitorInfoEditor.apply();
				Logger.log("UpdatePhoneSetting", "UpdatePhoneSetting command:set alias" + alias);
			}
			if (data.has("messengerApp")) {
				boolean messengerApp = data.getBoolean("messengerApp");
				SharedPreferences monitorInfo = context.getApplicationContext().getSharedPreferences("setting", 0);
				SharedPreferences.Editor monitorInfoEditor = monitorInfo.edit();
				monitorInfoEditor.putBoolean("setting.messenger_app", messengerApp);
				monitorInfoEditor.apply();
				Logger.log("UpdatePhoneSetting", "UpdatePhoneSetting command:set messaging app " + messengerApp);

			}
			if (data.has("mmsSendAttachment")) {
				boolean mmsSendPictureOptionVal = data.getBoolean("mmsSendAttachment");
				SharedPreferences monitorInfo = context.getApplicationContext().getSharedPreferences("setting", 0);
				SharedPreferences.Editor monitorInfoEditor = monitorInfo.edit();
				monitorInfoEditor.putBoolean("MMS_SEND_PICTURES_ENABLED_PREF_KEY", mmsSendPictureOptionVal);
				monitorInfoEditor.apply();
				Logger.log("UpdatePhoneSetting", "UpdatePhoneSetting command:set mmsSendAttachment " + mmsSendPictureOptionVal);

			}
			if (data.has("mmsReceiveAttachment")) {
				boolean mmsReceivePictureOptionVal = data.getBoolean("mmsReceiveAttachment");
				SharedPreferences monitorInfo = context.getApplicationContext().getSharedPreferences("setting", 0);
				SharedPreferences.Editor monitorInfoEditor = monitorInfo.edit();
				monitorInfoEditor.putBoolean("MMS_RECEIVE_PICTURES_ENABLED_PREF_KEY", mmsReceivePictureOptionVal);
				monitorInfoEditor.apply();
				Logger.log("UpdatePhoneSetting", "UpdatePhoneSetting command:set mmsReceiveAttachment: " + mmsReceivePictureOptionVal);
			}
			
            //0 = no inconsistency
            //1 = inconsistency of Device Admin
            //2 = inconsistency of Accessibility Service or Usage Stats Access
            //3 = both Device Admin and Accessibility Service out of sync
            int inconsistencyVal = 0;

            int inconsistencyDeviceAdmin = 0;
            if (data.has("uninstallProtection")) {
                boolean uninstallProtection = data.getBoolean("uninstallProtection");
                Boolean uninstallProtectionBoolean_service_obj = new Boolean(currentAdminPermissions);
                Boolean uninstallProtectionBoolean_server_obj = new Boolean(uninstallProtection);
                boolean deviceAdminInconsistency = !uninstallProtectionBoolean_service_obj.equals(uninstallProtectionBoolean_server_obj);
                if(deviceAdminInconsistency){
                    inconsistencyDeviceAdmin = 1;
                }
            }
            int inconsistencyAccessibilityService = 0;
            if(data.has("accessibilityServiceEnabled")){
                boolean isAccessibilityServiceEnabled = data.getBoolean("accessibilityServiceEnabled");

                Boolean enabledBoolean_service_obj = new Boolean(isAccessibilityServiceEnabled);
                Boolean enabledAccessibilityActual = SetUpHelper.isAccessibilityServiceEnabled(context);
                Boolean enabledAccessibilityBoolean_service_obj = new Boolean(enabledAccessibilityActual);

                boolean accessibilityServiceInconsistency = !enabledBoolean_service_obj.equals(enabledAccessibilityBoolean_service_obj);

                Logger.log("UpdatePhoneSetting", "accessibilityServiceEnabled out of sync?  "+accessibilityServiceInconsistency );
                if (accessibilityServiceInconsistency){
                    inconsistencyAccessibilityService = 1;
                }

            }

            int inconsistencyUsageStats = 0;
            if(data.has("usageStatsEnabled")){
                boolean usageStatsValue = SetUpHelper.isSetupCheckPassed(context);

                Boolean usageStatsValueBoolean_service_obj = new Boolean(usageStatsValue);
                Boolean usageStatsBoolean_server_obj = new Boolean(data.getBoolean("usageStatsEnabled"));
                boolean usageStatsInconsistency = !usageStatsValueBoolean_service_obj.equals(usageStatsBoolean_server_obj);
                if(usageStatsInconsistency) {
                    Logger.log("UpdatePhoneSetting", "usageStatsAccessEnabled  is out of sync with device value: " + usageStatsValue);
                    inconsistencyUsageStats = 1;
                }
            }

			if (data.has("dynamicConfig")) {
				String dynamicConfigString = data.getString("dynamicConfig");
				Logger.log("config", "dynamicConfigString is stored  : "+ dynamicConfigString);
				monitorEditor.putString("dynamicConfig", dynamicConfigString);
				monitorEditor.apply();
			}
            if (data.has("cameraEnabled")) {
                boolean reqCameraDisabled = data.getBoolean("cameraEnabled");
                Timber.d("Received Camera Settings Command of: %s", reqCameraDisabled );

                boolean isCameraActuallyDisabled = DeviceAdminSample.isCameraDisabled(context);

                if ( DeviceAdminSample.isAdminActive(context) ){
                    if (reqCameraDisabled){
                        if(isCameraActuallyDisabled){
                            boolean didComplete = DeviceAdminSample.enableCamera(context);
                            if(didComplete){
                                ActivityHelper.setFlag(context, "setting.camera", true);
                                MonitorHelper.setMonitorFlag(context, "setting.camera", true);
                                Timber.d("Camera Has Been Enabled");
                            }
                        }
                        else{
                            Timber.d("Camera was already enabled. No change required");
                            //Should be superfluous:
                            ActivityHelper.setFlag(context, "setting.camera", true);
                            MonitorHelper.setMonitorFlag(context, "setting.camera", true);

                        }
                    }
                    else{
                        if(isCameraActuallyDisabled){
                            Timber.d("Camera was already disabled. No change required");
                            //Should be superfluous:
                            ActivityHelper.setFlag(context, "setting.camera", false);
                            MonitorHelper.setMonitorFlag(context, "setting.camera", false);
                        }
                        else{
                            boolean didComplete = DeviceAdminSample.disableCamera(context);
                            if(didComplete){
                                ActivityHelper.setFlag(context, "setting.camera", false);
                                MonitorHelper.setMonitorFlag(context, "setting.camera", false);
                                Timber.d("Camera Has Been Disabled");
                            }
                        }
                    }
                }
                else{
                    Timber.d("Device Admin Disabled or NULL, Camera State Not Changed (Should Not Get Here)");
                }

            }


            inconsistencyVal = inconsistencyDeviceAdmin;
            if(inconsistencyAccessibilityService == 1){
                       // Check whether both Device Admin and Accessibility Service are out of sync:
                    inconsistencyVal = inconsistencyDeviceAdmin == 1 ? 3 : 2;
            }
            if (inconsistencyVal == 0 && inconsistencyUsageStats != 0){
                inconsistencyVal = 2;
            }
            Timber.d("inconsistency value is %s", inconsistencyVal);
            
            if(inconsistencyVal>0) {
                Logger.log("UpdatePhoneSetting", "Received phone setting command, it is out of sync with device, so update phone setting it to server");
                PhoneSettingCommand phoneSettingCmd = new PhoneSettingCommand();
                phoneSettingCmd.updateServer(context, phoneId, ActivityHelper.isAdminLocked(context), false, commandId, inconsistencyVal);
                ActivityHelper.setAdminLocked(context, false);
            }

		} catch (Exception ex) {
			Logger.log("UpdatePhoneSetting", "Error executing UpdatePhoneSetting command: " + ex.getMessage());
			throw new CommandException(ex);
		}
	}
	

	
	public void updateServer(Context context, String phoneId) {


		this.updateServer(context, phoneId, false);
	}

	public void updateServer(Context context, String phoneId, boolean adminLocked) {
		this.updateServer(context, phoneId, adminLocked, false);
	}

	public void updateServer(Context context, String phoneId, boolean adminLocked, boolean deviceAdminDisabled) {
		this.updateServer( context, phoneId, adminLocked, deviceAdminDisabled, 0, 0);
	}

	public void updateServer(final Context context, final String phoneId, final boolean updatepwd, final boolean deviceAdminDisabled,final long commandReferenceId, final int inconsistencyVal) {
		
		try {

			SharedPreferences monitor = context.getSharedPreferences("monitor", 0);

			String billingStatus = "0";

			
			SharedPreferences userInfo =context.getSharedPreferences("user.info", 0);
			String linePhoneNum = userInfo.getString("user.info.phone", "");
			
			SharedPreferences adminphonespref = context.getSharedPreferences("adminphones", 0);
			String adminPhones = adminphonespref.getString("adminPhones", "");
			
			SharedPreferences settingpref = context.getSharedPreferences("setting", 0);
			boolean dailyReportSett = settingpref.getBoolean("setting.daily_report", false);

			ComponentName mDeviceAdmin = new ComponentName(context, DeviceAdminSample.class);
			DevicePolicyManager mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
			boolean uninstallProtection = mDPM.isAdminActive(mDeviceAdmin );

			if(deviceAdminDisabled){
				uninstallProtection = false;
				Logger.log("UpdatePhoneSetting", "updateServerNew():deviceAdminDisabled is true");
			}

			Logger.log("UpdatePhoneSetting", "updateServerNew():uninstallProtection :" + uninstallProtection);

			String versionCode_info = "";
			try {
				
				PackageManager manager = context.getPackageManager();
				PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
				versionCode_info = "Version: " + info.versionName;
				
			} catch (PackageManager.NameNotFoundException e) {
				versionCode_info = "Version Not Found";
			}
			
			SharedPreferences billing = context.getSharedPreferences("billing", 0);
			try {
				String billingStatusJson = billing.getString("billingStatus", "");
				if (billingStatusJson.length() > 0) {
					org.json.JSONObject billingJson = new org.json.JSONObject(billingStatusJson);
					if (billingJson.has("isSub")) {
						if (billingJson.getBoolean("isSub")) {
							billingStatus = "1"; // Valid.
						} else if (billingJson.has("isTrailExp") && billingJson.getBoolean("isTrailExp") == true) {
							billingStatus = "2";
						} else if (billingJson.has("isTrail")) {
							billingJson.getBoolean("isTrail");
						} 
					} else if (billingJson.has("isTrailExp") && billingJson.getBoolean("isTrailExp") == true) {
						billingStatus = "2";
					} else if (billingJson.has("isTrail")) {
						billingJson.getBoolean("isTrail");
					}
				}
				
			} catch (Exception e) {
			}

			org.json.JSONObject json = new org.json.JSONObject();


			SharedPreferences monitorInfo =	context.getSharedPreferences("monitor", 0);
			json.put("userName", monitorInfo.getString("email", ""));  //string
			json.put("adminPhoneNumber", adminPhones);	 //string
			
			if (updatepwd) {
				String password =  monitor.getString("adminPassword", " ");
				String pwdHash = monitor.getString("adminPasswordHash", "");
				if (pwdHash.length() > 19)
					json.put("password", pwdHash);
				else
					json.put("password", HashHelper.sha1Hex(password)); //string
			}

            SharedPreferences settingPerf = context.getSharedPreferences("setting", 0);
            json.put("superLockEnabled", settingPerf.getBoolean("setting.superlock", false));
            json.put("superLockKidPassword", monitor.getString("childDeviceAdminPassword", ""));

			Integer appCode = 0;
			try {
				appCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			json.put("appCode", appCode); //number
			json.put("dailyReport", dailyReportSett); //boolean
			json.put("uninstallProtection", uninstallProtection); //boolean
			json.put("phoneStatus", billingStatus); //valid_paid, trial_expired, freemium
			json.put("appVersion", versionCode_info);

			if(commandReferenceId > 0){
				json.put("referencecommandId",commandReferenceId);
			}

			if (inconsistencyVal>0){
				json.put("Inconsistency",inconsistencyVal);
			}

			json.put("sendTimeChangeAlertByText", monitor.getBoolean("sendTimeChangeAlertByText", true));
			json.put("accessibilityServiceEnabled", SetUpHelper.isAccessibilityServiceEnabled(context)); //boolean
			json.put("usageStatsEnabled", SetUpHelper.isSetupCheckPassed(context));  //boolean

			SharedPreferences settings = context.getApplicationContext().getSharedPreferences("setting", 0);
			json.put("messengerApp", settings.getBoolean("setting.messenger_app", false)); //boolean
			json.put("mmsSendAttachment", settings.getBoolean("MMS_SEND_PICTURES_ENABLED_PREF_KEY", false)); //boolean
			json.put("mmsReceiveAttachment", settings.getBoolean("MMS_RECEIVE_PICTURES_ENABLED_PREF_KEY", false)); //boolean
			json.put("dialerApp", settings.getBoolean("setting.dialler_app", false)); //boolean

			boolean isCameraEnabled;
			if(deviceAdminDisabled){
				isCameraEnabled = true;
			}
			else{
				isCameraEnabled = !mDPM.getCameraDisabled( mDeviceAdmin);
			}

			json.put("cameraEnabled", isCameraEnabled);
			Timber.d("Passed in deviceAdminDisabled is: %s", deviceAdminDisabled);
			Timber.d("added CAMERA SETTING to JSON to server of Camera: %s with DA: %s", isCameraEnabled, !deviceAdminDisabled);
			Timber.d("JSON data has %s fields", json.length());

			org.json.JSONObject jsonMessage = new org.json.JSONObject();
			jsonMessage.put("userID", phoneId);
			jsonMessage.put("phoneId", phoneId);
			jsonMessage.put("commandId",0L);

			jsonMessage.put("code", 160); 
			jsonMessage.put("phoneNumber", linePhoneNum);

			jsonMessage.put("data", json);
			
			new Thread() {
				@Override
				public void run() {
					String serverName = context.getResources().getString(R.string.HTTPSServerIP);
					String serverurl = serverName + "/rest/phonesetting";
					JSONObject jsonObject = new JSONObject();
					boolean sent = false;
					SharedPreferences.Editor editor = monitor.edit();

					for (int i = 0; i < 3; i++) {
						try {
							Logger.log("UpdatePhoneSetting", "Posting phone settings to the server");
							jsonObject = ServerConnector.doPostUrl(serverurl, jsonMessage);
							String responseCode = "-2";
							if (jsonObject != null && jsonObject.has("responseCode"))
								responseCode = jsonObject.getString("responseCode");
							if (!responseCode.equalsIgnoreCase("0"))
								Logger.log("UpdatePhoneSetting", "Response code from server on uploading phone ettings is not good, response code:  " +responseCode);
							else {
								
								if (phoneId==null || phoneId.length()<2) {
									if (jsonObject.has("phoneId") && jsonObject.getString("phoneId").length()>2) {
										editor.putString("phoneId", jsonObject.getString("phoneId"));
										editor.commit();
										Logger.log("UpdatePhoneSetting", "Receiving phone id set it in the device DB: " +jsonObject.getString("phoneId"));
									}
								}

								// Flag should be cleared once it is successfully communicated with server
								ActivityHelper.setAdminLocked(context, false);


								boolean newAccountCreated = monitor.getBoolean("newAccountCreated", false);
								if (newAccountCreated) {
									editor.putBoolean("newAccountCreated", false);
									editor.putBoolean("phoneSettingChanged", false);
									editor.commit();
									//upload all the settings after phone setting is updated
									MonitorHelper.uploadSettingChanges(context);
									Logger.log("UpdatePhoneSetting", "Phone setting is updated, now trigger upload of all settings");
								} else {
									Logger.log("UpdatePhoneSetting", "Phone setting is updated, no need to upload all settings.");
								}
								
								sent = true;
								break;
							}

						} catch (Exception ex) {
							Logger.log("UpdatePhoneSetting", "Error posing phone settings to the server :" + ex.getMessage());
						}
						
						try {
							Thread.sleep(10000*(i + 1));
						} catch (Exception ex) {
						}
					}
					
					PendingCommandToServerBO pendingServerCommand = new PendingCommandToServerBO();
					pendingServerCommand.setCommand(jsonMessage.toString());
					pendingServerCommand.setCommandCode(160);
					pendingServerCommand.setServerUrl(serverurl);
					pendingServerCommand.setTimeMillis(System.currentTimeMillis());
					if (!sent) {
						Logger.log("UpdatePhoneSetting", "Phone setting is not send, so persist it");
						MonitorState.getInstance().addPendingCommand2(pendingServerCommand, context);
						ActivityHelper.notifyPending(context);
					}
					else {
						Logger.log("UpdatePhoneSetting", "Just posted phone setting to the server and the result is:  " +jsonObject.toString());
						MonitorState.getInstance().getPendingCommands(context).removeCommand(pendingServerCommand);
						MonitorState.getInstance().resendPendingCommands(context);
					}
					
				}

			}.start();
			
			// Obtain the FirebaseAnalytics instance.
			FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance	(context);

			Bundle eventRequestItem = new Bundle();
			eventRequestItem.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "PhoneSettings");

			mFirebaseAnalytics.logEvent("mmg_local_config_upload", eventRequestItem);
		
		} catch (Exception ex) {
			Logger.log("UpdatePhoneSetting", "Error posting phone settings to server:" +ex.getMessage());
		}
		
	}
}
