/*
 * Runs the raw-data migration to Realm as a background task with a horizontal progress dialog.
 * onPreExecute shows the dialog, and doInBackground runs MigrateToRealmLambda through
 * Stats.useDBAccessNoSuspend. The lambda's [total, index] progress values drive the dialog.
 * onPostExecute closes the dialog, saves RAW_DATA_MIGRATED when the lambda set
 * mMigratedAppContext, and then runs the follow-up Runnable. The context is held weakly, so if it
 * is gone when the background step starts, nothing is migrated and no status is saved.
 */
package com.fennoria.db;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fennoria.domain.Stats;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import jp.quasatro.util.DialogUtil;
import jp.quasatro.util.MyAsyncTask;

public final class MigrateToRealmTask extends MyAsyncTask<Void, Integer, Void> {
    public final WeakReference<Context> mContextRef;
    public final Runnable mAfterLogic;
    /**
     * volatile because the background thread writes it and onPostExecute reads it on another
     * thread.
     */
    public volatile Context mMigratedAppContext;

    public MigrateToRealmTask(Context context, Runnable runnable) {
        super();
        mAfterLogic = runnable;
        mContextRef = new WeakReference<>(context);
    }

    @Override
    public Void doInBackground(Void... params) {
        Context context;
        if ((context = (Context) mContextRef.get()) == null) {
            return null;
        }

        long start = System.currentTimeMillis();
        Stats.INSTANCE.useDBAccessNoSuspend(new MigrateToRealmLambda(this, context, start));
        return null;
    }

    @Override
    public void onPostExecute(Void v) {
        myCloseProgressDialog();

        // RAW_DATA_MIGRATED is written only when the copy in doInBackground completed.
        if (mMigratedAppContext != null) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mMigratedAppContext).edit();
            editor.putInt("RealmMigrationStatus", RealmMigrationStatus.RAW_DATA_MIGRATED.getRawValue());
            editor.apply();
        }

        // The follow-up runs whether or not the migration succeeded, so it must check the saved
        // status itself if it needs to know.
        mAfterLogic.run();

        super.onPostExecute(v);
    }

    @Override
    public void onPreExecute() {
        if (mDialog == null) {
            mDialog = DialogUtil.INSTANCE.showHorizontalProgressDialog((Context)this.mContextRef.get(), "Updating...", 5);
        }

        super.onPreExecute();
    }

    @Override
    public void onProgressUpdate(Integer... values) {
        // Values are expected as [max, progress]. Shorter arrays leave the dialog unchanged but
        // are still passed on.
        if (values.length >= 2) {
            if (mDialog != null) {
                mDialog.setMax((Integer) values[0]);
            }

            if (mDialog != null) {
                mDialog.setProgress((Integer) values[1]);
            }
        }

        super.onProgressUpdate((Integer[]) Arrays.copyOf(values, values.length));
    }
}
