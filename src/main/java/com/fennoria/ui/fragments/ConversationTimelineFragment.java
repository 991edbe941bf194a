/*
 * Builds a reply-chain view for the status named by the pane's STATUS_ID parameter. The chain is
 * walked backwards through inReplyTo links in AppCache.sStatusCache, and each cached status is
 * appended to mStatusList. The first link missing from the cache becomes a loader row, whose
 * OneStatusLoadTask fetches that status. Loader rows are fetched automatically at most 5 times in
 * a row; the counter is reset by a manual refresh, a loader tap or the initial load. Newer replies
 * to the start status are searched separately by a FutureReplySearchTask, and only one search is
 * started while mFutureReplySearchTask holds a reference.
 */
package com.fennoria.ui.fragments;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import com.fennoria.R;
import com.fennoria.core.AppCache;
import com.fennoria.core.data.ListData;
import com.fennoria.core.data.OneStatusLoaderListData;
import com.fennoria.core.data.StatusListData;
import com.fennoria.domain.PaneType;
import com.fennoria.ui.fragments.task.FutureReplySearchTask;
import com.fennoria.ui.fragments.task.LookupTweetForMultiImageTask;
import com.fennoria.ui.fragments.task.OneStatusLoadTask;

import java.util.ArrayList;

import jp.quasatro.util.Logger;

import twitter4a.Status;

public class ConversationTimelineFragment extends TimelineFragment {

    /**
     * Number of delayed automatic loader fetches scheduled by appendConversationStatusOrPager; new
     * ones are scheduled only while this is below 5.
     */
    public int mConversationAutoLoadCount = 0;

    // -----------------------------------------------------------------------------------------
    // 未来リプライ取得タスク
    public FutureReplySearchTask mFutureReplySearchTask = null;

