/*
 * Runs the base task on a FennoRia activity and, once it completes, records the migration-done
 * preference values and clears the DBConfig flag. It then resumes activity setup with the saved
 * Bundle. The activity is held only weakly, so if it has been collected the preferences are left
 * untouched and setup is not resumed.
 */
package com.fennoria.task;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.fennoria.FennoRia;
import com.fennoria.core.util.DeleteAllTabRecordsTaskBase;
import com.fennoria.db.DBConfig;

import java.lang.ref.WeakReference;

/**
 * After the base task's work, marks the Realm migration as done and resumes FennoRia setup with
 * the saved instance state.
 */
public class DeleteAllTabRecordsAndRunSetupDelayed1AfterTask extends DeleteAllTabRecordsTaskBase {

    private final WeakReference<FennoRia> mFennoRiaWeakReference;
    private final Bundle mSavedInstanceState;

    public DeleteAllTabRecordsAndRunSetupDelayed1AfterTask(FennoRia paramFennoRia, Bundle savedInstanceState) {
        super(paramFennoRia);
        this.mFennoRiaWeakReference = new WeakReference<>(paramFennoRia);
        mSavedInstanceState = savedInstanceState;
    }

    @Override
    protected void onPostExecute(Void paramVoid) {
        // The base post step runs before the null check, so it happens even when the activity is
        // gone.
        super.onPostExecute(paramVoid);
        if (mFennoRiaWeakReference.get() == null) {
            return;
        }

        // Realm変換完了のフラグを設定
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        editor.putInt("RealmMigrationStatus", 2);   // 2:done
        editor.putBoolean("RealmOOMDetected", false);
        editor.putBoolean("UseRawDataStoreRealm", false);
        // The static flag changes in memory at once, while apply writes the preference values
        // asynchronously, so the running process already sees the new value.
        DBConfig.useRawDataStoreRealm = false;

        editor.apply();

        // 再開
        FennoRia localFennoRia = mFennoRiaWeakReference.get();
        localFennoRia.setupDelayed1AfterIntentDataLoaded(mSavedInstanceState);
    }
}
