/*
 * Base fragment for timeline panes. It holds the pane's PaneInfo and its position in the view
 * pager, the account, icon and analytics services, caches of loaded lists and list memberships,
 * and bookkeeping for the running task and the timing of the last request. The lifecycle drives
 * the shared state: onCreate restores pane data from the bundle and derives the tab account and
 * the title, and onStart replaces a spent job and marks the fragment alive. onStop marks the
 * fragment dead and clears the job info, and both onStop and onDestroy pass the job to na.a_2.a.
 * Background work polls the alive and stopped flags through isFragmentDeadOrTwitterUserIdChanged
 * and delayForTabLoad so it can end early, and a nested touch listener adds pinch font resizing
 * and records where each touch went down.
 */
package com.fennoria.timeline_fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import b.e.f_2;

import com.fennoria.auth_api.AccountProvider;
import com.fennoria.auth_api.AccountRepository;
import com.fennoria.common.AppInjector;
import com.fennoria.common.FirebaseAnalyticsCompat;
import com.fennoria.core.C;
import com.fennoria.domain.MenuAction;
import com.fennoria.core.PaneInfoImpl;
import com.fennoria.shared_core.TPConfig;
import com.fennoria.core.FennoRiaInterface;
import com.fennoria.core.ui.fragments.MyFragment;
import com.fennoria.core.util.AccountIdExtKt;
import com.fennoria.core.util.CurrentJobInfo;
import com.fennoria.core.util.MyTwitterAsyncTask;
import com.fennoria.domain.AccountId;
import com.fennoria.domain.FontSize;
import com.fennoria.domain.PaneInfo;
import com.fennoria.domain.PaneType;
import com.fennoria.icon_api.di.IconProvider;
import com.fennoria.timeline_fragment.timeline.usecase.CommonUserListActionTask;

import i.f.b.e_2;
import i.f.b.g_2;

import j.a.I;
import j.a.Y;
import j.a.na;
import j.a.ra;
import j.a.u;

import java.io.File;
import java.util.ArrayList;

import jp.quasatro.ui.MyResizableTouchListener;
import jp.quasatro.util.MyAsyncTask;
import jp.quasatro.util.MyLog;

import twitter4j.RateLimitStatus;
import twitter4j.User;
import twitter4j.UserList;

public abstract class MyFragmentImpl extends MyFragment implements I {

    /**
     * Starts as the value from ra.a_7(null, 1, null). onStart replaces it when job.p() is false,
     * and getCoroutineContext combines it with Y.c().
     */
    public u job = ra.a_7(null, 1, null);
    /**
     * Used as the lock in the touch listener's onFinishMultiTouch and onFontSizeUpdated, so those
     * two bodies never run at the same time.
     */
    public final Handler mHandler = new Handler();

    public final Handler getMHandler() {
        return mHandler;
    }

    @Override
    public i.c.g_2 getCoroutineContext() {
        // Built on each call from the current job, so calls made after onStart replaces the job
        // use the new one.
        return job.plus(Y.c());
    }

    @Override
    public void onStart() {
        super.onStart();
        MyLog.dd("!!", "[" + (System.currentTimeMillis() - C.sStartedAt) + "ms]" + " [" + mPaneTitle + "]");
        MyLog.dd("job: active[" + job.p() + "], completed[" + job.s() + "], cancelled[" + job.isCancelled() + "]");
        // The job is not reused when job.p() is false; a fresh value from ra.a_7 takes its place
        // before the fragment is marked alive.
        if (!job.p()) {
            job = ra.a_7(null, 1, null);
            MyLog.dd("job re-created: active[" + job.p() + "], completed[" + job.s() + "], cancelled[" + job.isCancelled() + "]");
        }
        // These flags are set back in onStop, so tasks that poll them see the fragment as live
        // only between start and stop.
        mStopped = false;
        mFragmentAlive = true;
    }

    /**
     * Stays -1 until setPaneInfo or restored state gives a real index. At -1, isCurrentFragment is
     * false unless the activity also reports -1.
     */
    public int mPositionInViewPager = -1;

    public final int getMPositionInViewPager() {
        return mPositionInViewPager;
    }

