/*
 * Shows the trend list for one chosen place inside a pager tab, with a spinner for picking that
 * place and a compass button that finds it from the device location. Each time the tab is
 * activated, it first tries to set up the place spinner, which may start a location lookup, then
 * an auto-reload, and only then a load from the trend cache file. Place choices flow from
 * availablePlaces, filled from the API or a disk cache, into currentPlaces, whose order matches
 * the spinner rows one to one; a null entry there is the "load another locations" row. The user's
 * choice is kept through SelectedPlaceRepository, and onRefresh and setupPlace read it back. Code
 * that replaces the spinner adapter or selection runs inside spinnerInitializing, so the selection
 * listener skips those changes.
 */
package com.fennoria.pf_tw_trend_fragment

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.telephony.TelephonyManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels

import com.fennoria.common.util.PrefUtil
import com.fennoria.core.C
import com.fennoria.core.FennoRiaInterface
import com.fennoria.core.presenter.LaunchTwMainActivityPresenter
import com.fennoria.core.ui.RecyclerViewScrollInfoHelper
import com.fennoria.db_api.listdata.DummySpacerListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.model.DataId
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_api.BottomToolbarListener
import com.fennoria.pf_api.TrendFragmentInterface
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.pf_timeline_fragment_impl.SharedTimelineFragmentViewModel
import com.fennoria.pf_timeline_fragment_impl.presenter.RecyclerViewPresenter
import com.fennoria.pf_tw_trend_fragment.databinding.FragmentTrendBinding
import com.fennoria.pf_tw_trend_fragment.domain.isCountry
import com.fennoria.pf_tw_trend_fragment.domain.isSupername
import com.fennoria.pf_tw_trend_fragment.repository.AvailablePlaceRepository
import com.fennoria.pf_tw_trend_fragment.repository.SelectedPlaceRepository
import com.fennoria.pf_tw_trend_fragment.usecase.AvailablePlaceLoadUseCase
import com.fennoria.pf_tw_trend_fragment.usecase.ClosestPlaceLoadUseCase
import com.fennoria.pf_tw_trend_fragment.usecase.LocationLoadUseCase
import com.fennoria.pf_tw_trend_fragment.usecase.TrendCacheFileLoader
import com.fennoria.pf_tw_trend_fragment.usecase.TrendLoader
import com.fennoria.pf_tw_trend_fragment.util.TrendUtil
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.SharedUtil

import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.util.LinkedList
import java.util.Locale

import twitter4j.Location
import twitter4j.Trend
import twitter4j.Trends

/**
 * Pager tab fragment that also answers bottom-toolbar buttons; the trend rows live in the shared
 * timeline view model's list and are drawn by TrendAdapter.
 */
