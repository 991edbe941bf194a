/*
 * Decides at startup whether setup must wait for a Realm-related background task, using the
 * integer "RealmMigrationStatus" in default shared preferences. Status 0 means SQLite raw_data
 * rows may still need moving. Any other value means Realm should already be in use, so its
 * database file is checked. doRealmMigration returns true when it has started a task that takes
 * over the rest of setup, and false when the caller should continue on its own.
 */
package com.fennoria.usecase;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.fennoria.FennoRia;
import com.fennoria.core.db.MyDatabaseUtil;
import com.fennoria.core.db.realm.MigrateToRealmTask;
import com.fennoria.db.SQLiteUtil;
import com.fennoria.db.realm.MyRawDataRealm;
import com.fennoria.task.DeleteAllTabRecordsAndRunSetupDelayed1AfterTask;

import jp.quasatro.util.Logger;

/**
 * Realmマイグレーション ユースケース
 * <ul>
 *     <li>まだ行っていなければRealmに移行する</li>
 * </ul>
 */
public class RealmMigrationUseCase {
    private final FennoRia tp;

    public RealmMigrationUseCase(FennoRia tp) {
        this.tp = tp;
    }

    public boolean doRealmMigration(final Bundle savedInstanceState) {
        Context context = tp.getApplicationContext();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        int status = pref.getInt("RealmMigrationStatus", 0);
        Logger.info("Realm migration[" + status + "]");
        switch (status) {
            case 0: {

                // check raw_data count
                final int rawDataCount = SQLiteUtil.getIntVal(MyDatabaseUtil.getReadableDatabase(tp),
                        "SELECT count(*) FROM raw_data", null, 0);
                Logger.verbose("realm, raw data count:[" + rawDataCount + "]");
                // With rows left, MigrateToRealmTask runs and its callback resumes setup through
                // setupDelayed1AfterIntentDataLoaded with the same saved state. The stored status
                // is not changed here.
                if (rawDataCount > 0) {
                    // まだSQLiteのRawDataが残っている場合は、Realmに移行する
                    new MigrateToRealmTask(tp, new Runnable() {
                        @Override
                        public void run() {
                            tp.setupDelayed1AfterIntentDataLoaded(savedInstanceState);
                        }
                    }).parallelExecute();
                    return true;    // この後の処理は移行に任せる

                } else {
                    // ステータス更新
                    SharedPreferences.Editor edit = pref.edit();
                    // An empty raw_data table skips migration and jumps straight to status 2, so
                    // the file check in the default branch first runs on the next launch.
                    edit.putInt("RealmMigrationStatus", 2);
                    edit.apply();
                }
                break;
            }
            default: {
                // Realmが使用可能かを確認する
                long start = System.nanoTime();
                final boolean ok = MyRawDataRealm.isValidDB(context);
                // Integer division drops the remainder, e.g. 1,234,567 ns gives 1234 us.
                long elapsedUs = (System.nanoTime() - start) / 1000;    // ns -> us

                Logger.debug("Realm DB File check[" + ok + "] elapsed[" + elapsedUs + "us]");

                // An unusable Realm file is reported to analytics with the elapsed time in the
                // content path. Tab records are then deleted by a task that also continues setup.
                if (!ok) {
                    tp.getFirebaseAnalytics().selectContent(
                            "/error/recovery_from_invalid_realm_db?elapsedus=" + elapsedUs);

                    // タブのレコードをすべて削除してからセットアップを継続させる
                    new DeleteAllTabRecordsAndRunSetupDelayed1AfterTask(tp, savedInstanceState).parallelExecute();
                    return true;    // この後の処理はタスクに任せる
                }

                // 旧ステータス 1 は 2 に更新する
                if (status == 1) {
                    // Status 1 only reaches this point when the file check passed, so it is raised
                    // to 2 after a valid database.
                    SharedPreferences.Editor edit = pref.edit();
                    edit.putInt("RealmMigrationStatus", 2);
                    edit.apply();
                }
                break;
            }
        }
        return false;
    }
}
