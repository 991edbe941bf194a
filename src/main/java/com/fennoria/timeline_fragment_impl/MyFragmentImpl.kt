/*
 * An abstract base fragment for timeline panes. It keeps the pane's PaneInfo and its position in
 * the ViewPager, and a coroutine scope whose Job is re-created in onStart and cancelled in onStop
 * (when it has children) and in onDestroy. It saves and restores pane state across recreation,
 * tracks the running background task, and records how long Twitter requests take. It also caches
 * list memberships and attaches a pinch listener that changes the font size. Either setPaneInfo or
 * a saved state must supply mPaneInfo before onCreate runs, because onCreate reads it.
 */
package com.fennoria.timeline_fragment_impl

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent

import androidx.collection.LongSparseArray
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.common.AppInjector
import com.fennoria.common.FirebaseAnalyticsCompat
import com.fennoria.common.util.CoroutineTarget
import com.fennoria.core.C
import com.fennoria.core.PaneInfoImpl
import com.fennoria.core.FennoRiaInterface
import com.fennoria.core.ui.fragments.MyFragment
import com.fennoria.core.util.CurrentJobInfo
import com.fennoria.core.util.MyTwitterAsyncTask
import com.fennoria.domain.AccountId
import com.fennoria.domain.FontSize
import com.fennoria.domain.MenuAction
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.icon_api.di.IconProvider
import com.fennoria.shared_api.ActivityProvider
import com.fennoria.shared_api.SharedUtilProvider
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.orMainAccountId
import com.fennoria.timeline_fragment_impl.timeline.usecase.CommonUserListActionTask

import java.io.File
import java.util.ArrayList

import jp.quasatro.ui.MyResizableTouchListener
import jp.quasatro.util.MyAsyncTask
import jp.quasatro.util.MyLog

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

import twitter4j.RateLimitStatus
import twitter4j.User
import twitter4j.UserList

/**
 * Subclasses inherit the lifecycle handling here and override hooks such as doResetAdapter and
 * deleteFromStatusList.
 */
abstract class MyFragmentImpl : MyFragment(), CoroutineScope {
    /**
     * These lateinit providers are filled by AppInjector.inject at the start of onCreate, and
     * reading one before that throws.
     */
    lateinit var accountProvider: AccountProvider
    lateinit var activityProvider: ActivityProvider
    lateinit var firebaseAnalytics: FirebaseAnalyticsCompat
    lateinit var iconProvider: IconProvider
    lateinit var sharedUtilProvider: SharedUtilProvider
    lateinit var accountRepository: AccountRepository

    /**
     * This Job is replaced in onStart once it is no longer active, so it is not final.
     */
    private var job: Job = Job()
    /**
     * The getter reads the current job on each access, so coroutines launched after a re-creation
     * attach to the new Job.
     */
    override val coroutineContext: CoroutineContext get() = job + Dispatchers.Main
    /**
     * It is built once, on first access, from the coroutineContext value at that moment.
     */
    val coroutineTarget by lazy { CoroutineTarget(this, coroutineContext) }

    /**
     * It is set by setPaneInfo, or restored from JSON in onCreate when a saved state exists.
     */
    lateinit var mPaneInfo: PaneInfo
    var mPaneTitle: String? = null
    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment, and the
     * touch listener also uses it as a lock object.
     */
    val mHandler = Handler()

    /**
     * The value stays -1 until setPaneInfo runs, and isCurrentFragment compares it with the
     * activity's currentFragmentIndex.
     */
    var mPositionInViewPager = -1

    /**
     * It is true from onCreate or onStart until onStop, and delayForTabLoad and
     * isFragmentDeadOrTwitterUserIdChanged read it to abandon work.
     */
    @JvmField
    var mFragmentAlive = false

    /**
     * This is the user waiting to be added to a newly created list, and -1 means none.
     * onActivityResult consumes it and then resets it.
     */
    var mUserIdForAddList: Long = -1
    var mLastLoadedList: ArrayList<UserList>? = null
    /**
     * The map is keyed by user id and created lazily in setLastLoadedMembershipsOf.
     */
    var mLastLoadedMembershipsOf: LongSparseArray<LongArray?>? = null
    var mLastLoadedTime: Long = 0
    /**
     * It stays -1 until the first membership is stored and is set only once, so later stores do
     * not refresh it.
     */
    var mLastMembershipsLoadedTime: Long = -1

    var mMultiTouchZoomingFlag = false

    /**
     * DEFAULT marks it as not yet chosen, and onCreate replaces it with the pane's account.
     */
    var mTabAccountId: AccountId = AccountId.DEFAULT

