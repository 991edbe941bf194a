/*
 * Builds the paging object for a "fetch newer items" request on a timeline pane, plus a separate
 * cursor pager for DM event panes. makeNewPager starts at page 1 with the configured fetch count,
 * caps that count at 50 for like and quoted-tweet panes, and rejects DM thread list panes. For
 * other panes it reads the items currently shown, drops a leading pinned tweet from its own copy,
 * and picks an anchor item whose status ID becomes the since ID. makeNewPagerForDMEvent applies
 * the same 50-item cap to DM event panes and rejects thread list panes the same way.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase;

import com.fennoria.db_api.listdata.ListData;
import com.fennoria.core_tw.listdata.StatusListData;
import com.fennoria.domain.AccountId;
import com.fennoria.domain.DMPager;
import com.fennoria.domain.PaneInfo;
import com.fennoria.domain.PaneType;
import com.fennoria.shared_core.TPConfig;
import com.fennoria.timeline_fragment_impl.util.FragmentUtil;

import java.util.LinkedList;

import jp.quasatro.util.MyLogger;

import nb.k_2;

import twitter4j.Paging;
import twitter4j.Status;

public final class MakeNewPagerUseCase {
    private final MyLogger logger;

    public MakeNewPagerUseCase(MyLogger logger) {
        k_2.f(logger, "logger");
        this.logger = logger;
    }

    // 新着取得用のページャを作成する
    public final Paging makeNewPager(
            PaneInfo paneInfo,
            LinkedList<ListData> mStatusList,
            AccountId myUserId
    ) {
        k_2.f(paneInfo, "paneInfo");
        k_2.f(mStatusList, "mStatusList");
        k_2.f(myUserId, "myUserId");

        // 各設定値の読み込み
        TPConfig tpConfig = new TPConfig(logger);
        int tweetGetCount = tpConfig.getTweetGetCount();

        // Page 1 with the configured count is the result for every pane that keeps no since ID,
        // e.g. an empty list or an anchor with no status.
        Paging pagerNew = new Paging(1, tweetGetCount);

        PaneType paneType = paneInfo.getType();
        switch (paneType) {
            case LIKE:
            case QUOTED_TWEETS_OF_USER:
                // 取得件数は最大50件とする
                if (tweetGetCount > 50) {
                    pagerNew.setCount(50);
                }
                return pagerNew;

            case DM_EVENT_THREAD_LIST:
                // Thread list panes have their own paging, so callers must not route them here;
                // this throws an Error rather than an Exception.
                throw new IllegalAccessError("cannot use this method for thread list");
            default:
                // ListDataリスト
                LinkedList<ListData> list = mStatusList;

                // 先頭が固定ツイートの場合除去
                if (list.isEmpty()) {
                    // skip
                } else {
                    boolean pinnedTweet = false;
                    ListData listData = list.get(0);
                    if (listData instanceof StatusListData) {
                        StatusListData statusListData = (StatusListData) listData;
                        pinnedTweet = statusListData.getPinnedTweet();
                    }
                    if (pinnedTweet) {// 新着チェックから固定ツイートを除く
                        // The pinned tweet is removed from a copy, so the caller's mStatusList is
                        // never changed.
                        list = new LinkedList<>(list);
                        list.removeFirst();
                    }
                }

                final int size = list.size();
                if (size >= 2) {
                    // since基準とする要素を選択する
                    // 先頭が自分のRTの場合、3番目を基準とする
                    ListData sinceItem = null;
                    ListData listData = list.get(0);
                    // The third-item rule needs at least three items; with exactly two, a leading
                    // own retweet still falls back to the second item.
                    if (size >= 3 && listData.getType() == ListData.Type.STATUS) {
                        StatusListData statusData = listData.castAs(StatusListData.class);
                        Status status = statusData.getStatus();
                        boolean rtedByMe = FragmentUtil.INSTANCE.isRetweetedByMe(status, myUserId);
                        if (rtedByMe) {
                            logger.d("makeNewPager: 先頭が自分のRTなので3番目の要素をsinceとする");
                            // Example: for [own RT, A, B] the since ID is B's, so both the retweet
                            // and A fall inside the new fetch.
                            sinceItem = list.get(2);
                        }
                    }
                    if (sinceItem == null) {
                        // Anchoring on the second item means the newest shown item has an ID above
                        // the since ID and is fetched again.
                        sinceItem = list.get(1);
                    }

                    // 指定された要素のsince_idを設定する
                    switch (sinceItem.getType()) {
                        case STATUS:{
                            StatusListData statusData = sinceItem.castAs(StatusListData.class);
                            Status status = statusData.getStatus();
                            if (status != null) {
                                pagerNew.setSinceId(status.getId());

                                // 1個多めに取得する
                                pagerNew.setCount(tweetGetCount + 1);
                            }
                            break;
                        }
                        // A pager as anchor marks a gap below the first item, so the first
                        // status's ID is used instead and the count is not raised.
                        case PAGER:{
                            // 先頭のStatusListDataのIDにセットする
                            listData = list.get(0);
                            if (listData.getType() == ListData.Type.STATUS) {
                                StatusListData statusData = listData.castAs(StatusListData.class);
                                Status status = statusData.getStatus();
                                if (status != null) {
                                    pagerNew.setSinceId(status.getId());
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                } else if (size >= 1) {
                    // 先頭がStatusListDataの場合、その値をsinceIdに指定する
                    ListData listData = list.get(0);
                    if (listData.getType() == ListData.Type.STATUS) {
                        StatusListData statusData = listData.castAs(StatusListData.class);
                        Status status = statusData.getStatus();
                        if (status != null) {
                            pagerNew.setSinceId(status.getId());
                        }
                    }
                }
                break;
        }

        logger.d("makeNewPager: 新規取得用ページャ sinceId[" + pagerNew.getSinceId() + "] count[" + pagerNew.getCount() + "]");

        return pagerNew;
    }

    public final DMPager makeNewPagerForDMEvent(
            PaneInfo paneInfo
    ) {
        // 各設定値の読み込み
        TPConfig tpConfig = new TPConfig(logger);
        int tweetGetCount = tpConfig.getTweetGetCount();

        // The constructor arguments are passed as is; only the count is changed afterwards, and
        // only for DM event panes.
        DMPager pager = new DMPager(0, 1, null);
        // A null paneInfo is accepted here and simply leaves the count uncapped.
        PaneType paneType = paneInfo == null ? null : paneInfo.getType();
        if (paneType == PaneType.DM_EVENT_THREAD_LIST) {
            throw new IllegalAccessError("cannot use this method for thread list");
        } else if (paneType == PaneType.DM_EVENT) {
            if (tweetGetCount > 50) {
                // 取得件数は最大50件とする
                pager.setCount(50);
            }
        }

        // 取得用ページャ
        logger.dd("新規取得用ページャ cursor[" + pager.getCursor() + "] count[" + pager.getCount() + "]");

        return pager;
    }
}
