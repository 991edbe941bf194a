/*
 * Drives a trend screen: it keeps the selected place, the place spinner entries and the loaded
 * trend list in one immutable UI state flow, and sends one-shot UI requests through a shared
 * effect flow. Startup runs setup, which fills the spinner from the saved place, the cached place
 * list or the API, then may auto-reload and finally loads trends from cache when the list is
 * empty. Picking a spinner entry goes through changePlace, which may rebuild the spinner for one
 * country, save the place and reload trends. availablePlaces and selectedCountryCode are shared
 * mutable fields read by the spinner builders, so they must be set before loadPlacesForCountryCode
 * runs.
 */
package com.fennoria.pf_tw.trend

import androidx.lifecycle.viewModelScope
import com.fennoria.db_api.listdata.ListData
import com.fennoria.pf_core.lazy_column.LazyColumnViewModel
import com.fennoria.auth_api.AccountProvider
import org.koin.core.component.inject
import com.fennoria.pf_tw.trend.usecase.loadClosestPlaces
import com.fennoria.pf_tw.trend.domain.UserSelectedPlace
import com.fennoria.pf_tw.trend.domain.isCountry
import com.fennoria.pf_tw.trend.domain.isSupername
import com.fennoria.pf_tw.trend.repository.AvailablePlaceRepository
import com.fennoria.pf_tw.trend.repository.SelectedPlaceRepository
import com.fennoria.pf_tw.trend.repository.TrendRepository
import com.fennoria.pf_tw.trend.usecase.AvailablePlaceLoadUseCase
import com.fennoria.pf_tw.trend.util.TrendUtil
import com.fennoria.public_resource.R
import com.fennoria.shared_core.TPConfig
import jp.quasatro.util.MyContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import twitter4j.Location
import twitter4j.Trend

class TwTrendFragmentViewModel : LazyColumnViewModel() {
    private val accountProvider: AccountProvider by inject()

    override val listItems: StateFlow<List<ListData>> = MutableStateFlow(listOf())

    /**
     * Counts the trends held in uiState, not the entries of listItems.
     */
    override val itemCount: Int
        get() = uiState.value.items.size

    // データ
    internal val _uiState = MutableStateFlow(TwTrendFragmentUiState())
    /**
     * Every change goes through copy on _uiState, so readers always see a whole state, with items,
     * spinner entries and selected index together.
     */
    val uiState: StateFlow<TwTrendFragmentUiState> = _uiState.asStateFlow()

    // UIの状態
    val isDropDownExpanded = MutableStateFlow(false)
    val locationLoading = MutableStateFlow(false)

    // Oneshot
    sealed class Effect {
        data object StartGetCurrentLocation : Effect()
        data class ShowTrendDetail(val index: Int, val trend: Trend) : Effect()
        data class ShowTrendContextMenu(val index: Int, val trend: Trend) : Effect()
    }
    /**
     * With no replay and no buffer, emit suspends until each current collector takes the effect;
     * if nothing is collecting at that moment, the effect is dropped.
     */
    private val _effect = MutableSharedFlow<Effect>()
    val effect = _effect.asSharedFlow()

    /**
     * Set and cleared only inside setup's coroutine, so a second setup call that starts while the
     * first is still suspended returns at once.
     */
    private var setupOngoing = false
    /**
     * Null until the place list has come from the cache file or the API; changePlace and
     * loadPlacesForCountryCode treat null as having no places to choose from.
     */
    var availablePlaces: List<Location>? = null
    /**
     * A null or empty code means no country filter, and the spinner then lists countries and
     * supernames instead of one country's towns.
     */
    var selectedCountryCode: String? = null

    // region Action
    fun onPlaceSelected(index: Int, placeSpinnerItem: PlaceSpinnerItem) {
        // The index is stored at once so the spinner shows the pick, and the slower place change
        // runs 100ms later in its own coroutine.
        _uiState.update {
            it.copy(placeSpinnerSelectedIndex = index)
        }
        // 100ms遅らせてから地域を変更する
        viewModelScope.launch {
            delay(100)
            changePlace(index, placeSpinnerItem)
        }
    }

    fun onClickTrend(index: Int, trend: Trend) {
        // UI操作は Activity/Fragment 側でやる
        viewModelScope.launch {
            _effect.emit(Effect.ShowTrendDetail(index, trend))
        }
    }

