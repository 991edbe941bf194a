/*
 * Shows trending topics for one chosen location and lets the user pick that location from a
 * spinner or from the device's position. onCreate seeds a country code from the SIM. onCreateView
 * and onActivityCreated wire the list, the pull-to-refresh control, the compass button and the
 * spinner listener. When the pane becomes active, setupLocation rebuilds the spinner from saved
 * preferences or starts a location request; otherwise an auto reload or a cache load follows. The
 * preference keys SelectedLocationName, SelectedLocationWoeid and SelectedLocationCountryCode are
 * shared by the spinner, onRefresh, getCacheFilename and setupLocation. currentLocations must stay
 * index-aligned with the spinner entries.
 */
package com.fennoria.timeline_fragment_impl.trend

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.telephony.TelephonyManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.fennoria.common.util.PrefUtil
import com.fennoria.core.C
import com.fennoria.core.LocationActivityAlias
import com.fennoria.core.ui.RecyclerViewUtil
import com.fennoria.db_api.listdata.DummySpacerListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.FuncColor
import com.fennoria.domain.Stats
import com.fennoria.domain.FennoRiaType
import com.fennoria.shared_api.ActivityProvider
import com.fennoria.shared_core.TPConfig
import com.fennoria.pf_api.BottomToolbarListener
import com.fennoria.timeline_fragment_api.TrendListFragmentInterface
import com.fennoria.timeline_fragment_impl.MyFragmentImpl
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.presenter.CreateNewTweetPresenter
import com.fennoria.timeline_fragment_impl.trend.usecase.AvailableLocationLoadTask
import com.fennoria.timeline_fragment_impl.trend.usecase.ClosestLocationLoadTask
import com.fennoria.timeline_fragment_impl.trend.usecase.TrendCacheFileLoadTask
import com.fennoria.timeline_fragment_impl.trend.usecase.TrendLoadTask

import java.util.ArrayList
import java.util.LinkedList
import java.util.Locale

import jp.quasatro.util.MyAsyncTask
import jp.quasatro.util.MyLog
import jp.quasatro.util.TkUtil

import twitter4j.JSONArray
import twitter4j.JSONException
import twitter4j.Location
import twitter4j.Trend
import twitter4j.Trends
import twitter4j.Twitter
import twitter4j.TwitterException
import twitter4j.TwitterObjectFactory

/**
 * Of the toolbar callbacks, only update and new-tweet do anything; search, reply and scroll return
 * false without acting.
 */
class TrendListFragment : MyFragmentImpl(), TrendListFragmentInterface, SwipeRefreshLayout.OnRefreshListener, BottomToolbarListener {

    private var mSwipeRefreshLayout: SwipeRefreshLayout? = null
    /**
     * Assigned in onActivityCreated; until then it is null and reflectTrendsToList returns early.
     */
    override var mAdapter: TrendAdapter? = null
    var mRecyclerView: RecyclerView? = null
    /**
     * Backing list handed to the adapter by reference, so it is cleared and refilled in place and
     * followed by notifyDataSetChanged rather than replaced.
     */
    private val mTrendList = LinkedList<ListData>()

    // Spinnerの現在位置から地域特定できるようにする
    var availableLocations: List<Location>? = null
    /**
     * Each index matches the spinner position of the same index; a null entry stands for the "load
     * another locations" row.
     */
    var currentLocations = ArrayList<Location?>()
    /**
     * Starts as the uppercased SIM country ISO, is overwritten by the saved value in
     * setupLocation, and is set to null when the "other" row is picked.
     */
    var selectedCountryCode: String? = null

    /**
     * True from the launch of the location activity until onActivityResult, so a second tap on the
     * compass does not start another request.
     */
    private var mLocationLoading = false
    /**
     * While true, onItemSelected returns at once, so spinner changes made by code do not save
     * preferences or reload trends.
     */
    private var mSpinnerInitializing = false

    /**
     * Wraps a Trend as a list row of type TREND with id -1L; the click handlers check that type
     * before casting.
     */
    class TrendListData(val trend: Trend) : ListData(ListData.Type.TREND, -1L)