    public final void setMPositionInViewPager(int mPositionInViewPager) {
        this.mPositionInViewPager = mPositionInViewPager;
    }

    /**
     * Null until a caller uses the setter or assigns the field. The getter then throws instead of
     * returning null, and the other three service fields below follow the same pattern.
     */
    public AccountProvider accountProvider;
    public final AccountProvider getAccountProvider() {
        AccountProvider accountProvider = this.accountProvider;
        if (accountProvider == null) {
            g_2.c("accountProvider");
            throw null;
        }
        return accountProvider;
    }
    public final void setAccountProvider(AccountProvider accountProvider) {
        this.accountProvider = accountProvider;
    }

    public AccountRepository accountRepository;
    public final AccountRepository getAccountRepository() {
        AccountRepository accountRepository = this.accountRepository;
        if (accountRepository == null) {
            g_2.c("accountRepository");
            throw null;
        }
        return accountRepository;
    }
    public final void setAccountRepository(AccountRepository accountRepository) {
        this.accountRepository = accountRepository;
    }

    public IconProvider iconProvider;
    public final IconProvider getIconProvider() {
        IconProvider iconProvider = this.iconProvider;
        if (iconProvider == null) {
            g_2.c("iconProvider");
            throw null;
        }
        return iconProvider;
    }
    public final void setIconProvider(IconProvider iconProvider) {
        this.iconProvider = iconProvider;
    }

    public FirebaseAnalyticsCompat firebaseAnalytics;
    public final FirebaseAnalyticsCompat getFirebaseAnalytics() {
        FirebaseAnalyticsCompat firebaseAnalytics = this.firebaseAnalytics;
        if (firebaseAnalytics == null) {
            g_2.c("firebaseAnalytics");
            throw null;
        }
        return firebaseAnalytics;
    }
    public final void setFirebaseAnalytics(FirebaseAnalyticsCompat firebaseAnalytics) {
        this.firebaseAnalytics = firebaseAnalytics;
    }

    /**
     * Returns false when no activity is attached. Otherwise it compares indices: position 2 with
     * current index 2 gives true, and position 2 with current index 0 gives false.
     */
    public final boolean isCurrentFragment() {
        FennoRiaInterface currentActivity = getFennoRiaActivity();
        if (currentActivity == null) return false;
        boolean currentTab = (mPositionInViewPager == currentActivity.getCurrentFragmentIndex());
        return currentTab;
    }

    /**
     * Blocks the calling thread with SystemClock.sleep, so it must not run on the UI thread. It
     * returns true when loading should go ahead, and false when the activity is gone or the
     * fragment dies during the wait.
     */
    public final boolean delayForTabLoad(String functionName) {
        boolean isCurrentFragment = isCurrentFragment();
        String tabTitle = getMPaneInfo().getDefaultPageTitle(getActivity());
        MyLog.d(functionName + ": [" + tabTitle + "][" + (isCurrentFragment ? "current" : "not current") + "]");

        if (!isCurrentFragment) {
            MyLog.d(functionName + ": [" + tabTitle + "] start (delaying...)");
            FennoRiaInterface fennoRiaActivity = getFennoRiaActivity();
            if (fennoRiaActivity == null) return false;

            // Fast tab switching uses fewer but longer steps. The longest possible wait is 2 × 600
            // = 1200 ms for fast switching, against 5 × 200 = 1000 ms otherwise.
            boolean fastTab = fennoRiaActivity.isFastTabChanging();
            int counter = fastTab ? 2 : 5;  // タイマー呼び出し回数
            int delayMSec = fastTab ? 600 : 200;    // ミリ秒

            // The check runs after each sleep. Becoming current ends the wait early and a dead
            // fragment aborts it, but if all steps pass with neither, the method still returns
            // true, so a hidden tab loads late rather than never.
            for (int i = 0; i < counter; ++i) {
                SystemClock.sleep(delayMSec);

                if (isCurrentFragment()) {
                    MyLog.d(functionName + ": [" + tabTitle + "] start (delay cancel!)[" + i + "/" + counter + "]");
                    break;
                } else if (!mFragmentAlive) {
                    // 既に破棄されている場合は中止する
                    MyLog.d(functionName + ": [" + tabTitle + "] cancel, by fragment dead");
                    return false;
                }
            }
            MyLog.d(functionName + ": [" + tabTitle + "] start");
        } else {
            MyLog.d(functionName + ": [" + tabTitle + "] start (no delay)");
        }
        return true;
    }

