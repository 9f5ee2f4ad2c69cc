package com.teldelin.bo;

import com.teldelin.util.Logger;

import java.io.Serializable;

/**
 * Usage of one app split into 24 hourly buckets, hour1 to hour24. Values added through
 * addUsageForHour are minutes, capped at 60 per bucket. The setters store whatever they get, with
 * no conversion or cap. The class uses the default serial version ID, so adding, removing or
 * renaming fields makes forms serialized before the change unreadable.
 */
public class AppUsage implements Serializable{
	private String appLabel;
	/**
	 * Starts as an empty string while appLabel starts as null. The logs print appLabel, so they
	 * show null until it is set.
	 */
	private String appName = "";
	private boolean systemApp = false;
	private boolean systemAppUpdated = false;
	private float hour1 = 0;
	private float hour3 = 0;
	private float hour5 = 0;
	private float hour7 = 0;
	private float hour9 = 0;
	private float hour11 = 0;
	private float hour13 = 0;
	private float hour15 = 0;
	private float hour17 = 0;
	private float hour19 = 0;
	private float hour21 = 0;
	private float hour23 = 0;
	private float hour2 = 0;
	private float hour4 = 0;
	private float hour6 = 0;
	private float hour8 = 0;
	private float hour10 = 0;
	private float hour12 = 0;
	private float hour14 = 0;
	private float hour16 = 0;
	private float hour18 = 0;
	private float hour20 = 0;
	private float hour22 = 0;
	private float hour24 = 0;

	public String getAppLabel() {
		return appLabel;
	}

	public String getAppName() {
		return appName;
	}

	public float getHour1() {
		return hour1;
	}

	public float getHour10() {
		return hour10;
	}

	public float getHour11() {
		return hour11;
	}

	public float getHour12() {
		return hour12;
	}

	public float getHour13() {
		return hour13;
	}

	public float getHour14() {
		return hour14;
	}

	public float getHour15() {
		return hour15;
	}

	public float getHour16() {
		return hour16;
	}

	public float getHour17() {
		return hour17;
	}

	public float getHour18() {
		return hour18;
	}

	public float getHour19() {
		return hour19;
	}

	public float getHour2() {
		return hour2;
	}

	public float getHour20() {
		return hour20;
	}

	public float getHour21() {
		return hour21;
	}

	public float getHour22() {
		return hour22;
	}

	public float getHour23() {
		return hour23;
	}

	public float getHour24() {
		return hour24;
	}

	public float getHour3() {
		return hour3;
	}

	public float getHour4() {
		return hour4;
	}

	public float getHour5() {
		return hour5;
	}

	public float getHour6() {
		return hour6;
	}

	public float getHour7() {
		return hour7;
	}

	public float getHour8() {
		return hour8;
	}

	public float getHour9() {
		return hour9;
	}

	/**
	 * Sums all 24 buckets in whatever units they hold. If they are filled only through
	 * addUsageForHour, the result is at most 24 × 60 = 1440 minutes, and an untouched object gives
	 * 0. Logs on every call.
	 */
	public float getTotalUsageSofar()
	{
		float totalUsage = 0;

		// Float addition is not associative, so changing the summation order can change the last
		// digits of the result.
		totalUsage += hour2;
		totalUsage += hour4;
		totalUsage += hour6;
		totalUsage += hour8;
		totalUsage += hour10;
		totalUsage += hour12;
		totalUsage += hour14;
		totalUsage += hour16;
		totalUsage += hour18;
		totalUsage += hour20;
		totalUsage += hour22;
		totalUsage += hour24;

		totalUsage += hour1;
		totalUsage += hour3;
		totalUsage += hour5;
		totalUsage += hour7;
		totalUsage += hour9;
		totalUsage += hour11;
		totalUsage += hour13;
		totalUsage += hour15;
		totalUsage += hour17;
		totalUsage += hour19;
		totalUsage += hour21;
		totalUsage += hour23;

		Logger.log("appUsage", "getTotalUsageSofar(): appPackage:"+appLabel+" total="+totalUsage);

		return totalUsage;
	}

