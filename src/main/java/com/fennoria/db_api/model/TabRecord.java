package com.fennoria.db_api.model;

import com.fennoria.domain.RowType;

/**
 * One row of the tab_record table as it is read back: rid is the row id (0 for a row built in
 * memory only, such as a pinned tweet), data is the row's record_data text and updatedAt its
 * updated_at time.
 */
public class TabRecord extends TabRecordBase {
    private long rid;
    private RowType rowType = RowType.INVALID;
    private DataId did = new DataId(-1L);
    private String data;
    private long updatedAt;
    private boolean pinnedTweet;

    public long getRid() {
        return rid;
    }

    public void setRid(long rid) {
        this.rid = rid;
    }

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

    public long getDidAsLong() {
        return did.asLong();
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public boolean getPinnedTweet() {
        return pinnedTweet;
    }

    public void setPinnedTweet(boolean pinnedTweet) {
        this.pinnedTweet = pinnedTweet;
    }

    @Override
    public String toString() {
        return "TabRecord(rid=" + rid + ", rowType=" + rowType + ", did=" + did.getDid()
                + ", updatedAt=" + updatedAt + ", pinnedTweet=" + pinnedTweet + ")";
    }
}
