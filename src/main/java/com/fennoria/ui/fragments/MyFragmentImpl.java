/*
 * Serves as the shared base for the host activity's paged tabs ("panes"), holding each pane's
 * PaneInfo, its position in the view pager, its last-load time, a per-user memberships cache and
 * its current background task. The lifecycle callbacks set the mFragmentAlive and mStopped flags,
 * and background work reads them through delayForTabLoad and isFragmentDeadOrTwitterUserIdChanged
 * so it can give up early. PaneInfo (as JSON), the pager position, the load time and the tab
 * account are written in onSaveInstanceState and read back in onCreate under the same keys. A
 * RecyclerView touch listener records the X of each touch-down and turns pinch gestures into steps
 * through the FontSize table, then redraws tabs through the host activity. Several methods use
 * mPaneInfo without a null check, so setPaneInfo is expected to have run before them.
 */
package com.fennoria.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.g.f;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.fennoria.AccountConfig;
import com.fennoria.App;
import com.fennoria.PaneInfo;
import com.fennoria.FennoRia;
import com.fennoria.domain.MenuAction;
import com.fennoria.shared_core.TPConfig;
import com.fennoria.core.ui.fragments.MyFragment;
import com.fennoria.core.util.MyTwitterAsyncTask;
import com.fennoria.core.util.TPCoreUtil;
import com.fennoria.domain.FontSize;
import com.fennoria.domain.PaneType;
import com.fennoria.ui.fragments.task.CommonUserListActionTask;
import com.fennoria.util.AccountUtil;
import com.fennoria.util.CurrentJobInfo;

import java.io.File;
import java.util.ArrayList;

import jp.quasatro.a.g;
import jp.quasatro.a.h;

import twitter4a.ba;
import twitter4a.z;

abstract public class MyFragmentImpl extends android.support.v4.app.Fragment implements MyFragment {
    public final Handler mHandler = new Handler();
    /**
     * Stays -1 until setPaneInfo or restored state assigns it; isCurrentFragment compares it with
     * the host's current index.
     */
    public int mPositionInViewPager = -1; // Adapterでのpane位置
    public PaneInfo mPaneInfo = null;
    public long mLastLoadedTime = 0; // 最後のロード時刻
    public f<long[]> mLastLoadedMembershipsOf;
    protected z mLastRateLimitStatus = null;
    protected String mPaneTitle; // onCreate以降に有効
    /**
     * Set to true in onCreate and onStart and to false in onStop; the polling loop in
     * delayForTabLoad and isFragmentDeadOrTwitterUserIdChanged both read it.
     */
    protected boolean mFragmentAlive = false; // 生存中は true

    // REST API実行時間の計測用
    public String mLastTwitterRequestMethod = null;
    public long mLastTwitterRequestElapsedTime = 0;
    public long mLastTwitterRequestElapsedTimeSavedAt = 0;

    // ListView上のタッチポジション保存用
    protected float mLastListViewTouchX = 0;

    // Twitterリストのユーザ指定用
    public static final int REQUEST_LIST_CREATE_FOR_USER_ADD = 207;
    public ArrayList<ba> mLastLoadedList = null;
    /**
     * Remembers which user to add once the list-creation screen returns; onActivityResult uses it
     * and then resets it to -1.
     */
    public long mUserIdForAddList = -1;
    /**
     * Set only by the first setLastLoadedMembershipsOf call and never refreshed afterwards, so it
     * marks when the cache was first filled.
     */
    public long mLastMembershipsLoadedTime = -1;

    // 停止判定
    protected boolean mStopped = false;

    public CurrentJobInfo mCurrentJobInfo = new CurrentJobInfo();

    public boolean mMultiTouchZoomingFlag = false;

    public long mTabAccountId = -1;

    abstract public void onActivatedOnViewPager();