	public boolean isSystemApp() {
		return systemApp;
	}

	public boolean isSystemAppUpdated() {
		return systemAppUpdated;
	}

	public void setAppLabel(String appLabel) {
		this.appLabel = appLabel;
	}

	public void setAppName (String appName) {
		this.appName  = appName;
	}

	/**
	 * Stores the value as given. The millisecond conversion and 60-minute cap of addUsageForHour
	 * do not apply here.
	 */
	public void setHour1(float d) {
		hour1 = d;
	}

	public void setHour10(float d) {
		hour10 = d;
	}

	public void setHour11(float d) {
		hour11 = d;
	}

	public void setHour12(float d) {
		hour12 = d;
	}

	public void setHour13(float d) {
		hour13 = d;
	}

	public void setHour14(float d) {
		hour14 = d;
	}

	public void setHour15(float d) {
		hour15 = d;
	}

	public void setHour16(float d) {
		hour16 = d;
	}

	public void setHour17(float d) {
		hour17 = d;
	}

	public void setHour18(float d) {
		hour18 = d;
	}

	public void setHour19(float d) {
		hour19 = d;
	}

	public void setHour2(float d) {
		hour2 = d;
	}

	public void setHour20(float d) {
		hour20 = d;
	}

	public void setHour21(float d) {
		hour21 = d;
	}

	public void setHour22(float d) {
		hour22 = d;
	}

	public void setHour23(float d) {
		hour23 = d;
	}

	public void setHour24(float d) {
		hour24 = d;
	}

	public void setHour3(float d) {
		hour3 = d;
	}

	public void setHour4(float d) {
		hour4 = d;
	}

	public void setHour5(float d) {
		hour5 = d;
	}

	public void setHour6(float d) {
		hour6 = d;
	}

	public void setHour7(float d) {
		hour7 = d;
	}

	public void setHour8(float d) {
		hour8 = d;
	}

	public void setHour9(float d) {
		hour9 = d;
	}

	public void setSystemApp(boolean systemApp) {
		this.systemApp = systemApp;
	}

	public void setSystemAppUpdated(boolean systemAppUpdated) {
		this.systemAppUpdated = systemAppUpdated;
	}