    fun onLongClickTrend(index: Int, trend: Trend) {
        // UI操作は Activity/Fragment 側でやる
        viewModelScope.launch {
            _effect.emit(Effect.ShowTrendContextMenu(index, trend))
        }
    }

    fun onClickCurrentPlace() {
        viewModelScope.launch {
            _effect.emit(Effect.StartGetCurrentLocation)
        }
    }

    /**
     * Hands the coordinates, f and this view model to loadClosestPlaces inside viewModelScope, so
     * the work is cancelled with the view model.
     */
    fun loadClosestPlacesFromAPI(
        latitude: Double,
        longitude: Double,
        f: TwTrendFragment
    ) {
        viewModelScope.launch {
            loadClosestPlaces(
                f,
                latitude,
                longitude,
                this@TwTrendFragmentViewModel
            )
        }
    }
    // endregion

    // region Override
    override fun startInitialLoader() {
        viewModelScope.launch {
            // setup starts its own coroutine, so this outer launch only wraps the call.
            setup()
        }
    }

    override fun refresh() {
        logger.dd { "start" }
        viewModelScope.launch {
            // true skips the trend cache file and always loads from the network.
            loadItems(true)
        }
    }
    // endregion

    // region Flow
    fun setup() {
        viewModelScope.launch {
            logger.dd { "start: setupOngoing[$setupOngoing]" }

            // The guard is checked and set with no suspension in between, so two launches can't
            // both get past it.
            if (setupOngoing) {
                logger.dd { "setupOngoing なのでキャンセル" }
                return@launch
            }
            setupOngoing = true

            try {
                // The steps are ordered, and each early return ends setup, with the finally block
                // still clearing setupOngoing.
                if (accountProvider.isAlreadyLogin.not()) {
                    logger.dd { "未認証なので処理なし" }
                    return@launch
                }

                // setupPlace returns false on each path, so setup always goes on to the
                // auto-reload check.
                if (setupPlace()) {
                    logger.dd { "Place初期化, Location取得開始" }
                    return@launch
                }

                if (doAutoReload()) {
                    logger.dd { "オートリロード" }
                    return@launch
                }

                // Trends are loaded from the cache only when nothing is shown yet and neither
                // earlier step returned.
                if (uiState.value.items.isEmpty()) {
                    logger.dd { "トレンド取得開始(キャッシュ)" }
                    val place = SelectedPlaceRepository().load()
                    // WOEID が -1 の場合は取得を行わない
                    if (place.woeid == WOEID_OTHER_PLACE) {
                        logger.dd { "WOEID不明のためトレンドキャッシュ取得しない" }
                    } else {
                        logger.dd { "トレンドキャッシュ取得開始" }
                        loadItems(false)
                    }
                }
            } finally {
                setupOngoing = false
            }
        }
    }

    /**
     * Replaces the whole state in one write.
     */
    fun setPreviewData(uiStateValue: TwTrendFragmentUiState) {
        _uiState.value = uiStateValue
    }

    /**
     * Returns true only when it has started a forced reload, which ends setup. Example: an
     * interval of 600 sec with 650 sec elapsed reloads after a 300ms wait, while 500 sec elapsed
     * returns false.
     */
    private suspend fun doAutoReload(): Boolean {
        // 通信中はオートリロードキャンセル
        if (pagerFragmentViewModel.isCurrentJobRunning()) {
            logger.dd { "通信中なのでオートリロードキャンセル" }
            return false
        }
        val lastLoadedTime = pagerFragmentViewModel.mLastLoadedTime
        // A time of zero or below means no load has been recorded, so elapsed time can't be
        // judged.
        if (lastLoadedTime <= 0L) {
            logger.dd { "前回の取得時刻が不明なのでオートリロードキャンセル" }
            return false
        }
        val autoReloadSec = lastLoadedTime.let { pagerFragmentViewModel.elapsedSecSinceLastLoaded }
        logger.dd { "経過時間[${autoReloadSec}sec] 制限時間[${TPConfig.tabAutoReloadIntervalSec}sec]" }
        val autoReloadConfigSec = TPConfig.tabAutoReloadIntervalSec.value
        val autoReload = when {
            autoReloadConfigSec == 0 -> {
                logger.dd { "オートリロード無効" }
                false
            }
            // A negative setting is also treated as off; otherwise the reload happens once elapsed
            // seconds reach the interval.
            autoReloadConfigSec < 1 || autoReloadSec < autoReloadConfigSec -> false
            else -> {
                true
            }
        }

        if (autoReload) {
            delay(300)
            // 遅延中に通信が開始された場合はキャンセル
            if (pagerFragmentViewModel.isCurrentJobRunning()) {
                // The running job is checked again because a load could have started during the
                // delay, and two loads would then overlap.
                return false
            }
            loadItems(true)
            return true
        }
        return false
    }

