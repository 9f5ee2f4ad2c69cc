/*
 * Maps Android permission names to user-facing strings, checks which are granted, and folds
 * related permissions into one representative per group. getPermissionInfo, getPermissionTitle and
 * the private getPermissionRationale use the same grouping, each returning one string resource per
 * group, and choose the call-log strings for call-log permissions when
 * BuildUtil.hasSeparateCallLogPermissions() is true. getPermissionsInfo turns the rationale
 * strings into a sorted, de-duplicated bulleted list. The missing-permission queries and
 * hasAllPermissions all go through isPermissionGranted. Because REQUIRED_PERMISSIONS is empty,
 * getMissingCorePermissions yields an empty array and hasAllPermissions yields true for any
 * non-null context.
 */
package com.teldelin.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.teldelin.tabletsecurity.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import logging.debug.DebugLog;

/**
 * Permission utility.
 */
public class PermissionUtil {
	
	/**
	 * Permissions needed to check phone state.
	 */
	public static String[] PHONE_STATE_PERMISSIONS = new String[] {
			"android.permission.READ_PHONE_STATE"
	};
	
	/**
	 * All permissions.
	 */
	public static String[] ALL_PERMISSIONS = new String[] {
			Manifest.permission.READ_SMS,
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.READ_CONTACTS,
			Manifest.permission.WRITE_CONTACTS,
			Manifest.permission.SEND_SMS,
			Manifest.permission.RECEIVE_MMS
	};
	
	
	/**
	 * Gets info about permission.
	 * <p>
	 * @param context context
	 * @param permission permission
	 * @return string info
	 */
	public static String getPermissionInfo(Context context, String permission) {
		// All eight resources are resolved before the switch, and the switch then returns one of
		// them, so every call reads each resource.
		String callInfo = context.getString(R.string.permission_calls_info);
		String storageInfo = context.getString(R.string.permission_storage_info);
		String locationInfo = context.getString(R.string.permission_location_info);
		String contactsInfo = context.getString(R.string.permission_contacts_info);
		String smsInfo = context.getString(R.string.permission_sms_info);
		String drawOverDialogInfo = context.getString(R.string.permission_draw_over_info);
		String cameraInfo = context.getString(R.string.permission_camera_info);
		String callLogInfo = context.getString(R.string.permission_call_log_info);
		// Matching is exact and case-sensitive, unlike expandPermissions, which uses
		// equalsIgnoreCase; a null permission throws NullPointerException from the String switch.
		switch (permission) {
			case Manifest.permission.READ_PHONE_NUMBERS:
				return callInfo;
			case Manifest.permission.READ_PHONE_STATE:
				return callInfo;
			case Manifest.permission.CALL_PHONE:
				return callInfo;
			case Manifest.permission.PROCESS_OUTGOING_CALLS:
				// PROCESS_OUTGOING_CALLS is described as call-log access when call-log permissions
				// are separate, and as calls otherwise.
				return BuildUtil.hasSeparateCallLogPermissions() ? callLogInfo : callInfo;
			case Manifest.permission.ANSWER_PHONE_CALLS:
				return callInfo;
			
			case Manifest.permission.READ_EXTERNAL_STORAGE:
				return storageInfo;
			case Manifest.permission.WRITE_EXTERNAL_STORAGE:
				return storageInfo;
			
			case Manifest.permission.ACCESS_COARSE_LOCATION:
			case Manifest.permission.ACCESS_FINE_LOCATION:
				return locationInfo;
			
			case Manifest.permission.READ_CALL_LOG:
				// Without separate call-log permissions, call-log reads are described with the
				// contacts text, e.g. READ_CALL_LOG gives permission_contacts_info.
				return BuildUtil.hasSeparateCallLogPermissions() ? callLogInfo : contactsInfo;
			
			case Manifest.permission.WRITE_CALL_LOG:
				return BuildUtil.hasSeparateCallLogPermissions() ? callLogInfo : contactsInfo;
			
			case Manifest.permission.READ_CONTACTS:
			case Manifest.permission.WRITE_CONTACTS:
				return contactsInfo;
			
			case Manifest.permission.READ_SMS:
			case Manifest.permission.SEND_SMS:
			// WRITE_SMS is matched by its literal name string rather than a Manifest constant.
			case "android.permission.WRITE_SMS":
			case Manifest.permission.RECEIVE_SMS:
			case Manifest.permission.RECEIVE_MMS:
				return smsInfo;

			case Manifest.permission.SYSTEM_ALERT_WINDOW:
				return drawOverDialogInfo;
			case Manifest.permission.CAMERA:
				return cameraInfo;
		}
		// Any name not listed above, such as RECORD_AUDIO, yields an empty string.
		return "";
	}
	
