/*
 * Loads the list of DM threads from the local database in the background and makes sure a user
 * record exists for every user those threads mention. It then hands the records to the list
 * fragment. doInBackgroundFragment claims the fragment's load state and calls getTabRecords to
 * read the thread records and fill mDMMap with stored message data. It collects user ids from
 * both, asks Twitter's lookupUsers for any ids the database lacks, and saves the users that come
 * back. onPostExecuteWithContextFragment then passes the records and mDMMap to
 * NewDataReflectorForMessageThreadList, or starts a refresh shortly after when nothing was stored;
 * both paths notify the activity and mark the state done.
 */
package com.fennoria.timeline_fragment.message.usecase;

import android.annotation.SuppressLint;
import android.content.Context;

import com.fennoria.core.FennoRiaInterface;
import com.fennoria.core.util.PerfLogManager;
import com.fennoria.db_api.model.MessageThreadTabRecord;
import com.fennoria.domain.PaneInfo;
import com.fennoria.domain.RowType;
import com.fennoria.domain.TabKeyValues;
import com.fennoria.timeline_fragment.message.MessageEventThreadListFragment;
import com.fennoria.timeline_fragment.util.DBLoadTaskUtil;
import com.fennoria.timeline_fragment.util.MyTwitterAsyncTaskFragment;

import i.a.CollectionUtils;
import i.f.b.Intrinsics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.quasatro.util.MyLog;

import twitter4j.DirectMessage;
import twitter4j.ResponseList;
import twitter4j.TwitterException;
import twitter4j.User;
import twitter4j.api.UsersResources;

public final class DBLoadTaskForMessageEventThreadList extends MyTwitterAsyncTaskFragment<String, Void, List<? extends MessageThreadTabRecord>, MessageEventThreadListFragment> {

    public final PaneInfo mPaneInfo;
    /**
     * Message data keyed by record id, filled inside getTabRecords; the background step reads its
     * senders and recipients, and the post-execute step passes it to the list reflector.
     */
    @SuppressLint("UseSparseArrays")
    public final HashMap<Long, DirectMessage> mDMMap;
    /**
     * Set when another load already holds the state, so this task ends without loading.
     */
    private boolean mSkippedForRunningLoad = false;

    /**
     * mDMMap starts empty per task instance, so user ids and rows come only from this load.
     */
    public DBLoadTaskForMessageEventThreadList(MessageEventThreadListFragment f, PaneInfo paneInfo) {
        super(f);
        Intrinsics.b(f, "f");
        Intrinsics.b(paneInfo, "mPaneInfo");
        mPaneInfo = paneInfo;
        mDMMap = new HashMap<>();
    }

    /**
     * Returns null when the task's context reference is empty or the fragment ends after either
     * read; the caller then collects user ids from mDMMap alone.
     */
    private List<MessageThreadTabRecord> getTabRecords(String paneTitle, MessageEventThreadListFragment f) {
        long swStart = System.currentTimeMillis();

        // An empty context reference ends the load before any database access.
        if (mContextRef.get() == null) return null;

        // DBから読み込む
        long tabId = f.getTabRepository().getTabIdOrCreate(f.mTabAccountId, TabKeyValues.EVENT_DM.getRawValue());
        // Reads every thread record of the DM event tab; each record's dmUserId is collected later
        // for the user lookup.
        List<MessageThreadTabRecord> dbResultList = f.getMessageRepository().getMessageEventThreadList(tabId);

        // DB読み込み完了
        MyLog.ddWithElapsedTime("[" + paneTitle + "] loaded tab records, elapsed[{elapsed}ms]", swStart);

            // Checked again because the database read can take long; returning null skips the
            // raw-data load.
            if (!f.isFragmentAlive()) {
                // 終了済みのためキャンセル
                MyLog.dd("[" + paneTitle + "] Fragment終了済みのためキャンセル");
                return null;
            }

            // 生データの取得
            ArrayList<Long> statusIdList = DBLoadTaskUtil.INSTANCE.getDidOfFirstNItem(dbResultList, 0);
            // An empty id list skips the raw-data lookup and leaves mDMMap empty.
            if (statusIdList.size() > 0) {
                int count = f.getRawDataRepository().loadRawDataToMap(RowType.DM_EVENT, statusIdList, null, mDMMap);
                MyLog.dWithElapsedTime("DBLoadTask: [" + paneTitle + "] loaded raw data[" + mPaneInfo.getTabKey() + "] [" + count + "items] elapsed[{elapsed}ms]", swStart);
            }

            // 取得完了
            if (!f.isFragmentAlive()) {
                MyLog.d("DBLoadTask: [" + paneTitle + "] Fragment終了済みのためキャンセル");
                return null;    // キャンセル
            }

        MyLog.ddWithElapsedTime("[" + paneTitle + "] loaded [" + mPaneInfo.getTabKey() + "] [" + dbResultList.size() + "items] elapsed[{elapsed}ms]", swStart);
        return dbResultList;
    }

