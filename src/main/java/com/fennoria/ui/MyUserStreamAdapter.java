/*
 * Receives stream callbacks for one timeline fragment, stores each new status, queues it, and
 * merges the queue into the fragment's list in batches. onStatus drops statuses that are already
 * shown and retweets from muted users. It writes a tab record and raw JSON through saveToDatabase,
 * appends to mStatusQueue, and schedules mReflectBackQueueToUI on the fragment's handler. At most
 * one run is scheduled per pending batch, spaced at least UI_UPDATE_INTERVAL after the previous
 * one. reflectBackQueueToUI drains the queue into mStatusList and mLoadedIdSet, refreshes the
 * adapter, then clears the reservation and records the time. refreshFragment swaps the fragment
 * that all later callbacks and runs read.
 */
package com.fennoria.ui;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.fennoria.FennoRia;
import com.fennoria.core.AppCache;
import com.fennoria.shared_core.TPConfig;
import com.fennoria.core.data.ListData;
import com.fennoria.core.data.StatusListData;
import com.fennoria.core.db.MyDatabaseUtil;
import com.fennoria.core.db.TabRecord;
import com.fennoria.core.ui.RecyclerViewUtil;
import com.fennoria.core.util.NoRetweetsIdsManager;
import com.fennoria.core.util.PrefUtil;
import com.fennoria.db.RawDataUtil;
import com.fennoria.db.SQLiteUtil;
import com.fennoria.domain.Stats;
import com.fennoria.ui.fragments.TimelineFragment;

import java.util.LinkedList;

import jp.quasatro.util.Logger;
import jp.quasatro.util.StringResources;

import twitter4a.DirectMessage;
import twitter4a.Status;
import twitter4a.TwitterObjectFactory;
import twitter4a.UserStreamAdapter;

/**
 * UserStream のコールバック処理を実装するクラス
 */
public class MyUserStreamAdapter extends UserStreamAdapter {
    /**
     * Application context used for database and preference access, so these do not depend on the
     * fragment, which can be swapped.
     */
    private final Context mAppContext;
    /**
     * Not final because refreshFragment replaces it; every callback and scheduled run reads the
     * current value.
     */
    private TimelineFragment mFragment;

    /**
     * End time of the last reflect; the initial 0 makes the first elapsed value huge, so the first
     * status is reflected immediately.
     */
    private long mLastNotifyTime = 0;
    // UIへの反映処理が予約済みかどうか
    private boolean mNotifyReserved = false;
    /**
     * Minimum spacing in milliseconds between two UI reflections.
     */
    private final long UI_UPDATE_INTERVAL = 3000L;

    /**
     * Statuses received but not yet shown; every access that adds or drains synchronizes on this
     * list.
     */
    public final LinkedList<ListData> mStatusQueue = new LinkedList<>();

    /**
     * Consumed once by reflectBackQueueToUI, which passes the inserted count to
     * insertBetweenPaging and then resets it.
     */
    public boolean mMakeGapAtNextStreamReceived = false;


    public MyUserStreamAdapter(Context appContext, TimelineFragment fragment) {
        this.mFragment = fragment;
        mAppContext = appContext;
    }