    /**
     * Empty hook that subclasses can override. onFinishMultiTouch calls it after all tabs are
     * redrawn, so an adapter can be rebuilt for the new font size.
     */
    public void doResetAdapter() {
    }

    @Override
    public AccountId getPaneAccountId() {
        return getMPaneInfo().getAccountId();
    }

    @Override
    public PaneType getPaneType() {
        return getMPaneInfo().getType();
    }

    @Override
    public boolean isDBStorableType() {
        return getMPaneInfo().isDBStorableType();
    }

    /**
     * Returns this so the call can be chained at creation. Both values are written in
     * onSaveInstanceState and read back in onCreate.
     */
    public final Fragment setPaneInfo(PaneInfo paneInfo, int positionInViewPager) {
        mPaneInfo = paneInfo;
        mPositionInViewPager = positionInViewPager;
        return this;
    }

    @Override
    public String getPaneTitle() {
        return getMPaneInfo().getDefaultPageTitle(getActivity());
    }

    @Override
    public String getTabAccountScreenName() {
        return getAccountProvider().getMyScreenName(getMPaneInfo().getAccountId());
    }

    /**
     * Computed from the pane info on every call rather than read from mTabAccountId.
     * orMainAccountId supplies the main account as the fallback, and requireContext throws when
     * the fragment is detached.
     */
    public final AccountId getTabAccountUserId() {
        return AccountIdExtKt.orMainAccountId(getMPaneInfo().getAccountId(), requireContext());
    }

    /**
     * Starts as AccountId.DEFAULT. onCreate restores it from the bundle and, if it is still the
     * default id, replaces it with the pane's account or the main account.
     */
    public AccountId mTabAccountId = AccountId.DEFAULT;

    /**
     * Returns false for a null context, otherwise the provider's result. The context is only
     * null-checked; the file is keyed by the pane's account id.
     */
    public final boolean dumpTabAccountCacheFile(Context context, String cacheFilename, String text) {
        if (context == null) {
            MyLog.ww("context is null");
            return false;
        }
        return getAccountProvider().dumpAccountCacheFile(getMPaneInfo().getAccountId(), cacheFilename, text);
    }

    public final File getTabAccountCacheFile(String cacheFilename) {
        return getAccountProvider().getAccountCacheFile(getMPaneInfo().getAccountId(), cacheFilename);
    }

    public final String loadTabAccountCacheFile(String cacheFilename) {
        return getAccountProvider().loadAccountCacheFile(getMPaneInfo().getAccountId(), cacheFilename);
    }

    /**
     * Each call registers a new listener instance. The listener resizes fonts on pinch and records
     * the X position of each touch-down.
     */
    public final void setupListViewTouchListenerForPinchInOutAndSaveTouchPosition(RecyclerView view) {
        view.addOnItemTouchListener(new MyResizableTouchListenerWithSaveTouchPos());
    }

    /**
     * True from the start of a multi-touch gesture until onFinishMultiTouch clears it under the
     * handler lock.
     */
    public boolean mMultiTouchZoomingFlag;

    /**
     * An inner class, so it reads and writes the enclosing fragment's fields and calls its methods
     * directly.
     */
    public final class MyResizableTouchListenerWithSaveTouchPos extends MyResizableTouchListener {
        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }

        @Override
        public void onStartMultiTouch() {
            mMultiTouchZoomingFlag = true;
        }

        @Override
        public void onFinishMultiTouch() {
            // Order matters here: the tabs are redrawn and the adapter reset before the size is
            // saved and the activity is told the page loaded. With no activity, the flag is still
            // cleared but nothing is redrawn or saved.
            synchronized (getMHandler()) {
                mMultiTouchZoomingFlag = false;

                FennoRiaInterface fennoRiaActivity = getFennoRiaActivity();
                if (fennoRiaActivity == null) return;

                // 表示更新
                fennoRiaActivity.updateAllTabs();
                doResetAdapter();

                // 永続化
                TPConfig.saveFontSize(getActivity());

                fennoRiaActivity.onFennoRiaPageLoaded();
            }
        }

