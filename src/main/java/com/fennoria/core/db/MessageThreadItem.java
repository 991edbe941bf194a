/*
 * One conversation summary from getMessageThreadList: the largest did, the other user's id and the
 * message count, reported to TabRecordBase with row_type 1.
 */
package com.fennoria.core.db;

import com.fennoria.db.TabRecordBase;

public class MessageThreadItem extends TabRecordBase {
    public long did = -1;
    public long dmUserId = -1;
    public int count = 0;

    @Override
    public long getDid() {
        return did;
    }

    @Override
    public int getRowType() {
        // DM の row_type
        return 1;
    }
}
