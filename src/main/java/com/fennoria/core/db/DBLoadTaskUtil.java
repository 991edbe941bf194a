/*
 * Picks the index from which a reload of tab records should start.
 */
package com.fennoria.core.db;

import java.util.List;

public class DBLoadTaskUtil {

    public static int getLoadStartIndex(List<TabRecord> records, int length, long lastVisibleDid) {
        int startIndex = 0;
        if (lastVisibleDid != -1) {
            // did があったら、その少し前からロードし直す
            for (int i = 0; i < length; ++i) {
                if (records.get(i).did == lastVisibleDid) {
                    // Starts 10 rows before the match and is clamped at 0: a match at index 25
                    // gives 15, and at index 4 gives 0. No match, or a did of -1, gives 0.
                    final int offset = 10;
                    startIndex = i - offset;
                    if (startIndex < 0) {
                        startIndex = 0;
                    }
                    break;
                }
            }
        }
        return startIndex;
    }

}
