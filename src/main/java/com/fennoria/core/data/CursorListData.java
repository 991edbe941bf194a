/*
 * List row holding only a next-page cursor; its id is always -1.
 */
package com.fennoria.core.data;

public class CursorListData extends ListData {

    public final long cursor;

    public CursorListData(long cursor) {
        super(Type.CURSOR, -1);
        this.cursor = cursor;
    }
}
