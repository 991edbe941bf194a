/*
 * Implements the message repository on the app's shared SQLite helper. Both read methods open the
 * readable database, pass a query object and an empty list to Stats.useDBAccessNoSuspend, and
 * return that list right after the call. They rely on the query object having filled it by then.
 * Saving runs inside MyDatabaseUtil.transactionWithDBAccessCount. The missing-user check asks the
 * Realm store or the SQLite raw-data store, as DBConfig.useRawDataStoreRealm selects.
 */
package com.fennoria.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.fennoria.db.realm.MyRawDataRealm;
import com.fennoria.db.sqlite.MyRawDataSQLite;
import com.fennoria.db_api.DBConfig;
import com.fennoria.db_api.MessageRepository;
import com.fennoria.db_api.model.MessageThreadTabRecord;
import com.fennoria.db_api.model.TabRecord;
import com.fennoria.domain.AccountId;
import com.fennoria.domain.Stats;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import jp.quasatro.util.MyLog;

import twitter4j.DirectMessage;

public final class MessageRepositoryImpl implements MessageRepository {
    public final Context context;

    public MessageRepositoryImpl(Context context) {
        this.context = context;
    }

    @Override
    public List<com.fennoria.db_api.model.MessageThreadTabRecord> getMessageEventThreadList(long tabId) {
        MyLog.dd("start");
        SQLiteDatabase db = MyDatabaseUtil.DatabaseHelper.Companion.getInstance(context).getReadableDatabase();
        ArrayList arrayList = new ArrayList();
        Stats.INSTANCE.useDBAccessNoSuspend(new MessageEventThreadListLambda(db, tabId, arrayList));
        return arrayList;
    }

    @Override
    public List<TabRecord> getMessageThread(long tabId, long userId, boolean showFromBottom) {
        MyLog.dd("tabid[" + tabId + "], userId[" + userId + "], showFromBottom[" + showFromBottom + "]");
        SQLiteDatabase db = MyDatabaseUtil.DatabaseHelper.Companion.getInstance(context).getReadableDatabase();
        ArrayList arrayList = new ArrayList();
        // showFromBottom is passed through unchanged and picks the ascending or descending did
        // order inside MessageThreadLambda.
        Stats.INSTANCE.useDBAccessNoSuspend(new MessageThreadLambda(db, showFromBottom, tabId, userId, arrayList));
        return arrayList;
    }

    @Override
    public Set<Long> getNonExistDMUserIds(Set<Long> userIdSet) {
        Set<Long> existDMUserIds;
        // The flag chooses which raw-data store answers, so the result follows whichever store
        // currently holds the DM data.
        if (DBConfig.useRawDataStoreRealm) {
            existDMUserIds = MyRawDataRealm.INSTANCE.getExistDMUserIds(context, userIdSet);
        } else {
            existDMUserIds = MyRawDataSQLite.INSTANCE.getExistDMUserIds(context, userIdSet);
        }
        // A null answer from the store means nothing can be filtered, so the input set is returned
        // as is and every id counts as non-existing.
        if (existDMUserIds != null) {
            // This keeps only ids the store does not know. For example, input {1, 2, 3} with
            // existing {2} yields {1, 3}.
            HashSet result = new HashSet();
            Iterator<Long> it = userIdSet.iterator();
            while (it.hasNext()) {
                Long next = it.next();
                long userId = next.longValue();
                if (!existDMUserIds.contains(Long.valueOf(userId))) {
                    result.add(Long.valueOf(userId));
                }
            }
            return result;
        }
        return userIdSet;
    }

    @Override
    public int saveDMEventTabRecords(long tabId, List<? extends DirectMessage> result, AccountId accountId) {
        Integer transactionWithDBAccessCount = MyDatabaseUtil.INSTANCE.transactionWithDBAccessCount(context, new SaveDMEventTabRecordsLambda(result, tabId, accountId));
        // A null count from the transaction helper is reported as zero records saved.
        return transactionWithDBAccessCount != null ? transactionWithDBAccessCount.intValue() : 0;
    }
}