    // DBにタブレコードと生データを保存する
    private TabRecord saveToDatabase(Status status) {
        // Result is the new TabRecord, or null when this tab already had a record for the status,
        // so the caller sets a record id only for fresh rows; raw JSON is saved in both cases.
        TabRecord rec;

        final Context context = mAppContext;
        long st = System.currentTimeMillis();
        // The tab id is resolved before the transaction is opened.
        final long tabId = mFragment.getTabIdOrCreate(context);

        Stats.sDBAccessingCount++;

        final SQLiteDatabase db = MyDatabaseUtil.getWritableDatabaseWithRetry(context);

        // If anything throws before setTransactionSuccessful, endTransaction in the finally block
        // rolls back the tab record insert and the exception propagates out of onStatus.
        SQLiteUtil.beginTransactionNonExclusive(db);
        try {

            // The lookup key is tab id, 0 and status id, so a repeated delivery of the same status
            // adds no second row.
            if (!MyDatabaseUtil.hasTabRecord(db, tabId, 0, status.getId())) {
                rec = MyDatabaseUtil.addTabRecord(db, tabId, 0, status.getId(), -1, null);
            } else {
                rec = null;
            }

            Logger.debugWithElapsedTime(" UserStream: onStatus, db wrote (check1 before get raw) [{elapsed}ms]", st);

            // 拡張DB更新
            String rawData = TwitterObjectFactory.getRawJSON(status);
            Logger.debugWithElapsedTime(" UserStream: onStatus, db wrote (check2 after get raw) [{elapsed}ms]", st);

            RawDataUtil.saveRawJson(context, 0, status.getId(), rawData);
            Logger.debugWithElapsedTime(" UserStream: onStatus, realm wrote (check3 after insert) [{elapsed}ms]", st);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();

            // DBクローズの確認
            Stats.incClosedDBAccessCount();
        }

        Logger.debugWithElapsedTime("UserStream: onStatus, db wrote [{elapsed}ms]", st);
        return rec;
    }

    @Override
    public void onDirectMessage(DirectMessage directMessage) {
        super.onDirectMessage(directMessage);

        // 場合によって、ここに来た時は破棄されていることもある
        if (mFragment.mStatusList == null || mFragment.mLoadedIdSet == null) {
            // fragment が破棄されていたら何もしない
            Logger.debug("UserStream: onDirectMessage, but invalid data");
            return;
        }


        // The notification is shown only while the fragment still has a FennoRia activity;
        // otherwise the message is dropped.
        Logger.debug("UserStream: onDirectMessage, show notification");
        FennoRia fennoRia = mFragment.getFennoRiaActivity();
        if (fennoRia != null) {
            fennoRia.showNewDMNotificationIfPrefEnabled(directMessage);
        }
    }

    @Override
    public void onException(Exception ex) {
        super.onException(ex);

        Logger.warn("UserStream exception");
        Logger.exception(ex);

        // Every stream exception leads to a reconnect through the fragment; no retry count is kept
        // here.
        mFragment.reconnectUserStream();
    }