    /**
     * Returns true when the caller may go ahead with loading. If this pane is not the displayed
     * one, it blocks the calling thread, polling up to 5 times at 200 ms (about 1 s), or 2 times
     * at 600 ms (1.2 s) while tabs are changing fast. It stops early once the pane becomes
     * current. It returns false if the host activity is gone or the fragment stops during the
     * wait. Because it sleeps, running it on the main thread would freeze the UI.
     */
    public boolean delayForTabLoad(String traceTag) {
        // お仕事ログ
        boolean isCurrent = isCurrentFragment();
        String title = mPaneInfo.getDefaultPageTitle(getActivity());
        h.a(traceTag + ": [" + title + "][" + (isCurrent ? "current" : "not current") + "]");

        // 現在表示中ではない場合は遅延
        if (!isCurrent) {
            h.a(traceTag + ": [" + title + "] start (delaying...)");
            FennoRia fennoria = getFennoRiaActivity();
            if (fennoria == null) {
                return false;
            }
            boolean fastChanging = fennoria.isFastTabChanging();

            // 数回ループして表示タブになったかをチェックする
            int loopMax = 5;
            int loopInterval = 200; // [ms]
            if (fastChanging) {
                loopMax = 2;
                loopInterval = 600;
            }
            // If the loop runs out without the pane becoming current, the method still returns
            // true: the delay only postpones the load and never cancels it.
            for (int i=0;i<loopMax;++i) {
                SystemClock.sleep(loopInterval);
                if (isCurrentFragment()) {
                    h.a(traceTag + ": [" + title + "] start (delay cancel!)[" + i + "/" + loopMax + "]");
                    break;
                }

                // もしこの間にFragmentが死んだ場合も何もせずreturn
                if (!mFragmentAlive) {
                    h.a(traceTag + ": [" + title + "] cancel, by fragment dead");
                    return false;
                }
            }

            h.a(traceTag + ": [" + title + "] start");

        } else {
            h.a(traceTag + ": [" + title + "] start (no delay)");
        }
        return true;
    }

    public long getTabAccountUserId() {
        // Looks the user up by the pane's account id, so it depends on mPaneInfo already being
        // set.
        return AccountConfig.getMyUserId(getActivity(), mPaneInfo.getAccountId());
    }

    public String getTabAccountScreenName() {
        return AccountConfig.getMyScreenName(getActivity(), mPaneInfo.getAccountId());
    }

    //
    // キャッシュファイル用のコード
    //
    public boolean dumpTabAccountCacheFile(Context context, String filename, String text) {
        // Each of the three cache helpers passes the pane's account id to TPCoreUtil along with
        // the file name.
        return TPCoreUtil.dumpAccountCacheFile(context, mPaneInfo.getAccountId(), filename, text);
    }

    public File getTabAccountCacheFile(final String filename) {
        return TPCoreUtil.getAccountCacheFile(getActivity(), mPaneInfo.getAccountId(), filename);
    }

    public String loadTabAccountCacheFile(final String filename) {
        return TPCoreUtil.loadAccountCacheFile(getActivity(), mPaneInfo.getAccountId(), filename);
    }

    //
    // 状態変数の取得
    //
    public boolean isCurrentFragment() {
        FennoRia fennoria = getFennoRiaActivity();
        // False while the fragment is detached. Otherwise the pane is current only when its stored
        // pager position equals the host's current index.
        return (fennoria != null)
                && (mPositionInViewPager == fennoria.getCurrentFragmentIndex());
    }

    public long[] getLastLoadedMembershipsOf(long userId) {
        // Returns null both when the cache has not been created yet and when it has no entry for
        // this user.
        if (mLastLoadedMembershipsOf == null || mLastLoadedMembershipsOf.a(userId) == null) {
            return null;
        } else {
            return mLastLoadedMembershipsOf.a(userId);
        }
    }

    public long getLastLoadedTime() {
        return mLastLoadedTime;
    }

    public z getLastRateLimitStatus() {
        return mLastRateLimitStatus;
    }

    public void setLastRateLimitStatus(z rateLimitStatus) {
        mLastRateLimitStatus = rateLimitStatus;
    }

    protected void doResetAdapter() {
    }

    /**
     * Inner class, so it writes the outer fields mMultiTouchZoomingFlag and mLastListViewTouchX
     * directly and reaches the host through getFennoRiaActivity.
     */
    class MyResizableTouchListenerWithSaveTouchPos extends jp.quasatro.ui.b_2 {

        @Override
        protected void onStartMultiTouch() {
            mMultiTouchZoomingFlag = true;
        }