    @Override
    public List<MessageThreadTabRecord> doInBackgroundFragment(MessageEventThreadListFragment f, String... params) {
        Intrinsics.b(f, "f");
        Intrinsics.b(params, "params");
        String paneTitle = mPaneInfo.getDefaultPageTitle(f.getActivity());
        PerfLogManager.LogItem logItem = PerfLogManager.sInstance.addLogItem(this.getClass().getSimpleName() + ":" + paneTitle, "I");
        try {

            // A true result means this task now holds the load state, which
            // onPostExecuteWithContextFragment moves to done or not-yet.
            if (f.getDbLoadTaskState().setRunning()) {
                // まだ実行されていない (未実行あるいは終了済み)
            } else {
                MyLog.dd("[" + paneTitle + "] 多重実行防止のため終了");
                mSkippedForRunningLoad = true;
                return null;
            }
            MyLog.dd("[" + paneTitle + "] start");

            FennoRiaInterface fennoRiaActivity = f.getFennoRiaActivity();
            if (fennoRiaActivity == null) {
                return null;
            }

            String className = this.getClass().getSimpleName();
            Intrinsics.a((Object) className, "this.javaClass.simpleName");
            if (!f.delayForTabLoad(className)) {
                return null;
            }
            if (logItem != null) {
                logItem.addEvent("D");
            }
            // DBから読み込む
            List<MessageThreadTabRecord> dbTabRecords = getTabRecords(paneTitle, f);

            // 対象ユーザーIDを収集する
            Set<Long> targetUserIds = new LinkedHashSet<>();
            if (dbTabRecords != null) {
                for (MessageThreadTabRecord dbTabRecord : dbTabRecords) {
                    targetUserIds.add(dbTabRecord.dmUserId);
                }
            }
            // DMの送信者・受信者も対象に加える
            for (Map.Entry<Long, DirectMessage> entry : mDMMap.entrySet()) {
                DirectMessage dm = entry.getValue();
                targetUserIds.add(dm.getSenderId());
                targetUserIds.add(dm.getRecipientId());
            }

            if (targetUserIds.isEmpty()) {
                // 対象ユーザーがいない
            } else {
                // DB指定ユーザーのうち DB に未取得のものあれば取得する
                MyLog.dd("ユーザーデータがなければロードする, target user ids[" + targetUserIds + "]");
                // Only ids missing from the database go to Twitter, so a load where every user is
                // already stored makes no network request.
                Collection<Long> nonExistUserIdSet = f.getMessageRepository().getNonExistDMUserIds(targetUserIds);
                MyLog.dd(" DBに存在しないユーザー [" + nonExistUserIdSet + "]");
                if (nonExistUserIdSet.isEmpty()) {
                    // DB保存済み
                } else {
                    // ユーザーリストがかけていればTwitterからユーザーデータを取得する
                    long swStart = System.currentTimeMillis();

                    ResponseList<User> userList = null;
                    // With no Twitter instance for the tab account, userList stays null and no
                    // request is sent, though the request profile is still recorded.
                    UsersResources twitter = f.getAccountProvider().getTwitterInstanceByAccountId(f.mTabAccountId);
                    if (twitter != null) {
                        try {
                            userList = twitter.lookupUsers(CollectionUtils.b(nonExistUserIdSet));
                        } catch (TwitterException e) {
                            // A failed lookup is logged and handled like an empty answer; the task
                            // still returns the database records.
                            MyLog.e(e);
                        }
                    }
                    f.setLastTwitterRequestProfile("lookupUsers", swStart);
                    if (userList != null) {
                        for (User user : userList) {
                            MyLog.dd("user:@" + user.getScreenName() + " (" + user.getId() + ")");
                        }
                    }

                    // JSON is gathered from the users that came back; an empty JSON list skips the
                    // save.
                    ArrayList<String> userJsonList = MessageEventUtil.INSTANCE.gatherUserJsonList(userList);
                    long tabId = f.getTabRepository().getTabIdOrCreate(f.mTabAccountId, TabKeyValues.EVENT_DM.getRawValue());
                    if (!userJsonList.isEmpty()) {
                        // Twitterデータを保存する(空のuserContainerListを渡す)
                        ArrayList<String> userContainerList = new ArrayList<>();
                        // Saves the looked-up users under this pane's tab key and the DM event tab
                        // id, with null as the fourth argument and an empty container list.
                        MessageEventUtil.INSTANCE.saveToDatabase(f, f.getPaneInfo().getTabKey(), tabId, null, userContainerList, userList, userJsonList);
                    } else {
                        // DB保存済み
                    }
                }
            }
            // Records are returned even when the user lookup failed, so the list can still be
            // shown.
            return dbTabRecords;
        } finally {
            if (logItem != null) {
                logItem.finish();
            }
        }
    }

