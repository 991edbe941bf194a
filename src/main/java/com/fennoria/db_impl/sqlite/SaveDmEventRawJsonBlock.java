/*
 * Writes a list of DM events, then a list of users, as raw JSON rows on the database it is handed,
 * and returns how many rows it wrote. SQLiteRawDataStore.saveDMEventRawJson runs it through
 * transactionWithDBAccessCountForRawData. Each row goes through setRawJson, so it is stamped with
 * the current time.
 */
package com.fennoria.db_impl.sqlite;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.fennoria.domain.RowType;

import java.util.List;

import nb.l_2;

import twitter4j.DirectMessage;
import twitter4j.User;

final class SaveDmEventRawJsonBlock extends l_2<Integer> implements mb.l_2<SQLiteDatabase, Integer> {
    final List<? extends DirectMessage> $dmList;
    final List<String> $dmJsonList;
    final List<? extends User> $userList;
    final List<String> $userJsonList;
    final SQLiteRawDataStore this$0;

    public SaveDmEventRawJsonBlock(final List<? extends DirectMessage> dmList, final List<String> dmJsonList, final SQLiteRawDataStore store, final List<? extends User> userList, final List<String> userJsonList) {
        super(1);
        this.$dmList = dmList;
        this.$dmJsonList = dmJsonList;
        this.this$0 = store;
        this.$userList = userList;
        this.$userJsonList = userJsonList;
    }

    @Override
    public final Integer invoke(SQLiteDatabase it) {
        int counter = 0;
        try {
            List<? extends DirectMessage> list = this.$dmList;
            if (list != null) {
                int n = list.size();
                for (int i = 0; i < n; i++) {
                    DirectMessage dm2 = this.$dmList.get(i);
                    String json = this.$dmJsonList.get(i);
                    this.this$0.setRawJson(it, RowType.DM_EVENT, dm2.getId(), json);
                    counter++;
                }
            }
            List<? extends User> list2 = this.$userList;
            if (list2 != null) {
                int n2 = list2.size();
                for (int i2 = 0; i2 < n2; i2++) {
                    User user = this.$userList.get(i2);
                    String json2 = this.$userJsonList.get(i2);
                    this.this$0.setRawJson(it, RowType.DM_USER, user.getId(), json2);
                    counter++;
                }
            }
        } catch (SQLException e) {
            this.this$0.logger.e(e);
            // On SQLException the returned count is 0, even though rows from earlier iterations of
            // this call were already executed.
            counter = 0;
        }
        return counter;
    }
}
