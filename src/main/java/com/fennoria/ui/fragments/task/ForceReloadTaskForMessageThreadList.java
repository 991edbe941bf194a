/*
 * Variant of ForceReloadTask for the message thread list that replaces only the database step. It
 * deletes the tab_record rows of both the received tab ("dm") and the sent tab ("sent_dm") of the
 * fragment's tab account, then prunes raw_data. Every other reload step comes from the base class.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.fennoria.core.db.MyDatabaseUtil;
import com.fennoria.db.RawDataUtil;
import com.fennoria.domain.Stats;
import com.fennoria.ui.fragments.MessageThreadListFragment;
import com.fennoria.ui.fragments.TimelineFragment;

import jp.quasatro.a.Logger;

/**
 * メッセージ一覧の再読み込みタスク。
 * 
 * スレッド一覧は受信と送信で2つのタブのデータが混在するため、両方のレコードを削除する。
 */
public class ForceReloadTaskForMessageThreadList extends ForceReloadTask {

    /**
     * Kept with its concrete type because the overridden method receives only a TimelineFragment,
     * and mTabAccountId is read from this subclass.
     */
    private MessageThreadListFragment mMessageThreadListFragment;

    public ForceReloadTaskForMessageThreadList(MessageThreadListFragment fragment, Context ctx) {
        super(fragment, ctx);
        
        mMessageThreadListFragment = fragment;
    }
    
    @Override
    protected void doDeleteTableRecords(long t, Context ctx, TimelineFragment instanceFragment) {
        // Incremented before the database is fetched, so the finally block's
        // incClosedDBAccessCount also balances it when db is null and the method returns early.
        Stats.sDBAccessingCount++;
        
        try {
            SQLiteDatabase db = MyDatabaseUtil.getWritableDatabaseWithRetry(ctx);
            if(db == null) {
                return;
            }

            int count;
            
            // Both tab ids are looked up in the same database by account and tab name, and the
            // tabs are created if they do not exist yet.
            long tabidRecv = MyDatabaseUtil.getTabIdOrCreate(db, mMessageThreadListFragment.mTabAccountId, "dm");
            long tabidSent = MyDatabaseUtil.getTabIdOrCreate(db, mMessageThreadListFragment.mTabAccountId, "sent_dm");
            
            // RECV tab_recordを削除
            {
                String table = "tab_record";
                String whereClause = "tabid=?";
                String args[] = {String.valueOf(tabidRecv)};
                count = db.delete(table, whereClause, args);
                Logger.debug("ForceReloadTaskForMessageThreadList: " + table + "(RECV) deleted [" + count + "] [{elapsed}ms]", t);
            }

            // SENT tab_recordを削除
            {
                String table = "tab_record";
                String whereClause = "tabid=?";
                String args[] = {String.valueOf(tabidSent)};
                count = db.delete(table, whereClause, args);
                Logger.debug("ForceReloadTaskForMessageThreadList: " + table + "(SENT) deleted [" + count + "] [{elapsed}ms]", t);
            }

            // raw_dataを削除
            RawDataUtil.doRemoveOldAndNotRelatedRawData(ctx, db);
            Logger.debug("ForceReloadTaskForMessageThreadList: raw_data deleted [{elapsed}ms]", t);
            
        } finally {
            Stats.incClosedDBAccessCount();  // ここで開放
        }
    }

}
