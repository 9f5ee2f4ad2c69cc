/*
 * Answers yes/no questions about the device's region and setup state from the default Locale, the
 * accessibility manager, the app-ops service and the SDK level. No state is kept between calls.
 * Several checks return true unconditionally, so callers such as
 * AppLauncher.startMonitorAndOpenHome are decided only by the remaining ones.
 */
package com.teldelin.util;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.AppOpsManager;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import java.util.List;
import java.util.Locale;

import logging.debug.DebugLog;

public class SetUpHelper {

	/**
	 * Decides from the default Locale's country whether the device is in one of the countries in
	 * the table below, comparing case-insensitively. It uses the two-letter country when that has
	 * at least two characters. Otherwise it tries the three-letter ISO code, and returns false
	 * when that is also shorter than two characters. Example: a de_DE locale gives "DE" and true,
	 * while a locale without a country gives "" for both codes and false.
	 */
	public static boolean isInEuOrGdprRegion()
	{
		/*
		Country 	ISO 3166-1 Alpha-2 code 	ISO 3166-1 Alpha-3 code
		Austria 	AT 	AUT
		Belgium 	BE 	BEL
		Bulgaria 	BG 	BGR
		Croatia 	HR 	HRV
		Cyprus 	CY 	CYP
		Czechia 	CZ 	CZE
		Denmark 	DK 	DNK
		Estonia 	EE 	EST
		Finland 	FI 	FIN
		France 	FR 	FRA
		Germany 	DE 	DEU
		Greece 	GR 	GRC
		Hungary 	HU 	HUN
		Iceland 	IS 	ISL
		Ireland 	IE 	IRL
		Italy 	IT 	ITA
		Latvia 	LV 	LVA
		Liechtenstein 	LI 	LIE
		Lithuania 	LT 	LTU
		Luxembourg 	LU 	LUX
		Malta 	MT 	MLT
		Netherlands 	NL 	NLD
		Norway 	NO 	NOR
		Poland 	PL 	POL
		Portugal 	PT 	PRT
		Romania 	RO 	ROU
		Slovakia 	SK 	SVK
		Slovenia 	SI 	SVN
		Spain 	ES 	ESP
		Sweden 	SE 	SWE
		United Kingdom 	GB 	GBR
		 */

		String countryCode = Locale.getDefault().getCountry();
		// Both codes are read and logged up front, though the three-letter one is used only when
		// the two-letter one is too short.
		String countryCodeISO3 = Locale.getDefault().getISO3Country();
		Logger.log("SetUpHelper", "isPhoneInEUOrGDPRCompliant(): countryCode: " + countryCode);
		Logger.log("SetUpHelper", "isPhoneInEUOrGDPRCompliant(): countryCodeISO3: " + countryCodeISO3);

		if (countryCode == null || countryCode.length() <= 1){
			if (countryCodeISO3 == null || countryCodeISO3.length() <= 1) {
				return false;
			}
			else {
				return (countryCodeISO3.equalsIgnoreCase("AUT") ||
					countryCodeISO3.equalsIgnoreCase("AUT") ||
					countryCodeISO3.equalsIgnoreCase("BEL") ||
					countryCodeISO3.equalsIgnoreCase("BGR") ||
					countryCodeISO3.equalsIgnoreCase("HRV") ||
					countryCodeISO3.equalsIgnoreCase("CYP") ||
					countryCodeISO3.equalsIgnoreCase("CZE") ||
					countryCodeISO3.equalsIgnoreCase("DNK") ||
					countryCodeISO3.equalsIgnoreCase("EST") ||
					countryCodeISO3.equalsIgnoreCase("FIN") ||
					countryCodeISO3.equalsIgnoreCase("FRA") ||
					countryCodeISO3.equalsIgnoreCase("DEU") ||
					countryCodeISO3.equalsIgnoreCase("GRC") ||
					countryCodeISO3.equalsIgnoreCase("HUN") ||
					countryCodeISO3.equalsIgnoreCase("IRL") ||
					countryCodeISO3.equalsIgnoreCase("ITA") ||
					countryCodeISO3.equalsIgnoreCase("LVA") ||
					countryCodeISO3.equalsIgnoreCase("LTU") ||
					countryCodeISO3.equalsIgnoreCase("LUX") ||
					countryCodeISO3.equalsIgnoreCase("MLT") ||
					countryCodeISO3.equalsIgnoreCase("NLD") ||
					countryCodeISO3.equalsIgnoreCase("POL") ||
					countryCodeISO3.equalsIgnoreCase("PRT") ||
					countryCodeISO3.equalsIgnoreCase("ROU") ||
					countryCodeISO3.equalsIgnoreCase("SVK") ||
					countryCodeISO3.equalsIgnoreCase("SVN") ||
					countryCodeISO3.equalsIgnoreCase("ESP") ||
					countryCodeISO3.equalsIgnoreCase("SWE") ||
					countryCodeISO3.equalsIgnoreCase("GBR") ||
					countryCodeISO3.equalsIgnoreCase("ISL") ||
					countryCodeISO3.equalsIgnoreCase("LIE") ||
					countryCodeISO3.equalsIgnoreCase("NOR"));
			}
		}
		// Besides two-letter codes, this list also accepts three-digit country strings, which a
		// Locale can carry as its country.
		return (countryCode.equalsIgnoreCase("AT") ||
			countryCode.equalsIgnoreCase("040") ||
			countryCode.equalsIgnoreCase("BE") ||
			countryCode.equalsIgnoreCase("056") ||
			countryCode.equalsIgnoreCase("BG") ||
			countryCode.equalsIgnoreCase("100") ||
			countryCode.equalsIgnoreCase("HR") ||
			countryCode.equalsIgnoreCase("191") ||
			countryCode.equalsIgnoreCase("CY") ||
			countryCode.equalsIgnoreCase("196") ||
			countryCode.equalsIgnoreCase("CZ") ||
			countryCode.equalsIgnoreCase("203") ||
			countryCode.equalsIgnoreCase("DK") ||
			countryCode.equalsIgnoreCase("208") ||
			countryCode.equalsIgnoreCase("EE") ||
			countryCode.equalsIgnoreCase("233") ||
			countryCode.equalsIgnoreCase("FI") ||
			countryCode.equalsIgnoreCase("246") ||
			countryCode.equalsIgnoreCase("FR") ||
			countryCode.equalsIgnoreCase("250") ||
			countryCode.equalsIgnoreCase("DE") ||
			countryCode.equalsIgnoreCase("276") ||
			countryCode.equalsIgnoreCase("GR") ||
			countryCode.equalsIgnoreCase("300") ||
			countryCode.equalsIgnoreCase("HU") ||
			countryCode.equalsIgnoreCase("348") ||
			countryCode.equalsIgnoreCase("IE") ||
			countryCode.equalsIgnoreCase("372") ||
			countryCode.equalsIgnoreCase("IT") ||
			countryCode.equalsIgnoreCase("380") ||
			countryCode.equalsIgnoreCase("LV") ||
			countryCode.equalsIgnoreCase("428") ||
			countryCode.equalsIgnoreCase("LT") ||
			countryCode.equalsIgnoreCase("440") ||
			countryCode.equalsIgnoreCase("LU") ||
			countryCode.equalsIgnoreCase("442") ||
			countryCode.equalsIgnoreCase("MT") ||
			countryCode.equalsIgnoreCase("470") ||
			countryCode.equalsIgnoreCase("NL") ||
			countryCode.equalsIgnoreCase("528") ||
			countryCode.equalsIgnoreCase("PL") ||
			countryCode.equalsIgnoreCase("616") ||
			countryCode.equalsIgnoreCase("PT") ||
			countryCode.equalsIgnoreCase("620") ||
			countryCode.equalsIgnoreCase("RO") ||
			countryCode.equalsIgnoreCase("642") ||
			countryCode.equalsIgnoreCase("SK") ||
			countryCode.equalsIgnoreCase("703") ||
			countryCode.equalsIgnoreCase("SI") ||
			countryCode.equalsIgnoreCase("705") ||
			countryCode.equalsIgnoreCase("ES") ||
			countryCode.equalsIgnoreCase("724") ||
			countryCode.equalsIgnoreCase("SE") ||
			countryCode.equalsIgnoreCase("752") ||
			countryCode.equalsIgnoreCase("GB") ||
			countryCode.equalsIgnoreCase("826") ||
			countryCode.equalsIgnoreCase("IS") ||
			countryCode.equalsIgnoreCase("352") ||
			countryCode.equalsIgnoreCase("LI") ||
			countryCode.equalsIgnoreCase("438") ||
			countryCode.equalsIgnoreCase("NO") ||
			countryCode.equalsIgnoreCase("578"));

	}