    @Override
    public void onPostExecuteWithContextFragment(List<? extends MessageThreadTabRecord> result, Context context, MessageEventThreadListFragment f) {
        // The load that is still running owns the state and finishes it.
        if (mSkippedForRunningLoad) {
            return;
        }
        Intrinsics.b(context, "context");
        Intrinsics.b(f, "f");
        String paneTitle = mPaneInfo.getDefaultPageTitle(f.getActivity());

        long systemCurrentTimeMillis = System.currentTimeMillis();
        // Whole seconds since the fragment's last load, truncated: 2500 ms gives 2.
        long sec = (systemCurrentTimeMillis - f.getMLastLoadedTime()) / 1000;
        if (result != null) {
            MyLog.dd("[" + paneTitle + "] elapsed[" + sec + "sec]");
        }

        // ユーザーが切り替わった場合などで現在のfragmentが古い場合は復元しない
        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) {
            // The state is reset to not-yet, and the activity is not notified on this path.
            f.getDbLoadTaskState().setNotYet();
            return;
        }

        if ((result != null) && (!result.isEmpty())) {
            // データセットアップ

            new NewDataReflectorForMessageThreadList(f).reflectNewDataToList(result, null, mDMMap, false);

            // カレントタブであれば遅延してアクティブ化処理を行う
            f.getMHandler().postDelayed(new Runnable() {
                @Override
                public final void run() {
                    // Runs 300 ms later; the tab is activated only if its pager position equals
                    // the activity's current fragment index at that moment.
                    FennoRiaInterface fennoRiaActivity = f.getFennoRiaActivity();
                    if ((fennoRiaActivity != null)
                            && (f.getMPositionInViewPager() == fennoRiaActivity.getCurrentFragmentIndex())) {
                        // カレントタブ
                        f.onActivatedOnViewPager();
                    } else {
                        MyLog.d("カレントタブではないのでオートリロードしない[" + f.getPaneTitle() + "]");
                    }
                }
            }, 300L);
        } else {
            // With no stored threads, a refresh is started 100 ms later, with the swipe indicator
            // shown first; the check inside the runnable covers a fragment that ends during that
            // wait.
            MyLog.dd("[" + paneTitle + "] done : DBがないので自動ロードする");
            f.getMHandler().postDelayed(new Runnable() {
                @Override
                public final void run() {
                    if (!f.isFragmentAlive()) {
                        MyLog.dd("[" + paneTitle + "] Fragment終了済みのためキャンセル(3)");
                        return;
                    }
                    f.setSwipeRefreshLayoutRefreshing(true);
                    f.onRefresh();
                }
            }, 100L);
        }

        // メインアクティビティへ通知
        FennoRiaInterface fennoRiaActivity = f.getFennoRiaActivity();
        // The activity is notified on both paths, before the delayed work runs.
        if (fennoRiaActivity != null) {
            fennoRiaActivity.onFennoRiaPageLoaded();
        }
        // Marking the state done releases the state claimed by setRunning.
        f.getDbLoadTaskState().setDone();
    }
}