    override var lastRateLimitStatus: RateLimitStatus? = null

    override val fennoRiaActivity: FennoRiaInterface?
        get() = activity as FennoRiaInterface?

    var mStopped = false

    /**
     * It tracks the task registered through setCurrentTask and whether it is running, and onStop
     * clears it.
     */
    private val mCurrentJobInfo = CurrentJobInfo()

    val paneInfo: PaneInfo
        get() = mPaneInfo

    override val paneTitle: String
        get() = mPaneInfo.getDefaultPageTitle(activity)

    override val paneType: PaneType
        get() = mPaneInfo.type

    override val paneAccountId: AccountId
        get() = mPaneInfo.accountId

    /**
     * The value is resolved with orMainAccountId against requireContext(), which throws when the
     * fragment is detached.
     */
    override val tabAccountUserId: AccountId
        get() = mPaneInfo.accountId.orMainAccountId(requireContext())

    override val tabAccountScreenName: String?
        get() = accountProvider.getMyScreenName(mPaneInfo.accountId)

    /**
     * Injection runs before super.onCreate so the providers exist, and the restore runs before
     * mTabAccountId and paneTitle read mPaneInfo.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        MyLog.dd("!!", "start")

        AppInjector.inject(this, context, MyFragmentImpl::class.java)

        mFragmentAlive = true

        super.onCreate(savedInstanceState)

        // 画面回転時、PaneInfoをKILLから戻す
        if (savedInstanceState != null) {
            MyLog.dd(" mPaneInfo の復元")
            // If the JSON is absent, mPaneInfo keeps whatever setPaneInfo assigned earlier.
            val paneInfoJson = savedInstanceState.getString("pane_info_json")
            if (paneInfoJson != null) {
                mPaneInfo = PaneInfoImpl.fromJson(paneInfoJson)
            }
            mPositionInViewPager =
                savedInstanceState.getInt("PositionInViewPager", mPositionInViewPager)
            mLastLoadedTime = savedInstanceState.getLong("LastLoadedTime", mLastLoadedTime)
            mTabAccountId =
                AccountId(savedInstanceState.getLong("TabAccountId", mTabAccountId.value))
        }

        // This happens both on first creation and when DEFAULT was saved, and requireActivity()
        // throws if the fragment is detached.
        if (mTabAccountId.isDefaultAccountId()) {
            // 初期化されていないのでデフォルトのアカウントを設定する
            mTabAccountId = mPaneInfo.accountId.orMainAccountId(requireActivity())
        }

        // mPaneTitle の設定
        mPaneTitle = paneTitle

        MyLog.dd("!!", "[$mPaneTitle]")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the parent job also cancels every coroutine still launched in this scope.
        job.cancel()
    }

    override fun onStop() {
        super.onStop()
        MyLog.dd("!!", "[${System.currentTimeMillis() - C.sStartedAt}ms] [$mPaneTitle]")

        mStopped = true
        mFragmentAlive = false

        clearCurrentJobInfo()

        // 子ジョブが残っていればキャンセルする
        val countOfChildren = job.children.count()
        MyLog.dd("job: children[${countOfChildren}]")
        if (countOfChildren >= 1) {
            job.cancel()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        MyLog.dd("[$mPaneTitle]")

        outState.putString("pane_info_json", mPaneInfo.toJsonText())
        outState.putInt("PositionInViewPager", mPositionInViewPager)
        outState.putLong("LastLoadedTime", mLastLoadedTime)
        outState.putLong("TabAccountId", mTabAccountId.value)
    }

    override fun onStart() {
        super.onStart()
        MyLog.dd("!!", "[${System.currentTimeMillis() - C.sStartedAt}ms] [$mPaneTitle]")

        MyLog.dd(
            "job: active[${job.isActive}], completed[${job.isCompleted}], cancelled[${job.isCancelled}]"
        )
        // A cancelled or completed Job cannot start new coroutines, so it is swapped for a fresh
        // one.
        if (!job.isActive) {
            job = Job() // re-create if not active
            MyLog.dd("job re-created: active[${job.isActive}], completed[${job.isCompleted}], cancelled[${job.isCancelled}]")
        }

        mStopped = false
        mFragmentAlive = true
    }

    open fun deleteFromStatusList(statusId: Long) {
    }

    override fun onKeyUpCompat(keyCode: Int, event: KeyEvent): Boolean {
        // MyFragmentImplでは未対応
        return false
    }

    fun setLastLoadedTime() {
        mLastLoadedTime = System.currentTimeMillis()
    }

    open fun doResetAdapter() {
        // no adapter to reset
    }

    fun clearCurrentJobInfo() {
        mCurrentJobInfo.clear()
    }

    fun setCurrentTask(task: MyTwitterAsyncTask<*, *, *>) {
        mCurrentJobInfo.setCurrentTask(task)
    }

    fun setCurrentJobRunning() {
        mCurrentJobInfo.setRunning()
    }

    override fun isCurrentJobRunning(): Boolean {
        return mCurrentJobInfo.isRunning()
    }

    fun unsetCurrentTask(me: MyTwitterAsyncTask<*, *, *>): Boolean {
        return mCurrentJobInfo.unset(me)
    }

    /**
     * This returns false without an activity. For example, position 2 with currentFragmentIndex 2
     * gives true.
     */
    fun isCurrentFragment(): Boolean {
        val activity = fennoRiaActivity ?: return false
        return mPositionInViewPager == activity.currentFragmentIndex
    }

