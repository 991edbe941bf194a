/*
 * Shows a pull-to-refresh list of trending topics for a location the user picks from a spinner,
 * and opens a search or a prefilled tweet for a tapped trend. The selected location's name, woeid
 * and country code are kept in shared preferences. Those values decide whether a refresh loads
 * trends directly or first launches a location activity, whose result leads to a closest-location
 * or an available-locations load. mTrendList is the list the adapter was built with, so every
 * reload clears or refills it in place and then notifies the adapter. currentLocations runs
 * parallel to the spinner entries: entry i of the spinner stands for element i, and a null element
 * is the "load another locations" row. mSpinnerInitializing is set around programmatic spinner
 * changes so the selection listener ignores them.
 */
package com.fennoria.timeline_fragment.trend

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
import com.fennoria.shared_core.TPConfig
import com.fennoria.core.bridge.CoreActivityProvider
import com.fennoria.core.bridge.CoreBridge
import com.fennoria.core.ui.RecyclerViewUtil
import com.fennoria.db_api.listdata.DummySpacerListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.FuncColor
import com.fennoria.domain.Stats
import com.fennoria.domain.FennoRiaType
import com.fennoria.timeline_fragment.MyFragmentImpl
import com.fennoria.timeline_fragment.R
import com.fennoria.timeline_fragment.presenter.CreateNewTweetPresenter
import com.fennoria.timeline_fragment.trend.usecase.AvailableLocationLoadTask
import com.fennoria.timeline_fragment.trend.usecase.ClosestLocationLoadTask
import com.fennoria.timeline_fragment.trend.usecase.TrendCacheFileLoadTask
import com.fennoria.timeline_fragment.trend.usecase.TrendLoadTask
import com.fennoria.pf_api.BottomToolbarListener
import com.fennoria.timeline_fragment_api.TrendListFragmentInterface

import java.util.ArrayList
import java.util.LinkedList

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

