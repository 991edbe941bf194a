package com.fennoria.timeline_fragment_impl.util;

import com.fennoria.db_api.model.TabRecord;
import com.fennoria.db_api.model.TabRecordBase;
import com.fennoria.domain.RowType;

import java.util.ArrayList;
import java.util.List;

import k.v.d.j_2;

public final class DBLoadTaskUtil {
    public static final DBLoadTaskUtil INSTANCE = new DBLoadTaskUtil();

    /**
     * Collects the did of each STATUS, DM or DM_EVENT row from startIndex onward, skipping other
     * and null row types. It stops once count passes 20, so at most 21 ids come back. A startIndex
     * at or past the end gives an empty list.
     */
    public final ArrayList<Long> getDidOfFirstNItem(List<? extends TabRecordBase> list, int startIndex) {
        j_2.b(list, "list");
        ArrayList<Long> arrayList = new ArrayList<>();
        int size = list.size();
        int count = 0;
        while (startIndex < size) {
            TabRecordBase tabRecordBase = list.get(startIndex);
            RowType rowType = tabRecordBase.getRowType();
            if (rowType != null) {
                switch (rowType) {
                    case STATUS:
                    case DM:
                    case DM_EVENT:
                        arrayList.add(Long.valueOf(tabRecordBase.getDid()));
                        count++;
                        break;
                }
            }
            if (count > 20) {
                return arrayList;
            }
            startIndex++;
        }
        return arrayList;
    }

    /**
     * Returns the index 10 rows before the first record whose did matches, clamped to 0. For
     * example, a match at 25 gives 15 and a match at 4 gives 0. A did of -1, or no match within
     * the first count rows, gives 0. count must not exceed list.size().
     */
    public final int getLoadStartIndex(List<? extends TabRecord> list, int count, long did) {
        j_2.b(list, "list");
        if (did == -1) {
            return 0;
        }
        int index = 0;
        while (index < count) {
            if (list.get(index).did == did) {
                int startIndex = index - 10;
                return startIndex < 0 ? 0 : startIndex;
            }
            index++;
        }
        return 0;
    }
}