    /**
     * Synchronized on the adapter, so overlapping callbacks store and queue one status at a time.
     */
    @Override
    public synchronized void onStatus(Status status) {
        super.onStatus(status);

        // 場合によって、ここに来た時は破棄されていることもある
        if (mFragment.mStatusList == null || mFragment.mLoadedIdSet == null) {
            // fragment が破棄されていたら何もしない
            Logger.debug("UserStream: onStatus, but invalid data");
            return;
        }


        Logger.debug("UserStream: onStatus[" + status.getId() + "]");

        // Only ids already merged into the list are in this set; queued ids are not, which is why
        // reflectBackQueueToUI checks again.
        if (mFragment.mLoadedIdSet.contains(status.getId())) {
            // 受信済みは表示しない
            return;
        }

        // リツイートミュートチェック
        if (status.isRetweet()) {
            NoRetweetsIdsManager noRtIdsManager = AppCache.getNoRetweetsIdsManager(mFragment.getTabAccountUserId());
            // The mute list applies only after it has loaded; before that, retweets from muted
            // users pass through.
            if (noRtIdsManager.isLoaded() && noRtIdsManager.isMuting(status.getUser().getId())) {
                Logger.debug("UserStream: onStatus, but skip cause rt-user is in NoRetweetsIds[@" + status.getUser().getScreenName() + "]");
                return;
            }
        }

        // DBに既読管理のための情報を保存する
        TabRecord tabRecord = saveToDatabase(status);

        // ステータスキューに追加する
        synchronized (mStatusQueue) {
            // The record id is attached only when saveToDatabase inserted a new row.
            StatusListData listData = new StatusListData(status.getId(), status);
            if (tabRecord != null) {
                listData.setRecordId(tabRecord.rid);
            }

            mStatusQueue.add(listData);
        }

        // リプライの場合は通知を行う
        long userId = PrefUtil.getSharedPreferences(mAppContext).getLong("TwitterUserId", 0);
        // Compared with the stored account user id, which defaults to 0 when the preference is
        // missing.
        if (status.getInReplyToUserId() == userId) {
            Logger.debug("UserStream: onStatus, status for me");
            FennoRia fennoRia = mFragment.getFennoRiaActivity();
            if (fennoRia != null) {
                fennoRia.showNewReplyNotificationIfPrefEnabled(status);
            }
        }


        //
        // 受信通知を必要な場合はUIスレッドに投げる
        //


        if (mFragment.mAdapter == null) {
            // アダプタ生成前なら中断する
            Logger.debug("UserStream: onStatus, but invalid UI");
            return;
        }


        // Only the first status after a reflect posts a runnable; later ones just join the queue,
        // which that single run drains in one batch.
        if (mNotifyReserved) {
            // 予約済み
            Logger.debug(" UserStream: 予約済みなのでNotify不要");
            return;
        }
        // 予約する
        mNotifyReserved = true;

        // 3s以上空けてNotifyするように
        long elapsed = System.currentTimeMillis() - mLastNotifyTime;

        // Example: a reflect that ended 1200 ms ago gives elapsed 1200, so the run is delayed by
        // 1800 ms; once more than 3000 ms has passed, it is posted at once.
        if (elapsed > UI_UPDATE_INTERVAL) {
            // すぐにNotify
            Logger.debug(" UserStream: すぐにNotify(elapsed=" + elapsed + "ms)");
            mFragment.mHandler.post(mReflectBackQueueToUI);
        } else {
            // 遅延Notify
            Logger.debug(" UserStream: 遅延Notify(" + (UI_UPDATE_INTERVAL - elapsed) + "ms)");
            mFragment.mHandler.postDelayed(mReflectBackQueueToUI, UI_UPDATE_INTERVAL - elapsed);
        }
    }

    /**
     * Always passes true, so whether the position is restored depends only on the auto-scroll
     * setting and on whether the fragment is current.
     */
    private final Runnable mReflectBackQueueToUI = new Runnable() {
        @Override
        public synchronized void run() {
            reflectBackQueueToUI(true);
        }
    };