    /**
     * Returns true only when a reload was scheduled: a load time is known, no job is running, and
     * the configured interval is at least 1 and has elapsed. Example: interval 300 s and last load
     * 400 s ago gives 300 in 1..400, so a reload is posted; with an interval of 0 the range check
     * always fails and auto reload is off.
     */
    private fun doAutoReload(): Boolean {
        if (isCurrentJobRunning()) {
            // 通信中はオートリロードキャンセル
            MyLog.d("onActivatedOnViewPager: 通信中なのでオートリロードキャンセル")
            return false
        }

        if (mLastLoadedTime > 0) {
            val nowDiff = (System.currentTimeMillis() - mLastLoadedTime) / 1000
            MyLog.d("onActivatedOnViewPager: 経過時間[" + nowDiff + "sec]"
                    + " 制限時間[" + TPConfig.tabAutoReloadIntervalSec + "sec]")

            val reloadIntervalSec = TPConfig.tabAutoReloadIntervalSec.value.toLong()
            if (reloadIntervalSec in 1..nowDiff) {
                // The job check is repeated after the 300 ms delay because a job may have started
                // in the meantime.
                mHandler!!.postDelayed({
                    if (isCurrentJobRunning()) {
                        return@postDelayed
                    }
                    doReload()
                }, 300)
                return true
            }
        } else {
            // リロード時刻が未取得
            MyLog.d("onActivatedOnViewPager: 前回の取得時刻が不明なのでオートリロードキャンセル")
        }
        return false
    }

    /**
     * The order matters: location setup first, then auto reload, then the cache file. Each earlier
     * step that starts work returns so the later ones are skipped.
     */
    override fun onActivatedOnViewPager() {
        MyLog.d("TrendListFragment.onActivatedOnViewPager")

        if (setupLocation()) {
            MyLog.d("TrendListFragment.onActivatedOnViewPager: ロケーション初期化")
            // setupLocation returns true only after it has started a location request, so the
            // trends arrive through that result instead.
            return  // 初回のTrendロードはロケーション変更イベントで
        }

        // 自動リロード判定
        if (doAutoReload()) {
            MyLog.d("TrendListFragment.onActivatedOnViewPager: オートリロード")
            return
        }

        MyLog.d("TrendListFragment.onActivatedOnViewPager: キャッシュロード")
        TrendCacheFileLoadTask(this).parallelExecute()
    }

    private fun doStartSearchTrendKeyword(trend: Trend) {
        // The setting chooses between opening a new activity in search mode and switching the
        // current activity to its search page.
        if (TPConfig.openNewActivityForTrendSearch.value) {
            val activityProvider = activityProvider
            val intent = activityProvider.createMainActivityIntent(requireContext(),
                FennoRiaType.SEARCH,
                paneInfo.accountId)
            // The trend name is passed as the search query under the TARGET_DATA extra.
            intent.putExtra("TARGET_DATA", trend.name) // 検索クエリ
            startActivity(intent)
        } else {
            val fennoRiaActivity = fennoRiaActivity
            // The safe calls mean nothing happens when the activity or its providers are
            // unavailable.
            fennoRiaActivity?.mainUseCaseProvider?.moveTabPresenter(fennoRiaActivity)?.moveToSearchPage(trend.name)
        }
    }

    private fun doStartTweetTrendKeyword(trend: Trend) {
        // 新しい画面を開く
        val targetActivity = activity
        val activityProvider: ActivityProvider = activityProvider
        val dstIntent = activityProvider.createTweetComposeActivityIntent(targetActivity, paneInfo.accountId)
        // The body starts with one space before the trend name; both cursor extras are 0, so the
        // cursor starts before that space.
        dstIntent.putExtra("BODY", " " + trend.name) // ハッシュタグの前に半角スペースを入れておく
        dstIntent.putExtra("INIT_CURSOR_START", 0)
        dstIntent.putExtra("INIT_CURSOR_END", 0)
        startActivity(dstIntent)
    }

    /**
     * Plain taps always search for the trend; view and position are unused.
     */
    private fun onListItemClickLogic(data: TrendListData, view: View, position: Int) {
        doStartSearchTrendKeyword(data.trend)
    }

    private fun onListItemLongClickLogic(data: TrendListData, view: View, position: Int): Boolean {
        // Returning false leaves the long press unconsumed so a pinch zoom that just ended is not
        // taken as a menu request.
        if (mMultiTouchZoomingFlag) {
            // マルチタッチからのズーム直後は判定しない
            return false
        }
        val trend = data.trend

        // Long Click: Show AlertDialog
        val activity = activity ?: return true
        // Two menu rows: search for the trend (titled with its name) and compose a post containing
        // it.
        val builder = iconProvider.createIconAlertDialogBuilder(activity)
        builder.addMenu(trend.name,
                FontAwesomeIcons.SEARCH,
                FuncColor.view) {
            doStartSearchTrendKeyword(trend)
        }
        builder.addMenu(R.string.hashtag_menu_tweet,
                FontAwesomeIcons.PENCIL,
                FuncColor.twitterAction) {
            doStartTweetTrendKeyword(trend)
        }
        builder.create().show()
        return true
    }