    /**
     * Fills the spinner once per view model; later calls return as soon as entries exist.
     */
    private suspend fun setupPlace(): Boolean {
        // 初期化済みの場合はリターン
        if (uiState.value.placeSpinnerItems.isNotEmpty()) {
            logger.dd { "既に Spinner 初期化済みなので skip" }
            return false
        }

        val place = SelectedPlaceRepository().load()
        logger.dd { "place[$place], selectedCountryCode[$selectedCountryCode]" }

        // This branch only logs; the country code is chosen by the lines after it.
        if (place.name == null || place.woeid < 0) {
            logger.dd { "ユーザー選択地域なしなので地域判定" }
            if (selectedCountryCode != null) {
                logger.dd { "SIM による国判定結果[$selectedCountryCode]を利用する" }
            } else {
                logger.dd { "地域未指定, 国不明 => WorldWide で続行" }
            }
        }

        // 国情報があれば上書きしておく
        if (place.countryCode != null) {
            // A code saved with the place wins over any code already set, such as one found from
            // the SIM.
            selectedCountryCode = place.countryCode
        }
        logger.dd { "selectedCountryCode: $selectedCountryCode" }

        // A saved place with no name is taken as the first launch, so the full place list is
        // fetched and the spinner built from it.
        if (place.name == null) {
            // 「選択地域」がない場合
            logger.dd { "P: 「選択地域」がないのでavailable一覧取得から始める(初回起動)" }
            loadAvailablePlacesFromAPI()
        } else {
            logger.dd { "地域一覧がないのでキャッシュファイルからロードする" }
            val cachedPlaces = withContext(Dispatchers.IO) {
                AvailablePlaceRepository(pagerFragmentViewModel).loadFromFile()
            }
            // When the cache file gives nothing, any list already held in memory is kept.
            if (cachedPlaces != null) {
                availablePlaces = cachedPlaces
            }

            logger.dd { "availablePlaces[${availablePlaces?.size}]" }
            if (availablePlaces != null && place.countryCode != null) {
                // 地域一覧と選択国がある場合は同一国の地域一覧を復元する

                logger.dd {
                    "Q: 地域一覧と選択国ありなので同一国をロードし選択する" +
                            "[${place.countryCode}][${place.name}]"
                }
                loadPlacesForCountryCode()
                // Finds the saved place by woeid in the rebuilt list; if it isn't there, the index
                // of 1 or 0 set by loadPlacesForCountryCode stays.
                val index = uiState.value.placeSpinnerItems.indexOfFirst { it.woeid == place.woeid }
                if (index >= 0) {
                    logger.dd { "選択地域[${place.name}]の選択状態変更: $index" }
                    _uiState.update {
                        it.copy(placeSpinnerSelectedIndex = index)
                    }
                }
            } else {
                // 地域一覧または選択国がないので選択地域だけロードする
                logger.dd { "R: 選択地域のみをロードする[${place.name}]" }
                // Without a list to filter, the spinner shows just the saved place and the
                // other-places entry, with the saved place selected.
                _uiState.update {
                    it.copy(
                        placeSpinnerItems = listOf(
                            PlaceSpinnerItem(place.name, place.woeid),
                            otherPlaceSpinnerItem
                        ),
                        placeSpinnerSelectedIndex = 0
                    )
                }
            }
        }
        logger.dd { "done" }
        return false
    }

    // Place の一覧を Spinner に反映する
    internal fun updatePlacesToSpinner(
        list: List<Location?>,
        selectedIndex: Int
    ) {
        // A null entry becomes the other-places item, whose woeid of -1 changePlace uses to know a
        // new place list was asked for.
        logger.dd { "Place一覧更新[${list.joinToString(",") { it?.name ?: "null" }}]" }
        val places = mutableListOf<PlaceSpinnerItem>()

        list.forEach { location ->
            if (location == null) {
                places.add(otherPlaceSpinnerItem)
            } else {
                when {
                    location.isCountry() || location.isSupername() -> {
                        PlaceSpinnerItem(location.name, location.woeid)
                    } // 国または地域名
                    else -> {
                        // Towns and other places get a leading space so they show indented under
                        // their country.
                        PlaceSpinnerItem(" " + location.name, location.woeid)
                    } // 国でも地域名でもなければインデント
                }.let { places.add(it) }
            }
        }
        // UI更新
        _uiState.update {
            it.copy(
                placeSpinnerItems = places,
                placeSpinnerSelectedIndex = if (selectedIndex >= 0 && selectedIndex < places.size) {
                    selectedIndex
                } else {
                    0
                }
            )
        }
    }