class TwTrendFragment :
    PagerFragmentImpl(),
    TrendFragmentInterface,
    BottomToolbarListener {
    /**
     * Assigned in onCreateView; setupPlace, setupWidgets and the place-loading methods all touch
     * the spinner through it, so they must not run before the view is created.
     */
    private lateinit var binding: FragmentTrendBinding
    /**
     * Stays null until onCreateView builds it; reflectTrendsToList and both click handlers check
     * for null and do nothing while it is missing.
     */
    private var mAdapter: TrendAdapter? = null

    /**
     * Created lazily; its mRecyclerView is assigned in onCreateView before the shared RecyclerView
     * setup uses it.
     */
    override val mRecyclerViewPresenter: RecyclerViewPresenter by lazy { RecyclerViewPresenter(logger) }

    /**
     * Country that narrows the spinner to one country's places; null means countries are listed
     * instead. It starts as the SIM country (for example "jp" becomes "JP"), then is replaced by
     * the saved place's country, a country picked in the spinner, or the closest place's country.
     */
    private var selectedCountryCode: String? = null

    val sharedTimelineFragmentViewModel: SharedTimelineFragmentViewModel by viewModels()
    /**
     * Filled from the saved Bundle in onCreate and recaptured in onSaveInstanceState;
     * restoreScrollPos applies it to the list.
     */
    private var scrollInfo: RecyclerViewScrollInfoHelper.ScrollInfo = RecyclerViewScrollInfoHelper.ScrollInfo()

    /**
     * True from the moment the location permission request is launched until the location result
     * is handled or the permission is refused; it blocks a second request and makes a late
     * location callback return early.
     */
    internal var mLocationLoading = false

    override fun safeCloseCurrentDialog() {
    }

    override fun setSwipeRefreshLayoutRefreshing(refreshing: Boolean) {
        mSwipeRefreshLayout?.isRefreshing = refreshing
    }

    /**
     * Cancelling clears the job info first, so the toolbar notified afterwards sees no running
     * job.
     */
    override fun doCancelTask() {
        pagerFragmentViewModel.clearCurrentJobInfo()
        setSwipeRefreshLayoutRefreshing(false)
        notifyListDataChanged()
        mainActivityViewModel.bottomToolbarLoadingStateUpdated.call()
    }

    override fun doReload() {
        logger.dd("start")

        // 実行中でないならReloadを実行する
        val refreshLayout = mSwipeRefreshLayout
        // A reload is triggered only if the refresh layout exists and is not already spinning;
        // this keeps a second tap from starting a parallel load.
        if (refreshLayout != null && !refreshLayout.isRefreshing) {
            onRefresh()
            // The indicator is turned on by hand because this reload did not come from the swipe
            // gesture.
            setSwipeRefreshLayoutRefreshing(true)
        } else {
            logger.dd("実行中なので処理なし")
        }
    }

    /**
     * このタブがアクティベートされた時の処理を実行する.
     * ※フラグメント初回表示時および再表示時にも呼ばれる
     */
    override fun onActivatedOnViewPagerCompat() {
        // The three steps run in a fixed order and each one that starts work ends the method, so a
        // location lookup or a reload is never followed by a cache load in the same activation.
        logger.dd("!", logDumpText)

        if (setupPlace()) {
            logger.dd("Place初期化")
            // ここで関数終了(重要)
            // => setupPlace中で終了(true)したら次の処理(doAutoReload)をしない
            return
        }

        if (doAutoReload()) {
            logger.dd("オートリロード")
            return
        }

        // トレンド初期表示
        if (mTrendList.size == 0) {
            // With no saved WOEID there is no cache file name, so an empty list stays empty until
            // a place is chosen.
            if (trendCacheFilename == null) {
                logger.dd("WOEID不明のためトレンドキャッシュ取得しない")
            } else {
                logger.dd("トレンドキャッシュ取得開始")
                TrendCacheFileLoader(this).startAsync()
            }
        }
    }

    /**
     * 前回の取得から一定時間経過していればリロードする
     *
     * @return true: リロードを開始した
     */
    private fun doAutoReload(): Boolean {
        // A job that is already running makes the auto-reload step give up, and activation then
        // goes on to the cache step.
        if (pagerFragmentViewModel.isCurrentJobRunning) {
            logger.dd("通信中なのでオートリロードキャンセル")
            return false
        }

        // A value of zero or less means nothing has been loaded yet in this view model, so there
        // is no age to compare against.
        if (pagerFragmentViewModel.mLastLoadedTime <= 0L) {
            logger.dd("前回の取得時刻が不明なのでオートリロードキャンセル")
            return false
        }

        val elapsedSecSinceLastLoaded = pagerFragmentViewModel.elapsedSecSinceLastLoaded
        logger.dd("経過時間[${elapsedSecSinceLastLoaded}sec] 制限時間[${TPConfig.tabAutoReloadIntervalSec}sec]")

        // An interval setting of 0 turns auto-reload off.
        if (TPConfig.tabAutoReloadIntervalSec.value == 0) {
            logger.dd("オートリロード無効")
            return false
        }

        val intervalSec = TPConfig.tabAutoReloadIntervalSec.value.toLong()
        // Reloads only when the interval is at least 1 and the elapsed time has reached it: with
        // 300 sec, 420 elapsed reloads and 120 elapsed does not; a negative setting also falls
        // outside the range.
        if (intervalSec in 1..elapsedSecSinceLastLoaded) {
            // The reload waits 300 ms, then checks again for a running job, so a job started in
            // that gap is not doubled; true is returned at once so activation skips the cache
            // load.
            launch(coroutineContext) {
                delay(300L)

                if (pagerFragmentViewModel.isCurrentJobRunning) {
                    return@launch
                }
                doReload()
            }
            return true
        }
        return false
    }

    override fun onActivatedOnViewPager() {
        super.onActivatedOnViewPager()

        // FABは使わない
        mainActivityViewModel.fabEnabled.value = false
    }

    /**
     * Built from the WOEID saved under "SelectedLocationWoeid", for example 12345 gives
     * "trend_12345.json"; the default -1 gives null.
     */
    val trendCacheFilename: String?
        get() {
            val woeid = PrefUtil.getSharedPreferences().getInt("SelectedLocationWoeid", -1)
            return if (woeid == -1) {
                null
            } else "trend_$woeid.json"
        }

    @SuppressLint("NotifyDataSetChanged")
    override fun notifyListDataChanged() {
        mAdapter?.notifyDataSetChanged()
    }

    /**
     * Only RELOAD is handled here; any other function returns false, which leaves it to the
     * caller.
     */
    override fun onClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        return when (buttonFunction) {
            BottomToolbarFunction.RELOAD -> onClickToolbarUpdateButton()
            else -> false
        }
    }

    /**
     * A long press on RELOAD behaves exactly like a tap.
     */
    override fun onLongClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        return when (buttonFunction) {
            BottomToolbarFunction.RELOAD -> onClickToolbarUpdateButton()
            else -> false
        }
    }

    /**
     * Toggles: a running job is cancelled, otherwise a reload starts; it always reports the button
     * as consumed.
     */
    private fun onClickToolbarUpdateButton(): Boolean {
        if (pagerFragmentViewModel.isCurrentJobRunning) {
            // 実行中なのでキャンセルする
            doCancelTask()
        } else {
            // 実行中でないならReloadを実行する
            doReload()
        }
        return true
    }

    /**
     * Wraps one Trend as a list row; every row gets the same DataId(-1).
     */
    class TrendListData(val trend: Trend) : ListData(ListData.Type.TREND, DataId(-1))

    /**
     * トレンドをリストに表示する.
     *
     * @param trends トレンド
     */
    @Synchronized
    fun reflectTrendsToList(trends: Trends?) {
        if (mAdapter == null) {
            logger.w("reflectTrendsToList: mAdapter is null")
            return
        }

        if (trends == null) {
            mTrendList.clear()
            notifyListDataChanged()
            return
        }

        // 表示データ一旦クリア
        mTrendList.clear()

        // 重複削除
        val filteredList = TrendUtil.removeDuplicatedTrends(trends.trends)
        for (trend in filteredList) {
            mTrendList.add(TrendListData(trend))
        }

        // ダミーデータ追加
        mTrendList.add(DummySpacerListData(mainActivityViewModel.dummySpacerRatio))

        // ログ
        logger.dd("loaded: new[" + trends.trends.size + "]")

        // アダプタ更新
        notifyListDataChanged()
    }

    /**
     * A tap always starts a search for the trend's name.
     */
    private fun onRecyclerViewItemClickLogic(data: TrendListData, v: View, position: Int) {
        // 選択時の処理があれば実行する
        doStartSearchTrendKeyword(data.trend)
    }

    /**
     * Returns false right after a pinch zoom so the long press is not consumed. Otherwise it shows
     * a menu with search, plus tweet only in the full edition, and returns true even when there is
     * no activity to show it on.
     */
    private fun onRecyclerViewItemLongClickLogic(data: TrendListData, v: View, position: Int): Boolean {

        // ズーム処理直後のLongClickは無視
        if (mMultiTouchZoomingFlag) {
            return false
        }

        // メニュー表示
        val trend = data.trend
        val activity = activity ?: return true
        val actions = createIconAlertDialogBuilderFromIconProvider(activity).apply {
            addMenu(trend.name, TPIcons.search) {
                doStartSearchTrendKeyword(trend)
            }
            if (mainActivityViewModel.editionType.isFull()) {
                addMenu(R.string.hashtag_menu_tweet, TPIcons.newTweet) {
                    doStartTweetTrendKeyword(trend)
                }
            }
        }
        actions.create().show()

        return true
    }

    /**
     * Opens the compose screen with the trend name after a leading space, with the cursor at 0, so
     * the user types before the keyword.
     */
    private fun doStartTweetTrendKeyword(trend: Trend) {
        val intent = activityProvider.createTweetComposeActivityIntent(activity, tabAccountId)
        intent.putExtra("BODY", " " + trend.name)
        intent.putExtra("INIT_CURSOR_START", 0)
        intent.putExtra("INIT_CURSOR_END", 0)
        startActivity(intent)
    }

    /**
     * A config flag picks between a new main activity showing the search and moving to a search
     * tab through the tab presenter; the second path does nothing when the activity is not a
     * FennoRiaInterface.
     */
    private fun doStartSearchTrendKeyword(trend: Trend) {
        logger.dd("trend[$trend]")

        if (TPConfig.openNewActivityForTrendSearch.value) {
            LaunchTwMainActivityPresenter(fennoRiaActivity!!, tabAccountId)
                .showSearch(trend.name, null)
        } else {
            val tp: FennoRiaInterface = fennoRiaActivity ?: return
            val tabPresenter = tp.mainUseCaseProvider.moveTabPresenter(tp)
            tabPresenter.moveToSearchTabOrStartActivity(trend.name)
        }
    }

    /**
     * Sets the same system "my location" drawable in every case, whether or not a lookup is
     * running.
     */
    private fun myUpdateCompassButtonIcon() {
        binding.compassButton.setImageResource(android.R.drawable.ic_menu_mylocation)
    }

    /**
     * The rows live in the fragment-scoped shared view model's list, the same LinkedList that
     * TrendAdapter and the shared setup code are given.
     */
    private val mTrendList: LinkedList<ListData>
        get() = sharedTimelineFragmentViewModel.mStatusList

    private val logDumpText: String
        get() = "[${(System.currentTimeMillis() - C.sStartedAt)}ms] trends[${mTrendList.size}]" +
                ", si.pos[${scrollInfo.pos}]"

    /**
     * Every place known for trends, from the API or the disk cache; loadPlacesForCountryCode
     * filters it into currentPlaces.
     */
    var availablePlaces: List<Location>? = null
    /**
     * Matches the spinner rows index by index; a null entry stands for the "load another
     * locations" row, and onPlaceSpinnerSelected relies on that match.
     */
    private val currentPlaces = ArrayList<Location?>()

    /**
     * The scroll position is restored here, before the view exists, so restoreScrollPos can use it
     * later.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        logger.dd("!!", logDumpText)

        sharedTimelineFragmentViewModel.onCreate(pagerFragmentViewModel)

        // 復元
        if (savedInstanceState != null) {
            logger.dd("再生成なのでデータを取得する")

            logger.dd("取得前 si[" + scrollInfo.pos + ", " + scrollInfo.y + "]")
            scrollInfo.restoreFromBundle(savedInstanceState)
            logger.dd("取得後 si[" + scrollInfo.pos + ", " + scrollInfo.y + "]")
        }

        val telephonyManager =
            requireContext().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // The SIM country is upper-cased with Locale.US so it is the same on every device locale;
        // an empty string becomes null so setupPlace treats the country as unknown.
        val iso = telephonyManager.simCountryIso?.uppercase(Locale.US)?.ifEmpty { null }
        selectedCountryCode = iso

        logger.dd("SIM Country ISO: [$iso]")

        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)
    }

    /**
     * このフラグメントの画面を構築する.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        logger.dd("!!", logDumpText)

        val activity = requireActivity()

        // ViewBindingを使う
        binding = FragmentTrendBinding.inflate(inflater, container, false)
        mSwipeRefreshLayout = binding.refresh

        mRecyclerViewPresenter.mRecyclerView = binding.list

        // 共通RecyclerView設定の流し込み
        sharedTimelineFragmentViewModel.setupRecyclerView(this)

        // リロードカラー設定
        mRecyclerViewPresenter.setupSwipeRefreshLayoutConfig(mSwipeRefreshLayout!!, activity)

        logger.dd(
            "mTrendList[" + mTrendList.size + "], savedInstanceState[" +
                (if (savedInstanceState == null) "null" else "active") + "]"
        )

        // リロードされた場合は onRefresh のように動作させる
        mSwipeRefreshLayout!!.setOnRefreshListener(this)

        // setup list view/adapter
        mAdapter = TrendAdapter(
            activity, mTrendList, logger, Theme.getCurrentTheme(),
            { parent, view, position, id ->
                // adapter が null の場合
                val adapter = mAdapter
                // The tap handler checks for a null adapter and a position out of range before
                // reading the item.
                if (adapter == null) {
                    logger.e("mAdapter is null")
                    return@TrendAdapter
                }

                // index out of bounds
                if (position < 0 || position >= adapter.items.size) {
                    logger.ee("index out of bounds[$position][${adapter.items.size}]")
                    return@TrendAdapter
                }

                val data = adapter.items[position]
                // Only TREND rows react; the trailing spacer row is ignored.
                if (data.type == ListData.Type.TREND) {
                    val trendListData = data as TrendListData
                    onRecyclerViewItemClickLogic(trendListData, view, position)
                }
            },
            { parent, view, position, id ->
                // adapter が null の場合
                val adapter = mAdapter
                if (adapter == null) {
                    logger.e("mAdapter is null")
                    return@TrendAdapter false
                }

                // long press
                val data = adapter.items[position]
                // A non-trend row, such as the spacer, returns false so the long press is not
                // consumed.
                if (data.type == ListData.Type.TREND) {
                    val trendListData = data as TrendListData
                    onRecyclerViewItemLongClickLogic(trendListData, view, position)
                } else {
                    false
                }
            }
        )
        // The adapter must be in place before onActivatedOnViewPagerCompat runs below, or
        // reflectTrendsToList would skip the result.
        mRecyclerViewPresenter.mRecyclerView.adapter = mAdapter

        mRecyclerViewPresenter.setupTouchListenerForPinchInOutAndSaveTouchPosition(this)

        // 各種UIの初期化と設定
        setupWidgets()

        // 共通:イベント受信
        sharedTimelineFragmentViewModel.setVideModelEvents(this)

        // The first load runs for the visible tab, or for a hidden tab that was recreated with an
        // empty list; a hidden tab on first creation waits until it is activated.
        if (isCurrentFragment) {
            logger.dd("起動タブなので初期ロード処理を行う")
            onActivatedOnViewPagerCompat()
        } else if (mTrendList.size == 0 && savedInstanceState != null) {
            // 再表示の強制リロード
            logger.dd("再表示のためにリロードする")
            onActivatedOnViewPagerCompat()
        }

        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)

        return binding.root
    }

    /**
     * UIの初期化と設定
     */
    private fun setupWidgets() {
        // 現在位置
        myUpdateCompassButtonIcon()
        binding.compassButton.setOnClickListener { startGetCurrentLocation() }

        // State変数
        spinnerInitializing {
            // spinner
            binding.placeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    if (mSpinnerInitializing) {
                        logger.dd("Spinner初期化中なのでキャンセル")
                        return
                    }
                    logger.dd("▼Spinner変更[$position]")
                    onPlaceSpinnerSelected(position)
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
        }
    }

    /**
     * True only while spinnerInitializing runs its block; onItemSelected returns early when it
     * sees it.
     */
    internal var mSpinnerInitializing = false

    // 実行中の Spinner 変更イベントを無視させる
    private inline fun spinnerInitializing(block: () -> Unit) {
        mSpinnerInitializing = true
        block()
        mSpinnerInitializing = false
    }

    /**
     * トレンド用に Place の一覧を取得する
     *
     * ログイン済みでなければ処理をしない
     *
     * @return true: 現在地取得を開始した, false: それ以外
     */
    private fun setupPlace(): Boolean {

        if (!accountProvider.isAlreadyLogin()) {
            // 未ログイン時は無視する
            return false
        }

        val adapter = binding.placeSpinner.adapter
        if (adapter != null && adapter.count >= 1) {
            // 既に Spinner 初期化済みなので skip する
            logger.dd("既に Spinner 初期化済みなので skip [${adapter.count}]")
            return false
        }

        // ユーザーが選択した地域を取得
        val selectedPlace = SelectedPlaceRepository().load()
        logger.dd("place[$selectedPlace], selectedCountryCode[$selectedCountryCode]")
        // A saved place counts as missing when it has no name or a negative WOEID; a SIM country
        // is enough to go on without one.
        if (selectedPlace.name == null || selectedPlace.woeid < 0) {
            // 地域指定なし
            logger.dd("ユーザー選択地域なしなので地域判定")
            if (selectedCountryCode == null) {
                logger.dd("地域未指定, 国不明 => 現在地取得開始")
                startGetCurrentLocation()
                return true
            }
            logger.dd("SIM による国判定結果[$selectedCountryCode]を利用する")
        }

        // selectedCountryCodeはSIMの結果をもっているかもしれないので
        // 選択した地域の国に入れ替える
        if (selectedPlace.countryCode != null) {
            // ユーザーが選択した国で利用する
            selectedCountryCode = selectedPlace.countryCode
        }

        logger.dd("地域指定済み")
        val activity = activity ?: return false

        // アダプタの準備
        val dataAdapter = ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item)
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        // currentPlaces still holds rows from an earlier build, so the spinner is rebuilt from it
        // without any loading.
        if (currentPlaces.size > 0) {
            // 地域一覧結果が既にあるのでそれを利用する
            logger.dd("地域一覧が既にあるので追加する")
            spinnerInitializing {
                // 一覧更新
                addCurrentPlacesToAdapter(dataAdapter)
                binding.placeSpinner.adapter = dataAdapter

                // selectedPlace を選択状態にする
                val selectedIndex = currentPlaces.indexOfFirst { it?.woeid == selectedPlace.woeid }
                if (selectedIndex >= 0) {
                    binding.placeSpinner.setSelection(selectedIndex)
                }
            }
        } else {

            launch(coroutineContext) {
                // No saved name means first use, so the full place list is fetched from the API
                // and the spinner is built from it.
                if (selectedPlace.name == null) {
                    // 「選択地域」がないのでavailable一覧取得から始める(初回起動)
                    logger.dd("P: 「選択地域」がないのでavailable一覧取得から始める(初回起動)")
                    loadAvailablePlacesFromAPI()
                } else {
                    // 地域一覧が現時点では空なので、キャッシュファイルからロードする
                    logger.dd("地域一覧がないのでキャッシュファイルからロードする")
                    // The disk read runs on the IO dispatcher; the result is used back on the
                    // coroutine's own context.
                    val availablePlaces = withContext(Dispatchers.IO) {
                        AvailablePlaceRepository(this@TwTrendFragment).loadFromDisk()
                    }
                    // A null disk result keeps any list already in availablePlaces.
                    if (availablePlaces != null) {
                        this@TwTrendFragment.availablePlaces = availablePlaces
                    }
                    logger.dd("availablePlaces[${this@TwTrendFragment.availablePlaces?.size}]")
                    if (this@TwTrendFragment.availablePlaces != null && selectedPlace.countryCode != null) {
                        // 同一国の一覧をロードして SelectedPlace を選択状態にする
                        logger.dd("Q: 地域一覧と選択国ありなので同一国をロードし選択する[${selectedPlace.countryCode}]" +
                                "[${selectedPlace.name}]")
                        spinnerInitializing {
                            loadPlacesForCountryCode()
                            // selectedPlace を選択状態にする
                            val selectedIndex = currentPlaces.indexOfFirst { it?.woeid == selectedPlace.woeid }
                            if (selectedIndex >= 0) {
                                binding.placeSpinner.setSelection(selectedIndex)
                            }
                        }
                    } else {
                        // 選択地域のみを表示する
                        logger.dd("R: 選択地域のみをロードする[${selectedPlace.name}]")
                        spinnerInitializing {
                            // Builds a two-row spinner, the saved place and then "load another
                            // locations", while currentPlaces stays empty; onPlaceSpinnerSelected
                            // handles this layout by treating index 1 as a request for the API
                            // list.
                            dataAdapter.add(selectedPlace.name)
                            val other = this@TwTrendFragment.activity?.getString(R.string.load_another_locations)
                            dataAdapter.add(other)
                            binding.placeSpinner.adapter = dataAdapter
                        }
                    }
                }
            }
        }
        logger.dd("done")
        return false
    }

    /**
     * Handles a spinner pick by the user: it loads more places for the "other" row, narrows to a
     * country when one is picked, and otherwise saves the place, starts the cache load and clears
     * the shown trends.
     */
    private fun onPlaceSpinnerSelected(index: Int) {
        // Covers the two-row spinner built from the saved place alone: with 0 or 1 currentPlaces,
        // index 1 is the "load another locations" row, so the full list is fetched.
        if (currentPlaces.size <= 1) {
            logger.dd("[$index][${currentPlaces.size}]")
            if (index == 1) {
                loadAvailablePlacesFromAPI()
                return
            }
        }

        // Any other index outside currentPlaces, such as index 0 of the two-row spinner, is
        // ignored.
        if (index < 0 || index >= currentPlaces.size) {
            return
        }

        val location = currentPlaces[index]
        if (location == null) {
            // その他を選択
            logger.dd("[$index] selectedCountryCode[$selectedCountryCode] => その他")
            // Picking "other" clears the country, so loadPlacesForCountryCode lists countries and
            // supernames.
            selectedCountryCode = null
            if (availablePlaces == null) {
                loadAvailablePlacesFromAPI()
            } else {
                loadPlacesForCountryCode()
            }
            return
        }

        logger.dd("トレンド地域選択 [$index] selectedCountryCode[$selectedCountryCode][${location.placeName}]" +
                "[${location.name}] woeid[${location.woeid}]")

        // A country picked while no country is set narrows the spinner to that country's regions;
        // processing then goes on and saves the country itself as the place.
        if (selectedCountryCode.isNullOrEmpty() && isCountry(location)) {
            // 国が選択されたので地域一覧を更新する
            logger.dd("国選択 ⇒ 地域一覧更新")
            selectedCountryCode = location.countryCode
            loadPlacesForCountryCode()
        }

        // The place is saved before the cache load starts.
        SelectedPlaceRepository().save(location)

        logger.dd("トレンドキャッシュ取得開始")
        TrendCacheFileLoader(this).startAsync()

        // 一覧をクリア
        mTrendList.clear()
        notifyListDataChanged()
    }

    /**
     * 現在位置情報の取得を試みる
     */
    private fun startGetCurrentLocation() {
        // 既に取得中なら何もしない
        if (mLocationLoading) {
            logger.ii("位置情報取得中なのでキャンセル")
        } else {
            // 開始
            logger.ii("位置情報取得開始")
            locationRequestLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
            mLocationLoading = true
        }

        // ボタンの更新
        myUpdateCompassButtonIcon()
    }

    // 設定画面から戻ったら権限状態をチェックする
    val applicationDetailsSettingsLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                logger.dd("権限が許可されたので続行する")
                startGetCurrentLocation()
            } else {
                logger.ww("設定画面から戻るも権限がないので続行不可")
            }
        }

    /**
     * Registered at construction like the settings launcher. On refusal it clears mLocationLoading
     * and shows a non-cancelable dialog whose OK opens the app settings. On grant it shows the
     * refresh indicator and fetches the location.
     */
    private val locationRequestLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { grantedResult ->
            if (!grantedResult) {
                // 位置情報パーミッションを許可してもらえなかった
                logger.ww("位置情報パーミッション取得失敗")
                mLocationLoading = false

                MyAlertDialog.Builder(requireContext()).apply {
                    setMessage(R.string.request_to_grant_location_permission_on_settings)
                    setCancelable(false)
                    setPositiveButton(R.string.common_ok) { dialog, which ->
                        applicationDetailsSettingsLauncher.launch(
                            SharedUtil.createApplicationDetailsSettingsOpenIntent(
                                requireContext()
                            )
                        )
                    }
                }.show()
            } else {
                // 位置情報パーミッションを許可してもらえた
                logger.dd("位置情報パーミッション取得完了")
                logger.dd("位置情報取得開始")
                setSwipeRefreshLayoutRefreshing(true)
                LocationLoadUseCase(this).loadAsync {
                    logger.dd("位置情報取得完了")

                    // The flag may have been cleared before the fix arrives; in that case the
                    // result is dropped and the spinner state is left alone.
                    if (!mLocationLoading) {
                        // キャンセル済み
                        logger.dd("既に終了済みなので終了処理不要")
                        return@loadAsync
                    }

                    // リセット
                    setSwipeRefreshLayoutRefreshing(false)
                    mLocationLoading = false

                    // A location fix leads to the closest places; without one, the full list is
                    // loaded so the user can pick by hand.
                    if (it.success) {
                        // 位置情報取得に成功した
                        MyLog.dd("位置情報取得成功")
                        loadClosestPlacesFromAPI(it.latitude, it.longitude)
                    } else {
                        // 位置情報取得に失敗した
                        MyLog.dd("位置情報取得失敗")
                        loadAvailablePlacesFromAPI()
                    }

                    // ボタンの更新
                    myUpdateCompassButtonIcon()
                }
            }
        }

    /**
     * A null result shows the common error and leaves availablePlaces unchanged; otherwise the
     * spinner is rebuilt for the current selectedCountryCode.
     */
    internal fun loadAvailablePlacesFromAPI() {
        coroutineTarget.launch {
            val apluc = AvailablePlaceLoadUseCase(this@TwTrendFragment)
            val list = apluc.loadAsync()
            if (list == null) {
                CoroutineUtil.showCommonErrorMessageToastOrDialog(context, null)
            } else {
                availablePlaces = list
                loadPlacesForCountryCode()
            }
        }
    }

    /**
     * Uses the first closest place. With no availablePlaces the spinner shows only that place and
     * "load another locations"; otherwise it switches to that place's country and rebuilds the
     * list.
     */
    internal fun loadClosestPlacesFromAPI(latitude: Double, longitude: Double) {
        coroutineTarget.launch {
            val cpluc = ClosestPlaceLoadUseCase(this@TwTrendFragment, latitude, longitude)
            val closestPlaces = cpluc.loadAsync()
            logger.dd("$closestPlaces")
            if (closestPlaces == null) {
                CoroutineUtil.showCommonErrorMessageToastOrDialog(context, null)
            } else {
                val activity = activity ?: return@launch
                val firstPlace = closestPlaces[0]
                if (availablePlaces.isNullOrEmpty()) {
                    logger.dd("availableが取れないので現在の地域だけ追加する")
                    currentPlaces.clear()
                    currentPlaces.add(firstPlace)
                    currentPlaces.add(null)
                    val dataAdapter = ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item)
                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    addCurrentPlacesToAdapter(dataAdapter)
                    binding.placeSpinner.adapter = dataAdapter
                } else {
                    logger.dd("同一国のPlace一覧ロード")
                    selectedCountryCode = firstPlace.countryCode
                    loadPlacesForCountryCode()

                    // 現在地の地域を選択状態にする
                    var index = 0
                    for (i in currentPlaces.indices) {
                        val place = currentPlaces[i]
                        if (place != null && place.woeid == firstPlace.woeid) {
                            index = i
                        }
                    }
                    binding.placeSpinner.setSelection(index)
                }
            }
        }
    }

    /**
     * Writes one spinner label per currentPlaces entry in the same order: null becomes "load
     * another locations", countries and supernames keep their name, and other places get a leading
     * space, for example [other, "Country", " City"].
     */
    private fun addCurrentPlacesToAdapter(dataAdapter: ArrayAdapter<String>) {
        logger.dd("Place一覧更新[" + currentPlaces.joinToString(",") { it?.name ?: "null" } + "]")
        val list = currentPlaces

        val i = list.iterator()
        while (i.hasNext()) {
            val location = i.next()
            var strLocation: String?
            if (location == null) {
                // 他の国を選択 を追加
                strLocation = activity?.getString(R.string.load_another_locations)
            } else {
                strLocation = if (isCountry(location) || isSupername(location)) {
                    location.name
                } else {
                    " " + location.name
                }
            }
            dataAdapter.add(strLocation)
        }
    }

    /**
     * Rebuilds currentPlaces and the spinner. With a country it gives [null, that country, its
     * regions], selecting row 1 when the country entry exists and row 0 otherwise. If there is no
     * activity it returns with currentPlaces already cleared.
     */
    internal fun loadPlacesForCountryCode() {
        logger.dd("start")

        currentPlaces.clear()

        val activity = activity ?: return
        var selectedSpinnerItem = 0

        if (selectedCountryCode != null) {
            // その他の選択肢, この国, この国の地域

            currentPlaces.add(null)

            // Stops at the first country entry for the code, so at most one country row is added.
            for (location in availablePlaces ?: listOf()) {
                if (selectedCountryCode == location.countryCode) {
                    if (isCountry(location)) {
                        // 国
                        currentPlaces.add(location)
                        selectedSpinnerItem = 1
                        break
                    }
                }
            }
            // この国の地域を格納
            availablePlaces?.filter {
                selectedCountryCode == it.countryCode && !isCountry(it)
            }?.forEach {
                currentPlaces.add(it)
            }
        }

        // Reached with no country code, or with one that matched no place (only the null entry).
        // Then countries and supernames are listed, and no "other" entry is added.
        if (currentPlaces.all { it == null }) {
            currentPlaces.clear()
            // 国が未選択なので国の一覧を格納
            availablePlaces?.filter {
                isCountry(it) || isSupername(it)
            }?.forEach {
                currentPlaces.add(it)
            }
        }

        // リストに反映
        val dataAdapter = ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item)
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        addCurrentPlacesToAdapter(dataAdapter)
        // The new adapter is set outside spinnerInitializing, but the selection below is made
        // inside it, so that selection does not count as a user pick.
        binding.placeSpinner.adapter = dataAdapter
        logger.dd("Place選択[$selectedSpinnerItem]")
        spinnerInitializing {
            // 選択を反映
            binding.placeSpinner.setSelection(selectedSpinnerItem)
        }
    }

    /**
     * Swipe or reload entry point: it refuses while a job runs, looks up the location when no
     * place is saved, and otherwise starts TrendLoader and empties the shown list.
     */
    override fun onRefresh() {
        logger.dd("start")

        // タイムライン読み込み中は処理しない
        if (pagerFragmentViewModel.isCurrentJobRunning) {
            Toast.makeText(activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }

        val selectedPlace = SelectedPlaceRepository().load()
        // Same missing-place test as setupPlace: a null name or a negative WOEID.
        if (selectedPlace.name == null || selectedPlace.woeid < 0) {
            // 地域指定なしなので現在地を取得する
            logger.dd("地域不明のため現在値取得開始")
            startGetCurrentLocation()
        } else {
            // 地域指定済みなのでトレンドを取得する
            TrendLoader(this).load()

            // 一覧をクリア
            mTrendList.clear()
            notifyListDataChanged()
        }
    }

    /**
     * Scroll listeners are removed before super.onDestroy.
     */
    override fun onDestroy() {
        logger.dd("!!", logDumpText)
        mRecyclerViewPresenter.clearOnScrollListeners()
        super.onDestroy()
    }

    /**
     * Activityの状態が変化した場合に状態を保持する.
     *
     * @param outState Bundle
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (!mRecyclerViewPresenter.initialized) {
            return
        }
        scrollInfo = RecyclerViewScrollInfoHelper(logger).getScrollInfo(mRecyclerViewPresenter.mRecyclerView)
        logger.dd("!!", logDumpText)
        scrollInfo.saveToBundle(outState)
    }

    /**
     * Applies scrollInfo, either restored in onCreate or captured at the last save, to the
     * RecyclerView.
     */
    fun restoreScrollPos() {
        mRecyclerViewPresenter.restoreScrollPos(activity, scrollInfo)
    }
}