    /**
     * Builds the per-location cache name from the saved woeid, e.g. woeid 42 gives
     * "trend_42.json"; returns null when preferences are unavailable or no woeid has been saved.
     */
    fun getCacheFilename(): String? {
        val pref = PrefUtil.getSharedPreferences(activity)
        return if (pref != null) {
            val woeid = pref.getInt("SelectedLocationWoeid", -1)
            if (woeid != -1) {
                "trend_$woeid.json"
            } else null
        } else null
    }

    /**
     * Reads the list of trend locations from the per-account available.json. A file older than two
     * days is deleted and treated as missing. Any JSON or parse error discards the whole list and
     * returns null. It is used by the background task in setupLocation and as the cache step of
     * loadAndDumpAvailableLocations.
     */
    private fun getAvailableTrendsCacheFile(): ArrayList<Location>? {

        val availableCacheFilename = "available.json"

        // get cache file
        val cacheFile = getTabAccountCacheFile(availableCacheFilename)
        if (cacheFile != null && cacheFile.exists()) {
            return Stats.useLocalAccessingFilesNoSuspend {

                // ファイルのタイムスタンプが古い場合は読み直す
                val ageSec = (System.currentTimeMillis() - cacheFile.lastModified()) / 1000
                // 2 × 24 × 60 × 60 = 172800 seconds.
                val limitAgeSec = 2 * 24 * 60 * 60 // 2days
                if (ageSec > limitAgeSec) {
                    MyLog.i("AvailableLocationLoadTask: キャッシュファイルが数日経過しているので削除する[$availableCacheFilename] elapsed[${ageSec}s]")
                    cacheFile.delete()
                    return@useLocalAccessingFilesNoSuspend null
                }


                val jsonText = loadTabAccountCacheFile(availableCacheFilename)
                if (jsonText == null) {
                    MyLog.d("AvailableLocationLoadTask: file load error")
                    return@useLocalAccessingFilesNoSuspend null
                }
                // parse json
                val locationList = ArrayList<Location>()
                try {
                    // Each array element is a string holding one location's raw JSON, the format
                    // that loadAndDumpAvailableLocations writes.
                    val jsonArray = JSONArray(jsonText)
                    val length = jsonArray.length()
                    for (i in 0 until length) {
                        // Location list
                        val rawOne = jsonArray.getString(i)
                        locationList.add(TwitterObjectFactory.createLocation(rawOne))
                    }
                } catch (e: JSONException) {
                    MyLog.e(e)
                    return@useLocalAccessingFilesNoSuspend null
                } catch (e: TwitterException) {
                    MyLog.e(e)
                    return@useLocalAccessingFilesNoSuspend null
                }
                MyLog.d("AvailableLocationLoadTask: cache file loaded, size[" + locationList.size + "]")
                locationList
            }
        }
        MyLog.d("AvailableLocationLoadTask: file not found")
        return null
    }

    /**
     * -1 reports that this pane keeps no unread count.
     */
    override fun getUnreadCount(): Int { // 未取得
        return -1
    }

