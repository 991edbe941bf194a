/*
 * Deletes one account. doInBackground drops the first matching entry from the saved account list
 * and saves that list again. It then removes the account's tab rows and tab-info rows from the
 * database in a single transaction. The config list is matched by screenName, but the database
 * rows are matched by userId. onPostExecute then calls TPCoreUtil.doRestartAfter1Second.
 */
package com.fennoria.task;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.fennoria.AccountConfig;
import com.fennoria.TPAccount;
import com.fennoria.core.db.MyDatabaseUtil;
import com.fennoria.core.util.TPCoreUtil;
import com.fennoria.db.SQLiteUtil;
import com.fennoria.domain.Stats;

import java.util.List;

import jp.quasatro.a.g;
import jp.quasatro.a.h;

import kotlin.c.b.f;

public final class DeleteAccountTask extends g<Void, Void, Void> {

    /**
     * The account to delete; only its screenName and userId are read.
     */
    private final TPAccount mAccount;
    private final Context mContext;

    public DeleteAccountTask(TPAccount account, Context context) {
        mAccount = account;
        mContext = context;
    }

    @Override
    protected final Void doInBackground(Void... params) {
        h.a("DeleteAccountTask: start");
        long t = System.currentTimeMillis();


        // アカウント設定削除
        List<TPAccount> accounts = AccountConfig.getAccountsWithNewInstance(mContext);
        // size is read once, and the loop breaks right after its single remove. Only the first
        // entry for which f.a holds on the two screen names is dropped, so a duplicate stays.
        int size = accounts.size();
        for (int i = 0; i < size; ++i) {
            TPAccount account = accounts.get(i);
            if (f.a((Object) account.screenName, (Object) mAccount.screenName)) {
                accounts.remove(i);
                break;
            }
        }
        // Runs even when nothing matched, in which case the list is saved unchanged.
        AccountConfig.INSTANCE.save(accounts, mContext);
        h.a("DeleteAccountTask: accounts deleted. elapsed[{elapsed}ms]", t);


        // アカウントに紐づくタブとタブ情報を削除
        Stats.sDBAccessingCount++;
        // Stats.incClosedDBAccessCount in the finally block pairs with the increment above once
        // the transaction has begun, even if a delete throws.
        SQLiteDatabase writableDB = MyDatabaseUtil.getWritableDatabaseWithRetry(mContext);
        SQLiteUtil.beginTransactionNonExclusive(writableDB);
        int tab_records = 0;
        int account_tab_info_records = 0;
        try {
            // tab_record must be cleared first, because its tabids are found through
            // account_tab_info, which the next line empties for this account. Swapping the two
            // deletes would leave tab_record rows behind.
            tab_records = writableDB.delete("tab_record", "tabid IN (SELECT tabid FROM account_tab_info WHERE account_id=?)", new String[]{String.valueOf(mAccount.userId)});
            account_tab_info_records = writableDB.delete("account_tab_info", "account_id=?", new String[]{"" + mAccount.userId});
            // Without this call, endTransaction rolls back both deletes, so an exception from
            // either delete undoes both.
            writableDB.setTransactionSuccessful();
        } finally {
            writableDB.endTransaction();
            Stats.incClosedDBAccessCount();
        }
        h.a("DeleteAccountTask: deleted tab_record[" + tab_records + "records], account_tab_info[" + account_tab_info_records + "records] elapsed[{elapsed}ms]", t);


        return null;
    }

    public final Context getMContext$fennoRia_freeRelease() {
        return mContext;
    }

    @Override
    protected final void onPostExecute(Void aVoid) {
        // The restart call below comes after the deletes, because onPostExecute follows
        // doInBackground.
        super.onPostExecute(aVoid);

        // 1秒後に再起動させてみる
        TPCoreUtil.doRestartAfter1Second(mContext);
    }
}