	/** Adds the given usage (in milliseconds) to the bucket of the given hour, in minutes. */
	public void addUsageForHour(float usage, int hour) {

		Logger.log("appUsage", "setUsageForHour(): appPackage:" + appLabel + " Hour=" + hour + " usage=" + usage);

		// Converts milliseconds to minutes, so 90000 ms gives 1.5. The divisor is the int 60000,
		// but the division is float because usage is a float.
		float usageInMinutes = usage/(1000*60);

		// Only hours 1 to 24 match a branch. A value such as 0 or 25 is logged and then changes
		// nothing.
		if (hour == 24)
		{
			// The addition is dropped whole rather than clamped. A bucket at 59 receiving 2
			// minutes stays at 59, because 59 > 58, while a bucket at 58 reaches exactly 60. So
			// this method never lifts a bucket past 60. Negative usage is not rejected and lowers
			// the bucket. The same rule repeats in every branch below.
			if (hour24 > 60 - usageInMinutes)
				return; //no point in allowing more than 60 minutes!
			hour24 = hour24+usageInMinutes;
		}
		else if (hour == 2)
		{
			if (hour2 > 60 - usageInMinutes)
				return; //no point in allowing more than 60 minutes!
			hour2 = hour2+usageInMinutes;
		}
		else if (hour == 4)
		{
			if (hour4 > 60 - usageInMinutes)
				return; //no point in allowing more than 60 minutes!
			hour4 = hour4+usageInMinutes;
		}
		else if (hour == 6)
		{
			if (hour6 > 60 - usageInMinutes)
				return; //no point in allowing more than 60 minutes!
			hour6 = hour6+usageInMinutes;
		}
		else if (hour == 8)
		{
			if (hour8 > 60 - usageInMinutes)
				return; //no point in allowing more than 60 minutes!
			hour8 = hour8+usageInMinutes;
		}
		else if (hour == 10)
		{
			if (hour10 > 60 - usageInMinutes)
				return; //no point in allowing more than 60 minutes!
			hour10 = hour10+usageInMinutes;
		}
		else if (hour == 12)
		{
			if (hour12 > 60 - usageInMinutes)
				return; //no point in allowing more than 60 minutes!
			hour12 = hour12+usageInMinutes;
		}
		else if (hour == 14)
		{
			if (hour14 > 60 - usageInMinutes)
				return; //no point in allowing more than 60 minutes!
			hour14 = hour14+usageInMinutes;
		}
		else if (hour == 16)
		{
			if (hour16 > 60 - usageInMinutes)
				return; //no point in allowing more than 60 minutes!
			hour16 = hour16+usageInMinutes;
		}
		else if (hour == 18)
		{
			if (hour18 > 60 - usageInMinutes)
				return; //no point in allowing more than 60 minutes!
			hour18 = hour18+usageInMinutes;
		}
		else if (hour == 20)
		{
			if (hour20 > 60 - usageInMinutes)
				return; //no point in allowing more than 60 minutes!
			hour20 = hour20+usageInMinutes;
		}
		else if (hour == 22)
		{
			if (hour22 > 60 - usageInMinutes)
				return; //no point in allowing more than 60 minutes!
			hour22 = hour22+usageInMinutes;
		}
		else if (hour == 1)
		{
			if (hour1 > 60-usageInMinutes)
				return; //no point in allowing more than 60 minutes!
			hour1 = hour1+usageInMinutes;
		}
		else if (hour == 3)
		{
			if (hour3 > 60 - usageInMinutes)
				return; //no point in allowing more than 60 minutes!
			hour3 = hour3+usageInMinutes;
		}
		else if (hour == 5)
		{
			if (hour5 > 60 - usageInMinutes)
				return; //no point in allowing more than 60 minutes!
			hour5 = hour5+usageInMinutes;
		}
		else if (hour == 7)
		{
			if (hour7 > 60 - usageInMinutes)
				return; //no point in allowing more than 60 minutes!
			hour7 = hour7+usageInMinutes;
		}
		else if (hour == 9)
		{
			if (hour9 > 60 - usageInMinutes)
				return; //no point in allowing more than 60 minutes!
			hour9 = hour9+usageInMinutes;
		}
		else if (hour == 11)
		{
			if (hour11 > 60 - usageInMinutes)
				return; //no point in allowing more than 60 minutes!
			hour11 = hour11+usageInMinutes;
		}
		else if (hour == 13)
		{
			if (hour13 > 60 - usageInMinutes)
				return; //no point in allowing more than 60 minutes!
			hour13 = hour13+usageInMinutes;
		}
		else if (hour == 15)
		{
			if (hour15 > 60 - usageInMinutes)
				return; //no point in allowing more than 60 minutes!
			hour15 = hour15+usageInMinutes;
		}
		else if (hour == 17)
		{
			if (hour17 > 60 - usageInMinutes)
				return; //no point in allowing more than 60 minutes!
			hour17 = hour17+usageInMinutes;
		}
		else if (hour == 19)
		{
			if (hour19 > 60 - usageInMinutes)
				return; //no point in allowing more than 60 minutes!
			hour19 = hour19+usageInMinutes;
		}
		else if (hour == 21)
		{
			if (hour21 > 60 - usageInMinutes)
				return; //no point in allowing more than 60 minutes!
			hour21 = hour21+usageInMinutes;
		}
		else if (hour == 23)
		{
			if (hour23 > 60 - usageInMinutes)
				return; //no point in allowing more than 60 minutes!
			hour23 = hour23+usageInMinutes;
		}
	}
}