    /**
     * Depends on onCreateView having set mSwipeRefreshLayout and mRecyclerView; the non-null
     * assertions throw otherwise.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        MyLog.d("TrendListFragment.onActivityCreated [$mPaneTitle], mTrendList[${mTrendList.size}], savedInstanceState[${if (savedInstanceState == null) "null" else "active"}]")

        // Setup pull-to-refresh
        mSwipeRefreshLayout!!.setOnRefreshListener(this)
        mAdapter = TrendAdapter(
            activity, mTrendList,
            AdapterView.OnItemClickListener { parent, view1, position, id ->
                if (mAdapter == null) {
                    MyLog.e("mAdapter is null")
                    return@OnItemClickListener
                }
                // Taps outside the item range are logged and ignored.
                if (position < 0 || position >= mAdapter!!.items.size) {
                    MyLog.ee("index out of bounds[" + position + "][" + mAdapter!!.items.size + "]")
                    return@OnItemClickListener
                }
                // Only TREND rows react; other rows, such as the trailing spacer, fall through
                // without action.
                val data = mAdapter!!.items[position] as ListData
                if (data.type == ListData.Type.TREND) {
                    onListItemClickLogic(data as TrendListData, view1, position)
                    return@OnItemClickListener
                }
            },
            AdapterView.OnItemLongClickListener { parent, view, position, id ->
                if (mAdapter == null) {
                    MyLog.e("mAdapter is null")
                    return@OnItemLongClickListener false
                }
                val data = mAdapter!!.items[position] as ListData
                if (data.type == ListData.Type.TREND) {
                    return@OnItemLongClickListener onListItemLongClickLogic(data as TrendListData, view, position)
                }
                false
            },
        )
        mRecyclerView!!.addOnItemTouchListener(ClickableLinkMovementMethod())
        mRecyclerView!!.adapter = mAdapter
        setupListViewTouchListenerForPinchInOutAndSaveTouchPosition(mRecyclerView!!)

        // Compass Button
        val root: View? = view
        val compassButton = root!!.findViewById<View>(R.id.compass_button) as ImageButton
        myUpdateCompassButtonIcon(view)
        // The compass always asks for a fresh device location; the lambda parameter shadows the
        // outer view but is unused.
        compassButton.setOnClickListener { view ->
            startGetCurrentLocation()
        }

        // Spinner
        val locationSpinner = root.findViewById<View>(R.id.location_spinner) as Spinner
        // The listener is installed with the guard raised, and the guard is dropped right after
        // assignment.
        mSpinnerInitializing = true
        locationSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                if (mSpinnerInitializing) {
                    MyLog.d("LocationSpinner.onItemSelected: Spinner初期化中なのでキャンセル")
                    return
                }
                // A list of size 0 or 1 means the spinner holds only the saved name plus "load
                // another locations", as built by setupLocation's fallback, so position 1 is that
                // "load another" row.
                if (currentLocations.size <= 1) {
                    MyLog.d("LocationSpinner.onItemSelected: [" + position + "][" + currentLocations.size + "]")
                    if (position == 1) {
                        // 他の地域を見る...
                        AvailableLocationLoadTask(this@TrendListFragment).parallelExecute()
                        return
                    }
                }
                // Positions without a matching currentLocations entry, such as position 0 in that
                // fallback, are ignored.
                if (position < 0 || position >= currentLocations.size) {
                    return
                }

                // load trend and show
                val location = currentLocations[position]
                // The null row clears the country filter. It fetches the location list if none is
                // held; otherwise loadLocationsForCountryCode runs with a null code and lists
                // every country and Supername.
                if (location == null) {
                    // other
                    MyLog.d("LocationSpinner.onItemSelected[" + position + "] selectedCountryCode[" + selectedCountryCode + "] => その他")
                    selectedCountryCode = null
                    if (availableLocations == null) {
                        AvailableLocationLoadTask(this@TrendListFragment).parallelExecute()
                    } else {
                        loadLocationsForCountryCode()
                    }
                    return
                }
                MyLog.d("LocationSpinner.onItemSelected[" + position + "] selectedCountryCode[" + selectedCountryCode + "][" + location.placeName + "][" + location.name + "] [" + location.woeid + "]")

                // 国選択 ⇒ 地域更新
                if (selectedCountryCode == null || selectedCountryCode!!.isEmpty()) {
                    if (isCountry(location)) {
                        MyLog.d("LocationSpinner.onItemSelected: 国選択 ⇒ 地域一覧更新")

                        // 国選択をもとに地域一覧を生成する
                        selectedCountryCode = location.countryCode
                        loadLocationsForCountryCode()
                    }
                }

                // 選択された場所を記憶
                val pref = PrefUtil.getSharedPreferences(activity)
                // The country code key is removed when null, so setupLocation later reads null
                // instead of an old value.
                val e = pref!!.edit()
                e.putString("SelectedLocationName", location.name)
                e.putInt("SelectedLocationWoeid", location.woeid)
                if (location.countryCode != null) {
                    e.putString("SelectedLocationCountryCode", location.countryCode)
                } else {
                    e.remove("SelectedLocationCountryCode")
                }
                e.apply()

                // キャッシュがあれば読み込んで初期表示
                TrendCacheFileLoadTask(this@TrendListFragment).parallelExecute()

                // リスト消去
                mTrendList.clear()
                mAdapter?.notifyDataSetChanged()
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }

        mSpinnerInitializing = false
        // After a state restore with an empty list, the load is triggered here; otherwise the
        // first load waits for onActivatedOnViewPager.
        if (mTrendList.size == 0) {
            if (savedInstanceState != null) {
                // 状態復元時はここでロードする
                onActivatedOnViewPager()
            }
        }
        MyLog.iWithElapsedTime("startupseq[{elapsed}ms] TrendListFragment.onActivityCreated done [$mPositionInViewPager]",
            C.sStartedAt)
    }

    override fun onClickToolbarSearchButton(): Boolean {
        return false
    }

    override fun onLongClickToolbarSearchButton(): Boolean {
        return false
    }

    /**
     * The update button toggles: it cancels a running job or starts a reload, and always reports
     * the click as handled.
     */
    override fun onClickToolbarUpdateButton(): Boolean {
        if (isCurrentJobRunning()) {
            doCancelTask()
        } else {
            doReload()
        }
        return true
    }