	/**
	 * Gets permissions info.
	 * <p>
	 * @param context context
	 * @param permissions permissions
	 * @return string info
	 */
	public static String getPermissionsInfo(Context context, String[] permissions) {
		// A null array gives an empty string rather than an exception.
		String info = "";
		if (permissions != null) {
			// The TreeSet sorts rationales alphabetically and drops duplicates, so READ_CONTACTS
			// plus WRITE_CONTACTS gives one contacts bullet; an unmapped permission adds an empty
			// string, which sorts first and becomes a bullet with no text.
			Set<String> permissionSet = new TreeSet<>();
			for (String permission : permissions) {
				// Rationales come from the "plus" resources via getPermissionRationale, not from
				// getPermissionInfo.
				permissionSet.add(getPermissionRationale(context, permission));
			}
			// The parameter now holds rationale strings, not permission names; only the local
			// reference changes, so the caller's array is untouched.
			permissions = permissionSet.toArray(new String[0]);
			StringBuilder builder = new StringBuilder();
			for (String permission : permissions) {
				// bullet each rationale
				builder.append("\u2022 ").append(permission).append("\n\n");
			}
			// Each bullet is followed by a blank line, so two rationales A and B give "• A\n\n•
			// B\n\n", ending in two newlines.
			info = builder.toString();
		}
		return info;
	}
	
	/**
	 * Gets title of permissions.
	 * <p>
	 * @param context context
	 * @param permission permission
	 * @return string title
	 */
	public static String getPermissionTitle(Context context, String permission) {
		// Same grouping as getPermissionInfo, using the title resources; all eight are loaded
		// before one is returned.
		String callTitle = context.getString(R.string.permission_calls_title);
		String storageTitle = context.getString(R.string.permission_storage_title);
		String locationTitle = context.getString(R.string.permission_location_title);
		String contactsTitle = context.getString(R.string.permission_contacts_title);
		String smsTitle = context.getString(R.string.permission_sms_title);
		String drawOverDialogTitle = context.getString(R.string.permission_draw_over_title);
		String cameraTitle = context.getString(R.string.permission_camera_title);
		String callLogTitle = context.getString(R.string.permission_call_log_title);
		switch (permission) {
			case Manifest.permission.READ_PHONE_NUMBERS:
				return callTitle;
			case Manifest.permission.READ_PHONE_STATE:
				return callTitle;
			case Manifest.permission.CALL_PHONE:
				return callTitle;
			case Manifest.permission.PROCESS_OUTGOING_CALLS:
				// PROCESS_OUTGOING_CALLS gets the call-log title only when call-log permissions
				// are separate.
				return BuildUtil.hasSeparateCallLogPermissions() ? callLogTitle : callTitle;
			case Manifest.permission.ANSWER_PHONE_CALLS:
				return callTitle;
			
			case Manifest.permission.READ_EXTERNAL_STORAGE:
				return storageTitle;
			case Manifest.permission.WRITE_EXTERNAL_STORAGE:
				return storageTitle;
			
			case Manifest.permission.ACCESS_COARSE_LOCATION:
			case Manifest.permission.ACCESS_FINE_LOCATION:
				return locationTitle;
			
			case Manifest.permission.READ_CALL_LOG:
				// Call-log permissions fall back to the contacts title when they are not separate.
				return BuildUtil.hasSeparateCallLogPermissions() ? callLogTitle : contactsTitle;
			
			case Manifest.permission.WRITE_CALL_LOG:
				return BuildUtil.hasSeparateCallLogPermissions() ? callLogTitle : contactsTitle;
			
			case Manifest.permission.READ_CONTACTS:
			case Manifest.permission.WRITE_CONTACTS:
				return contactsTitle;
			
			case Manifest.permission.READ_SMS:
			case Manifest.permission.SEND_SMS:
			case "android.permission.WRITE_SMS":
			case Manifest.permission.RECEIVE_SMS:
			case Manifest.permission.RECEIVE_MMS:
				return smsTitle;

			case Manifest.permission.SYSTEM_ALERT_WINDOW:
				return drawOverDialogTitle;
			case Manifest.permission.CAMERA:
				return cameraTitle;
		}
		// Unlisted permissions get an empty title.
		return "";
	}
	