        @Override
        protected void onFinishMultiTouch() {
            // Holds the same mHandler lock as onFontSizeUpdated, so the final refresh of all tabs
            // and the font-size save cannot interleave with a size update that is in progress.
            synchronized (mHandler) {
                mMultiTouchZoomingFlag = false;

                FennoRia fennoria = getFennoRiaActivity();
                if (fennoria != null) {
                    fennoria.updateAllTabs();
                    doResetAdapter();

                    // フォントサイズの保存
                    TPConfig.saveFontSize(MyFragmentImpl.this.getActivity());

                    // ページ読み込み完了の通知
                    fennoria.onFennoRiaPageLoaded();
                }
            }
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean b) {

        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
            if (e == null) {
                h.a("SaveTouchPos.onInterceptTouchEvent, null");
                return false;
            }

            // タッチ位置の保存
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                // Only the X of the initial down event is kept; later move events leave it
                // unchanged.
                mLastListViewTouchX = e.getX();
            }

            // オリジナル処理へ
            return super.onInterceptTouchEvent(recyclerView, e);
        }

        @Override
        public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {
            // When pinch zoom is disabled in config, touch events stop here and never reach the
            // base class's gesture handling.
            if (TPConfig.enablePinchZoom) {
                super.onTouchEvent(recyclerView, e);
            }
        }

        @Override
        protected int calcFontSize(int fontSize, int zoomDirection) {
            // Returns the size unchanged when there is no zoom step. Otherwise it finds the
            // current size in FontSize.getFontSizeList() and moves the index against
            // zoomDirection, clamped to the list. For example, with 12 sizes and the current size
            // at index 3, direction 1 gives index 2; at index 11, direction -1 gives 12, clamped
            // to 11.
            if (zoomDirection == 0) {
                return fontSize;
            }

            // Used when the current size is not in the list. If the list is shorter, the clamp
            // below catches it: with 8 entries, direction 1 gives 9, clamped to 7.
            int index = 10;
            int[] fontSizeList = FontSize.getFontSizeList();
            for (int i=0;i<fontSizeList.length;++i) {
                if (fontSizeList[i] == fontSize) {
                    index = i;
                    break;
                }
            }

            index = index - zoomDirection;
            if (index < 0) {
                index = 0;
            } else if (index >= fontSizeList.length) {
                index = fontSizeList.length-1;
            }
            return fontSizeList[index];
        }

        @Override
        protected int getCurrentFontSize() {
            // The list font size lives in the static TPConfig.fontSizeList, so every pane reads
            // and updates the same value.
            return TPConfig.fontSizeList;
        }