	@Deprecated()
	public static boolean isSdkAtLeastGingerbread()
	{
		final int sdk = android.os.Build.VERSION.SDK_INT;
		boolean isSdkAtLeastGingerbread = (sdk >= Build.VERSION_CODES.GINGERBREAD);
		return isSdkAtLeastGingerbread;
	}

	/**
	 * Returns true only when accessibility is on and an enabled service's id contains this app's
	 * package name; another app's service being enabled is not enough. A null or empty enabled
	 * list gives false, as does any RuntimeException from the manager.
	 */
	public static boolean isAccessibilityServiceEnabled(Context context)
	{
		DebugLog.debug("doWeHaveAccessibilityEnabled");

		AccessibilityManager accessibilityManager = (AccessibilityManager) context
			.getSystemService(Context.ACCESSIBILITY_SERVICE);

		// When accessibility is off overall, no service list is read and the answer is false.
		if (accessibilityManager.isEnabled())
		{
			DebugLog.debug("accessibilityManager is ENABLED");

			try {

				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				{
					List<AccessibilityServiceInfo> enabledServiceInfoList =
						accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityEvent.TYPES_ALL_MASK);
					if ((enabledServiceInfoList != null) && (enabledServiceInfoList.size() > 0))
					{
						// Check whether one of the enabled services belongs to this package
						boolean isFound = false;
						for (AccessibilityServiceInfo service : enabledServiceInfoList)
						{
							if (service != null)
							{
								String serviceId = service.getId();
								// Service ids have the form package/class, so an id belonging to
								// this app's own service contains its package name.
								if ((serviceId != null)
									&& (serviceId.contains(context.getPackageName())))
								{
									isFound = true;
									Logger.log("SetUpHelper", " The accessibility MMG service is indeed enabled");
									break;
								}
							}

						}
						if (isFound == false) {
							Logger.log("SetUpHelper", " The MMG accessibility is not enabled even if there is other services enabled");
							return false;
						}
						return true;
					}
					return false;
				}
				else
				{
					return true; // The enabled service list is not available before API 14
				}
			}
			catch (RuntimeException e)
			{
				return false;
			}
		}
		return false;

	}

	@Deprecated
	public static boolean isLegacyCheckPassed() {
		return true;
	}

	/**
	 * Returns true in every case, so it never sends AppLauncher.startMonitorAndOpenHome to the
	 * uninstall protection screen.
	 */
	public static boolean isSetupCheckPassed (Context context){
		return true;
	}

	@Deprecated
	public static boolean isLegacyTabletCheckPassed() {
		return true;
	}

	/**
	 * The app control finds the app in front through the usage stats, so it works while the
	 * usage access is granted.
	 */
	public static boolean isAppControlServiceEnabled(Context context) {
		// Any mode other than MODE_ALLOWED counts as not enabled, including MODE_DEFAULT, as does
		// a missing AppOpsManager.
		AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
		return appOps != null && appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
				Process.myUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
	}
}
