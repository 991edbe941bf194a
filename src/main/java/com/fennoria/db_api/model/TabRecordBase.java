/*
 * Declares an abstract record whose subclasses each report a RowType and a DataId.
 */
package com.fennoria.db_api.model;

import com.fennoria.domain.RowType;

public abstract class TabRecordBase {
    public abstract RowType getRowType();
    public abstract DataId getDid();
}
