/*
 * Holds the SharedPreferences key strings and default values that the settings screen reads and
 * writes for flash, ringtone, detection, alarm and volume.
 */
package com.raltania.claptofindphone.AppContent;

public class PrefKeys {
	static public String flashKey = "ces";
	static public boolean flashEnabled = true;
	static public String ringtoneKey = "vfd";
	static public int ringtoneDefault = 0;
	static public String detectKey = "nyd";
	static public boolean detectEnabled = true;
	static public String alarmKey = "br";
	static public boolean alarmEnabled = true;
	static public String volumeKey = "bt";
}