        @Override
        public void onFontSizeUpdated(int fontSize) {
            synchronized (getMHandler()) {
                long start = System.currentTimeMillis();
                // TPConfig.fontSizeList is a static shared by every pane. It is loaded into
                // FontSize before only the current tab is redrawn, and the other tabs are
                // refreshed when the gesture finishes.
                TPConfig.fontSizeList = fontSize;
                FontSize.load(TPConfig.fontSizeList);
                MyLog.dWithElapsedTime("FontSizeUpdateLogic: [{elapsed}ms] 文字サイズ反映", start);

                // Draw
                FennoRiaInterface fennoRiaActivity = getFennoRiaActivity();
                fennoRiaActivity.updateCurrentTabOnly();
                MyLog.dWithElapsedTime("FontSizeUpdateLogic: [{elapsed}ms] 再描画通知", start);

                // タイトルにフォントサイズを反映
                fennoRiaActivity.mySetTitleRaw("FennoRia: " + fontSize + "%", null);
                MyLog.dWithElapsedTime("FontSizeUpdateLogic: [{elapsed}ms] タイトル更新", start);
            }
        }

        @Override
        public int getCurrentFontSize() {
            return TPConfig.fontSizeList;
        }

        @Override
        public int calcFontSize(int currentFontSize, int globalBaseFontSizeDiff) {
            // Moves by index through FontSize.getFontSizeList() rather than adding to the size,
            // and a positive diff moves toward lower indices. An unlisted size is treated as index
            // 10. With 15 sizes and the current size at index 4, a diff of 6 gives -2, clamped to
            // 0; a diff of -20 gives 24, clamped to 14.
            if (globalBaseFontSizeDiff == 0) {
                return currentFontSize;
            } else {
                int[] fontSizes = FontSize.getFontSizeList();
                int index = 10;
                for (int i = 0; i < fontSizes.length; i++) {
                    if (fontSizes[i] == currentFontSize) {
                        index = i;
                        break;
                    }
                }
                int newIndex = index - globalBaseFontSizeDiff;
                if (newIndex < 0) {
                    newIndex = 0;
                } else if (newIndex >= fontSizes.length) {
                    newIndex = fontSizes.length - 1;
                }
                return fontSizes[newIndex];
            }
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            // With pinch zoom off, events never reach the base class, so no resizing happens, but
            // touch-down positions are still recorded in onInterceptTouchEvent.
            if (TPConfig.enablePinchZoom) {
                super.onTouchEvent(rv, e);
            }
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            // Only ACTION_DOWN writes the position, so later moves in the same gesture leave it
            // unchanged.
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                // 単指タッチを開始した位置を保存
                setMLastListViewTouchX(e.getX());
            }
            return super.onInterceptTouchEvent(rv, e);
        }
    }

    @Override
    public boolean onKeyUpCompat(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Set false in onStart and true in onStop.
     */
    public boolean mStopped;

    public final boolean getMStopped() {
        return mStopped;
    }

    public final void setMStopped(boolean mStopped) {
        this.mStopped = mStopped;
    }

    /**
     * Called from onStop so that isCurrentJobRunning no longer reports a task started before the
     * stop.
     */
    public final void clearCurrentJobInfo() {
        mCurrentJobInfo.clear();
    }

    @Override
    public boolean isCurrentJobRunning() {
        return mCurrentJobInfo.isRunning();
    }

    public String mLastTwitterRequestMethod;
    public long mLastTwitterRequestElapsedTime;
    public long mLastTwitterRequestElapsedTimeSavedAt;
    @Override
    public Long getLastTwitterRequestElapsedTime() {
        // A value of 0 means nothing has been recorded. For example, a 350 ms request saved at
        // time t returns 350 when queried at t+4999 and null at t+5000.
        if (mLastTwitterRequestElapsedTime > 0L &&
                System.currentTimeMillis() - mLastTwitterRequestElapsedTimeSavedAt < 5000) {
            // 「5秒以内」のものであれば、それは最新結果と判定する
            return mLastTwitterRequestElapsedTime;
        }
        return null;
    }

    public final synchronized void setLastTwitterRequestProfile(String requestMethod, long startTime) {
        // Treats the request as foreground, so the stored profile is always updated.
        setLastTwitterRequestProfile(requestMethod, startTime, true);
    }

    public final synchronized void setLastTwitterRequestProfile(String requestMethod, long startTime, boolean isForegroundAsyncTask) {
        // Background calls are only logged, and foreground ones also set the three fields together
        // under the fragment's lock. For example, startTime 1000 and now 1350 record 350 ms, saved
        // at 1350.
        long now = System.currentTimeMillis();
        long elapsed = now - startTime;
        MyLog.d("[RequestProfile] twitter." + requestMethod + " [" + elapsed + "ms]");

        if (isForegroundAsyncTask) {
            mLastTwitterRequestMethod = requestMethod;
            mLastTwitterRequestElapsedTime = elapsed;
            mLastTwitterRequestElapsedTimeSavedAt = now;
        }
    }

    public final void setCurrentJobRunning() {
        mCurrentJobInfo.setRunning();
    }

    public final void setCurrentTask(MyTwitterAsyncTask<?, ?, ?> task) {
        mCurrentJobInfo.setCurrentTask(task);
    }

    public final boolean unsetCurrentTask(MyTwitterAsyncTask<?, ?, ?> me) {
        // Returns whatever mCurrentJobInfo.unset reports for the given task.
        return mCurrentJobInfo.unset(me);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a list-creation result with RESULT_OK is handled. The new list's id comes from the
        // LIST_ID extra (-1 if it is absent), and the user kept in mUserIdForAddList is added to
        // that list.
        if (requestCode == REQUEST_LIST_CREATE_FOR_USER_ADD && resultCode == Activity.RESULT_OK) {
            // リストが追加された
            FennoRiaInterface fennoRiaActivity = getFennoRiaActivity();
            if (fennoRiaActivity != null) {
                // The caches are cleared because a list now exists that they do not contain.
                fennoRiaActivity.clearAllFragmentListCache();
            }

            long listId = data.getLongExtra("LIST_ID", -1L);
            CommonUserListActionTask task = new CommonUserListActionTask(this, listId, mUserIdForAddList, MenuAction.AddToList);
            // The task is started first and then registered as the current task, so job
            // bookkeeping tracks it.
            task.parallelExecute(new String[0]);
            setCurrentTask(task);

            // Resetting these means the next add-to-list action starts without a pending user and
            // with no cached lists.
            mUserIdForAddList = -1L;
            mLastLoadedList = null;
        }
    }

    /**
     * Empty hook that subclasses can override to react after a user action completes.
     */
    public void onAfterCommonUserActionTask(MenuAction action, User user) {
    }

    public float mLastListViewTouchX;

    public final float getMLastListViewTouchX() {
        return mLastListViewTouchX;
    }

    public final void setMLastListViewTouchX(float mLastListViewTouchX) {
        this.mLastListViewTouchX = mLastListViewTouchX;
    }

    public final long[] getLastLoadedMembershipsOf(long userId) {
        // Returns null when the cache was never created or b(userId) gives null; otherwise it
        // returns that value.
        if (mLastLoadedMembershipsOf == null || mLastLoadedMembershipsOf.b(userId) == null) {
            return null;
        }
        return mLastLoadedMembershipsOf.b(userId);
    }

    public final void setLastLoadedMembershipsOf(long userId, long[] ownedListIds) {
        // The cache is created on first store. mLastMembershipsLoadedTime is set only while it is
        // -1, so later stores do not move it.
        if (mLastLoadedMembershipsOf == null) {
            mLastLoadedMembershipsOf = new f_2<>();
        }

        this.mLastLoadedMembershipsOf.c(userId, ownedListIds);
        if (mLastMembershipsLoadedTime == -1L) {
            mLastMembershipsLoadedTime = System.currentTimeMillis();
        }
    }

    /**
     * Held as given; this class only stores it and returns it.
     */
    public RateLimitStatus lastRateLimitStatus;
    @Override
    public RateLimitStatus getLastRateLimitStatus() {
        return lastRateLimitStatus;
    }

    public void setLastRateLimitStatus(RateLimitStatus lastRateLimitStatus) {
        this.lastRateLimitStatus = lastRateLimitStatus;
    }

    /**
     * Set in onCreate from getPaneTitle. Inside this class it is read only by log lines.
     */
    public String mPaneTitle;

    /**
     * Must be set through setPaneInfo, setMPaneInfo or restored state before onCreate reaches
     * getMPaneInfo, which throws when this is null.
     */
    public PaneInfo mPaneInfo;

    public final PaneInfo getMPaneInfo() {
        PaneInfo mPaneInfo = this.mPaneInfo;
        if (mPaneInfo == null) {
            g_2.c("mPaneInfo");
            throw null;
        }
        return mPaneInfo;
    }

    public final void setMPaneInfo(PaneInfo mPaneInfo) {
        this.mPaneInfo = mPaneInfo;
    }

    public final PaneInfo getPaneInfo() {
        return getMPaneInfo();
    }

    public long mLastLoadedTime;
    /**
     * Tracks the running task. The setCurrent*, unset and clear methods above delegate to it.
     */
    public CurrentJobInfo mCurrentJobInfo = new CurrentJobInfo();

    public final long getMLastLoadedTime() {
        return mLastLoadedTime;
    }

    public final void setMLastLoadedTime(long mLastLoadedTime) {
        this.mLastLoadedTime = mLastLoadedTime;
    }

    public final void setLastLoadedTime() {
        mLastLoadedTime = System.currentTimeMillis();
    }

    // リスト関係
    public long mUserIdForAddList = -1L;
    /**
     * Set to null after a list is created in onActivityResult.
     */
    public ArrayList<UserList> mLastLoadedList;
    /**
     * Set true in onCreate and onStart and false in onStop. Background work reads it through
     * isFragmentAlive, isFragmentDeadOrTwitterUserIdChanged and delayForTabLoad.
     */
    public boolean mFragmentAlive;
    public f_2<long[]> mLastLoadedMembershipsOf;
    /**
     * A value of -1 means no membership has been stored since the last reset.
     */
    public long mLastMembershipsLoadedTime = -1L;

    public final long getMUserIdForAddList() {
        return mUserIdForAddList;
    }

    public final void setMUserIdForAddList(long mUserIdForAddList) {
        this.mUserIdForAddList = mUserIdForAddList;
    }

    public final ArrayList<UserList> getMLastLoadedList() {
        return mLastLoadedList;
    }

    public final void setMLastLoadedList(ArrayList<UserList> mLastLoadedList) {
        this.mLastLoadedList = mLastLoadedList;
    }

    public final f_2<long[]> getMLastLoadedMembershipsOf() {
        return mLastLoadedMembershipsOf;
    }

    public final void setMLastLoadedMembershipsOf(f_2<long[]> mLastLoadedMembershipsOf) {
        this.mLastLoadedMembershipsOf = mLastLoadedMembershipsOf;
    }

    public final long getMLastMembershipsLoadedTime() {
        return mLastMembershipsLoadedTime;
    }

    public final void setMLastMembershipsLoadedTime(long mLastMembershipsLoadedTime) {
        this.mLastMembershipsLoadedTime = mLastMembershipsLoadedTime;
    }

    @Override
    public boolean isFragmentAlive() {
        return mFragmentAlive;
    }

    // 「Fragment終了済み」と「表示中のtwitterアカウントが変更された」ケースをチェックする。
    @Override
    public boolean isFragmentDeadOrTwitterUserIdChanged(MyAsyncTask<?, ?, ?> task) {
        // The dead check comes first, so an account change is only considered while the fragment
        // is alive. Tasks that are not MyTwitterAsyncTask instances get false whenever the
        // fragment is alive.
        MyLog.d("isFragmentDeadOrTwitterUserIdChanged on " + task.getClass().getSimpleName() + " : [" + mPaneTitle + "]");

        if (!mFragmentAlive) {
            // Fragmentが終了済みのためキャンセル
            MyLog.w("isFragmentDeadOrTwitterUserIdChanged on " + task.getClass().getSimpleName() + " : [" + mPaneTitle + "] Fragment終了済みのためキャンセル");
            return true;
        }
        if (task instanceof MyTwitterAsyncTask && ((MyTwitterAsyncTask<?, ?, ?>) task).isTwitterUserIdChanged()) {
            // アカウント切替済みなので処理中止
            MyLog.w("isFragmentDeadOrTwitterUserIdChanged on " + task.getClass().getSimpleName() + " : [" + mPaneTitle + "] アカウント切替済みなので処理中止");
            return true;
        }

        return false;
    }

    public void deleteFromStatusList(long id) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // AppInjector runs before super.onCreate and before anything here reads the service
        // fields. Restored pane info replaces the current value only when the JSON key is present,
        // and the other keys fall back to the current field values.
        MyLog.dd("!!", "start");
        AppInjector.INSTANCE.inject(this, getContext(), MyFragmentImpl.class);

        mFragmentAlive = true;

        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // 復元
            MyLog.dd(" mPaneInfo の復元");
            String paneInfoJson = savedInstanceState.getString("pane_info_json");
            if (paneInfoJson != null) {
                mPaneInfo = PaneInfoImpl.Companion.fromJson(paneInfoJson);
            }
            mPositionInViewPager = savedInstanceState.getInt("PositionInViewPager", mPositionInViewPager);
            mLastLoadedTime = savedInstanceState.getLong("LastLoadedTime", mLastLoadedTime);
            mTabAccountId = new AccountId(savedInstanceState.getLong("TabAccountId", mTabAccountId.getValue()));
        }
        // デフォルトアカウントの場合はメインアカウントにする
        if (mTabAccountId.isDefaultAccountId()) {
            // On a fresh start mTabAccountId is still DEFAULT, so this branch also runs then. It
            // takes the pane's account, or the main account when orMainAccountId falls back.
            mTabAccountId = AccountIdExtKt.orMainAccountId(getMPaneInfo().getAccountId(), requireActivity());
        }

        // Computed once here, so later changes to the page title do not reach the log lines.
        mPaneTitle = getPaneTitle();
        MyLog.dd("!!", "[" + mPaneTitle + "]");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the same four keys that onCreate reads back; the pane info travels as JSON and is
        // rebuilt with PaneInfoImpl.Companion.fromJson.
        super.onSaveInstanceState(outState);

        MyLog.dd("[" + mPaneTitle + "]");

        outState.putString("pane_info_json", getMPaneInfo().toJsonText());
        outState.putInt("PositionInViewPager", mPositionInViewPager);
        outState.putLong("LastLoadedTime", mLastLoadedTime);
        outState.putLong("TabAccountId", mTabAccountId.getValue());
    }

    @Override
    public void onStop() {
        // The flags change before the job is touched, so polling tasks stop. The job is passed to
        // na.a_2.a only when i.i.i_2.a(job.q()), logged as the child count, is 1 or more.
        super.onStop();
        MyLog.dd("!!", "[" + (System.currentTimeMillis() - C.sStartedAt) + "ms]" + " [" + mPaneTitle + "]");
        mStopped = true;
        mFragmentAlive = false;

        clearCurrentJobInfo();

        int jobChildrenCount = i.i.i_2.a(job.q());
        MyLog.dd("job: children[" + jobChildrenCount + "]");
        if (jobChildrenCount >= 1) {
            na.a_2.a(job, null, 1, null);
        }
    }

    @Override
    public void onDestroy() {
        // Unlike onStop, this passes the job to na.a_2.a without checking children.
        super.onDestroy();
        na.a_2.a(job, null, 1, null);
    }

    @Override
    public FennoRiaInterface getFennoRiaActivity() {
        // Returns null when detached. A host activity that does not implement the interface makes
        // the cast throw ClassCastException.
        return (FennoRiaInterface) getActivity();
    }

    /**
     * The request code that onActivityResult matches before adding the pending user to a new list.
     */
    public static final int REQUEST_LIST_CREATE_FOR_USER_ADD = 207;
    public static final Companion Companion = new Companion(null);

    /**
     * Holds no members. The constructor that takes e_2 ignores its argument and delegates to the
     * no-argument one.
     */
    public static final class Companion {
        public Companion() {
        }

        public Companion(e_2 marker) {
            this();
        }
    }
}