	/**
	 * Gets missing permissions.
	 * <p>
	 * @param context context
	 * @return string array of permissions
	 */
	public static String[] getMissingPermissions(Context context) {
		// A null context yields an empty array rather than a NullPointerException.
		List<String> missingPermissionsList = new ArrayList<>();
		if (context != null) {
			// The result keeps the order of ALL_PERMISSIONS, so missing READ_SMS comes before
			// missing SEND_SMS.
			for (String permission : ALL_PERMISSIONS) {
				if (!isPermissionGranted(context, permission)) {
					missingPermissionsList.add(permission);
				}
			}
		}
		return missingPermissionsList.toArray(new String[0]);
	}
	
	/**
	 * Gets missing core required permissions.
	 * <p>
	 * @param context context
	 * @return string array of permissions
	 */
	public static String[] getMissingCorePermissions(Context context) {
		// Iterates getRequiredPermissions, which returns an empty array, so nothing is ever added.
		List<String> missingCorePermissionsList = new ArrayList<>();
		if (context != null) {
			for (String permission : getRequiredPermissions(context)) {
				if (!isPermissionGranted(context, permission)) {
					missingCorePermissionsList.add(permission);
				}
			}
		}
		return missingCorePermissionsList.toArray(new String[0]);
	}

	/**
	 * Returns a boolean indicating whether a permission is granted or not.
	 * <p>
	 * @param context context
	 * @param permission permission
	 * @return boolean
	 */
	public static boolean isPermissionGranted(Context context, String permission) {
		// checkSelfPermission is called twice, once for this log line and once for the result.
		DebugLog.log("permission state for " + permission + " is "
				+ ContextCompat.checkSelfPermission(context, permission));
		// Any value other than PERMISSION_GRANTED, e.g. PERMISSION_DENIED, gives false.
		return ContextCompat.checkSelfPermission(context, permission)
				== PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Returns a boolean indicating whether an overlay permission is granted or not.
	 * <p>
	 * @param context context
	 * @return boolean
	 */
	public static boolean hasOverlayPermission(Context context) {
		// if the device is pre-marshmallow, permission is automatically granted since the
		// permission doesn't exist
		return !BuildUtil.isMarshmallowOrAbove() || context != null
				&& Settings.canDrawOverlays(context);
	}

	/**
	 * Maps permissions to one representative permission per group.
	 * <pre>
	 * e.g if {@code CALL_PHONE} is passed and {@code READ_PHONE_STATE} is not granted,
	 * {@code READ_PHONE_STATE} gets added to result
	 * </pre>
	 * <p>
	 * @param context context
	 * @param permissions permissions
	 * @return array
	 */
	public static String[] expandPermissions(Context context, String[] permissions) {
		// A HashSet collapses repeated representatives, and the order of the returned array is
		// unspecified.
		HashSet<String> resultSet = new HashSet<>();
		// A null array, or a null element on its first equalsIgnoreCase call, throws
		// NullPointerException.
		for (String permission : permissions) {
			// permissions related to phone
			if (permission.equalsIgnoreCase(Manifest.permission.READ_PHONE_STATE)
					|| permission.equalsIgnoreCase(Manifest.permission.CALL_PHONE)
					|| permission.equalsIgnoreCase(Manifest.permission.READ_PHONE_NUMBERS)
					|| permission.equalsIgnoreCase(Manifest.permission.ANSWER_PHONE_CALLS)) {
				// The phone group adds READ_PHONE_STATE only when it is not yet granted; e.g.
				// CALL_PHONE with READ_PHONE_STATE already granted contributes nothing, whereas
				// other groups always add their representative.
				if (!isPermissionGranted(context, Manifest.permission.READ_PHONE_STATE)) {
					resultSet.add(Manifest.permission.READ_PHONE_STATE);
				}
			}
			// permissions related to sms
			if (permission.equalsIgnoreCase(Manifest.permission.SEND_SMS)
					|| permission.equalsIgnoreCase(Manifest.permission.READ_SMS)
					|| permission.equalsIgnoreCase("android.permission.WRITE_SMS")
					|| permission.equalsIgnoreCase(Manifest.permission.RECEIVE_SMS)) {
				// SEND_SMS stands for the SMS group; RECEIVE_MMS is not among the names tested
				// here, so it adds nothing.
				resultSet.add(Manifest.permission.SEND_SMS);
			}
			// permissions related to contacts
			if (permission.equalsIgnoreCase(Manifest.permission.READ_CONTACTS)
					|| permission.equalsIgnoreCase(Manifest.permission.WRITE_CONTACTS)) {
				// WRITE_CONTACTS stands for the contacts group; both branches below add it again,
				// which the set absorbs.
				resultSet.add(Manifest.permission.WRITE_CONTACTS);
			}
			// permissions related to storage
			if (permission.equalsIgnoreCase(Manifest.permission.READ_EXTERNAL_STORAGE)
					|| permission.equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// WRITE_EXTERNAL_STORAGE stands for the storage group.
				resultSet.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			// permissions related to location
			if (permission.equalsIgnoreCase(Manifest.permission.ACCESS_COARSE_LOCATION)
					|| permission.equalsIgnoreCase(Manifest.permission.ACCESS_FINE_LOCATION)) {
				// Coarse and fine location both map to ACCESS_FINE_LOCATION.
				resultSet.add(Manifest.permission.ACCESS_FINE_LOCATION);
			}
			// The call-log group's representative depends on whether call-log permissions are
			// separate.
			if (BuildUtil.hasSeparateCallLogPermissions()) {
				// permissions related to call log
				if (permission.equalsIgnoreCase(Manifest.permission.READ_CALL_LOG)
						|| permission.equalsIgnoreCase(Manifest.permission.WRITE_CALL_LOG)
						|| permission.equalsIgnoreCase(Manifest.permission.PROCESS_OUTGOING_CALLS)) {
					// With separate call-log permissions, READ_CALL_LOG, WRITE_CALL_LOG and
					// PROCESS_OUTGOING_CALLS map to PROCESS_OUTGOING_CALLS.
					resultSet.add(Manifest.permission.PROCESS_OUTGOING_CALLS);
				}
				if (permission.equalsIgnoreCase(Manifest.permission.READ_CONTACTS)
						|| permission.equalsIgnoreCase(Manifest.permission.WRITE_CONTACTS)) {
					resultSet.add(Manifest.permission.WRITE_CONTACTS);
				}
			} else {
				// permissions related to call log
				if (permission.equalsIgnoreCase(Manifest.permission.READ_CALL_LOG)
						|| permission.equalsIgnoreCase(Manifest.permission.WRITE_CALL_LOG)
						|| permission.equalsIgnoreCase(Manifest.permission.PROCESS_OUTGOING_CALLS)) {
					// Otherwise the call-log permissions fold into the phone group and add
					// READ_PHONE_STATE only when it is not granted.
					if (!isPermissionGranted(context, Manifest.permission.READ_PHONE_STATE)) {
						resultSet.add(Manifest.permission.READ_PHONE_STATE);
					}
				}
				if (permission.equalsIgnoreCase(Manifest.permission.READ_CONTACTS)
						|| permission.equalsIgnoreCase(Manifest.permission.WRITE_CONTACTS)) {
					resultSet.add(Manifest.permission.WRITE_CONTACTS);
				}
			}
			// CAMERA maps to itself; names matched by no branch, e.g. SYSTEM_ALERT_WINDOW, are
			// dropped from the result.
			if (permission.equalsIgnoreCase(Manifest.permission.CAMERA)) {
				resultSet.add(Manifest.permission.CAMERA);
			}
		}
		return resultSet.toArray(new String[0]);
	}

	/**
	 * Returns the "plus" rationale resource for a permission using the same grouping as
	 * getPermissionTitle, or an empty string for unlisted names; only getPermissionsInfo calls it.
	 */
	private static String getPermissionRationale(Context context, String permission) {
		String callTitlePlus = context.getString(R.string.permission_calls_title_plus);
		String storageTitlePlus = context.getString(R.string.permission_storage_title_plus);
		String locationTitlePlus = context.getString(R.string.permission_location_title_plus);
		String contactsTitlePlus = context.getString(R.string.permission_contacts_title_plus);
		String smsTitlePlus = context.getString(R.string.permission_sms_title_plus);
		String drawOverDialogTitlePlus =
				context.getString(R.string.permission_draw_over_title_plus);
		String cameraTitlePlus = context.getString(R.string.permission_camera_title_plus);
		String callLogTitlePlus = context.getString(R.string.permission_call_log_title_plus);
		switch (permission) {
			case Manifest.permission.READ_PHONE_NUMBERS:
				return callTitlePlus;
			case Manifest.permission.READ_PHONE_STATE:
				return callTitlePlus;
			case Manifest.permission.CALL_PHONE:
				return callTitlePlus;
			case Manifest.permission.PROCESS_OUTGOING_CALLS:
				// PROCESS_OUTGOING_CALLS uses the call-log rationale only when call-log
				// permissions are separate.
				return BuildUtil.hasSeparateCallLogPermissions() ? callLogTitlePlus : callTitlePlus;
			case Manifest.permission.ANSWER_PHONE_CALLS:
				return callTitlePlus;

			case Manifest.permission.READ_EXTERNAL_STORAGE:
				return storageTitlePlus;
			case Manifest.permission.WRITE_EXTERNAL_STORAGE:
				return storageTitlePlus;

			case Manifest.permission.ACCESS_COARSE_LOCATION:
			case Manifest.permission.ACCESS_FINE_LOCATION:
				return locationTitlePlus;

			case Manifest.permission.READ_CALL_LOG:
				// Call-log permissions fall back to the contacts rationale when they are not
				// separate.
				return BuildUtil.hasSeparateCallLogPermissions() ? callLogTitlePlus : contactsTitlePlus;

			case Manifest.permission.WRITE_CALL_LOG:
				return BuildUtil.hasSeparateCallLogPermissions() ? callLogTitlePlus : contactsTitlePlus;

			case Manifest.permission.READ_CONTACTS:
			case Manifest.permission.WRITE_CONTACTS:
				return contactsTitlePlus;

			case Manifest.permission.READ_SMS:
			case Manifest.permission.SEND_SMS:
			case "android.permission.WRITE_SMS":
			case Manifest.permission.RECEIVE_SMS:
			case Manifest.permission.RECEIVE_MMS:
				return smsTitlePlus;

			case Manifest.permission.SYSTEM_ALERT_WINDOW:
				return drawOverDialogTitlePlus;
			case Manifest.permission.CAMERA:
				return cameraTitlePlus;
		}
		return "";
	}

    /**
     * Permission subsets needed by the app to run.
     */
    private static String[] REQUIRED_PERMISSIONS  = new String[] {
    };

    /**
     * Returns the required subset of permissions.
     * <p>
     * @param context context
     * @return array of permissions requireds
     */
    private static String[] getRequiredPermissions(Context context) {
	// Returns the shared static array itself, which is empty, so loops over it run zero times.
	return REQUIRED_PERMISSIONS;
	}

	/**
	 * Forwards to ActivityCompat; the outcome arrives through the activity's
	 * onRequestPermissionsResult with the same requestCode.
	 */
	public static void requestPermissions(Activity activity, String[] permissions,
		int requestCode) {
		ActivityCompat.requestPermissions(activity, permissions, requestCode);
		}
    /**
     * Returns boolean indicating whether all required permissions are granted or not.
     * <p>
     * @param context context
     * @return boolean indicating whether all required permissions are granted or not
     */
    public static boolean hasAllPermissions(Context context) {
	// A null context gives false; otherwise the first ungranted required permission gives false,
	// and with no required permissions the loop is skipped and true is returned.
	boolean result = false;
	if(context != null) {
		for(String permission : getRequiredPermissions(context)) {
		if(!isPermissionGranted(context, permission)) {
			return result;
			}
		}
	return true;
	}
	return result;
	}
}
