package com.fennoria.timeline_fragment_impl.timeline.merger;

import com.fennoria.db_api.listdata.ListData;
import com.fennoria.core_tw.listdata.StatusListData;
import com.fennoria.core_tw.listdata.TokenPagingListData;
import com.fennoria.shared_core.util.PagerType;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import jp.quasatro.util.MyLogger;

import twitter4j.Status;

public final class OrderedDataMerger {
    private final MyLogger logger;

    public OrderedDataMerger(MyLogger logger) {
        this.logger = logger;
    }

    public final MergeResult merge(
        LinkedList<ListData> statusList,
        String nextToken,
        List<? extends Status> newList,
        String paging
    ) {
        int scrollTo = 0;

        // 前回の最後がダミーならそれは削除
        if (!statusList.isEmpty() && statusList.getLast().getType() == ListData.Type.DUMMY_SPACER) {
            // The trailing spacer is dropped before IDs are collected, so it never takes part in
            // duplicate checks.
            logger.dd("removed last dummy spacer[" + statusList.getLast().getId() + "]");
            statusList.removeLast();
        }

        // 既存リストのID一覧を取得
        Set<Long> existingIds = new HashSet<>();
        // IDs come only from the list before merging, so duplicates within newList itself are not
        // filtered.
        for (ListData data : statusList) {
            existingIds.add(data.getId());
        }
        if (nextToken == null) {
            boolean exists = false;
            // 「一番上(先頭F5)」の位置から追加するケース

            // addFirst ではなく、add で位置を指定して先頭から順に追加する
            int addPos = 0;
            int newIndex = -1;
            // Keeps newList order at the top: new items land at positions 0, 1, 2 in turn.
            for (Status status : newList) {
                if (!existingIds.contains(status.getId())) {
                    statusList.add(addPos, new StatusListData(status));
                    newIndex++;
                    addPos++; // 追加位置も進める
                } else {
                    exists = true;
                }
            }
            // A paging entry is added only when no fetched status overlapped, so a gap may remain
            // below. Its ID is the oldest fetched ID minus 1, so 1000 gives 999.
            if (!exists && paging != null) {
                if (!newList.isEmpty()) {
                    statusList.add(
                        addPos,
                        new TokenPagingListData(paging, newList.get(newList.size() - 1).getId() - 1)
                    ); // pagingとIDの対応がずれるので-1
                    newIndex++;
                }
            }
            // Normal only when the list was empty (spacer aside) before merging.
            return new MergeResult(
                scrollTo,
                Math.max(newIndex, 0),
                false,
                existingIds.isEmpty() ? PagerType.Normal : PagerType.Following
            );
        } else {
            // 「前ページ」/「途中から」/「下スクロールによる継ぎ足し」の位置から追加するケース

            // 先頭から検索して、nextTokenにマッチするIndexを検索
            int nextTokenIndex = -1;
            int position = 0;
            for (ListData data : statusList) {
                if (data instanceof TokenPagingListData && nextToken.equals(((TokenPagingListData) data).getNextToken())) {
                    nextTokenIndex = position;
                    break;
                }
                position++;
            }

            // True when the token sat right above an existing status, so new items fill that gap
            // instead of being appended.
            boolean continued =
                nextTokenIndex >= 0 && statusList.size() > nextTokenIndex + 1 && statusList.get(nextTokenIndex + 1).getType() == ListData.Type.STATUS;
            if (nextTokenIndex >= 0) {
                // nextTokenIndexが見つかったのなら、ここで削除しておく (ここで元を削除しておかないと後の処理で重複データが入る)
                statusList.remove(nextTokenIndex);
            }
            int newIndex = -1;
            if (continued) {
                // ギャップ部分への挿入
                boolean exists = false;

                // 先頭から1件ずつ、新着列の位置に挿入していく
                for (int index = 0; index < newList.size(); index++) {
                    Status status = newList.get(index);
                    if (!existingIds.contains(status.getId())) {
                        // After the token is removed, nextTokenIndex is the first gap slot. A
                        // token at 3 puts newList items 0 and 1 at 3 and 4.
                        newIndex = nextTokenIndex + index;
                        statusList.add(newIndex, new StatusListData(status));
                    } else {
                        exists = true;
                    }
                }
                // A new token follows the last inserted status only when nothing overlapped, so
                // the rest of the gap stays reachable.
                if (!exists && paging != null && statusList.size() > newIndex) {
                    statusList.add(
                        newIndex + 1,
                        new TokenPagingListData(paging, statusList.get(newIndex).getId() - 1)
                    ); // pagingとIDの対応がずれるので-1
                    newIndex++;
                    // 次のnextTokenを挿入しているので、newIndex を加算して、挿入したnextToken位置をnewIndexとする
                }
            } else {
                // 末尾に追加するケース
                for (Status status : newList) {
                    if (!existingIds.contains(status.getId())) {
                        statusList.add(new StatusListData(status));
                        // Tracks the last appended item and stays -1 when every status was already
                        // present.
                        newIndex = statusList.size() - 1;
                    }
                }

                // 次ページ/途中からのnextTokenを挿入
                if (paging != null && !statusList.isEmpty()) {
                    statusList.add(
                        new TokenPagingListData(paging, statusList.getLast().getId() - 1)
                    ); // pagingとIDの対応がずれるので-1
                    newIndex = statusList.size() - 1;
                }
            }
            if (newIndex != -1) {
                // 新着がある時だけスクロール位置をnextTokenIndexにする
                scrollTo = nextTokenIndex;
            }
            return new MergeResult(
                scrollTo,
                Math.max(newIndex, 0),
                continued,
                PagerType.Previous
            );
        }
    }
}
