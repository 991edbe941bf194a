/*
 * Copies every row of the SQLite raw_data table into a freshly deleted Realm file as RORawData
 * objects, reporting progress through the owning MigrateToRealmTask. Inside runWithRealmInstance
 * the cursor is walked row by row. A transaction is opened lazily and committed after every 50
 * inserted objects, with a final commit for the rest. On a RuntimeException or Error the open
 * transaction is cancelled and the method returns early. task.mMigratedAppContext is set only
 * after the copy loop completes, and the task reads that field afterwards to record the migration
 * as done.
 */
package com.fennoria.db;

import android.database.Cursor;
import android.content.Context;

import com.fennoria.db.realm.MyRawDataRealm;
import com.fennoria.db.realm.RORawData;
import com.fennoria.domain.RowType;

import io.realm.Realm;
import io.realm.exceptions.RealmException;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import jp.quasatro.util.MyLog;

public final class MigrateToRealmLambda extends Lambda implements Function0 {
    public final MigrateToRealmTask task;
    public final Context context;
    public final long startTick;

    public MigrateToRealmLambda(MigrateToRealmTask task, Context context, long startTick) {
        super(0);
        this.task = task;
        this.context = context;
        this.startTick = startTick;
    }

    @Override
    public final Object invoke() {
        Object result;
        try {
            // Deleting the Realm file first means the copy starts from an empty store, so rows
            // from an earlier attempt are not kept next to the new ones.
            MyRawDataRealm.INSTANCE.deleteRealmFile(context);
            MyLog.dWithElapsedTime("realm, deleteRealm: [{elapsed}ms]", startTick);
            result = MyRawDataRealm.INSTANCE.runWithRealmInstance(context, new MyRawDataRealm.RunnableWithRealmInstance<Void>() {
                @Override
                public Void run(Realm realm) {
                    Cursor c;
                    RORawData rd;
                    MyLog.dd("beginTransaction");

                    // This counts the rows added in the open Realm transaction. A value of 0 means
                    // the current batch holds no rows yet.
                    int insertCountPerTransaction = 0;

                    c = MyDatabaseUtil.INSTANCE.getReadableDatabase(context).rawQuery("SELECT row_type, did, json, created_at, updated_at FROM raw_data", new String[0]);
                    c.moveToFirst();

                    int count = c.getCount();
                    // Sending [total, 0] before any row lets the progress dialog set its maximum
                    // first.
                    task.publishProgress(new Integer[]{count, 0});

                    try {
                        for(int i = 0; i < count; ++i) {

                            // 50 行以上だったらコミット
                            if (insertCountPerTransaction >= 50) {
                                realm.commitTransaction();
                                insertCountPerTransaction = 0;
                                MyLog.dd("commit[" + i + "/" + count + "]");
                            }

                            RowType rowType = RowType.Companion.fromInt(c.getInt(0));
                            long did = c.getLong(1);
                            String json = c.getString(2);
                            long createdAt = c.getLong(3);
                            long updatedAt = c.getLong(4);

                            try {
                                // The transaction is opened for the first row and again after each
                                // batch commit, because the commit above leaves none open.
                                if (!realm.isInTransaction()) {
                                    realm.beginTransaction();
                                }

                                rd = realm.<RORawData>createObject(RORawData.class);
                                MyRawDataRealm.INSTANCE.setRawDataFields(rd, rowType, did, json, createdAt, updatedAt);
                                ++insertCountPerTransaction;
                            } catch (RealmException e) {
                                MyLog.e((Throwable) e);
                            }

                            // The second value is the zero-based index of the row just handled,
                            // and the first stays the total.
                            task.publishProgress(new Integer[]{count, i});
                            c.moveToNext();
                        }

                        c.close();
                        MyLog.dd("commit[" + count + "/" + count + "]");

                        // The final commit runs only if a transaction is still open.
                        if (realm.isInTransaction()) {
                            realm.commitTransaction();
                        }
                    } catch (RuntimeException e) {
                        c.close();
                        if (realm.isInTransaction()) {
                            realm.cancelTransaction();
                        }
                        MyLog.e((Throwable) e);
                        return null;
                    } catch (Error e) {
                        c.close();
                        if (realm.isInTransaction()) {
                            realm.cancelTransaction();
                        }
                        MyLog.e((Throwable) e);
                        return null;
                    }

                    task.publishProgress(new Integer[]{count, count});
                    // A non-null value is what tells onPostExecute that the copy finished, so it
                    // must be set only on this path.
                    task.mMigratedAppContext = context.getApplicationContext();
                    MyLog.dWithElapsedTime("realm, commit: count[" + count + "] [{elapsed}ms]", startTick);

                    // The Realm object count is only logged, so it can be compared with the source
                    // row count.
                    long realmCount = realm.where(RORawData.class).count();

                    MyLog.dWithElapsedTime("realm, query: count[" + realmCount + "]" + "[{elapsed}ms]", startTick);

                    return null;
                }
            });
        } catch (OutOfMemoryError e) {
            // An OutOfMemoryError escaping the Realm run is logged and turned into a Unit result
            // instead of ending the task.
            MyLog.e((Throwable) e);
            result = Unit.INSTANCE;
        }

        return result;
    }
}
