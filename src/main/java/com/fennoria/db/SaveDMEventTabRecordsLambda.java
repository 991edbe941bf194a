/*
 * Adds a DM_EVENT tab record for each direct message in the list that the tab does not already
 * hold, and returns how many were added. MessageRepositoryImpl passes it to
 * MyDatabaseUtil.transactionWithDBAccessCount, which calls it with the database.
 */
package com.fennoria.db;

import android.database.sqlite.SQLiteDatabase;

import com.fennoria.domain.AccountId;
import com.fennoria.domain.RowType;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import java.util.List;

import twitter4j.DirectMessage;

public final class SaveDMEventTabRecordsLambda extends Lambda implements Function1 {
    public final List result;
    public final long tabId;
    public final AccountId accountId;

    public SaveDMEventTabRecordsLambda(List result, long tabId, AccountId accountId) {
        super(1);
        this.result = result;
        this.tabId = tabId;
        this.accountId = accountId;
    }

    public final int invoke(SQLiteDatabase db) {
        int recordCount = 0;
        for (DirectMessage dm : (List<DirectMessage>)result) {
            // Messages already recorded for this tab are skipped, so saving the same list twice
            // adds zero records the second time.
            if (!MyDatabaseUtil.INSTANCE.hasTabRecord(db, tabId, RowType.DM_EVENT, dm.getId())) {
                MyDatabaseUtil.INSTANCE.addTabRecord(db,
                        tabId,
                        RowType.DM_EVENT,
                        dm.getId(),
                        dm.getSenderId() == accountId.getValue() ? dm.getRecipientId() : dm.getSenderId(),
                        null);
                ++recordCount;
            }
        }
        return recordCount;
    }

    @Override
    public Object invoke(Object db) {
        return invoke((SQLiteDatabase) db);
    }
}
