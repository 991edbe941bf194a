/*
 * Empties the shared preferences that PrefUtil returns for a context, through one stateless
 * INSTANCE. clearPreferences returns true after commit is called. If any exception is thrown, it
 * logs the exception, shows its message in a long Toast and returns false.
 */
package com.fennoria.config_impl.usecase;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.fennoria.common.util.PrefUtil;

import jp.quasatro.util.MyLog;

public final class ClearPreferencesUseCase {
    public static final ClearPreferencesUseCase INSTANCE = new ClearPreferencesUseCase();

    @SuppressLint("ApplySharedPref")
    public final boolean clearPreferences(Context context) {
        try {
            SharedPreferences sharedPreferences = PrefUtil.INSTANCE.getSharedPreferences(context);
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.clear();
            edit.commit(); // use commit instead of apply
            return true;
        } catch (Exception e) {
            MyLog.e(e);
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
            return false;
        }
    }
}
