/*
 * Wraps one SharedPreferences file, opened from an Activity in the given mode, with typed reads
 * and writes that go through a single stored Editor. edit() must run before any put, remove, clear
 * or commit, because they all use the editor field, which stays null until then. The put methods
 * return the Editor so calls can chain, and each edit() replaces the stored editor.
 */
package jp.co.quatevan.smartphone.sdk.common.utils;

import android.app.Activity;
import android.content.SharedPreferences;

public class PreferencesLogic {
    /**
     * Every instance opens this same file name, so all instances share one set of preferences.
     */
    public static final String PREF_KEY = "QUATEVAN";
    public SharedPreferences preferences;
    public SharedPreferences.Editor editor;

    /**
     *
     * @param activity {@link Activity}
     * @param modeFlag モード
     * @see android.content.Context#MODE_PRIVATE
     */
    public PreferencesLogic(Activity activity, int modeFlag) {
        preferences = activity.getSharedPreferences(PREF_KEY, modeFlag);
    }

    public SharedPreferences.Editor edit() {
        editor = preferences.edit();
        return editor;
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public boolean getBool(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public SharedPreferences.Editor putInt(String key, int value) {
        return editor.putInt(key, value);
    }

    public SharedPreferences.Editor putLong(String key, long value) {
        return editor.putLong(key, value);
    }

    public SharedPreferences.Editor putFloat(String key, float value) {
        return editor.putFloat(key, value);
    }

    public SharedPreferences.Editor putString(String key, String value) {
        return editor.putString(key, value);
    }

    public SharedPreferences.Editor putBoolean(String key, boolean value) {
        return editor.putBoolean(key, value);
    }

    public SharedPreferences.Editor remove(String key) {
        return editor.remove(key);
    }

    public SharedPreferences.Editor clear() {
        return editor.clear();
    }

    public boolean commit() {
        return editor.commit();
    }
}
