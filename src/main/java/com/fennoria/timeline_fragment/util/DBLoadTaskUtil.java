/*
 * Works out list positions and id lists for loading records. getLoadStartIndex finds an earlier
 * first record by its did and steps back from it, and getDidOfFirstNItem collects the dids of
 * message rows moving forward from a given index.
 */
package com.fennoria.timeline_fragment.util;

import com.fennoria.db_api.model.TabRecord;
import com.fennoria.db_api.model.TabRecordBase;
import com.fennoria.domain.RowType;

import java.util.ArrayList;
import java.util.List;

public final class DBLoadTaskUtil {

    public static final DBLoadTaskUtil INSTANCE = new DBLoadTaskUtil();

    /**
     * Only positions 0 to index-1 are searched, so index must not exceed the list size. A
     * previousFirstDid of -1, or no match, gives 0.
     */
    public final int getLoadStartIndex(List<? extends TabRecord> list, int index, long previousFirstDid) {
        if (previousFirstDid != -1L) {
            for (int i = 0; i < index; i++) {
                if (list.get(i).did == previousFirstDid) {
                    // The first match is moved back ten places and clamped at zero: a match at 25
                    // gives 15, and a match at 4 gives 0.
                    int by = i - 10;
                    if (by < 0) {
                        return 0;
                    } else
                    return by;

                }
            }
        }
        return 0;
    }

    /**
     * 新しい方から数えてN件のIDリストを取得
     */
    public final ArrayList<Long> getDidOfFirstNItem(List<? extends TabRecordBase> list, int startIndex) {
        ArrayList<Long> result = new ArrayList<>();
        int counter = 0;
        // A startIndex at or past the end of the list gives an empty result.
        for (int i = startIndex; i < list.size(); i++) {
            RowType rowType = list.get(i).getRowType();
            if (rowType == RowType.STATUS ||
                    rowType == RowType.DM || rowType == RowType.DM_EVENT) {
                result.add(list.get(i).getDid());
                counter++;
            }
            // Only STATUS, DM and DM_EVENT rows count, and the check runs after adding, so up to
            // 21 ids are returned.
            if (counter > 20) {
                break;
            }
        }
        return result;
    }
}