    /**
     * Each kept item is inserted at index 0 in queue order, so the newest ends on top: a queue of
     * A, B, C makes the list start C, B, A.
     */
    public void reflectBackQueueToUI(boolean restoreListPos) {
        // UserStream で受信しておいたツイートリストを UI に反映する
        Logger.debug("UserStream: キューデータをUIに反映する, restoreListPos[" + restoreListPos + "], [" + mStatusQueue.size() + "]");

        if (mFragment.mAdapter == null) {
            // アダプタ生成前なら中断する
            Logger.debug("UserStream: キューデータをUIに反映する => adapter is null");
            return;
        }

        if (mStatusQueue.size() == 0) {
            Logger.debug("UserStream: skip (no data)");
            return;
        }

        try {

            boolean pageLoadedNotified = false;

            final RecyclerView listView = mFragment.mRecyclerView;

            // 現在の表示位置を記憶しておく
            int pos = ((LinearLayoutManager) listView.getLayoutManager()).l();
            int childTop = 0;
            if (listView.getChildCount() > 0) {
                childTop = listView.getChildAt(0).getTop();
            }

            int insertedCount = 0;

            final FragmentActivity activity = mFragment.getActivity();

            synchronized (mStatusQueue) {
                // トップ部(position=0)へ追加する
                for (ListData qt : mStatusQueue) {
                    if (qt.type == ListData.Type.STATUS) {
                        Status st = ((StatusListData)qt).getStatus(activity);
                        // This second check catches statuses that were loaded by another path
                        // while they waited in the queue; skipped items do not count toward
                        // insertedCount.
                        if (st != null && mFragment.mLoadedIdSet.contains(st.getId())) {
                            // 取得済みなのでとばす
                            continue;
                        }
                    }

                    mFragment.mStatusList.add(0, qt);

                    if (qt.type == ListData.Type.STATUS) {
                        Status st = ((StatusListData)qt).getStatus(activity);
                        if (st != null) {
                            mFragment.mLoadedIdSet.add(st.getId());
                        }
                    }

                    insertedCount++;
                }

                // 一旦クリア
                mStatusQueue.clear();
            }

            // 直前のstreamingイベント受信時に「間」フラグが立てられていた場合は処理する
            if (mMakeGapAtNextStreamReceived) {
                Logger.debug("UserStream.reflectBackQueueToUI: mMakeGapAtNextStreamReceived");

                mFragment.insertBetweenPaging(insertedCount);
                mMakeGapAtNextStreamReceived = false;
            }


            //--------------------------------------------------
            // データを反映させる
            //--------------------------------------------------

            if (restoreListPos && !TPConfig.autoScrollOnUserStreamNewStatus || !mFragment.isCurrentFragment()) {
                // データ追加による表示更新
                mFragment.mAdapter.notifyDataSetChanged();

                // スクロール位置復元
                int newPos = pos + insertedCount;

                // This branch runs when restoreListPos is set and auto-scroll is off, or whenever
                // the fragment is not current, since && binds tighter than ||. Example: pos 5 with
                // 3 inserted gives newPos 8, the same item; an offset of 0 becomes 24 dp.
                if (childTop == 0) {
                    // オフセットが0の場合は24dpとする
                    childTop = StringResources.dipToPixel(activity, 24);
                }

                RecyclerViewUtil.scrollToPositionWithOffset(listView, newPos, childTop);

                Logger.info("UserStream: スクロール位置復帰 pos[" + pos + "], newPos[" + newPos + "], y[" + childTop + "]");

                // With no unread marker (0 or less), the inserted items become the unread range;
                // otherwise the marker shifts with the list. Example: index 4 plus 3 inserted
                // gives 7.
                if (mFragment.mLastUnreadItemIndex <= 0) {
                    // この項目以前が未読扱いとなる
                    mFragment.mLastUnreadItemIndex = insertedCount;
                } else {
                    // 位置をずらす
                    mFragment.mLastUnreadItemIndex += insertedCount;
                }
                Logger.debug("UserStream: reflectBackQueueToUI: 未読位置更新[" + mFragment.mLastUnreadItemIndex + "]");


                // Records that the page-loaded callback already ran, so the rate-limit branch
                // below skips it.
                FennoRia fennoRia = mFragment.getFennoRiaActivity();
                if (fennoRia != null) {
                    fennoRia.onFennoRiaPageLoaded();
                    pageLoadedNotified = true;
                }
            } else {
                // データ追加による表示更新
                mFragment.mAdapter.notifyDataSetChanged();
            }

            // Prevents onFennoRiaPageLoaded from being called a second time when the restore
            // branch already called it.
            if (!pageLoadedNotified && TPConfig.showRateLimitOnTitle) {
                FennoRia fennoRia = mFragment.getFennoRiaActivity();
                if (fennoRia != null) {
                    fennoRia.onFennoRiaPageLoaded();
                }
            }

        } catch (Throwable e) {
            // Any Throwable from the update is logged and swallowed, so the flag below is still
            // cleared and a later status can schedule again.
            Logger.exception(e);
        }

        // 予約フラグOFF、最後のNotify時刻を記録
        mNotifyReserved = false;
        // The time is taken after the merge, so the spacing in onStatus is measured from the end
        // of this reflect.
        mLastNotifyTime = System.currentTimeMillis();
    }

    // Fragment参照を切り替える
    public void refreshFragment(TimelineFragment fragment) {
        Logger.debug("UserStream: refreshFragment");
        // Items still in mStatusQueue stay there and are merged into the new fragment's list at
        // the next reflect.
        mFragment = fragment;
    }
}