        @Override
        protected void onFontSizeUpdated(int fontSize) {
            // During the gesture, only the visible tab is redrawn for each step. The full update
            // of all tabs, the adapter reset and the save happen once, in onFinishMultiTouch.
            synchronized (mHandler) {
                long logicStartAt = System.currentTimeMillis();

                // フォントサイズの更新
                TPConfig.fontSizeList = fontSize;
                FontSize.load(fontSize);
                h.a("FontSizeUpdateLogic: [{elapsed}ms] 文字サイズ反映", logicStartAt);

                // この表示タブのみ再描画
                FennoRia fennoRia = getFennoRiaActivity();
                fennoRia.updateCurrentTabOnly();
                h.a("FontSizeUpdateLogic: [{elapsed}ms] 再描画通知", logicStartAt);

                // タイトルにサイズを表示させる
                fennoRia.mySetTitleRaw("FennoRia: " + fontSize + "%", null);
                h.a("FontSizeUpdateLogic: [{elapsed}ms] タイトル更新", logicStartAt);
            }
        }
    }

    protected void setupListViewTouchListenerForPinchInOutAndSaveTouchPosition(RecyclerView listView) {
        // フォントサイズ調整＆タッチポジション保存用リスナ
        listView.addOnItemTouchListener(new MyResizableTouchListenerWithSaveTouchPos());
    }

    //
    // msec計測用処理
    //
    public synchronized void setLastTwitterRequestProfile(
            String method, long restRequestStarted) {
        // Uses the default of replacing the stored profile.
        setLastTwitterRequestProfile(method, restRequestStarted, true);
    }

    public synchronized void setLastTwitterRequestProfile(
            String method, long restRequestStarted, boolean replaceLastInfo) {
        long now = System.currentTimeMillis();
        // Measured against wall-clock time. For example, a start of 1000 and a now of 1350 give
        // 350 ms.
        long requestElapsedTime = now - restRequestStarted;

        h.a("[RequestProfile] twitter." + method + " [" + requestElapsedTime + "ms]");

        // When false, the elapsed time is only computed and reported, and the three stored profile
        // fields stay as they were.
        if (replaceLastInfo) {
            mLastTwitterRequestMethod = method;
            mLastTwitterRequestElapsedTime = requestElapsedTime;
            mLastTwitterRequestElapsedTimeSavedAt = now;
        }
    }

    @Override
    public void onActivityResult(int reqCode, int respCode, Intent data) {
        super.onActivityResult(reqCode, respCode, data);

        switch (reqCode) {
            case REQUEST_LIST_CREATE_FOR_USER_ADD:
                // [リストの新規作成] アクティビティから復帰、リストに追加する
                if (respCode == Activity.RESULT_OK) {
                    // A new list now exists, so all fragment list caches are cleared. Then an add
                    // task starts with the returned LIST_ID (-1 if the extra is missing) and the
                    // remembered user. The task becomes the current one, and the pending user and
                    // loaded list are reset.
                    getFennoRiaActivity().clearAllFragmentListCache();
                    long listId = data.getLongExtra("LIST_ID", -1);
                    CommonUserListActionTask task = new CommonUserListActionTask(
                            this, listId, mUserIdForAddList, MenuAction.AddToList);
                    task.parallelExecute();
                    setCurrentTask(task);
                    mUserIdForAddList = -1;
                    mLastLoadedList = null;
                }
                break;
        }
    }

    public void onAfterCommonUserActionTask(MenuAction action) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before the saved-state restore below, so if mPaneInfo has not been set yet the
        // title is null.
        mPaneTitle = getPaneTitle();

        h.a("MyFragmentImpl.onCreate[" + mPaneTitle + "]");
        mFragmentAlive = true;

        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // PaneInfoの復元
            h.a(" mPaneInfo の復元");
            String paneInfoJson = savedInstanceState.getString("pane_info_json");
            if (paneInfoJson != null) {
                mPaneInfo = PaneInfo.fromJson(paneInfoJson);
            }

            // Each read defaults to the field's current value, so a missing key keeps whatever
            // setPaneInfo or the initialiser left.
            mPositionInViewPager = savedInstanceState.getInt("PositionInViewPager", mPositionInViewPager);
            mLastLoadedTime = savedInstanceState.getLong("LastLoadedTime", mLastLoadedTime);
            mTabAccountId = savedInstanceState.getLong("TabAccountId", mTabAccountId);
        }

        // -1 means unset. The account is resolved only when neither the saved state nor earlier
        // code supplied one.
        if (mTabAccountId == -1) {
            mTabAccountId = AccountUtil.getTabAccountIdOrMainAccountId(getActivity(), mPaneInfo);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mCompositeDisposable.a();
    }

    /**
     * Consumes no keys and always returns false; a subclass can override it to handle key-up
     * events.
     */
    public boolean onKeyUpCompat(int keyCode, KeyEvent event) {
        boolean dispatched = false;
        return dispatched;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        h.a("MyFragmentImpl.onSaveInstanceState [" + mPaneTitle + "]");

        // PaneInfoの保存
        if (mPaneInfo != null) {
            // The keys written here must match the ones read in onCreate, or the restored pane
            // loses that value.
            outState.putString("pane_info_json", mPaneInfo.toJsonText());
        }

        outState.putInt("PositionInViewPager", mPositionInViewPager);
        outState.putLong("LastLoadedTime", mLastLoadedTime);
        outState.putLong("TabAccountId", mTabAccountId);
    }

    @Override
    public void onStart() {
        super.onStart();

        h.b("[{elapsed}ms] [" + mPaneTitle + "]", App.sStartedAt);
        mStopped = false;
        mFragmentAlive = true;
    }

    @Override
    public void onStop() {
        super.onStop();

        h.b("[{elapsed}ms] [" + mPaneTitle + "]", App.sStartedAt);
        mStopped = true;
        // From here until onStart, background checks treat the fragment as dead. The current job
        // info is also cleared so no stopped task stays registered.
        mFragmentAlive = false;

        clearCurrentJobInfo();

        mCompositeDisposable.b();
    }

    public void setLastLoadedMembershipsOf(long userId, long[] ids) {
        // The cache is created lazily on the first store. Storing again for the same user id
        // passes the new array to the same cache.
        if (mLastLoadedMembershipsOf == null) {
            mLastLoadedMembershipsOf = new f<long[]>();
        }
        mLastLoadedMembershipsOf.a(userId, ids);
        if (mLastMembershipsLoadedTime == -1) {
            mLastMembershipsLoadedTime = System.currentTimeMillis();
        }
    }

    /**
     * twitpaneへの参照を取得する。
     *
     * @return Activity に結び付いていない場合は null を返す。
     */
    public FennoRia getFennoRiaActivity() {
        // Assumes the host activity is a FennoRia.
        return (FennoRia) getActivity();
    }

    public void deleteFromStatusList(final long statusId) {
    }

    public void setLastLoadedTime() {
        mLastLoadedTime = System.currentTimeMillis();
    }

    // 現在のタスクのセット
    public void setCurrentTask(MyTwitterAsyncTask<?, ?, ?> task) {
        mCurrentJobInfo.setCurrentTask(task);
    }

    // 現在のタスクのクリア
    public void clearCurrentJobInfo() {
        mCurrentJobInfo.clear();
    }

    // 指定タスクと現在のタスクが同じなら現在のタスクをクリア
    public boolean unsetCurrentTask(MyTwitterAsyncTask<?, ?, ?> task) {
        return mCurrentJobInfo.unset(task);
    }

    // 現在のタスクの実行中フラグをON
    public void setCurrentJobRunning() {
        mCurrentJobInfo.setRunning();
    }

    @Override
    public boolean isCurrentJobRunning() {
        return mCurrentJobInfo.isRunning();
    }

    // このタブの通信に携わるタスクを追加する
    public void addDisposable(io.b.b.b_2 disposable) {
        if (disposable != null) {
            mCompositeDisposable.a(disposable);
        }
    }

    /**
     * A field initialiser, so it exists from construction, before any lifecycle method or
     * addDisposable call uses it.
     */
    private io.b.b.a_2 mCompositeDisposable = new io.b.b.a_2();

    @Override
    public boolean isDBStorableType() {
        // True only for the listed pane types and false for any other. Needs mPaneInfo to be set.
        switch (mPaneInfo.type) {
            case TIMELINE:
            case REPLY:
            case FAVORITE:
            case QUOTED_TWEETS:
            case RT_OF_ME:
            case MYTWEET:
            case LIST:
            case DM:
            case SENT_DM:
            case DM_THREAD_LIST:
            case DM_THREAD:
            case SEARCH:
                return true;
        }

        return false;
    }

    @Override
    public boolean isFragmentDeadOrTwitterUserIdChanged(g<?,?,?> task) {
        // Returns true, meaning the task should stop, when the fragment is no longer alive, or
        // when the task is a MyTwitterAsyncTask whose Twitter user id has changed. Other task
        // types are checked only for liveness.
        String taskName = task.getClass().getSimpleName();
        h.a("isFragmentDeadOrTwitterUserIdChanged on " + taskName + " : [" + mPaneTitle +"]");

        if (!mFragmentAlive) {
            h.c("isFragmentDeadOrTwitterUserIdChanged on " + taskName + " : [" + mPaneTitle +"] Fragment終了済みのためキャンセル");
            return true;
        }

        if (task instanceof MyTwitterAsyncTask) {
            if (((MyTwitterAsyncTask) task).isTwitterUserIdChanged()) {
                h.c("isFragmentDeadOrTwitterUserIdChanged on " + taskName + " : [" + mPaneTitle +"] アカウント切替済みなので処理中止");
                return true;
            }
        }

        return false;
    }

    public PaneInfo getPaneInfo() {
        return mPaneInfo;
    }

    public void setPaneInfo(int positionInViewPager, PaneInfo paneInfo) {
        // PaneInfo と ViewPager 上の位置を設定する
        this.mPaneInfo = paneInfo;
        this.mPositionInViewPager = positionInViewPager;
    }

    @Override
    public boolean isFragmentAlive() {
        return mFragmentAlive;
    }

    @Override
    public final long getPaneAccountId() {
        // Returns -1 when no PaneInfo is set, the same value that marks mTabAccountId as unset.
        return mPaneInfo == null ? -1 : mPaneInfo.getAccountId();
    }

    @Override
    public final String getPaneTitle() {
        return mPaneInfo == null ? null : mPaneInfo.getDefaultPageTitle(getActivity());
    }

    abstract public int getUnreadCount();

    @Override
    public PaneType getPaneType() {
        // Unlike getPaneAccountId and getPaneTitle, there is no null guard here.
        return mPaneInfo.type;
    }
}