    override fun isDBStorableType(): Boolean {
        return mPaneInfo.isDBStorableType()
    }

    override fun isFragmentAlive(): Boolean {
        return mFragmentAlive
    }

    /**
     * The method blocks the calling thread with SystemClock.sleep for up to 1000 or 1200 ms when
     * this tab is not current. It returns true once the tab becomes current or the wait ends, even
     * if the tab is still not current. It returns false only when the activity is gone or the
     * fragment dies mid-wait.
     */
    fun delayForTabLoad(functionName: String): Boolean {
        // 指定タブ以外ではいったん遅らせてから指定タブかどうかの判定を行う
        val currentFragment = isCurrentFragment()
        val paneTitle = mPaneInfo.getDefaultPageTitle(activity)
        MyLog.d("$functionName: [$paneTitle][${if (currentFragment) "current" else "not current"}]")

        if (!currentFragment) {
            val stateStr = "$functionName: [$paneTitle]"
            MyLog.d("$stateStr start (delaying...)")
            val fennoRiaActivity = fennoRiaActivity ?: return false
            val isFastTabChanging = fennoRiaActivity.isFastTabChanging()
            // Fast tab changing gives 2 × 600 = 1200 ms, and otherwise the wait is 5 × 200 = 1000
            // ms.
            val loopCount = if (isFastTabChanging) 2 else 5
            val unitSleepTime = if (isFastTabChanging) 600 else 200

            // 200ms x 5回 = 1000ms待機
            // ★タブが軽量循環の場合は 600ms x 2回 = 1200ms待機
            for (i in 0 until loopCount) {
                SystemClock.sleep(unitSleepTime.toLong())

                // Each pass checks for becoming current before checking for death, so a tab that
                // is both current and dead still returns true.
                if (isCurrentFragment()) {
                    // 現在のタブに変更された
                    MyLog.d("$stateStr start (delay cancel!)[$i/$loopCount]")
                    break
                }

                if (!mFragmentAlive) {
                    // Fragmentが死んだ
                    MyLog.d("$stateStr cancel, by fragment dead")
                    return false
                }
            }

            MyLog.d("$stateStr start")
        } else {
            MyLog.d("$functionName: [$paneTitle] start (no delay)")
        }
        return true
    }

    // repository化しない system 内部で完結しているものは以下を使う
    fun getTabAccountCacheFile(cacheFilename: String): File? {
        // Each of these helpers uses the pane's account id, not mTabAccountId.
        return accountProvider.getAccountCacheFile(mPaneInfo.accountId, cacheFilename)
    }

    fun loadTabAccountCacheFile(cacheFilename: String): String? {
        return accountProvider.loadAccountCacheFile(mPaneInfo.accountId, cacheFilename)
    }

    fun dumpTabAccountCacheFile(
        context: Context?,
        cacheFilename: String,
        text: String
    ): Boolean {
        // The context is only null-checked here and is not passed to the provider.
        if (context == null) {
            MyLog.ww("context is null")
            return false
        }
        return accountProvider.dumpAccountCacheFile(mPaneInfo.accountId, cacheFilename, text)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // This is the result from the list-creation screen started for adding mUserIdForAddList.
        if (requestCode == REQUEST_LIST_CREATE_FOR_USER_ADD) {
            if (resultCode == Activity.RESULT_OK) {
                // リスト新規作成結果
                // リスト一覧のキャッシュクリアして

                // 全キャッシュクリア
                fennoRiaActivity?.clearAllFragmentListCache()

                // このリストに追加する
                val listId = data!!.getLongExtra("LIST_ID", -1)
                // The extras are read through data!!, which throws when the result carries no
                // Intent. A missing LIST_ID gives -1, and that value is passed to the task
                // unchecked.
                val task = CommonUserListActionTask(
                    this@MyFragmentImpl,
                    listId,
                    mUserIdForAddList,
                    MenuAction.AddToList
                )
                task.parallelExecute()
                // Registering the task lets isCurrentJobRunning and unsetCurrentTask track it.
                setCurrentTask(task)

                // 後処理
                mUserIdForAddList = -1
                // The pending user and the cached list are cleared after the task is started,
                // because the task already received the user id.
                mLastLoadedList = null
            }
        }
    }