    /**
     * Calls onRefresh only when the indicator is not already spinning, then turns the indicator on
     * in both cases.
     */
    fun doReload() {
        MyLog.dd("[$mPaneTitle]")
        if (mSwipeRefreshLayout != null && !mSwipeRefreshLayout!!.isRefreshing) {
            onRefresh()
        } else {
            MyLog.d("TrendListFragment.doReload, cancel")
        }
        setSwipeRefreshLayoutRefreshing(true)
    }

    fun setSwipeRefreshLayoutRefreshing(refreshing: Boolean) {
        mSwipeRefreshLayout?.isRefreshing = refreshing
    }

    /**
     * A long press acts exactly like a tap.
     */
    override fun onLongClickToolbarUpdateButton(): Boolean {
        return onClickToolbarUpdateButton()
    }

    override fun onClickToolbarScrollToTopButton(): Boolean {
        return false
    }

    override fun onClickToolbarScrollToBottomButton(): Boolean {
        return false
    }

    override fun onClickToolbarReplyButton(): Boolean {
        return false
    }

    override fun onClickToolbarNewTweetButton() {
        CreateNewTweetPresenter(fennoRiaActivity!!).createNewTweet()
    }

    /**
     * Besides dropping the job, this refreshes the adapter and the toolbars so the update button
     * reflects that nothing is running.
     */
    override fun doCancelTask() {
        clearCurrentJobInfo()
        setSwipeRefreshLayoutRefreshing(false)
        mAdapter?.notifyDataSetChanged()
        fennoRiaActivity?.myUpdateToolbars()
    }

