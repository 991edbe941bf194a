package com.fennoria.db_api.model;

import com.fennoria.domain.RowType;

/**
 * One DM conversation of a message tab: the newest message id (did), the partner's user id and the
 * number of messages exchanged with that partner.
 */
public class MessageThreadTabRecord extends TabRecordBase {
    private RowType rowType = RowType.INVALID;
    private DataId did = new DataId(-1L);
    private long dmUserId;
    private int count;

    @Override
    public RowType getRowType() {
        return rowType;
    }

    public void setRowType(RowType rowType) {
        this.rowType = rowType;
    }

    @Override
    public DataId getDid() {
        return did;
    }

    public void setDid(DataId did) {
        this.did = did;
    }

    public long getDmUserId() {
        return dmUserId;
    }

    public void setDmUserId(long dmUserId) {
        this.dmUserId = dmUserId;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
