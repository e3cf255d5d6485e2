/*
 * Reads and writes three app settings (owner name, sound id, excluded devices) in the default
 * shared preferences for the given context. Each getter and setter re-fetches that preferences
 * object, so values written through a setter are seen by the matching getter.
 */
package com.sydario.serviceplease;

import android.content.Context;
import android.preference.PreferenceManager;

public class AppPrefs {
    private static String _ownerNameKey = "ownerNamePref";
    private static String _soundIdKey = "soundIdPref";
    private static String _excludedDevicesKey = "excludedDevicesPref";

    public static String getOwnerName(Context context) {
        // Returns an empty string when no owner name has been stored yet.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(_ownerNameKey, "");
    }

    public static int getSoundId(Context context) {
        // Falls back to 0 when no sound id has been saved, so callers must treat 0 as "not set".
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(_soundIdKey, 0);
    }

    public static String getExcludedDevices(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(_excludedDevicesKey, "");
    }

    public static void setOwnerName(String ownerName, Context context) {
        // commit() writes synchronously on the calling thread; its boolean success result is
        // ignored here.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(_ownerNameKey, ownerName).commit();
    }

    public static void setSoundId(int soundId, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(_soundIdKey, soundId).commit();
    }

    public static void setExcludedDevices(String excludedDevices, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(_excludedDevicesKey, excludedDevices).commit();
    }

}