    /**
     * Reloads the chain from scratch on the handler. Shown statuses are evicted from the shared
     * cache first, so that the cache walk in appendConversationStatusOrPager hits loader rows and
     * refetches them instead of reusing old copies.
     */
    private void doLoadConversation(final Context context) {

        // 既存の status を消し、取得しなおす
        Logger.d(" 削除して取得開始");

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // 処理がかぶらないようにする
                if (isCurrentJobRunning()) {
                    Toast.makeText(context, R.string.already_task_running, Toast.LENGTH_SHORT).show();
                    return;
                }

                // 全てのステータスをキャッシュから削除
                for (ListData listData : mStatusList) {
                    // Loader rows, spacers and other non-STATUS rows carry no Status to evict.
                    if (listData.type != ListData.Type.STATUS) {
                        continue;
                    }

                    // キャッシュからも削除
                    final Status status = ((StatusListData) listData).getStatus(context);
                    if (status != null) {
                        AppCache.sStatusCache.remove(status.getId());
                    }
                }
                // The id set is cleared along with the list so that refetched statuses are not
                // skipped as already loaded.
                mStatusList.clear();
                mLoadedIdSet.clear();

                if (mAdapter != null) mAdapter.notifyDataSetChanged();

                mConversationAutoLoadCount = 0; // 手動ロード実行時はクリアする

                // Without a STATUS_ID the list stays empty and no task starts.
                String statusId = mPaneInfo.getParam("STATUS_ID");
                if (statusId != null) {
                    OneStatusLoadTask task = new OneStatusLoadTask(ConversationTimelineFragment.this, Long.parseLong(statusId));
                    task.parallelExecute();
                    setCurrentTask(task);
                }
            }
        });
    }

    /**
     * Removes every row whose id is greater than startStatusId, treating larger ids as newer. The
     * index advances only when a row is kept, because remove(i) shifts the next row into slot i.
     * For example, ids [105, 100, 90] with start 100 remove 105 at i=0, then keep 100 and 90.
     */
    private void removeExistingFutureTweets(long startStatusId) {
        // startStatusId より新しい status を削除する
        for (int i = 0; i < mStatusList.size(); ) {
            long statusId = mStatusList.get(i).getId();
            if (statusId > startStatusId) {
                // 取得済みIDのキャッシュから削除
                mLoadedIdSet.remove(statusId);

                // リストから削除
                mStatusList.remove(i);
            } else {
                // 次の要素へ
                i++;
            }
        }

        // リスト更新
        if (mAdapter != null) mAdapter.notifyDataSetChanged();
    }


    // -----------------------------------------------------------------------------------------
    // リスト項目クリック時
    //

    private void startOneStatusLoadTask(OneStatusLoaderListData listData) {
        // Rows of any other type are ignored.
        if (listData == null) return;
        if (listData.type != ListData.Type.ONE_STATUS_LOADER) return;

        // Only one load job runs at a time; a second request just shows a toast.
        if (isCurrentJobRunning()) {
            Toast.makeText(getActivity(), R.string.already_task_running, Toast.LENGTH_SHORT).show();
            return;
        }

        // Fetches the status the loader row stands for, then marks the row as loading so the
        // adapter can redraw it.
        OneStatusLoadTask task = new OneStatusLoadTask(this, listData.inReplyToStatusId);
        task.parallelExecute();
        setCurrentTask(task);

        listData.pagerLoading = true;
        if (mAdapter != null) mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onListItemClickLogic(ListData listData, View view, int position) {
        // リスト項目クリック時

        // ここにListDataの種類と挙動を書く
        switch (listData.type) {
            // Loader taps are acted on only in CONVERSATION panes; in other pane types the tap
            // does nothing and does not reach the parent handler.
            case ONE_STATUS_LOADER:
                // 会話: ローダ項目をタップしたときはさらに遡って取得する
                if (mPaneInfo.type == PaneType.CONVERSATION) {
                    // A manual tap restarts the 5-fetch auto-load allowance.
                    mConversationAutoLoadCount = 0;   // 手動ロード実行時はクリアする
                    startOneStatusLoadTask((OneStatusLoaderListData) listData);
                }
                break;

            default:
                super.onListItemClickLogic(listData, view, position);
                break;
        }
    }

    @Override
    public void onRefresh() {
        Logger.d("** ConversationTimelineFragment.onRefresh [" + mPaneTitle + "]");
        final FragmentActivity activity = getActivity();
        if (activity == null) return;

        // スワイプダウンのリフレッシュ扱い

        switch (mPaneInfo.type) {
            // Only conversation panes reload on swipe-down; other pane types ignore it.
            case CONVERSATION:
                doLoadConversation(activity);
                break;
        }
    }

    // -----------------------------------------------------------------------------------------
    // 未来リプライ
    //
    public void reloadFutureReply() {
        // Dropping the held task reference lets the guard in startFutureReplySearchTask pass.
        // Newer rows are then removed so that the new search fills them in again.
        final String startStatusIdStr = mPaneInfo.getParam("STATUS_ID");
        final long startStatusId = Long.parseLong(startStatusIdStr);

        if (mFutureReplySearchTask != null) {
            Logger.w("reloadFutureReply: already running");
            mFutureReplySearchTask = null;
        }

        // 非同期ロード前に、startStatusId より新しい status を削除する
        removeExistingFutureTweets(startStatusId);

        startFutureReplySearchTask();
    }
    public void startFutureReplySearchTask() {
        final String startStatusIdStr = mPaneInfo.getParam("STATUS_ID");
        final long startStatusId = Long.parseLong(startStatusIdStr);

        // While a task reference is held, no second search is started.
        if (mFutureReplySearchTask != null) {
            // 実行中なのでリロード不要
            Logger.w("startFutureReplySearchTask: already running");
            return;
        }

        // 非同期ロードスタート
        final FutureReplySearchTask task = new FutureReplySearchTask(this, startStatusId);
        task.parallelExecute();
        mFutureReplySearchTask = task;

    }

    /**
     * 【会話】指定ステータスID から会話の項目をキャッシュから遡って取得しリストへ追加する。
     * <p>
     * キャッシュに無い項目に当たった場合はローダ項目を追加する。
     */
    public void appendConversationStatusOrPager(long statusId) {
        Logger.d("ConversationTimelineFragment.appendConversationStatusOrPager[" + statusId + "]");

        // 末尾のスペーサーを削除
        removeLastDummySpacer();

        // Caps a single walk at 100 cached statuses. A non-positive id also ends the walk, since
        // that is where the reply chain stops.
        final int TREE_MAX = 100;

        boolean pagerFound = false;

        // Example: the chain 50 -> 40 -> 30, with 30 not cached, appends 50 and 40, then a loader
        // row for 30, and sets pagerFound.
        for (int i = 0; i < TREE_MAX && statusId > 0; ++i) {
            // キャッシュを確認
            Status status = AppCache.sStatusCache.get(statusId);
            if (status == null) {
                // データ無し -> 取得後にリトライする
                pagerFound = true;
                mStatusList.add(new OneStatusLoaderListData(statusId));
                break;
            } else {
                // データ設定
                appendStatusToList(status);

                // 次の status へ
                statusId = status.getInReplyToStatusId();
            }
        }

        // 末尾にスペーサーを追加
        addDummySpacer();

        if (mAdapter != null) mAdapter.notifyDataSetChanged();

        Logger.d("ConversationTimelineFragment: 会話自動ロードカウント[" + mConversationAutoLoadCount + "]");

        // The next fetch is scheduled only when the walk stopped at an uncached status and fewer
        // than 5 automatic fetches have run.
        if (pagerFound && mConversationAutoLoadCount < 5) { // 最大5回まで
            // 最後まで列挙したら、最後の項目の前の項目をロードしにいく

            // 少し待ってから実行する
            mHandler.postDelayed(new Runnable() {
                @Override
				public void run() {
                    if (mStatusList == null) return;

                    ++mConversationAutoLoadCount;

                    // スクロールを無視して直接ロードタスクを実行する

                    // 末尾のスペーサーの手前の項目
                    int size = mStatusList.size();
                    // The walk puts the loader row just before the trailing spacer, at size-2. If
                    // another row sits there by the time this runs, nothing is loaded.
                    if (size < 2) return;
                    ListData listData = mStatusList.get(size - 2);

                    if (listData instanceof OneStatusLoaderListData) {
                        startOneStatusLoadTask((OneStatusLoaderListData) listData);
                    }
                }
            }, 100);
        }
    }

    /**
     * Adds the row and records its id, so duplicate checks elsewhere see it as loaded.
     */
    public void appendStatusToList(Status status) {
        Logger.d("ConversationTimelineFragment.appendStatusToList[" + status.getId() + "]");
        final StatusListData StatusListData = new StatusListData(status.getId(), status);
        mStatusList.add(StatusListData);
        mLoadedIdSet.add(status.getId());
    }

    @Override
    protected void startInitialDBLoadTask() {
        // ステータスIDを取得
        if (mPaneInfo == null) return;

        String statusIdStr = mPaneInfo.getParam("STATUS_ID");
        Logger.d("ConversationTimelineFragment.startInitialDBLoadTask [" + statusIdStr + "]");
        Status status = null;

        if (statusIdStr == null) {
            status = null;
        } else {
            status = AppCache.sStatusCache.get(Long.parseLong(statusIdStr));
        }

        // Builds the chain from the cache only when the start status is cached with its user.
        // Otherwise the whole conversation is fetched through doLoadConversation.
        if (status != null && status.getUser() != null) {
            mConversationAutoLoadCount = 0;   // 初回ロード時はカウントを初期化しておく

            // 最初のstatus（ユーザが選択したstatus）を追加
            appendStatusToList(status);

            // 会話をロード
            appendConversationStatusOrPager(status.getInReplyToStatusId());

            // The mere presence of this parameter turns on the search; its value is not read.
            final boolean autoSearchFutureReply = mPaneInfo.getParam("AUTO_SEARCH_REPLY_TWEETS") != null;
            if (autoSearchFutureReply) {
                // 未来を検索する
                startFutureReplySearchTask();
            }

        } else {
            // キャッシュに status が無いので取得する

            Logger.d("ConversationTimelineFragment.startInitialDBLoadTask: no status");

            // リスト取得＋表示処理を起動する
            doLoadConversation(getActivity());
        }

        // 以降は共通処理へ
        super.startInitialDBLoadTask();

        // When the status came from the cache, a lookup is queued if the shown tweet, or the
        // original behind a retweet, has exactly one media entity. The lookup uses the outer
        // status id, so for a retweet that is the retweet's own id.
        if (status != null) {
            boolean needLookup = false;
            ArrayList<Long> statusIds = new ArrayList<>();
            Status target = status;
            if (status.isRetweet()) {
                target = status.getRetweetedStatus();
            }

            if (target.getMediaEntities().length == 1) {
                needLookup = true;
            }

            if (needLookup) {
                statusIds.add(status.getId());
            }

            if (statusIds.size() > 0) {
                new LookupTweetForMultiImageTask(this, statusIds).parallelExecute();
            }
        }
    }

}