    internal fun loadPlacesForCountryCode() {
        logger.dd { "start, selectedCountryCode[$selectedCountryCode]" }
        // The spinner is emptied first, so setupPlace's already-filled check fails until the new
        // list is written.
        _uiState.update {
            it.copy(placeSpinnerItems = listOf())
        }

        val list = mutableListOf<Location?>() // null は「その他地域」の場所
        var selectedIndex = 0
        // With a country code the list is the other-places entry, that country's own entry if
        // found, with index 1 selected, then the country's non-country places in list order.
        if (selectedCountryCode.isNullOrEmpty().not()) {
            list.add(null)

            availablePlaces?.let { places ->
                for (location in places) {
                    if (selectedCountryCode == location.countryCode && location.isCountry()) {
                        list.add(location)
                        selectedIndex = 1
                        break
                    }
                }
                // 国内の地域(Country以外)
                list.addAll(
                    places.filter {
                        selectedCountryCode == it.countryCode && !it.isCountry()
                    }
                )
            }
        }
        // 国と他の地域がなければ Country/Supername を抽出
        if (list.all { it == null }) {
            list.clear()
            list.addAll(availablePlaces?.filter { it.isCountry() || it.isSupername() } ?: listOf())
        }

        updatePlacesToSpinner(list, selectedIndex)
        logger.dd { "Places: ${list.size}, 選択[$selectedIndex]" }
    }

    /**
     * position and item come from onPlaceSelected; the spinner entries are read again after the
     * 100ms delay.
     */
    private suspend fun changePlace(position: Int, item: PlaceSpinnerItem) {
        val currentItems = _uiState.value.placeSpinnerItems // UI表示の place list
        logger.dd { "position[$position], currentPlaces[${currentItems.size}], selectedItem[${item.name}]" }

        // Two or fewer entries is the saved-place-plus-other-places spinner built by setupPlace.
        // Its country code is cleared here, and choosing other-places while the remaining entry is
        // WorldWide fetches the full list and opens the dropdown.
        if (currentItems.size <= 2) {
            // Reads the entry that was not picked: for [WorldWide(1), other(-1)] with position 1,
            // entry 0 has woeid 1, so the check is true.
            val isFirstPlaceWorldWide = if (position == 0) {
                currentItems.getOrNull(1)
            } else {
                currentItems.getOrNull(0)
            }?.woeid == 1

            selectedCountryCode = null
            if (item.woeid == WOEID_OTHER_PLACE) {
                // 一覧取得
                logger.dd { "「その他」なのでPlace一覧取得" }

                if (isFirstPlaceWorldWide) {
                    loadAvailablePlacesFromAPI()
                    isDropDownExpanded.value = true
                    return
                }
            }
        }

        // Guards the index lookups below against a position that no longer fits the current
        // spinner list.
        if (position < 0 || position >= currentItems.size) {
            logger.ee("選択位置が範囲外: $position")
            return
        }

        if (item.woeid != WOEID_OTHER_PLACE) {
            // woeidが一致する選択地域を検索する
            logger.dd { "トレンド地域選択 [$position] selectedCountryCode[$selectedCountryCode][${item.name}][${item.name}] woeid[${item.woeid}]" }
            // The place is looked up by woeid in availablePlaces, so nothing is saved or loaded
            // when that list is null or lacks the woeid.
            when (val selectedLocation = availablePlaces?.find { it.woeid == item.woeid }) {
                null -> {
                    logger.ee("Place not found: $item")
                    return
                }
                else -> {
                    // Picking a country while no country filter is set narrows the spinner to that
                    // country's places before the trends load.
                    if (selectedCountryCode.isNullOrEmpty() && selectedLocation.isCountry()) {
                        logger.dd { "国選択 ⇒ 地域一覧更新" }
                        selectedCountryCode = selectedLocation.countryCode
                        loadPlacesForCountryCode()
                    }
                    SelectedPlaceRepository().save(selectedLocation)
                    logger.dd { "トレンド取得開始" }
                    // キャッシュを使う
                    loadItems(false)
                }
            }
        } else {
            // 「その他」の場合
            logger.dd { "[$position] selectedCountryCode[$selectedCountryCode] => その他" }
            selectedCountryCode = null // リセットしておく
            // Rebuilds the spinner with no country code, which lists countries and supernames,
            // fetching the place list first if none is held.
            if (availablePlaces == null) {
                loadAvailablePlacesFromAPI()
            } else {
                loadPlacesForCountryCode()
            }

            // WorldWideを選択地域に指定
            val worldWide = availablePlaces?.find { it.woeid == 1 }
            when (worldWide) {
                null -> {
                    logger.ee("WorldWide not found")
                    return
                }
                else -> {
                    SelectedPlaceRepository().save(worldWide)
                    logger.dd { "トレンド取得開始: WorldWide" }
                    loadItems(false)
                }
            }
        }
    }