    open fun onAfterCommonUserActionTask(action: MenuAction, user: User) {
        // no op
    }

    /**
     * Pane情報と ViewPager 内の位置を設定する
     */
    fun setPaneInfo(paneInfo: PaneInfo, positionInViewPager: Int): Fragment {
        // Returning the fragment itself lets a caller create, configure and hand it over in one
        // expression.
        mPaneInfo = paneInfo
        mPositionInViewPager = positionInViewPager
        return this@MyFragmentImpl as Fragment
    }

    fun setupListViewTouchListenerForPinchInOutAndSaveTouchPosition(view: RecyclerView) {
        view.addOnItemTouchListener(MyResizableTouchListenerWithSaveTouchPos())
    }

    @Synchronized
    fun setLastTwitterRequestProfile(requestMethod: String, startMs: Long) {
        setLastTwitterRequestProfile(requestMethod, startMs, true)
    }

    @Synchronized
    fun setLastTwitterRequestProfile(requestMethod: String, startMs: Long, enableCache: Boolean) {
        val endMs = System.currentTimeMillis()
        val elapsedTime = endMs - startMs
        MyLog.d("[RequestProfile] twitter.$requestMethod [${elapsedTime}ms]")

        if (enableCache) {
            mLastTwitterRequestMethod = requestMethod
            mLastTwitterRequestElapsedTime = elapsedTime
            mLastTwitterRequestElapsedTimeSavedAt = endMs
        }
    }

    /**
     * If block throws, no profile is recorded and the exception propagates.
     */
    fun <T> withLastTwitterRequestProfile(
        requestMethod: String,
        enableCache: Boolean = true,
        block: () -> T
    ): T {
        val startMs = System.currentTimeMillis()
        val result = block()
        setLastTwitterRequestProfile(requestMethod, startMs, enableCache)
        return result
    }

    // 直近5秒以内に保存された計測結果のみ返す
    override val lastTwitterRequestElapsedTime: Long?
        get() = if (mLastTwitterRequestElapsedTime > 0 &&
            System.currentTimeMillis() - mLastTwitterRequestElapsedTimeSavedAt < 5000
        ) {
            // A value is returned only if it is positive and was saved within 5000 ms. For
            // example, 300 ms saved 4 s ago gives 300, and the same value saved 6 s ago gives
            // null.
            mLastTwitterRequestElapsedTime
        } else {
            null
        }

    /**
     * The checks run in order, and a dead fragment wins before the account-switch check. Only
     * MyTwitterAsyncTask instances are checked for a user-id change.
     */
    override fun isFragmentDeadOrTwitterUserIdChanged(task: MyAsyncTask<*, *, *>): Boolean {
        val taskName = task.javaClass.simpleName
        MyLog.d("isFragmentDeadOrTwitterUserIdChanged on $taskName : [$mPaneTitle]")

        if (!mFragmentAlive) {
            // isFragmentAlive チェック
            MyLog.w("isFragmentDeadOrTwitterUserIdChanged on $taskName : [$mPaneTitle] Fragment終了済みのためキャンセル")
            return true
        }
        if (task is MyTwitterAsyncTask<*, *, *> && task.isTwitterUserIdChanged()) {
            // Twitterユーザ切替のため中断チェック
            MyLog.w("isFragmentDeadOrTwitterUserIdChanged on $taskName : [$mPaneTitle] アカウント切替済みなので処理中止")
            return true
        }
        return false
    }

    // リストメンバーシップを保存
    fun setLastLoadedMembershipsOf(userId: Long, ownedListIds: LongArray) {
        // The map is created on first use, and a later put for the same user replaces the earlier
        // array.
        if (mLastLoadedMembershipsOf == null) {
            mLastLoadedMembershipsOf = LongSparseArray()
        }
        mLastLoadedMembershipsOf!!.put(userId, ownedListIds)

        if (mLastMembershipsLoadedTime == -1L) {
            mLastMembershipsLoadedTime = System.currentTimeMillis()
        }
    }

