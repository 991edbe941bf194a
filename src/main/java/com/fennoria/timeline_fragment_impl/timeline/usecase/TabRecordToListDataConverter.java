/*
 * Rebuilds a pane's in-memory item list from stored tab records, appending to statusList in record
 * order. Status and DM rows take their loaded objects from statusMap and dmMap by the record's
 * did, are marked read and keep their record ID, and loadedIdSet filters out IDs already present.
 * Pager rows of each kind are rebuilt by their own class's loader and appended only when that
 * loader returns non-null. Unknown row types are logged and skipped.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase;

import com.fennoria.db_api.listdata.DMEventListData;
import com.fennoria.db_api.listdata.DMPagingListData;
import com.fennoria.db_api.listdata.ListData;
import com.fennoria.core_tw.listdata.ModernPagingListData;
import com.fennoria.core_tw.listdata.PagingListData;
import com.fennoria.core_tw.listdata.QueryListData;
import com.fennoria.core_tw.listdata.StatusListData;
import com.fennoria.core_tw.listdata.TokenPagingListData;
import com.fennoria.db_api.model.TabRecord;
import com.fennoria.domain.RowType;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jp.quasatro.util.MyLog;

import nb.k_2;

import twitter4j.DirectMessage;
import twitter4j.Status;

public final class TabRecordToListDataConverter {
    public final void convert(
            List<TabRecord> tabRecords,
            LinkedList<ListData> statusList,
            HashSet<Long> loadedIdSet,
            Map<Long, ? extends Status> statusMap,
            Map<Long, ? extends DirectMessage> dmMap
    ) {
        k_2.f(tabRecords, "tabRecords");
        k_2.f(statusList, "statusList");
        k_2.f(loadedIdSet, "loadedIdSet");
        k_2.f(statusMap, "statusMap");
        k_2.f(dmMap, "dmMap");

        // Because the set is updated inside the loop, a did repeated later in the same tabRecords
        // is also skipped, not only IDs present before the call.
        for (TabRecord record : tabRecords) {
            ListData listData = null;
            switch (record.getRowType()) {
                case STATUS: {
                    // If statusMap has no entry for the did, the status passed to StatusListData
                    // is null.
                    Status status = statusMap.get(record.getDid());
                    if (loadedIdSet.contains(record.getDid())) {
                        // 重複ツイートはスキップ
                        continue;
                    }
                    listData = new StatusListData(record.getDid(), status);
                    listData.setReadStatus(ListData.ReadStatus.Read); // ListDataへの変換時は必ず既読状態で取得しておく
                    listData.setRecordId(record.getRid());
                    ((StatusListData) listData).setPinnedTweet(record.getPinnedTweet());
                    statusList.add(listData);
                    // A pinned tweet is listed but its did is not recorded, so the same tweet
                    // still gets added when it appears again as a normal timeline row.
                    if (record.getPinnedTweet()) {
                        // 固定ツイートはloadedIdSetに登録しない
                        continue;
                    }
                    break;
                }
                case DM_EVENT: {
                    // As with statuses, a missing map entry yields a null DirectMessage in the
                    // list item.
                    DirectMessage dm = dmMap.get(record.getDid());
                    if (loadedIdSet.contains(record.getDid())) {
                        // 重複ツイートはスキップ
                        continue;
                    }
                    listData = new DMEventListData(record.getDid(), dm);
                    listData.setReadStatus(ListData.ReadStatus.Read); // ListDataへの変換時は必ず既読状態で取得しておく
                    listData.setRecordId(record.getRid());
                    statusList.add(listData);
                    break;
                }
                // Pager rows leave through continue, so their did never enters loadedIdSet and
                // never blocks a later row.
                case PAGER:
                    listData = PagingListData.Companion.loadRecordData(record);
                    if (listData != null) {
                        statusList.add(listData);
                    }
                    continue;
                case MODERN_PAGER:
                    listData = ModernPagingListData.Companion.loadRecordData(record);
                    if (listData != null) {
                        statusList.add(listData);
                    }
                    continue;
                case DM_PAGER:
                    listData = DMPagingListData.Companion.loadRecordData(record);
                    if (listData != null) {
                        statusList.add(listData);
                    }
                    continue;
                case TOKEN_PAGER:
                    listData = TokenPagingListData.Companion.loadRecordData(record);
                    if (listData != null) {
                        statusList.add(listData);
                    }
                    continue;
                case QUERY_PAGER:
                    listData = QueryListData.Companion.loadRecordData(record);
                    if (listData != null) {
                        statusList.add(listData);
                    }
                    continue;
                default:
                    // The record is dropped, so nothing is added to the list or to loadedIdSet for
                    // it.
                    MyLog.ww("unknown row type [" + record.getRowType() + "]");
                    continue;
            }

            //状態更新：これ以降読込時に無視（＝重複ツイート当は作らない）
            loadedIdSet.add(record.getDid());
        }
    }
}