class TrendListFragment
	: MyFragmentImpl()
	, TrendListFragmentInterface
	, SwipeRefreshLayout.OnRefreshListener
	, BottomToolbarListener
{

	companion object {
		/**
		 * Request code passed to startActivityForResult in startGetCurrentLocation;
		 * onActivityResult only handles results carrying this code.
		 */
		const val REQUEST_LOCATION = 1
	}

	// List row wrapping one Trend; its type TREND lets the click listeners tell trend rows from
	// the trailing spacer row before casting.
	class TrendListData(val trend: Trend) : ListData(ListData.Type.TREND, -1L)

	override var mAdapter: TrendAdapter? = null

	private var mSwipeRefreshLayout: SwipeRefreshLayout? = null
	var mRecyclerView: RecyclerView? = null
	// The same list instance is handed to TrendAdapter in onActivityCreated, so it is mutated in
	// place and never reassigned.
	private val mTrendList = LinkedList<ListData>()

	// Holds one element per spinner entry, in the same order, so a spinner position indexes
	// straight into it; null means the "load another locations" entry.
	var currentLocations = ArrayList<Location?>()
	// Starts as the SIM country ISO from onCreate, is replaced by the saved country in
	// setupLocation, and is set to null when the user picks the "other" entry.
	var selectedCountryCode: String? = null
	var availableLocations: List<Location>? = null

	override fun safeCloseCurrentDialog() {
		// no dialog, skip
	}

	private fun onListItemClickLogic(data: TrendListData, view: View, position: Int) {
		doStartSearchTrendKeyword(data.trend)
	}

	// Returns false during a pinch zoom so the long press is not consumed; otherwise the press is
	// consumed, even when no dialog can be shown because the activity is gone.
	private fun onListItemLongClickLogic(data: TrendListData, view: View, position: Int): Boolean {
		if (mMultiTouchZoomingFlag) {
			return false // ignore long tap
		}

		//------------------------------------------------------------------------
		// ピンチイン/アウト以外の場合の処理
		//------------------------------------------------------------------------
		val trend = data.trend

		val activity = activity
		if (activity != null) {
			val builder = this.getIconProvider().createIconAlertDialogBuilder(activity)
			builder.addMenu(trend.name, c.b.a.a.a.a_2.SEARCH, FuncColor.view) {
				doStartSearchTrendKeyword(trend)
			}
			builder.addMenu(R.string.hashtag_menu_tweet, c.b.a.a.a.a_2.PENCIL, FuncColor.twitterAction) {
				doStartTweetTrendKeyword(trend)
			}
			builder.create().show()
		}

		return true
	}

	// TPConfig.openNewActivityForTrendSearch picks between a separate search activity, given the
	// trend name as TARGET_DATA, and moving the current activity's tab to its search page.
	private fun doStartSearchTrendKeyword(trend: Trend) {
		if (TPConfig.openNewActivityForTrendSearch) {
			// [アクティビティ]
			val intent = CoreBridge.createFennoRiaIntent(activity, FennoRiaType.SEARCH, paneInfo.getAccountId())
			intent.putExtra("TARGET_DATA", trend.name)
			startActivity(intent)
		} else {
			// [ビュー]
			val fennoRiaActivity = fennoRiaActivity
			fennoRiaActivity?.mainUseCaseProvider?.moveTabPresenter(fennoRiaActivity)?.moveToSearchPage(trend.name)
		}
	}

	// The body starts with a space before the trend name, and both cursor extras are 0, so the
	// cursor opens at the very start, ahead of that space.
	private fun doStartTweetTrendKeyword(trend: Trend) {
		// ツイート投稿画面の起動
		val intent = CoreActivityProvider.createTweetComposeActivityIntent(activity, paneInfo.getAccountId())
		intent.putExtra("BODY", " " + trend.name)
		intent.putExtra("INIT_CURSOR_START", 0)
		intent.putExtra("INIT_CURSOR_END", 0)
		startActivity(intent)
	}

	// SwipeRefreshLayout refresh events
	override fun onRefresh() {
		MyLog.dd("")

		if (isCurrentJobRunning()) {
			Toast.makeText(activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
			return
		}

		val pref = PrefUtil.getSharedPreferences(activity)
		if (pref != null) {
			val locationName = pref.getString("SelectedLocationName", null)
			val woeid = pref.getInt("SelectedLocationWoeid", -1)

			if (locationName != null && woeid >= 0) {
				// The task is started before the list is cleared; the list is emptied at once so
				// the old location's trends are not shown while the new ones load.
				val task = TrendLoadTask(this)
				currentTask = task
				task.parallelExecute()
				mTrendList.clear()
				mAdapter?.notifyDataSetChanged()
			} else {
				startGetCurrentLocation()
			}
		}
	}

	override fun getUnreadCount(): Int {
		return -1 // NOP
	}

	// Drops the current job's info, stops the refresh spinner and refreshes the toolbars, so the
	// update button no longer treats a job as running.
	override fun doCancelTask() {
		clearCurrentJobInfo()

		setSwipeRefreshLayoutRefreshing(false)
		mAdapter?.notifyDataSetChanged()

		fennoRiaActivity?.myUpdateToolbars()
	}

	// A swipe gesture calls onRefresh from the layout itself; this path calls it directly only
	// when the layout is not already refreshing, then shows the refresh indicator in either case.
	fun doReload() {
		MyLog.dd("[$mPaneTitle]")
		if (mSwipeRefreshLayout != null && !mSwipeRefreshLayout!!.isRefreshing) {
			// 初回表示の時は onRefresh が呼ばれないので直接実行する
			onRefresh()
		} else {
			MyLog.d("TrendListFragment.doReload, cancel")
		}

		// リロード状態表示開始
		setSwipeRefreshLayoutRefreshing(true)
	}

	// Synchronized so two loads reporting at once cannot interleave their clear and add steps on
	// the shared list. With three trends the list ends with four rows: the three trends plus one
	// spacer.
	@Synchronized
	fun reflectTrendsToList(trends: Trends?) {
		if (mAdapter == null) {
			MyLog.w("reflectTrendsToList: mAdapter is null")
			return
		}

		// 画面を一旦クリア
		if (trends == null) {
			mTrendList.clear()
			mAdapter?.notifyDataSetChanged()
			return
		}

		mTrendList.clear()

		// 新着を追加する
		for (trend in trends.trends) {
			mTrendList.add(TrendListData(trend))
		}
		// 下スペーサを追加
		mTrendList.add(DummySpacerListData(1.0))

		MyLog.d("reflectTrendsToList loaded: new[" + trends.trends.size + "]")
		mAdapter?.notifyDataSetChanged()
	}

	// Builds the trend cache name from the saved woeid, for example woeid 42 gives
	// "trend_42.json"; with no saved woeid (-1) or no preferences it returns null.
	fun getCacheFilename(): String? {
		var filename: String? = null
		val pref = PrefUtil.getSharedPreferences(activity)
		if (pref != null) {
			val woeid = pref.getInt("SelectedLocationWoeid", -1)
			if (woeid != -1) {
				filename = "trend_" + woeid + ".json"
			}
		}
		return filename
	}

	// Returns true only when an account token exists but no location has been saved, after
	// starting the location request, which makes onActivatedOnViewPager skip the reload and cache
	// steps. Every other path returns false, including when the view or activity is gone.
	private fun setupLocation(): Boolean {
		val accountPref = PrefUtil.getSharedPreferences(activity)
		if (accountPref != null && accountPref.getString("TwitterToken", null) != null) {
			// アカウントあり => 実処理
			val rootView = view ?: return false

			// 場所設定
			val spinner = rootView.findViewById<View>(R.id.location_spinner) as Spinner

			// Keeps the selection listener from treating the spinner rebuild below as a user
			// choice; each branch clears it once its spinner work is done.
			mSpinnerInitializing = true

			val name = accountPref.getString("SelectedLocationName", null)
			val woeid = accountPref.getInt("SelectedLocationWoeid", -1)
			val countryCode = accountPref.getString("SelectedLocationCountryCode", null)
			selectedCountryCode = countryCode
			MyLog.d("TrendListFragment.setupLocation: name[$name], woeid[$woeid], countryCode[$countryCode]")
			if (name != null && woeid >= 0) {
				// 場所情報あり => スピナー設定
				val activity = activity ?: return false
				val adapter = ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item)
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

				// When a location list is already in memory, the spinner is rebuilt from it and
				// the entry whose woeid matches the saved one is selected.
				if (currentLocations.isNotEmpty()) {
					MyLog.d("TrendListFragment.setupLocation: 地域一覧が既にあるので追加する")
					// 地域一覧が既にある => 改めて列生成
					addCurrentLocations(adapter)
					spinner.adapter = adapter

					val count = adapter.count
					for (i in 0 until count) {
						val l = currentLocations[i]
						if (l != null && l.woeid == woeid) {
							// 現在位置一致 => スピナーの選択状態更新
							spinner.setSelection(i)
						}
					}

					mSpinnerInitializing = false
				} else {
					// 地域一覧がない => availableを読み込み、以後読み込めたら反映するようにする
					val task = object : MyAsyncTask<Void, Void, ArrayList<Location>?>() {
						override fun doInBackground(vararg voids: Void): ArrayList<Location>? {
							return getAvailableTrendsCacheFile()
						}

						override fun onPostExecute(locations: ArrayList<Location>?) {
							locations?.let {
								availableLocations = it
							}

							val rootView = view ?: return

							val sp = rootView.findViewById<View>(R.id.location_spinner) as Spinner

							// With both the location list and a country code, the spinner is
							// rebuilt for that country and the saved woeid's entry is selected,
							// else entry 0.
							if (availableLocations != null && countryCode != null) {
								// read ok => 同国で改めてロード（国一覧と地域一覧）
								MyLog.d("TrendListFragment.setupLocation: available一覧をロードしたので同一国をロードし選択する[$countryCode][$name]")
								loadLocationsForCountryCode()

								// selection
								var select = 0
								for (i in 0 until currentLocations.size) {
									val l = currentLocations[i]
									if (l != null && l.woeid == woeid) {
										// 現在位置一致 => スピナーの選択状態更新
										select = i
									}
								}
								sp.setSelection(select)
							} else {
								// Without a location list the spinner gets two entries, the saved
								// name and "load another locations", while currentLocations can
								// stay empty; the selection listener treats position 1 of such a
								// short list as a request to load the available locations.
								MyLog.d("TrendListFragment.setupLocation: available一覧がないので地域のみをロードする[$name]")
								adapter.add(name)
								adapter.add(this@TrendListFragment.activity?.getString(R.string.load_another_locations))

								sp.adapter = adapter
							}

							mSpinnerInitializing = false
						}
					}

					task.parallelExecute()
				}
				return false
			} else {
				// 地域設定なし => 地域ロード開始
				startGetCurrentLocation()
				return true
			}
		} else {
			return false
		}
	}

	// Returns the locations cached in available.json, or null when the file is missing, unreadable
	// or unparsable. A file older than 48 hours is deleted and counts as missing.
	private fun getAvailableTrendsCacheFile(): ArrayList<Location>? {
		val cacheFile = getTabAccountCacheFile("available.json")
		if (cacheFile != null && cacheFile.exists()) {
			return Stats.useLocalAccessingFilesNoSuspend {
				// 最終更新日チェック
				val elapsed = System.currentTimeMillis() - cacheFile.lastModified()

				val maxDays = 2 * 24  // 2日
				// elapsed is in milliseconds and the limit is 48 hours, that is 172800 seconds; a
				// file modified 50 hours ago, or 180000 seconds, is deleted.
				if (elapsed / 1000 > (maxDays * 60 * 60).toLong()) {
					MyLog.i("AvailableLocationLoadTask: キャッシュファイルが数日経過しているので削除する[available.json" + "] elapsed[" + elapsed / 1000 + "s]")
					cacheFile.delete()
					return@useLocalAccessingFilesNoSuspend null
				}

				// 読み込む
				val jsonString = loadTabAccountCacheFile("available.json")
				if (jsonString == null) {
					MyLog.d("AvailableLocationLoadTask: file load error")
					return@useLocalAccessingFilesNoSuspend null
				}

				val locations1 = ArrayList<Location>()

				try {
					// json parse
					val jsonArray = JSONArray(jsonString)

					// json each
					for (i in 0 until jsonArray.length()) {
						// Each array element is one location's JSON text, as written by
						// loadAndDumpAvailableLocations, and is parsed back into a Location one by
						// one.
						val text = jsonArray.getString(i)
						val location = TwitterObjectFactory.createLocation(text)
						locations1.add(location)
					}
				} catch (e: JSONException) {
					MyLog.e(e)
					return@useLocalAccessingFilesNoSuspend null
				} catch (e: TwitterException) {
					MyLog.e(e)
					return@useLocalAccessingFilesNoSuspend null
				}

				// ok, cache file read
				MyLog.d("AvailableLocationLoadTask: cache file loaded, size[" + locations1.size + "]")
				return@useLocalAccessingFilesNoSuspend locations1
			}
		} else {
			MyLog.d("AvailableLocationLoadTask: file not found")
		}
		return null
	}

	// Uses the cached list when getAvailableTrendsCacheFile returns one; otherwise fetches the
	// available trend locations over the network, records the request timing and rewrites
	// available.json.
	fun loadAndDumpAvailableLocations(twitter: Twitter): List<Location> {
		// ローカルが有効ならそれを利用
		val locations = this.getAvailableTrendsCacheFile()
		if (locations != null) {
			return locations
		}

		return Stats.useNetworkConnectionNoSuspend {
			// キャッシュなし or 期限切れ => 取得する
			this.getFirebaseAnalytics().selectContent("/twitter/available")

			val startTime = System.currentTimeMillis()
			val availableTrendLocations = twitter.availableTrends
			this.setLastTwitterRequestProfile("getAvailableTrends", startTime)

			// ファイルに保存
			// JSONArrayにrawJSONから生成
			val jsonArray = JSONArray()
			for (location in availableTrendLocations) {
				jsonArray.put(TwitterObjectFactory.getRawJSON(location))
			}
			// JSON化してファイルに保存
			val json = jsonArray.toString()
			dumpTabAccountCacheFile(requireActivity(), "available.json", json)

			return@useNetworkConnectionNoSuspend availableTrendLocations
		}
	}

	// Rebuilds currentLocations and the spinner for selectedCountryCode. With a code, the list is
	// a null "other" entry, then the country entry if one exists, then that country's other
	// locations, for example [null, country, town A, town B] with selection 1. With no code, or
	// when only the null entry is left, the list becomes every Country and Supername location,
	// with selection 0.
	fun loadLocationsForCountryCode() {
		// 国コードに対応する地域だけを列挙
		currentLocations.clear()
		val activity = activity ?: return
		var select = 0

		// 最新国の地域
		if (selectedCountryCode != null) {
			currentLocations.add(null) // 全地域
			if (availableLocations != null) {
				for (l in availableLocations!!) {
					if (selectedCountryCode == l.countryCode && isCountry(l)) {
						currentLocations.add(l)
						select = 1
						break
					}
				}

				val names = ArrayList<Location>()
				for (l in availableLocations!!) {
					if (selectedCountryCode == l.countryCode && !isCountry(l)) {
						names.add(l)
					}
				}
				for (l in names) {
					currentLocations.add(l)
				}
			}
		}

		// どこでもいいから国一覧を追加
		if (currentLocations.all { it == null } && availableLocations != null) {
			currentLocations.clear()
			val countries = ArrayList<Location>()
			for (l in availableLocations!!) {
				if (isCountry(l) || isSupername(l)) {
					countries.add(l)
				}
			}
			for (l in countries) {
				currentLocations.add(l)
			}
		}

		val adapter = ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item)
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

		addCurrentLocations(adapter)

		// スピナーの再設定
		if (view != null) {
			val spinner = view!!.findViewById<View>(R.id.location_spinner) as Spinner
			spinner.adapter = adapter

			// selection
			mSpinnerInitializing = true
			spinner.setSelection(select)
			mSpinnerInitializing = false
		}
	}

	// Trend locations are told apart by placeName: "Country" marks a country, and any other value
	// is listed as a region of one.
	private fun isCountry(location: Location?): Boolean {
		return location != null && location.placeName != null && location.placeName == "Country"
	}

	private fun isSupername(location: Location?): Boolean {
		return location != null && location.placeName != null && location.placeName == "Supername"
	}

	// 自動リロード
	private fun doAutoReload(): Boolean {
		val log: String

		// 通信中は何もしない
		if (isCurrentJobRunning()) {
			log = "onActivatedOnViewPager: 通信中なのでオートリロードキャンセル"
			MyLog.d(log)
			return false
		}

		// 前回取得時刻チェック
		val now = System.currentTimeMillis()
		if (mLastLoadedTime > 0) {
			// 経過時間[secs]
			val elapsedSec = (now - mLastLoadedTime) / 1000
			val minElapsedSec = TPConfig.tabAutoReloadIntervalSec
			log = "onActivatedOnViewPager: 経過時間[" + elapsedSec + "sec] 制限時間[" + minElapsedSec + "sec]"
			MyLog.d(log)
			if (1 <= minElapsedSec && minElapsedSec <= elapsedSec) {
				// 自動リロードする
				mHandler.postDelayed({
					// 通信中なら何もしない
					if (isCurrentJobRunning()) {
						return@postDelayed
					}
					doReload()
				}, 300)
				return true
			}
		} else {
			// 初回アクセスは何もしない
			log = "onActivatedOnViewPager: 前回の取得時刻が不明なのでオートリロードキャンセル"
			MyLog.d(log)
			return false
		}

		return false
	}

	private fun myUpdateCompassButtonIcon(rootView: View?) {
		rootView ?: return

		// 現在地ボタン
		val btnCompass = rootView.findViewById<View>(R.id.compass_button) as ImageButton
		btnCompass.setImageResource(android.R.drawable.ic_menu_mylocation)
	}

	private var mLocationLoading = false

	// mLocationLoading stops a second location activity from starting before onActivityResult
	// clears the flag; a tap while loading only logs and refreshes the icon.
	private fun startGetCurrentLocation() {
		if (mLocationLoading) {
			MyLog.i("TrendListFragment.startGetCurrentLocation: 位置情報取得中なのでキャンセル")
		} else {
			MyLog.i("TrendListFragment.startGetCurrentLocation: 位置情報取得開始")
			startActivityForResult(Intent(activity, LocationActivityAlias::class.java), REQUEST_LOCATION)
			mLocationLoading = true
		}

		myUpdateCompassButtonIcon(view)
	}

	// Adds one spinner string per element of currentLocations, so adapter positions line up with
	// list indexes. Non-country, non-supername names get a leading space to show them indented
	// under their country.
	fun addCurrentLocations(adapter: ArrayAdapter<String>) {
		for (l in currentLocations) {
			// 国以外の地域はインデントして表示する
			val text = if (l == null) {
				activity?.getString(R.string.load_another_locations)
			} else if (!isCountry(l) && !isSupername(l)) {
				" " + l.name
			} else {
				l.name
			}
			adapter.add(text)
		}
	}

	private var mSpinnerInitializing = false

	// Seeds selectedCountryCode with the SIM country ISO in upper case; it stays null when the SIM
	// reports none.
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		MyLog.dd("start")

		// SIMの国ISO
		val telephonyMgr = requireContext().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
		val simCountryIso = telephonyMgr.simCountryIso?.toUpperCase()
		selectedCountryCode = simCountryIso
		MyLog.d("SIM Country ISO: [$simCountryIso]")

		MyLog.iWithElapsedTime("startupseq[{elapsed}ms] TrendListFragment.onCreate done [$mPositionInViewPager]", C.sStartedAt)
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		MyLog.d("TrendListFragment.onCreateView [$mPaneTitle]")

		val view = inflater.inflate(R.layout.fragment_trend, container, false)

		mSwipeRefreshLayout = view.findViewById<View>(R.id.refresh) as SwipeRefreshLayout
		mRecyclerView = view.findViewById<View>(R.id.list) as RecyclerView

		// リサイクルビューのセットアップ
		RecyclerViewUtil.setupRecyclerView(mRecyclerView!!, activity)

		// The swipe distance is configured in dip and converted to pixels for the layout.
		mSwipeRefreshLayout!!.isEnabled = TPConfig.enablePullToRefresh
		mSwipeRefreshLayout!!.setDistanceToTriggerSync(TkUtil.dipToPixel(activity, TPConfig.swipeRefreshTriggerDistanceDip.toFloat()))

		MyLog.iWithElapsedTime("startupseq[{elapsed}ms] TrendListFragment.onCreateView done [$mPositionInViewPager]", C.sStartedAt)
		return view
	}

	override fun onDestroy() {
		// Clears the scroll listeners added to the list when the fragment is destroyed.
		mRecyclerView?.clearOnScrollListeners()
		super.onDestroy()
	}

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)

		MyLog.d("TrendListFragment.onActivityCreated [" + mPaneTitle + "]" +
			", mTrendList[" + mTrendList.size + "]" +
			", savedInstanceState[" + (if (savedInstanceState == null) "null" else "active") + "]")

		// SwipeRefreshLayout
		mSwipeRefreshLayout!!.setOnRefreshListener(this)

		// セットアップ
		mAdapter = TrendAdapter(activity, mTrendList,
			AdapterView.OnItemClickListener { parent, view, position, id ->
				if (mAdapter == null) {
					MyLog.e("mAdapter is null")
					return@OnItemClickListener
				}
				val index = position
				if (index < 0 || index >= mAdapter!!.items.size) {
					MyLog.ee("index out of bounds[$index][" + mAdapter!!.items.size + "]")
					return@OnItemClickListener
				}
				// リスト要素の参照を取得し、押下時の処理を記述
				val data = mAdapter!!.items[index]
				if (data.type == ListData.Type.TREND) {
					val trendData = data as TrendListData
					onListItemClickLogic(trendData, view, position)
				}
			},
			AdapterView.OnItemLongClickListener { parent, view, position, id ->
				if (mAdapter == null) {
					MyLog.e("mAdapter is null")
					return@OnItemLongClickListener false
				}
				// リスト要素の参照を取得し、押下時の処理を記述
				val data = mAdapter!!.items[position]
				if (data.type == ListData.Type.TREND) {
					val trendData = data as TrendListData
					return@OnItemLongClickListener onListItemLongClickLogic(trendData, view, position)
				}
				false
			})

		// リサイクルビューのアダプタを設定
		mRecyclerView!!.addOnItemTouchListener(c.g.a.a.a.a_2())
		mRecyclerView!!.adapter = mAdapter

		// TweetListFragment にあるが TrendListFragment も同様に必要なので記述する。
		setupListViewTouchListenerForPinchInOutAndSaveTouchPosition(mRecyclerView!!)

		//--------------------------------------------------------------------------------------------------------------
		// 現在のロケーションボタン
		val rootView = requireView()
		val btnCompass = rootView.findViewById<View>(R.id.compass_button) as ImageButton
		myUpdateCompassButtonIcon(view)
		btnCompass.setOnClickListener { startGetCurrentLocation() }

		// 地域選択spinner
		val spinner = rootView.findViewById<View>(R.id.location_spinner) as Spinner

		// Set while the selection listener is attached, so a selection event raised during setup
		// is ignored.
		mSpinnerInitializing = true

		spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
			override fun onItemSelected(parent: AdapterView<*>, v: View?, position: Int, id: Long) {
				if (mSpinnerInitializing) {
					MyLog.d("LocationSpinner.onItemSelected: Spinner初期化中なのでキャンセル")
					return
				}

				// A list of at most one element comes from setupLocation's two-entry spinner or an
				// empty country result; position 1 there is "load another locations".
				if (currentLocations.size <= 1) {
					MyLog.d("LocationSpinner.onItemSelected: [" + position + "][" + currentLocations.size + "]")
					// available load
					if (position == 1) {
						val task = AvailableLocationLoadTask(this@TrendListFragment)
						task.parallelExecute()
						return
					}
				}

				if (position < 0 || position >= currentLocations.size) {
					return
				}
				val location = currentLocations[position]
				// The null "other" entry drops the country filter; the list then shows all
				// countries, loading the location list first when it is not yet in memory.
				if (location == null) {
					// その他
					MyLog.d("LocationSpinner.onItemSelected[" + position + "] selectedCountryCode[" + selectedCountryCode + "] => その他")
					selectedCountryCode = null

					// available読み込み（コールバックで再読み込み）
					if (availableLocations == null) {
						val task = AvailableLocationLoadTask(this@TrendListFragment)
						task.parallelExecute()
					} else {
						// 全地域ロード
						loadLocationsForCountryCode()
					}
					return
				}

				MyLog.d("LocationSpinner.onItemSelected[" + position + "] selectedCountryCode[" + selectedCountryCode + "]" +
					"[" + location.placeName + "][" + location.name + "] [" + location.woeid + "]")

				// With no country chosen, picking a country narrows the spinner to that country's
				// regions, and that country is still saved and its trends loaded below.
				if (selectedCountryCode == null || selectedCountryCode!!.isEmpty()) {
					if (isCountry(location)) {
						// 国選択 => 再ロード
						MyLog.d("LocationSpinner.onItemSelected: 国選択 ⇒ 地域一覧更新")
						selectedCountryCode = location.countryCode
						loadLocationsForCountryCode()
					}
				}

				// 地域選択 => 保存、ロード
				val accountPref = PrefUtil.getSharedPreferences(activity)
				val editor = accountPref!!.edit()
				editor.putString("SelectedLocationName", location.name)
				editor.putInt("SelectedLocationWoeid", location.woeid)
				if (location.countryCode != null) {
					editor.putString("SelectedLocationCountryCode", location.countryCode)
				} else {
					editor.remove("SelectedLocationCountryCode")
				}
				editor.apply()

				val task = TrendCacheFileLoadTask(this@TrendListFragment)
				task.parallelExecute()
				mTrendList.clear()
				mAdapter?.notifyDataSetChanged()
			}

			override fun onNothingSelected(parent: AdapterView<*>) {}
		}

		mSpinnerInitializing = false

		// After a restore such as a rotation the trends are not kept, so the activation path is
		// run again to reload them.
		if (mTrendList.size == 0 && savedInstanceState != null) {
			// 画面回転後など、前回ロード済みのものが保持されていない場合なのでロードする
			onActivatedOnViewPager()
		}

		MyLog.iWithElapsedTime("startupseq[{elapsed}ms] TrendListFragment.onActivityCreated done [$mPositionInViewPager]", C.sStartedAt)
	}

	// Handles only the location request: a successful result with data looks up the trend location
	// closest to the coordinates, which default to 0.0 when missing, and a failed one loads the
	// full available list instead.
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		if (requestCode == REQUEST_LOCATION) {
			mLocationLoading = false
			if (resultCode == Activity.RESULT_OK) {
				MyLog.d("TrendListFragment.onActivityResult: 位置情報取得成功")
				if (data == null) {
					return
				}
				val latitude = data.getDoubleExtra("Latitude", 0.0)
				val longitude = data.getDoubleExtra("Longitude", 0.0)
				ClosestLocationLoadTask(this, latitude, longitude, getFirebaseAnalytics())
					.parallelExecute()
			} else {
				MyLog.d("TrendListFragment.onActivityResult: 位置情報取得失敗")
				AvailableLocationLoadTask(this).parallelExecute()
			}
			myUpdateCompassButtonIcon(view)
		}
		super.onActivityResult(requestCode, resultCode, data)
	}

	// Runs three steps in order and stops at the first that acts: setting up the location, then
	// the automatic reload, then loading the cached trends for the saved location.
	override fun onActivatedOnViewPager() {
		// ViewPagerでFragmentがアクティブになったタイミングでコールされる
		MyLog.d("TrendListFragment.onActivatedOnViewPager")

		// 地域設定チェック
		if (setupLocation()) {
			MyLog.d("TrendListFragment.onActivatedOnViewPager: ロケーション初期化")
			return
		}

		// 自動リロードチェック
		if (doAutoReload()) {
			MyLog.d("TrendListFragment.onActivatedOnViewPager: オートリロード")
			return
		}

		MyLog.d("TrendListFragment.onActivatedOnViewPager: キャッシュロード")
		val task = TrendCacheFileLoadTask(this@TrendListFragment)
		task.parallelExecute()
	}

	fun setSwipeRefreshLayoutRefreshing(refreshing: Boolean) {
		mSwipeRefreshLayout?.isRefreshing = refreshing
	}

	// The update button cancels a running job, or otherwise starts a reload; a long press does the
	// same.
	override fun onClickToolbarUpdateButton() : Boolean {
		if (isCurrentJobRunning()) {
			this.doCancelTask()
		} else {
			this.doReload()
		}
		return true
	}
	override fun onClickToolbarSearchButton() : Boolean {
		// nop
		return false
	}
	override fun onLongClickToolbarSearchButton() : Boolean {
		// nop
		return false
	}
	override fun onClickToolbarNewTweetButton() {
		// Needs the hosting activity and will throw if the fragment is detached.
		val fennoRiaActivity = this.fennoRiaActivity!!
		val presenter = CreateNewTweetPresenter(fennoRiaActivity)
		presenter.createNewTweet()
	}
	override fun onClickToolbarReplyButton() : Boolean {
		// nop
		return false
	}
	override fun onClickToolbarScrollToTopButton() : Boolean {
		// nop
		return false
	}
	override fun onClickToolbarScrollToBottomButton() : Boolean {
		return false
	}
	override fun onLongClickToolbarUpdateButton() : Boolean {
		return this.onClickToolbarUpdateButton()
	}
}