    fun getLastLoadedMembershipsOf(userId: Long): LongArray? {
        // This returns the stored array, or null when the map or the entry is missing.
        return if (mLastLoadedMembershipsOf != null && mLastLoadedMembershipsOf!![userId] != null) {
            mLastLoadedMembershipsOf!![userId]
        } else {
            null
        }
    }

    /**
     * On ACTION_DOWN this listener records the touch X, and it passes pinch gestures to the parent
     * only while pinch zoom is enabled.
     */
    inner class MyResizableTouchListenerWithSaveTouchPos : MyResizableTouchListener() {
        override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
            if (e.action == MotionEvent.ACTION_DOWN) {
                mLastListViewTouchX = e.x
            }

            return super.onInterceptTouchEvent(rv, e)
        }

        override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
            // With pinch zoom disabled, touch events are swallowed here without reaching the
            // resize logic.
            if (TPConfig.enablePinchZoom.value) {
                super.onTouchEvent(rv, e)
            }
        }

        /**
         * The empty body ignores requests from children to stop interception.
         */
        override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}

        override fun onStartMultiTouch() {
            mMultiTouchZoomingFlag = true
        }

        override fun onFinishMultiTouch() {
            // It locks on mHandler, like onFontSizeUpdated, so the end of a pinch and a font
            // update never interleave. If there is no activity, the flag is still cleared but tabs
            // are not updated and nothing is saved.
            synchronized(mHandler) {
                mMultiTouchZoomingFlag = false

                // 全タブに通知
                val activity = fennoRiaActivity ?: return
                activity.updateAllTabs()
                // updateAllTabs is followed by resetting this fragment's own adapter.
                doResetAdapter() // 呼び元のタブについても反映

                // プリファレンスに保存
                TPConfig.saveFontSize(this@MyFragmentImpl.activity)

                activity.onFennoRiaPageLoaded()
            }
        }

        override val currentFontSize: Int get() = TPConfig.fontSizeList.value

        /**
         * The method finds current in FontSize.fontSizeList, or starts from index 10 when current
         * is absent. It subtracts rate and clamps the result to the list bounds. For example,
         * index 4 with rate 2 gives index 2, and with rate -3 gives 7, while a result below 0
         * becomes 0.
         */
        override fun calcFontSize(current: Int, rate: Int): Int {
            if (rate == 0) return current

            val availableFontSizeList = FontSize.fontSizeList
            var currentFontSizeIndex = 10 // default
            for (i in availableFontSizeList.indices) {
                if (availableFontSizeList[i] == current) {
                    currentFontSizeIndex = i
                    break
                }
            }
            var newIndex = currentFontSizeIndex - rate

            // 範囲チェック
            if (newIndex < 0) {
                newIndex = 0
            } else if (newIndex >= availableFontSizeList.size) {
                newIndex = availableFontSizeList.size - 1
            }

            return availableFontSizeList[newIndex]
        }

        override fun onFontSizeUpdated(newFontSize: Int) {
            synchronized(mHandler) {
                val logTopString = "FontSizeUpdateLogic: [{elapsed}ms] "
                val startTime = System.currentTimeMillis()

                // The config value is stored before FontSize.load reads it back.
                TPConfig.fontSizeList.value = newFontSize
                FontSize.load(TPConfig.fontSizeList.value)
                MyLog.dWithElapsedTime(logTopString + "文字サイズ反映", startTime)

                // 再描画通知
                val activity = fennoRiaActivity!!
                activity.updateCurrentTabOnly()
                MyLog.dWithElapsedTime(logTopString + "再描画通知", startTime)

                // タイトル表示をフォントサイズに変更する
                activity.mySetTitleRaw("FennoRia: $newFontSize%", null)
                MyLog.dWithElapsedTime(logTopString + "タイトル更新", startTime)
            }
        }


    }

    /**
     * These fields are written by setLastTwitterRequestProfile, and
     * mLastTwitterRequestElapsedTimeSavedAt drives the 5-second window in
     * lastTwitterRequestElapsedTime.
     */
    private var mLastTwitterRequestMethod: String? = null
    private var mLastTwitterRequestElapsedTime: Long = 0
    private var mLastTwitterRequestElapsedTimeSavedAt: Long = 0
    /**
     * This is the X of the last ACTION_DOWN, recorded by MyResizableTouchListenerWithSaveTouchPos.
     */
    var mLastListViewTouchX = 0f

    companion object {
        /**
         * onActivityResult matches this request code before adding mUserIdForAddList to the new
         * list.
         */
        const val REQUEST_LIST_CREATE_FOR_USER_ADD = 207
    }
}
