/*
 * Builds paging requests for fetching newer timeline items or DM events. For status timelines it
 * starts at page 1 with the configured count. When the pane already holds items, it picks a
 * sinceId from the head of the in-memory list so that only newer items come back. A leading own
 * retweet is skipped when choosing the anchor, and anchoring on a status raises the count by one.
 * Thread-list panes are rejected with an Error, so callers must use another path for them.
 */
package com.fennoria.timeline_fragment.timeline.usecase;

import android.content.Context;

import com.fennoria.shared_core.TPConfig;
import com.fennoria.db_api.listdata.ListData;
import com.fennoria.core_tw.listdata.StatusListData;
import com.fennoria.domain.AccountId;
import com.fennoria.domain.DMPager;
import com.fennoria.domain.PaneInfo;
import com.fennoria.domain.PaneType;
import com.fennoria.timeline_fragment.util.FragmentUtil;

import java.util.LinkedList;

import jp.quasatro.util.MyLog;

import twitter4j.Paging;
import twitter4j.Status;

public final class MakeNewPagerUseCase {
    /**
     * mStatusList is read newest-first from index 0 and must not be null. An empty list leaves
     * sinceId unset, so the first page is fetched fresh.
     */
    public final Paging makeNewPager(Context context, PaneInfo paneInfo, LinkedList<ListData> mStatusList, AccountId myUserId) {
        int count = TPConfig.getTweetGetCount(context);
        Paging paging = new Paging(1, count);
        switch (paneInfo.getType()) {
            // These panes ignore the list contents and get no sinceId; only the count is capped.
            // For example, a configured 200 becomes 50 while 30 stays 30.
            case FAVORITE: // お気に入り等は取得件数を50件までに制限する
            case QUOTED_TWEETS:
                if (count > 50) {
                    paging.setCount(50);
                }
                break;
            case DM_THREAD_LIST:
            case DM_EVENT_THREAD_LIST:
                // This is an Error rather than an Exception, so callers catching Exception will
                // not absorb it.
                throw new IllegalAccessError("cannot use this method for thread list");

            default:
                if (mStatusList.size() >= 2) {
                    ListData data1 = mStatusList.get(0);
                    // The own-retweet check needs at least three items because it anchors on the
                    // third. With exactly two items, the else branch anchors on the second even if
                    // the first is an own retweet.
                    if (mStatusList.size() >= 3 && data1.type == ListData.Type.STATUS
                            && FragmentUtil.INSTANCE.isRetweetedByMe(data1.castAs(StatusListData.class).getStatus(), myUserId)) {
                        MyLog.d("makeNewPager: 先頭が自分のRTなので3番目の要素をsinceとする");
                        ListData data3 = mStatusList.get(2);
                        if (data3.type != null) {
                            switch (data3.type) {
                                case STATUS:
                                    StatusListData statusData3 = data3.castAs(StatusListData.class);
                                    Status status3 = statusData3.getStatus();
                                    if (status3 != null) {
                                        long targetStatusId = status3.getId();
                                        // Example: count 100 and list [own RT, status 900, status
                                        // 800] gives sinceId 800 and count 101.
                                        paging.setSinceId(targetStatusId);
                                        // STATUS要素をsinceとする場合は1件多く取得する
                                        paging.setCount(count + 1);
                                    }
                                    break;
                                // When the third item is a pager entry, the anchor falls back to
                                // the first item, the own retweet itself, without the extra count.
                                case PAGER:
                                    StatusListData statusData2 = data1.castAs(StatusListData.class);
                                    Status status2 = statusData2.getStatus();
                                    if (status2 != null) {
                                        long targetStatusId = status2.getId();
                                        paging.setSinceId(targetStatusId);
                                    }
                                    break;
                            }
                        }
                    } else {
                        // Usual case, where the second item is the anchor. For example, [status
                        // 1000, status 990] with count 100 gives sinceId 990 and count 101.
                        ListData data2 = mStatusList.get(1);
                        if (data2.type != null) {
                            switch (data2.type) {
                                case STATUS:
                                    StatusListData statusData2 = data2.castAs(StatusListData.class);
                                    Status status2 = statusData2.getStatus();
                                    if (status2 != null) {
                                        long targetStatusId = status2.getId();
                                        paging.setSinceId(targetStatusId);
                                        paging.setCount(count + 1);
                                    }
                                    break;
                                // If the second item is a pager entry, the first item becomes the
                                // anchor only when it is a status; otherwise sinceId stays unset.
                                case PAGER:
                                    if (data1.type == ListData.Type.STATUS) {
                                        StatusListData statusData1_2 = data1.castAs(StatusListData.class);
                                        Status status1_2 = statusData1_2.getStatus();
                                        if (status1_2 != null) {
                                            long targetStatusId = status1_2.getId();
                                            paging.setSinceId(targetStatusId);
                                        }
                                    }
                                    break;
                            }
                        }
                    }
                } else if (mStatusList.size() >= 1) {
                    // A single status item becomes the anchor, and here the count is not
                    // increased.
                    ListData data = mStatusList.get(0);
                    if (data.type == ListData.Type.STATUS) {
                        StatusListData statusData = data.castAs(StatusListData.class);
                        Status status = statusData.getStatus();
                        if (status != null) {
                            long targetStatusId = status.getId();
                            paging.setSinceId(targetStatusId);
                        }
                    }
                }
                MyLog.d("makeNewPager: 新規取得用ページャ sinceId[" + paging.getSinceId() + "] count[" + paging.getCount() + "]");
                break;
        }
        return paging;
    }

    /**
     * A null pane info, or any type other than those listed, leaves the pager as constructed. The
     * configured count only decides whether DM event panes get a count of 50; no other count is
     * set here.
     */
    public final DMPager makeNewPagerForDMEvent(Context context, PaneInfo info) {
        int count = TPConfig.getTweetGetCount(context);
        DMPager pager = new DMPager();
        PaneType type = (info != null) ? info.getType() : null;
        if (type != null) {
            switch (type) {
                case DM_EVENT:
                    if (count > 50) {
                        pager.setCount(50);
                    }
                    break;
                case DM_THREAD_LIST:
                case DM_EVENT_THREAD_LIST:
                    throw new IllegalAccessError("cannot use this method for thread list");
                default:
                    break;
            }
        }
        MyLog.dd("新規取得用ページャ cursor[" + pager.getCursor() + "] count[" + pager.getCount() + "]");
        return pager;
    }
}
