/*
 * Returns the SharedPreferences the app uses, or null for a null Context, switching to a named
 * private file when a test has set one.
 */
package com.fennoria.core.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefUtil {

    /**
     * When this static name is non-null, it redirects every later caller until it is set back to
     * null.
     */
    public static String mSharedPreferencesFilenameForTesting = null;

    public static SharedPreferences getSharedPreferences(Context context) {
        if (context == null) {
            return null;
        }

        if (mSharedPreferencesFilenameForTesting != null) {
            return context.getSharedPreferences(mSharedPreferencesFilenameForTesting, Context.MODE_PRIVATE);
        } else {
            return PreferenceManager.getDefaultSharedPreferences(context);
        }
    }

}