    /**
     * The getter builds a new item on each read, and the data class makes each of them equal, so
     * it can be found in lists by comparison.
     */
    private val otherPlaceSpinnerItem: PlaceSpinnerItem
        get() = PlaceSpinnerItem(
            MyContext.context.getString(R.string.load_another_locations),
            WOEID_OTHER_PLACE // WOEID ではないが処理上のフラグとして使用
        )

    /**
     * On failure the error goes to the pager view model and availablePlaces keeps its old value.
     */
    suspend fun loadAvailablePlacesFromAPI() {
        val places = withContext(Dispatchers.IO) {
            AvailablePlaceLoadUseCase(pagerFragmentViewModel).loadAsync()
        }
        if (places == null) {
            logger.ee("地域一覧取得失敗")
            pagerFragmentViewModel.handleException(null)
        } else {
            availablePlaces = places
            loadPlacesForCountryCode()
        }
    }

    internal suspend fun loadItems(forceReload: Boolean) {
        withRefreshing {
            // 読み込み前に一覧をクリアする
            _uiState.update {
                // The list is cleared first so old trends are not shown for the new place while
                // loading.
                it.copy(items = listOf())
            }
            // compareAndSet に失敗したら読み込み直してリトライする
            _uiState.apply {
                var oldValue = value
                var newValue = oldValue.copy(items = loadItemsIn(forceReload))
                // If uiState changed while loading, for example the spinner index was updated, the
                // load runs again on the newer state so that change is not overwritten. Each retry
                // fetches the trends again.
                while (!compareAndSet(oldValue, newValue)) {
                    oldValue = value
                    newValue = oldValue.copy(items = loadItemsIn(forceReload))
                }
            }
            true
        }
    }

    private suspend fun loadItemsIn(alwaysLoadFromWeb: Boolean): List<Trend> {
        // A saved place with no name or a negative woeid, such as the other-places flag of -1,
        // loads WorldWide trends.
        val selectedPlace = SelectedPlaceRepository().load()
            // 未選択または「その他」の場合は WorldWide(WOEID=1) を使う
            .let {
                if (it.name == null || it.woeid < 0) {
                    UserSelectedPlace("WorldWide", 1, null)
                } else it
            }
        val trendRepository = TrendRepository(pagerFragmentViewModel, selectedPlace)

        val list = withContext(Dispatchers.IO) {
            // A cache file that cannot be parsed is replaced from the network, as a missing one is.
            (if (alwaysLoadFromWeb) null else trendRepository.loadFromFileOrNull()) ?: trendRepository.loadAsync(true)
        }

        // The store's modification time becomes the last-loaded time that doAutoReload measures
        // elapsed seconds from.
        trendRepository.store.lastModified?.let { pagerFragmentViewModel.setLastLoadedTime(it) }
        return TrendUtil.removeDuplicatedTrends(list.trends)
    }
    // endregion

    companion object {
        // Woeid
        const val WOEID_OTHER_PLACE = -1
    }

    /**
     * woeid is the place id that selection is matched by, or -1 for the other-places entry; name
     * is the shown text, with a leading space for indented places.
     */
    data class PlaceSpinnerItem(
        val name: String,
        val woeid: Int
    )

    // UI
    data class TwTrendFragmentUiState(
        val items: List<Trend> = listOf(),
        val placeSpinnerItems: List<PlaceSpinnerItem> = listOf(),
        val placeSpinnerSelectedIndex: Int = 0
    )
}