    /**
     * Seeds selectedCountryCode from the SIM country ISO, uppercased with the default locale; it
     * stays null when the telephony service reports none.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        MyLog.dd("start")

        // SIM Country ISO
        val tm = requireContext().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        selectedCountryCode = tm.simCountryIso?.uppercase(Locale.getDefault())
        MyLog.d("SIM Country ISO: [" + selectedCountryCode + "]")
        MyLog.iWithElapsedTime("startupseq[{elapsed}ms] TrendListFragment.onCreate done [$mPositionInViewPager]",
            C.sStartedAt)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        MyLog.d("TrendListFragment.onCreateView [$mPaneTitle]")

        val root: View = inflater.inflate(R.layout.fragment_trend, container, false)
        mSwipeRefreshLayout = root.findViewById<View>(R.id.refresh) as SwipeRefreshLayout
        mRecyclerView = root.findViewById(R.id.list)
        RecyclerViewUtil.setupRecyclerView(mRecyclerView!!, activity)


        // pull-to-refresh
        mSwipeRefreshLayout!!.isEnabled = TPConfig.enablePullToRefresh.value
        mSwipeRefreshLayout!!.setDistanceToTriggerSync(TkUtil.dipToPixel(activity,
            TPConfig.swipeRefreshTriggerDistanceDip.value))

        MyLog.iWithElapsedTime("startupseq[{elapsed}ms] TrendListFragment.onCreateView done [$mPositionInViewPager]",
            C.sStartedAt)
        return root
    }

    /**
     * Shows a toast and stops if a job is running. With a saved name and a woeid of 0 or more, it
     * starts TrendLoadTask as the current job and clears the list. With no saved location, it
     * requests the device location instead. If preferences are unavailable, nothing happens.
     */
    override fun onRefresh() {
        MyLog.dd("")
        if (isCurrentJobRunning()) {

            // 通信中は実行しない
            Toast.makeText(activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }

        // Load from Twitter
        val pref = PrefUtil.getSharedPreferences(activity)
        if (pref != null) {
            val location = pref.getString("SelectedLocationName", null)
            val woeid = pref.getInt("SelectedLocationWoeid", -1)
            if (location != null && woeid >= 0) {
                // すでに場所設定済み ⇒ TrendLoadTask
                val task = TrendLoadTask(this)
                // Stored as currentTask so isCurrentJobRunning and doCancelTask can see it.
                currentTask = task
                task.parallelExecute()
                mTrendList.clear()
                mAdapter?.notifyDataSetChanged()
            } else {
                startGetCurrentLocation()
            }
        }
    }

    /**
     * Returns true only when a token is saved, no location is saved yet, and a location request
     * was therefore started. It returns false when the view or activity is missing, when no token
     * exists, or when the spinner was rebuilt from a saved location.
     */
    private fun setupLocation(): Boolean {
        var spinnerInitialized = false
        val pref = PrefUtil.getSharedPreferences(activity)
        if (pref != null && pref.getString("TwitterToken", null) != null) {
            // ログイン済みの場合
            val root = view ?: return false
            val locationSpinner = root.findViewById<View>(R.id.location_spinner) as Spinner
            mSpinnerInitializing = true
            val location = pref.getString("SelectedLocationName", null)
            val woeid = pref.getInt("SelectedLocationWoeid", -1)
            val localCountryCode = pref.getString("SelectedLocationCountryCode", null)
            // The saved country code replaces the SIM value, even when the saved value is null.
            selectedCountryCode = localCountryCode
            MyLog.d("TrendListFragment.setupLocation: name[$location], woeid[$woeid], countryCode[$localCountryCode]")
            if (location != null && woeid >= 0) {
                // 選択済みの地域あり
                val activity = activity ?: return false
                val adapterLocation = ArrayAdapter<String>(activity,
                        android.R.layout.simple_spinner_item)
                adapterLocation
                        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                // A non-empty currentLocations means the list was built earlier in this fragment's
                // life, so the spinner can be rebuilt at once without reading a file.
                val n: Int = currentLocations.size
                if (n > 0) {
                    // 地域が存在している
                    MyLog.d("TrendListFragment.setupLocation: 地域一覧が既にあるので追加する")
                    addCurrentLocations(adapterLocation)
                    val spinner = locationSpinner
                    spinner.adapter = adapterLocation

                    // 保存された地域を選択状態にしておく
                    for (i in 0 until n) {
                        // Null rows are skipped; there is no break, so the last entry with the
                        // saved woeid wins.
                        val l = currentLocations[i] ?: continue
                        if (l.woeid == woeid) {
                            spinner.setSelection(i)
                        }
                    }
                    mSpinnerInitializing = false
                } else {
                    // 地域が存在していない
                    // 非同期で読み出して設定しておく
                    object : MyAsyncTask<Void?, Void?, ArrayList<Location>?>() {
                        override fun doInBackground(vararg params: Void?): ArrayList<Location>? {
                            // available.jsonの読み出し
                            return getAvailableTrendsCacheFile()
                        }

                        override fun onPostExecute(nullableAvailableLocations: ArrayList<Location>?) {
                            // A failed read keeps any list already held rather than clearing it.
                            if (nullableAvailableLocations != null) {
                                availableLocations = nullableAvailableLocations
                            }
                            val rootView = view ?: return
                            val spinner =
                                    rootView.findViewById<View>(R.id.location_spinner) as Spinner

                            // available.jsonが存在していたら直近の国一覧を生成
                            if (availableLocations != null && localCountryCode != null) {
                                // 最初に国情報を表示
                                MyLog.d("TrendListFragment.setupLocation: available一覧をロードしたので同一国をロードし選択する[$localCountryCode][$location]")
                                loadLocationsForCountryCode()

                                // 保存された地域を選択状態にしておく
                                var defaultIndex = 0
                                val n = currentLocations.size
                                for (i in 0 until n) {
                                    val l = currentLocations[i] ?: continue
                                    if (l.woeid == woeid) {
                                        defaultIndex = i
                                    }
                                }
                                spinner.setSelection(defaultIndex)
                            } else {
                                // 地域しか情報がないのでその地域だけ設定

                                // 保存されていたのでこれだけ追加しておく
                                MyLog.d(
                                    "TrendListFragment.setupLocation: available一覧がないので地域のみをロードする[$location]")
                                // Only the spinner gets these two rows; currentLocations is left
                                // unchanged, and onItemSelected relies on that for its size ≤ 1
                                // check.
                                adapterLocation.add(location)

                                // 「他の地域を見る…」も追加しておく
                                adapterLocation.add(this@TrendListFragment.activity?.getString(R.string.load_another_locations))
                                spinner.adapter = adapterLocation
                            }
                            mSpinnerInitializing = false
                        }
                    }.parallelExecute()
                }
            } else {
                // 選択済みの地域がない ⇒ 今の地域を取得開始
                startGetCurrentLocation()
                // Tells onActivatedOnViewPager to skip auto reload and cache loading.
                spinnerInitialized = true
            }
        }
        return spinnerInitialized
    }

    /**
     * Launches the location activity under REQUEST_LOCATION unless one is already pending; the
     * compass icon is refreshed either way.
     */
    private fun startGetCurrentLocation() {
        if (mLocationLoading) {
            // すでに取得中の場合はキャンセル
            MyLog.i("TrendListFragment.startGetCurrentLocation: 位置情報取得中なのでキャンセル")
        } else {
            // 今いる場所を取得
            MyLog.i("TrendListFragment.startGetCurrentLocation: 位置情報取得開始")
            val intent = Intent(activity, LocationActivityAlias::class.java)
            startActivityForResult(intent, REQUEST_LOCATION)
            mLocationLoading = true
        }
        myUpdateCompassButtonIcon(view)
    }

    private fun myUpdateCompassButtonIcon(view: View?) {
        if (view == null) {
            return
        }
        // コンパスボタンのアイコンを更新する
        val compassButton = view.findViewById<View>(R.id.compass_button) as ImageButton
        // The same icon is set whatever the loading state.
        compassButton.setImageResource(android.R.drawable.ic_menu_mylocation)
    }

    /**
     * Returns the cached list when available.json is usable. Otherwise it calls getAvailableTrends
     * inside the network statistics wrapper, logs an analytics event, writes each location's raw
     * JSON as a string element to available.json, and returns the fresh list. requireActivity
     * throws if the fragment is detached.
     */
    @Throws(TwitterException::class)
    fun loadAndDumpAvailableLocations(twitter: Twitter): List<Location>? {

        // get cache file
        val availableLocations = getAvailableTrendsCacheFile()
        if (availableLocations != null) {
            // cache hit
            return availableLocations
        }

        // 通信
        return Stats.useNetworkConnectionNoSuspend {

            // Trendsを含むFirebase通信の計測
            firebaseAnalytics.selectContent("/twitter/available")

            // 通信
            val tempAvailableLocations = withLastTwitterRequestProfile("getAvailableTrends") {
                twitter.availableTrends
            }

            // to json array
            val jsonArray = JSONArray()
            for (one in tempAvailableLocations) {
                jsonArray.put(TwitterObjectFactory.getRawJSON(one))
            }

            // perform dump
            val context: Context = requireActivity()
            val dumpText = jsonArray.toString()
            dumpTabAccountCacheFile(context, "available.json", dumpText)
            tempAvailableLocations
        }
    }

    /**
     * Matches Location entries whose placeName is "Country"; null input or a null placeName gives
     * false.
     */
    private fun isCountry(location: Location?): Boolean {
        return location != null && location.placeName != null && location.placeName == "Country"
    }

    /**
     * Same test as isCountry, for placeName "Supername".
     */
    private fun isSupername(location: Location?): Boolean {
        return location != null && location.placeName != null && location.placeName == "Supername"
    }

    /**
     * When a country code is set, currentLocations becomes [null, country if found, that country's
     * regions...]. For a country C with two regions this gives [null, C, r1, r2], with index 1
     * selected. If no Country entry matches, index 0, the "other" entry, is selected. If nothing
     * matches, the fallback below lists the countries instead.
     */
    fun loadLocationsForCountryCode() {
        // Cleared first, so an early return for a missing activity leaves the list empty.
        currentLocations.clear()
        val activity = activity ?: return
        var defaultCountryIndex = 0
        if (selectedCountryCode != null) {
            currentLocations.add(null) // 「その他」を追加

            if (availableLocations != null) {
                // 同じ国の情報にしぼる
                var country: Location? = null
                for (location in availableLocations!!) {
                    if (selectedCountryCode == location.countryCode && isCountry(location)) {
                        country = location
                        // Index 1 because index 0 is always the null "other" row in this branch.
                        defaultCountryIndex = 1
                        break
                    }
                }

                // 地域は後ろにまとめて追加
                val stateList = ArrayList<Location>()
                for (location in availableLocations!!) {
                    // Regions are every non-Country entry with the same code, kept in the order of
                    // availableLocations.
                    if (selectedCountryCode == location.countryCode && !isCountry(location)) {
                        stateList.add(location)
                    }
                }
                if (country != null) {
                    currentLocations.add(country)
                }
                for (state in stateList) {
                    currentLocations.add(state)
                }
            }
        }
        // Reached when selectedCountryCode is null, or when it matched no location (only the null
        // entry). The fallback lists every Country and Supername and has no "other" entry.
        if (currentLocations.all { it == null }) {
            // 国コードがない場合は選択可能な全地域をリスト表示
            if (availableLocations != null) {
                // Drops the lone null row; with no location list held, the list stays as it was.
                currentLocations.clear()
                // 「国」と「Supername」部分を抽出
                val countryAndSupernameList = ArrayList<Location>()
                for (location in availableLocations!!) {
                    if (isCountry(location) || isSupername(
                            location)
                    ) {
                        countryAndSupernameList.add(location)
                    }
                }
                for (location in countryAndSupernameList) {
                    currentLocations.add(location)
                }
            }
        }

        // set spinner
        val adapterLocation = ArrayAdapter<String>(activity,
                android.R.layout.simple_spinner_item)
        adapterLocation
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        // The spinner labels come from currentLocations in the same order, which keeps positions
        // aligned.
        addCurrentLocations(adapterLocation)
        // Without a view, only currentLocations changes and the spinner keeps its old entries.
        if (view != null) {
            val spinner = view!!.findViewById<View>(R.id.location_spinner) as Spinner
            spinner.adapter = adapterLocation

            // The guard keeps this selection from saving a location or loading trends; in the
            // fallback list, index 0 selects the first country.
            mSpinnerInitializing = true
            spinner.setSelection(defaultCountryIndex) // 国選択
            mSpinnerInitializing = false
        }
    }

    /**
     * Maps each entry to a label in order. Countries and Supernames show their name, other regions
     * get one leading space, and null shows the "load another locations" text. Example: [null, C,
     * r1] gives ["load another…", "C", " r1"].
     */
    fun addCurrentLocations(adapterLocation: ArrayAdapter<String>) {
        val iterator: Iterator<Location?> = currentLocations.iterator()
        while (iterator.hasNext()) {
            val l = iterator.next()
            val locationName: String? = if (l != null) {
                if (isCountry(l) || isSupername(l)) {
                    l.name
                } else {
                    " " + l.name
                }
            } else {
                activity?.getString(R.string.load_another_locations)
            }
            adapterLocation.add(locationName)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Clears the pending flag first so the compass can start a new request.
        if (requestCode == REQUEST_LOCATION) { // return from LocationActivityAlias
            mLocationLoading = false
            if (resultCode == Activity.RESULT_OK) {
                MyLog.d("TrendListFragment.onActivityResult: 位置情報取得成功")
                // Returns early, so the compass refresh and the superclass call below are skipped
                // in this case.
                if (data == null) {
                    return
                }

                // load nearest trend list
                val latitude = data.getDoubleExtra("Latitude", 0.0)
                val longitude = data.getDoubleExtra("Longitude", 0.0)
                ClosestLocationLoadTask(this, latitude, longitude, firebaseAnalytics).parallelExecute()
            } else {
                MyLog.d("TrendListFragment.onActivityResult: 位置情報取得失敗")
                // On failure, the full location list is loaded so a location can still be picked
                // by hand.
                AvailableLocationLoadTask(this).parallelExecute()
            }
            myUpdateCompassButtonIcon(view)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Synchronized on the fragment. A null Trends clears the list; otherwise the rows are rebuilt
     * in trend order, and a spacer is added at the end so the last row can be scrolled up. Ten
     * trends give eleven rows.
     */
    @Synchronized
    fun reflectTrendsToList(trends: Trends?) {
        if (mAdapter == null) {
            MyLog.w("reflectTrendsToList: mAdapter is null")
            return
        }
        if (trends == null) {
            mTrendList.clear()
            mAdapter?.notifyDataSetChanged()
            return
        }

        // リストデータ生成
        mTrendList.clear()
        for (trend in trends.trends) {
            mTrendList.add(TrendListData(trend))
        }

        // 末尾を画面スクロール操作可能にするためのスペーサー
        mTrendList.add(DummySpacerListData(1.0))

        // adapterに反映
        MyLog.d("reflectTrendsToList loaded: new[" + trends.trends.size + "]")
        mAdapter?.notifyDataSetChanged()
    }

    override fun onDestroy() {
        // Clears the list's scroll listeners before the fragment is destroyed.
        mRecyclerView?.clearOnScrollListeners()
        super.onDestroy()
    }

    override fun safeCloseCurrentDialog() {}

    companion object {
        /**
         * Request code for the location activity, checked in onActivityResult.
         */
        const val REQUEST_LOCATION = 1
    }
}
